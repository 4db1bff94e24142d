-- Prosody (Debian) config for the app's XMPP server: domain chat-server.example on 127.0.0.1:5222,
-- no TLS, SASL PLAIN, in-band registration, offline messages. Paths are relative to the project root,
-- where stubs/start-servers.sh runs it: prosody --config "$PWD/stubs/prosody/prosody.cfg.lua" (prosodyctl the same).
-- run_as_root: on a machine where everything runs as root, Prosody and prosodyctl stay root, so the files agree.
run_as_root = true
pidfile = "prosody.pid" --[[ in data_path ]]; data_path = "target/prosody/data"; daemonize = false
interfaces = { "127.0.0.1" }; c2s_ports = { 5222 }; s2s_ports = { }
modules_enabled = { "roster"; "saslauth"; "disco"; "private"; "vcard"; "ping"; "register"; "presence"; "message"; "iq"; "offline" }
modules_disabled = { "s2s"; "tls" }
c2s_require_encryption = false; allow_unencrypted_plain_auth = true
authentication = "internal_plain"; allow_registration = true
log = { info = "target/prosody/prosody.log"; error = "target/prosody/prosody.err" }
certificates = "." -- no TLS; keeps Prosody from looking for a certs dir
VirtualHost "chat-server.example"
