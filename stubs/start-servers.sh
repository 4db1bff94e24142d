#!/usr/bin/env bash
# Starts the replacement servers in the background, each unless its port already answers: Prosody, the XMPP
# server (stubs/prosody/prosody.cfg.lua, 127.0.0.1:5222), and the HTTP backend (stubs/backend/server.py,
# 127.0.0.1:6060, and :80 when it may bind it). Waits until both answer. Data and logs are under target/.
# Only the servers stay in the background (no shell holding this script's output open); it runs from any directory.
set -eu
cd "$(dirname "$0")/.."
up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
mkdir -p target/prosody/data target/backend
up 5222 || { nohup prosody --config "$PWD/stubs/prosody/prosody.cfg.lua" >target/prosody/console.log 2>&1 & }
up 6060 || { nohup python3 -u stubs/backend/server.py target/backend >target/backend/server.log 2>&1 & }
for i in $(seq 100); do up 5222 && up 6060 && break; sleep 0.2; done
if ! up 5222 || ! up 6060; then
  echo "servers did not start:" >&2; tail -n 20 target/prosody/*.log target/backend/server.log >&2; exit 1
fi
echo "Prosody on 127.0.0.1:5222, logs in target/prosody/; backend on 127.0.0.1:6060, log target/backend/server.log"
