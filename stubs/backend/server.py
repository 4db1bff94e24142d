#!/usr/bin/env python3
"""Replacement for the app's HTTP backend, written from the app's callers (MyJson, ChatJson, UrlInfo,
HttpUploadTask); not the original server. Python 3 standard library only.

Run from the project root: python3 stubs/backend/server.py [DATA_DIR]   (stubs/start-servers.sh does it)
- Listens on 127.0.0.1:6060, and on 127.0.0.1:80 (the two port-less host names) when it can bind it.
- GET/POST /app/localuser/<any dir>/api.php?m=user&a=ACTION: one dispatch on m and a, whatever the dir or host.
  Replies {"result":1,"result_text":..,...} or {"result":0,"result_text":msg,"message":msg}.
- Other GET paths serve uploads: /app/localuser/<dir>/<rel> and /<rel>, where rel is the stored upload/... path.
- Data in DATA_DIR (default target/backend): backend.db (sqlite; schema and seed: seed.sql beside this file)
  and files/ (uploads).
- Sessions: login sets the cookie PHPSESSID (no Domain); a request without a known cookie is the last user
  logged in from the same address, since the app's clients keep cookies per host name and use many names.
- Registering (and any password change) sets the same account on the XMPP server with
  prosodyctl --config stubs/prosody/prosody.cfg.lua register USER chat-server.example PASSWORD.
- Beans: buyPoints and upgradeVip answer unpaid, and no action adds points. Only a test gives a user beans,
  by its own direct update of the database file: UPDATE users SET points=? WHERE username=? (DATA_DIR/backend.db).
"""
import base64, hashlib, json, math, mimetypes, os, re, secrets, socket, sqlite3, subprocess, sys, threading, time
import traceback
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, unquote
from xml.sax.saxutils import escape

HERE = os.path.dirname(os.path.abspath(__file__))
ROOT = os.getcwd()  # the project root, where it is started
CFG = os.path.join(ROOT, 'stubs', 'prosody', 'prosody.cfg.lua')
DOMAIN = 'chat-server.example'
DATA = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else 'target/backend')
FILES = os.path.join(DATA, 'files')
LOCK, LAST = threading.Lock(), {}  # LAST: client address -> username of its last login
P, F, ME, COOKIE = {}, [], None, None  # the request being handled (under LOCK): params, files, user, new session
db = None

class E(Exception):
    pass

def err(msg):
    raise E(msg)

def q(sql, *a):
    return [{k: '' if r[k] is None else str(r[k]) for k in r.keys()} for r in db.execute(sql, S(a))]

def q1(sql, *a):
    r = q(sql, *a)
    return r[0] if r else None

def x(sql, *a):
    return db.execute(sql, S(a)).lastrowid

def S(a):  # values are stored and compared as text, as the app sends and reads them
    return [str(v) if isinstance(v, int) else v for v in a]

def insert(table, f):
    return x('INSERT INTO %s(%s) VALUES(%s)' % (table, ','.join('"%s"' % k for k in f), ','.join('?' * len(f))), *f.values())

def now():
    return time.strftime('%Y-%m-%d %H:%M:%S')

def ok(**kw):
    return {'result': 1, 'result_text': '', **kw}

def lst(rows, **kw):
    return ok(total_count=len(rows), list=rows, **kw)

def page(rows, base):  # huijie screens count pages from 1, the aiwobac lists from 0
    n = int(P.get('per_page') or P.get('perpage') or 0)
    p = int(P.get('page') or base) - base
    return rows[p * n:(p + 1) * n] if n else rows

def names(k):
    return [s for s in P.get(k, '').split(',') if s]

def need():
    return ME or err('请先登录')

def U(name):
    return q1('SELECT * FROM users WHERE username=?', name) or err('用户不存在')

def tgt():
    return U(P.get('tgt_username', ''))['username']

def pics(name):
    return q('SELECT id,username,pic,create_time FROM pics WHERE username=? ORDER BY id', name)

def avatar(name):
    p = pics(name)
    return p[0]['pic'] if p else ''

def cnt(sql, *a):
    return q1('SELECT COUNT(*) n FROM ' + sql, *a)['n']

def buyed(t, sub=1):
    """1 if the session user may chat with t (sub 1) or has the matchmaker service for t (sub 2)."""
    if not ME:
        return 0
    if sub == 1 and (ME['user_type'] == '1' and ME['vip_expire_date'] >= now()
                     or int(q1('SELECT user_type FROM users WHERE username=?', t)['user_type'] or 0) >= 1000):
        return 1
    return 1 if q1('SELECT 1 FROM purchases WHERE username=? AND tgt=? AND subtype=?', ME['username'], t, sub) else 0

def user(u):
    n, me = u['username'], ME['username'] if ME else ''
    d = dict(u)
    d.pop('password')
    if me != n:  # a token logs its owner in
        d.update(qq_token='', weibo_token='')
    d.update(pics=pics(n), pic=avatar(n), subtype_1_buyed=buyed(n),  # 现居 is the residence the profile editor saved
             address=' '.join(v for v in (u['province'], u['city'], u['district']) if v) or u['address'],
             real_password=u['password'] if me and me in (n, u['admin_username']) else '',
             interest_users=cnt('follows WHERE username=?', n), fans=cnt('follows WHERE tgt=?', n),
             viewers=cnt('(SELECT DISTINCT username FROM views WHERE tgt=?)', n),
             is_fans='1' if q1('SELECT 1 FROM follows WHERE username=? AND tgt=?', me, n) else '0')
    return d

def users(ns):
    return [user(u) for u in (q1('SELECT * FROM users WHERE username=?', n) for n in ns) if u]

def ulist(sql, *a):
    return lst(page([user(u) for u in q(sql, *a)], 1))

def save(data, name, kind):
    rel = 'upload/%s/%s/%s%s' % (kind, time.strftime('%Y%m'), secrets.token_hex(8),
                                  re.sub(r'[^.\w]', '', os.path.splitext(name or '')[1])[:8] or '.jpg')
    os.makedirs(os.path.dirname(os.path.join(FILES, rel)), exist_ok=True)
    with open(os.path.join(FILES, rel), 'wb') as f:
        f.write(data)
    return rel

def add_pic(name, data, fn):
    x('INSERT INTO pics(username,pic,create_time) VALUES(?,?,?)', name, save(data, fn, 'pics'), now())

def xmpp(name, pw):
    r = subprocess.run(['prosodyctl', '--config', CFG, 'register', name, DOMAIN, pw], cwd=ROOT,
                       capture_output=True, text=True)
    if r.returncode:
        err('聊天账号设置失败: ' + (r.stdout + r.stderr).strip())

def setpw(u, pw):
    if not pw:
        err('密码不能为空')
    x('UPDATE users SET password=? WHERE id=?', pw, u['id'])
    xmpp(u['username'], pw)

def notify(to, cid, text, frm='sample_user'):
    """Sends frm's notice over XMPP: with cid the app's new-comment notice (a CtrlMessage:
    <Message><ID/><Content/></Message>), else a chat text (<Text><Content/></Text>)."""
    s, buf = socket.create_connection(('127.0.0.1', 5222), 5), [b'']
    def rd(*marks):
        while not any(m in buf[0] for m in marks):
            d = s.recv(4096)
            if not d:
                break
            buf[0] += d
        r, buf[0] = buf[0], b''
        return r
    sys_user = q1('SELECT * FROM users WHERE username=?', frm)
    op = ("<stream:stream to='%s' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' "
          "version='1.0'>" % DOMAIN).encode()
    with s:
        s.sendall(op)
        rd(b'</stream:features>')
        s.sendall(b"<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>" + base64.b64encode(
            ('\0%s\0%s' % (sys_user['username'], sys_user['password'])).encode()) + b'</auth>')
        if b'<success' not in rd(b'<success', b'</failure>'):
            err('通知发送失败')
        s.sendall(op)
        rd(b'</stream:features>')
        s.sendall(b"<iq type='set' id='b'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/></iq>")
        rd(b'</iq>')
        b = base64.b64encode(text.encode()).decode()
        body = '<Message><ID>%s</ID><Content>%s</Content></Message>' % (cid, b) if cid else '<Text><Content>%s</Content></Text>' % b
        for t in to:
            s.sendall(("<message type='chat' to='%s@%s'><body>%s</body></message>" % (t, DOMAIN, escape(body))).encode())
        s.sendall(b'</stream:stream>')
        rd(b'</stream:stream>')

# ---- accounts ----
def auth():
    for k in ('qq_token', 'weibo_token'):
        if P.get(k):
            return q1('SELECT * FROM users WHERE %s=?' % k, P[k]) or err('该账号未绑定')
    n, pw = P.get('login_name', ''), P.get('login_password', '')
    u = q1('SELECT * FROM users WHERE username=? OR phone=?', n, n)
    if not u or not pw or pw != u['password'] and pw.lower() != hashlib.md5(u['password'].encode()).hexdigest():
        err('用户名或密码错误')
    return u

def a_login():
    global ME, COOKIE
    u = auth()
    lo, la = P.get('longitude') or u['last_longitude'], P.get('latitude') or u['last_latitude']
    x('UPDATE users SET last_visit=?, last_longitude=?, last_latitude=? WHERE id=?', now(), lo, la, u['id'])
    COOKIE = secrets.token_hex(16)
    x('INSERT INTO sessions VALUES(?,?)', COOKIE, u['username'])
    ME = U(u['username'])
    return ok(result_text='登录成功', data=user(ME))

def a_users_login():
    return ok(list=[{'user_id': int(a_login()['data']['id'])}])

def a_users_getuserList():
    u = U(P.get('username', ''))
    a = avatar(u['username'])
    return ok(list=[{'username': u['username'], 'name': u['nickname'], 'city_name': u['city'],
                     'disc': u['sign'] or u['desc'], 'photopath': a and 'app/localuser/aiwoba/' + a}])

def a_register():
    ph, pw = P.get('phone', ''), P.get('password', '')
    if not ph or not pw:
        err('手机号和密码不能为空')
    if q1('SELECT 1 FROM users WHERE phone=? OR username=?', ph, ph):
        err('该手机号已注册')
    i = x('INSERT INTO users(username,phone,phone_bind,password,create_time,last_visit) '
          'VALUES((SELECT CAST(MAX(id)+100001 AS TEXT) FROM users),?,?,?,?,?)', ph, '2', pw, now(), now())
    xmpp(q1('SELECT username FROM users WHERE id=?', i)['username'], pw)
    return ok(result_text='注册成功')

def a_sendVerificationCode():
    ph = P.get('phone', '')
    q1('SELECT 1 FROM users WHERE phone=?', ph) or err('手机号未注册')
    c = '%06d' % secrets.randbelow(10 ** 6)
    x('INSERT OR REPLACE INTO codes VALUES(?,?,?)', ph, c, time.time() + 600)
    return ok(code=c)

def a_forgetPassword():
    ph = P.get('phone', '')
    u = q1('SELECT * FROM users WHERE phone=?', ph) or err('手机号未注册')
    c = q1('SELECT * FROM codes WHERE phone=?', ph)
    if not c or c['code'] != P.get('code') or float(c['expires']) < time.time():
        err('验证码错误')
    x('DELETE FROM codes WHERE phone=?', ph)
    setpw(u, P.get('password', ''))
    return ok()

a_resetPassword = a_forgetPassword

EDITABLE = set('''nickname sex birthday age birthplace race blood_type height married marriage_status desc sign education
 graduated_from salary country province city district address career house_situation car_situation phone email qq
 weibo tgt_min_age tgt_max_age tgt_min_height tgt_max_height tgt_city tgt_district tgt_identity tgt_house tgt_married
 tgt_education tgt_salary tgt_birthplace'''.split())

def a_edit():
    global ME
    me = need()
    if 'oldpassword' in P:
        if P['oldpassword'] != me['password']:
            err('原密码错误')
        setpw(me, P.get('newpassword', ''))
    f = {('nickname' if k == 'name' else k): v for k, v in P.items()}
    f['sex'] = {'男': '1', '女': '2'}.get(f.get('sex'), f.get('sex'))
    f = {k: v for k, v in f.items() if k in EDITABLE and v is not None and (v or k != 'phone')}  # an empty phone keeps the account's
    if f:
        x('UPDATE users SET %s WHERE id=?' % ','.join('"%s"=?' % k for k in f), *f.values(), me['id'])
    if 'pic_num' in P:  # the huijie editor re-uploads the whole picture set
        x('DELETE FROM pics WHERE username=?', me['username'])
        for _, fn, d in F:
            add_pic(me['username'], d, fn)
    elif F:  # the aiwobac avatar becomes the first picture
        p = pics(me['username'])
        if p:
            x('UPDATE pics SET pic=? WHERE id=?', save(F[0][2], F[0][1], 'pics'), p[0]['id'])
        else:
            add_pic(me['username'], F[0][2], F[0][1])
    ME = U(me['username'])
    d = user(ME)
    return ok(data=d, list=d)

def a_searchDetail():
    return ok(data=user(U(P.get('username', ''))))

def a_getUser():
    return ok(list=users(names('usernames')) or err('用户不存在'))

def a_getSubUsers():
    return ulist('SELECT * FROM users WHERE admin_username=?', need()['username'])

def a_addAuthentication():
    me, t = need(), P.get('type', '')
    col = {'video': 'video', '1': 'house', 'house': 'house', '2': 'car', 'car': 'car'}.get(t, 'realname') + '_auth'
    F or err('请上传文件')
    x('INSERT INTO auths VALUES(?,?,?,?)', me['username'], t, ','.join(save(d, fn, 'auth') for _, fn, d in F), now())
    x('UPDATE users SET %s=? WHERE id=?' % col, '1', me['id'])
    return ok()

def a_addBind():  # type email binds the e-mail given as the account; qq and weibo bind the session user with the token
    if P.get('type') == 'email' and '@' in P.get('account', ''):
        x('UPDATE users SET email=?, email_bind=? WHERE id=?', P['account'], '2', need()['id'])
        return ok()
    k = 'qq' if P.get('type') == 'qq' else 'weibo'
    x('UPDATE users SET %s_bind=?, %s_token=? WHERE id=?' % (k, k), '2', P.get('token', ''), need()['id'])
    return ok()

# ---- browsing and search ----
def where(spec):
    w, a = ['1'], []
    for k, cond in spec:
        if P.get(k, '0') not in ('', '0'):
            w.append(cond)
            a += [P[k]] * cond.count('?')
    return ' AND '.join(w), a

def dist(u, lo, la):
    lo2, la2 = float(u['last_longitude'] or 0), float(u['last_latitude'] or 0)
    if not (lo2 or la2):
        return 0
    p1, p2, dl = math.radians(la), math.radians(la2), math.radians(lo2 - lo)
    h = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return max(1, round(12742000 * math.asin(math.sqrt(h))))

def a_search():
    if 'usernames' in P:
        return ok(list=users(names('usernames')))
    t = P.get('search_text')
    if t:  # a name search ignores every other filter
        w, a = '(nickname LIKE ? OR username LIKE ?)', ['%' + t + '%'] * 2
    else:  # the tgt_* filters apply to the candidate's own attributes
        w, a = where([('sex', 'sex=?'), ('house_situation', 'house_situation=?'), ('tgt_married', 'married=?'),
                      ('tgt_education', 'education=?'), ('tgt_salary', 'salary=?'), ('tgt_province', 'province=?'),
                      ('tgt_city', 'city=?'), ('tgt_district', 'district=?'),
                      ('tgt_birthplace', "birthplace LIKE ?||'%'"),
                      ('tgt_min_height', 'CAST(height AS INT)>=?'), ('tgt_max_height', 'CAST(height AS INT) BETWEEN 1 AND ?'),
                      ('tgt_min_age', "birthday>'0000-00-00' AND birthday<=date('now','-'||?||' years')"),
                      ('tgt_max_age', "birthday>date('now','-'||(?+1)||' years')")])
        w += ' AND CAST(user_type AS INT)<1000'  # not the system accounts
        if P.get('photo') == '0':
            w += ' AND EXISTS(SELECT 1 FROM pics WHERE pics.username=users.username)'
    o = P.get('orderby')
    rows = [user(u) for u in q('SELECT * FROM users WHERE %s ORDER BY %s DESC' % (
        w, o if o in ('last_visit', 'create_time') else 'id'), *a)]
    if P.get('longitude') and P.get('latitude'):
        for r in rows:
            r['distance'] = str(dist(r, float(P['longitude']), float(P['latitude'])))
        if not o:
            rows.sort(key=lambda r: int(r['distance']) or math.inf)
    g = q('SELECT * FROM chatgroups WHERE title LIKE ? OR groupname LIKE ? OR subject LIKE ?', *['%' + t + '%'] * 3) if t else []
    return lst(page(rows, 1), grouplist=[group(r) for r in g])

def a_getFans():
    return ulist('SELECT u.* FROM follows f JOIN users u ON u.username=f.username WHERE f.tgt=? ORDER BY f.rowid DESC',
                 need()['username'])

def a_getInterests():
    return ulist('SELECT u.* FROM follows f JOIN users u ON u.username=f.tgt WHERE f.username=? ORDER BY f.rowid DESC',
                 need()['username'])

def a_getViewers():
    return ulist('SELECT u.* FROM users u JOIN (SELECT username, MAX(rowid) t FROM views WHERE tgt=? GROUP BY username) v '
                 'ON u.username=v.username ORDER BY v.t DESC', need()['username'])

def a_addInterest():
    x('INSERT OR IGNORE INTO follows VALUES(?,?,?)', need()['username'], tgt(), now())
    return ok()

def a_delInterest():
    x('DELETE FROM follows WHERE username=? AND tgt=?', need()['username'], tgt())
    return ok()

def a_addViewedUser():
    x('INSERT INTO views VALUES(?,?,?)', need()['username'], tgt(), now())
    return ok()

def a_report():
    x('INSERT INTO reports VALUES(?,?,?,?)', need()['username'], tgt(), P.get('desc', ''), now())
    return ok(result_text='举报成功')

# ---- dates: one per user, its id is the user's id ----
def date_item(d):
    u = U(d['username'])
    mine = ME and ME['username'] == d['username']
    d.update(nickname=u['nickname'], birthday=u['birthday'], pics=pics(u['username']),
             interested=cnt('signups WHERE date_id=?', d['id']) if mine else
             cnt('signups WHERE date_id=? AND username=?', d['id'], ME and ME['username']))
    return d

def a_getDates():
    if P.get('username'):
        return lst([date_item(q1('SELECT * FROM dates WHERE username=?', P['username']) or err('该用户未发布约会'))])
    s = P.get('sex') if P.get('sex') in ('1', '2') else ''
    rows = q("SELECT d.* FROM dates d JOIN users u ON u.username=d.username WHERE ?='' OR u.sex=? "
             'ORDER BY d.create_time DESC, d.rowid DESC', s, s)
    return lst(page([date_item(d) for d in rows], 1))

def a_addDate():
    me = need()
    x('INSERT OR REPLACE INTO dates VALUES(?,?,?,?,?,?,?,?)', me['id'], me['username'], str(int(P.get('purpose', 0))),
      str(int(P.get('time', 0))), P.get('way', ''), str(int(P.get('who_pay', 0))), P.get('desc', ''), now())
    return ok()

def a_delDate():
    me = need()
    x('DELETE FROM dates WHERE id=?', me['id'])
    x('DELETE FROM signups WHERE date_id=?', me['id'])
    return ok()

def a_addInterestDate():  # the date's owner hears of it from the system account of type 1005
    d, me = q1('SELECT id, username FROM dates WHERE id=?', P.get('date_id')) or err('约会不存在'), need()
    x('INSERT OR IGNORE INTO signups VALUES(?,?,?)', d['id'], me['username'], now())
    notify([d['username']], None, '%s报名了您的约会' % (me['nickname'] or me['username']), 'date_notice')
    return ok()

def a_getDateInteresters():
    return ulist('SELECT u.* FROM signups s JOIN users u ON u.username=s.username WHERE s.date_id=? ORDER BY s.rowid DESC',
                 P.get('date_id', ''))

def a_getInterestDates():
    return lst([date_item(d) for d in q('SELECT d.* FROM signups s JOIN dates d ON d.id=s.date_id WHERE s.username=? '
                                        'ORDER BY s.rowid DESC', need()['username'])])

# ---- singles recommendations ----
def rec(r):
    ids = r['label'].split(',')
    r.update(pics=q('SELECT id,recommend_id,pic,create_time FROM rec_pics WHERE recommend_id=? ORDER BY id', r['id']),
             interesters=cnt('rec_likes WHERE recommend_id=?', r['id']),
             interested=cnt('rec_likes WHERE recommend_id=? AND username=?', r['id'], ME and ME['username']),
             labels=[l for l in q('SELECT * FROM labels') if l['id'] in ids])
    return r

def R():
    return q1('SELECT * FROM recs WHERE id=?', P.get('recommend_id', '')) or err('推荐不存在')

def a_getRecommends():
    w, a = where([('sex', 'sex=?'), ('from_type', 'from_type=?'), ('province', 'province=?'), ('city', 'city=?'),
                  ('district', 'district=?'), ('birthplace', "birthplace LIKE ?||'%'"),
                  ('min_age', '(CAST(age AS INT)=0 OR CAST(age AS INT)>=?)'),  # age 0: not given
                  ('max_age', 'CAST(age AS INT)<=?'), ('min_height', 'CAST(height AS INT)>=?'),
                  ('max_height', 'CAST(height AS INT) BETWEEN 1 AND ?')])
    return lst(page([rec(r) for r in q('SELECT * FROM recs WHERE %s ORDER BY id DESC' % w, *a)], 1))

def a_addRecommend():
    me = need()
    F or err('请上传照片')
    f = {k: P[k] for k in '''sex nickname desc label qq phone weibo weixin height province city district career constellation
         house_situation car_situation education salary blood_type'''.split() if k in P}
    f.update(birthplace=P.get('birthday', ''), from_username=me['username'], create_time=now(),  # birthday carries the birthplace
             from_type='2' if int(me['user_type']) >= 1000 else '1',
             username=me['username'] if P.get('nickname') == me['nickname'] else '')
    i = insert('recs', f)
    for _, fn, d in F:
        x('INSERT INTO rec_pics(recommend_id,pic,create_time) VALUES(?,?,?)', i, save(d, fn, 'recommend'), now())
    return ok(result_text='上传成功')

def a_getRecommendDetail():  # the id is a recommendation's, or a user's (that user's newest recommendation)
    i = P.get('id', '')
    return ok(data=rec(q1('SELECT * FROM recs WHERE id=?', i) or q1(
        'SELECT r.* FROM recs r JOIN users u ON u.username=r.username WHERE u.id=? ORDER BY r.id DESC', i)
        or err('该用户尚未发布单身推荐')))

def a_addInterestRecommend():
    x('INSERT OR IGNORE INTO rec_likes VALUES(?,?)', R()['id'], need()['username'])
    return ok()

def a_getRecommendReplies():
    rows = q('SELECT * FROM replies WHERE recommend_id=? ORDER BY id', R()['id'])
    for r in rows:
        r.update(nickname=U(r['username'])['nickname'], pics=pics(r['username']))
    return lst(page(rows, 1))

def a_addRecommendReply():
    insert('replies', {'recommend_id': R()['id'], 'username': need()['username'], 'tgt_username': P.get('reply_to', ''),
                       'desc': P.get('desc', ''), 'create_time': now()})
    return ok()

def a_getLabels():
    return lst(q('SELECT * FROM labels ORDER BY id'))

# ---- paid features ----
def buy(sub, cost):
    me, t = need(), tgt()
    if buyed(t, sub):
        return ok()
    if int(me['points']) < cost:
        err('余额不足请充值')
    x('UPDATE users SET points=CAST(points AS INT)-? WHERE id=?', cost, me['id'])
    x('INSERT INTO purchases VALUES(?,?,?,?)', me['username'], t, sub, now())
    return ok()

def a_buyChat():
    return buy(1, 1)

def a_buyMatch():
    return buy(2, 20)

def a_isChatBuyed():
    return ok(buyed=buyed(tgt()))

def a_isMatchBuyed():
    return ok(buyed=str(buyed(tgt(), 2)))

def a_isChatBuyedList():
    return ok(list=users(names('tgt_usernames')))

def a_buyPoints():  # there is no payment service: nothing is ever paid
    err('支付未完成')

a_upgradeVip = a_buyPoints

# ---- reference data ----
def a_getSensitiveWords():
    return lst(q('SELECT word FROM words'))

def a_getMessages():
    return lst(q("SELECT message FROM greetings WHERE ?='' OR type=?", P.get('type', ''), P.get('type', '')))

def a_getCity():
    return ok(data=q('SELECT city FROM cities ORDER BY rowid'))

def a_getCounty():
    return ok(data=q('SELECT county FROM counties WHERE city=? ORDER BY rowid', P.get('city', '')))

def a_getSchool():
    return ok(data=q('SELECT school FROM schools WHERE school LIKE ? ORDER BY rowid', '%' + P.get('schoolname', '') + '%'))

def a_getClass():
    return ok(data=q('SELECT class FROM classes WHERE school=? AND class LIKE ? ORDER BY rowid', P.get('school', ''),
                     '%' + P.get('classname', '') + '%'))

def a_getTopics():
    return ok(data=page(q('SELECT topic FROM topics ORDER BY rowid'), 0))

def a_getHot():
    return ok(data=page(q('SELECT name FROM hot ORDER BY rowid'), 0))

def a_version_getappstatus():
    return ok(appinfo=q('SELECT * FROM versions WHERE name=?', P.get('name') or 'aiwoba'))

a_getVersion = a_version_getappstatus

# ---- children (parent accounts) ----
def a_getAllChildren():
    return lst(q('SELECT * FROM children WHERE owner=? ORDER BY id', P.get('username') or need()['username']))

def a_deleteChild():
    x('DELETE FROM children WHERE owner=?', need()['username'])
    return ok()

def a_addChild():
    f = {k: P[k] for k in 'childname school class birthday sex care health'.split() if k in P}
    insert('children', dict(f, owner=need()['username']))
    return ok()

# ---- parents' circle ----
def comment(c):
    c.update(name=U(c['username'])['nickname'], pic=avatar(c['username']),
             pics=q('SELECT id,comment_id,pic FROM comment_pics WHERE comment_id=? ORDER BY id', c['id']),
             subcomment=[comment(s) for s in q('SELECT * FROM comments WHERE parent_id=? ORDER BY id', c['id'])])
    return c

def C(i):
    return q1('SELECT * FROM comments WHERE id=?', i) or err('留言不存在')

def a_newComment():
    me, pid = need(), P.get('parent_id') or '0'
    i = insert('comments', {'username': me['username'], 'parent_id': pid, 'replyto': pid != '0' and C(pid)['username'] or '',
                            'disc': P.get('disc', ''), 'commtime': now()})
    for _, fn, d in F:
        x('INSERT INTO comment_pics(comment_id,pic) VALUES(?,?)', i, save(d, fn, 'comment'))
    return ok(comm_id=str(i))

def a_sendNotify():  # tells the author of the comment answered and of the thread
    c = r = C(P.get('comment_id', ''))
    while r['parent_id'] != '0':
        r = C(r['parent_id'])
    to = {c['replyto'], r['username']} - {'', c['username']}
    if to:
        notify(sorted(to), c['id'], c['disc'])
    return ok()

def a_getCommentDetail():
    return ok(list=[comment(C(P.get('comment_id', '')))])

def a_getCommentList():  # top-level posts, newest first; with username only theirs, with comm_id only newer ones
    rows = q("SELECT * FROM comments WHERE parent_id='0' AND (?='' OR username=?) AND id>? ORDER BY id DESC",
             P.get('username', ''), P.get('username', ''), int(P.get('comm_id') or 0))
    return lst([comment(c) for c in page(rows, 0)])

a_getNewerCommentList = a_getCommentList

# ---- chat groups; a groupname is grp_<id> ----
def G():
    return q1('SELECT * FROM chatgroups WHERE groupname=?', P.get('groupname', '')) or err('群不存在')

def group(g):
    m = q1('SELECT * FROM members WHERE groupname=? AND username=?', g['groupname'], ME and ME['username']) or {}
    g.update(admin=m.get('admin', '0'), alert=m.get('alert', '1'), alias=m.get('alias', ''),
             aliasswitch=m.get('aliasswitch', '0'),
             collect=cnt('collects WHERE groupname=? AND username=?', g['groupname'], ME and ME['username']))
    return g

def admin(g, name=None):
    q1("SELECT 1 FROM members WHERE groupname=? AND username=? AND admin='1'", g['groupname'],
       name or need()['username']) or err('无权限')

def a_createGroup():
    me = need()
    f = {k: P.get(k, '') for k in 'topic city county subject disc'.split()}
    i = insert('chatgroups', dict(f, title=P.get('grouptitle', ''), create_time=now()))
    x('UPDATE chatgroups SET groupname=? WHERE id=?', 'grp_%d' % i, i)
    x("INSERT INTO members(groupname,username,admin) VALUES(?,?,'1')", 'grp_%d' % i, me['username'])
    return ok(data={'groupname': 'grp_%d' % i})

def a_getGroups():
    if 'groupname' in P:  # search by topic and text
        t, tp = '%' + P['groupname'] + '%', P.get('topic', '')
        rows = q("SELECT * FROM chatgroups WHERE (?='' OR topic=?) AND (title LIKE ? OR groupname LIKE ? OR subject LIKE ?) "
                 'ORDER BY id DESC', tp, tp, t, t, t)
    else:  # the groups of a member
        rows = q('SELECT g.* FROM chatgroups g JOIN members m ON m.groupname=g.groupname WHERE m.username=? ORDER BY g.id',
                 P.get('username') or need()['username'])
    return ok(data=[group(g) for g in rows])

def a_getGroupUsers():
    rows = q('SELECT u.*, m.admin gadmin FROM members m JOIN users u ON u.username=m.username WHERE m.groupname=? '
             'ORDER BY m.rowid', G()['groupname'])
    return ok(data=[dict(user(u), name=u['nickname'], admin=int(u['gadmin'])) for u in rows])

def a_addGroupUsers():
    g = G()
    for n in names('usernames'):
        x('INSERT OR IGNORE INTO members(groupname,username) VALUES(?,?)', g['groupname'], U(n)['username'])
    return ok()

def a_delGroupUsers():
    g = G()
    admin(g)
    for n in names('usernames'):
        x('DELETE FROM members WHERE groupname=? AND username=?', g['groupname'], n)
    return ok()

def drop(g):
    for t in ('chatgroups', 'members', 'collects'):
        x('DELETE FROM %s WHERE groupname=?' % t, g)

def a_delGroup():  # also called as groupname=<part after "_"> with adminname
    if P.get('groupname', '_').find('_') < 0:
        P['groupname'] = 'grp_' + P['groupname']
    g = G()
    admin(g, P.get('adminname'))
    drop(g['groupname'])
    return ok()

def a_quitFromGroup():  # an admin who leaves hands the group to the oldest member, or the group ends
    g, me = G()['groupname'], need()['username']
    was = q1("SELECT 1 FROM members WHERE groupname=? AND username=? AND admin='1'", g, me)
    x('DELETE FROM members WHERE groupname=? AND username=?', g, me)
    if was:
        n = q1('SELECT rowid FROM members WHERE groupname=? ORDER BY rowid', g)
        x("UPDATE members SET admin='1' WHERE rowid=?", n['rowid']) if n else drop(g)
    return ok()

def a_setGroupOptions():
    f = {k: P[k] for k in ('alert', 'alias', 'aliasswitch') if k in P}
    if f:
        x('UPDATE members SET %s WHERE groupname=? AND username=?' % ','.join(k + '=?' for k in f), *f.values(),
          G()['groupname'], need()['username'])
    return ok()

def a_editGroup():
    g = G()
    admin(g)
    f = {('title' if k == 'grouptitle' else k): P[k] for k in 'grouptitle topic city county subject disc'.split() if k in P}
    if f:
        x('UPDATE chatgroups SET %s WHERE id=?' % ','.join(k + '=?' for k in f), *f.values(), g['id'])
    return ok()

def a_collectGroup():
    x('INSERT OR IGNORE INTO collects VALUES(?,?)', need()['username'], G()['groupname'])
    return ok()

def a_removeCollectGroup():
    x('DELETE FROM collects WHERE username=? AND groupname=?', need()['username'], P.get('groupname', ''))
    return ok()

def a_getCollectGroups():
    return lst(page([group(g) for g in q('SELECT g.* FROM collects c JOIN chatgroups g ON g.groupname=c.groupname '
                                         'WHERE c.username=? ORDER BY c.rowid DESC', need()['username'])], 0))

# ---- chat media ----
def a_upload():
    F or err('没有文件')
    p = save(F[0][2], F[0][1], 'chat')
    return ok(path=p, url=p)

class H(BaseHTTPRequestHandler):
    def parse_request(self):  # query values may arrive raw: UTF-8 bytes and spaces
        w = re.sub(rb'[\x80-\xff]', lambda m: b'%%%02X' % m[0][0], self.raw_requestline.rstrip(b'\r\n')).split(b' ')
        self.raw_requestline = b' '.join([w[0], b'%20'.join(w[1:-1]), w[-1]] if len(w) > 3 else w) + b'\r\n'
        return super().parse_request()

    def send(self, code, body, ctype, cookie=None):
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        if cookie:
            self.send_header('Set-Cookie', 'PHPSESSID=%s; Path=/' % cookie)
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        global P, F, ME, COOKIE
        path, _, qs = self.path.partition('?')
        path = unquote(path)
        if not path.endswith('/api.php'):
            rel = re.sub(r'^/(app/localuser/\w+/)?', '', path)
            f = os.path.join(FILES, rel)
            if '..' in rel or not os.path.isfile(f):
                return self.send(404, b'not found', 'text/plain')
            with open(f, 'rb') as fh:
                return self.send(200, fh.read(), mimetypes.guess_type(f)[0] or 'application/octet-stream')
        body, ctype = self.rfile.read(int(self.headers.get('Content-Length') or 0)), self.headers.get('Content-Type', '')
        p, files = dict(parse_qsl(qs, keep_blank_values=True)), []
        if ctype.startswith('multipart/'):
            for part in BytesParser(policy=HTTP).parsebytes(b'Content-Type: ' + ctype.encode() + b'\r\n\r\n' + body).iter_parts():
                name, data = part.get_param('name', header='content-disposition'), part.get_payload(decode=True) or b''
                if part.get_filename() is None:
                    p[name] = data.decode('utf-8', 'replace')
                else:
                    files.append((name, part.get_filename(), data))
        else:
            p.update(parse_qsl(body.decode('utf-8', 'replace'), keep_blank_values=True))
        m, a, ip = p.get('m', ''), p.get('a', ''), self.client_address[0]
        fn = globals().get('a_' + (a if m == 'user' else m + '_' + a))
        sid = re.search(r'PHPSESSID=(\w+)', self.headers.get('Cookie') or '')
        with LOCK:
            P, F, COOKIE = p, files, None
            try:
                s = sid and q1('SELECT username FROM sessions WHERE sid=?', sid[1])
                n = s['username'] if s else LAST.get(ip)
                ME = n and q1('SELECT * FROM users WHERE username=?', n)
                r = fn() if fn and a else err('未知的操作')
                db.commit()
                if COOKIE:
                    LAST[ip] = ME['username']
            except Exception as e:
                db.rollback()
                if not isinstance(e, E):
                    traceback.print_exc()
                msg = str(e) if isinstance(e, E) else '参数错误: %s' % e
                r = {'result': 0, 'result_text': msg, 'message': msg}
            cookie = COOKIE
        self.send(200, json.dumps(r, ensure_ascii=False).encode('utf-8'), 'application/json; charset=utf-8', cookie)

    do_POST = do_GET

def main():
    global db
    os.makedirs(FILES, exist_ok=True)
    path = os.path.join(DATA, 'backend.db')
    new = not os.path.exists(path)
    db = sqlite3.connect(path, check_same_thread=False)
    db.row_factory = sqlite3.Row
    if new:
        with open(os.path.join(HERE, 'seed.sql'), encoding='utf-8') as f:
            db.executescript(f.read())
    for u in q('SELECT * FROM users WHERE CAST(user_type AS INT)>=1000'):  # system accounts, also on the XMPP server
        pw = u['password'] or secrets.token_hex(8)
        x('UPDATE users SET password=? WHERE id=?', pw, u['id'])
        xmpp(u['username'], pw)
    db.commit()
    for port in (6060, 80):
        try:
            s = ThreadingHTTPServer(('127.0.0.1', port), H)
        except OSError as e:
            if port == 6060:
                raise
            print('port 80 not bound (%s): the port-less hosts are not served' % e, flush=True)
            continue
        threading.Thread(target=s.serve_forever).start()
        print('backend on 127.0.0.1:%d, data in %s' % (port, DATA), flush=True)

if __name__ == '__main__':
    main()
