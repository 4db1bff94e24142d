-- Schema and seed data of the replacement backend (stubs/backend/server.py), run once on a new database.
-- Values are text, as the app reads them; "0" is an unset code, "0000-00-00" an unset birthday.
CREATE TABLE users(id INTEGER PRIMARY KEY, username UNIQUE, password DEFAULT '', nickname DEFAULT '',
 sex DEFAULT '0', birthday DEFAULT '0000-00-00', age DEFAULT '0', birthplace DEFAULT '', race DEFAULT '',
 blood_type DEFAULT '0', height DEFAULT '0', married DEFAULT '0', marriage_status DEFAULT '0', "desc" DEFAULT '',
 sign DEFAULT '', education DEFAULT '0', graduated_from DEFAULT '', salary DEFAULT '0', country DEFAULT '',
 province DEFAULT '', city DEFAULT '', district DEFAULT '', address DEFAULT '', career DEFAULT '0',
 realname_auth DEFAULT '0', video_auth DEFAULT '0', house_situation DEFAULT '0', house_auth DEFAULT '0',
 car_situation DEFAULT '0', car_auth DEFAULT '0', phone DEFAULT '', phone_bind DEFAULT '0', email DEFAULT '',
 email_bind DEFAULT '0', qq DEFAULT '', qq_bind DEFAULT '0', qq_token DEFAULT '', weibo DEFAULT '',
 weibo_bind DEFAULT '0', weibo_token DEFAULT '', tgt_min_age DEFAULT '0', tgt_max_age DEFAULT '0',
 tgt_min_height DEFAULT '0', tgt_max_height DEFAULT '0', tgt_city DEFAULT '', tgt_district DEFAULT '',
 tgt_identity DEFAULT '0', tgt_house DEFAULT '0', tgt_married DEFAULT '0', tgt_education DEFAULT '0',
 tgt_salary DEFAULT '0', tgt_birthplace DEFAULT '', last_visit DEFAULT '', last_longitude DEFAULT '0',
 last_latitude DEFAULT '0', user_type DEFAULT '0', vip_expire_date DEFAULT '', points DEFAULT '0', scores DEFAULT '0',
 complete_points DEFAULT '0', auth_points DEFAULT '0', create_time DEFAULT '', admin_username DEFAULT '');
CREATE TABLE pics(id INTEGER PRIMARY KEY, username, pic, create_time);
CREATE TABLE sessions(sid PRIMARY KEY, username);
CREATE TABLE codes(phone PRIMARY KEY, code, expires);
CREATE TABLE follows(username, tgt, time, PRIMARY KEY(username, tgt));
CREATE TABLE views(username, tgt, time);
CREATE TABLE reports(username, tgt, "desc", time);
CREATE TABLE auths(username, type, files, create_time);
CREATE TABLE purchases(username, tgt, subtype, time, PRIMARY KEY(username, tgt, subtype));
CREATE TABLE dates(id INTEGER PRIMARY KEY, username, purpose, time, way, who_pay, "desc", create_time);
CREATE TABLE signups(date_id, username, time, PRIMARY KEY(date_id, username));
CREATE TABLE recs(id INTEGER PRIMARY KEY, from_username DEFAULT '', username DEFAULT '', from_type DEFAULT '1',
 nickname DEFAULT '', sex DEFAULT '0', age DEFAULT '0', height DEFAULT '0', "desc" DEFAULT '', label DEFAULT '',
 constellation DEFAULT '', birthplace DEFAULT '', race DEFAULT '', blood_type DEFAULT '0', married DEFAULT '0',
 education DEFAULT '0', graduated_from DEFAULT '', career DEFAULT '0', salary DEFAULT '0', country DEFAULT '',
 province DEFAULT '', city DEFAULT '', district DEFAULT '', address DEFAULT '', house_situation DEFAULT '0',
 car_situation DEFAULT '0', phone DEFAULT '', email DEFAULT '', qq DEFAULT '', weibo DEFAULT '', weixin DEFAULT '',
 animal_sign DEFAULT '', create_time DEFAULT '');
CREATE TABLE rec_pics(id INTEGER PRIMARY KEY, recommend_id, pic, create_time);
CREATE TABLE rec_likes(recommend_id, username, PRIMARY KEY(recommend_id, username));
CREATE TABLE replies(id INTEGER PRIMARY KEY, recommend_id, username, tgt_username, "desc", create_time);
CREATE TABLE children(id INTEGER PRIMARY KEY, owner, childname DEFAULT '', school DEFAULT '', class DEFAULT '',
 birthday DEFAULT '', sex DEFAULT '', care DEFAULT '', health DEFAULT '', photo DEFAULT '');
CREATE TABLE comments(id INTEGER PRIMARY KEY, username, parent_id, replyto, disc, commtime);
CREATE TABLE comment_pics(id INTEGER PRIMARY KEY, comment_id, pic);
CREATE TABLE chatgroups(id INTEGER PRIMARY KEY, groupname UNIQUE, title DEFAULT '', topic DEFAULT '', city DEFAULT '',
 county DEFAULT '', subject DEFAULT '', disc DEFAULT '', status DEFAULT '1', hot DEFAULT '0', create_time);
CREATE TABLE members(groupname, username, admin DEFAULT '0', alert DEFAULT '1', alias DEFAULT '',
 aliasswitch DEFAULT '0', PRIMARY KEY(groupname, username));
CREATE TABLE collects(username, groupname, PRIMARY KEY(username, groupname));
CREATE TABLE labels(id INTEGER PRIMARY KEY, "desc", color);
CREATE TABLE words(word);
CREATE TABLE greetings(type, message);
CREATE TABLE cities(city);
CREATE TABLE counties(city, county);
CREATE TABLE schools(school);
CREATE TABLE classes(school, class);
CREATE TABLE topics(topic);
CREATE TABLE hot(name);
CREATE TABLE versions(id, name, "key", validdate, "action", updatelink, licensenum, android_ver, ver);

-- The matchmaker (红娘) that buyMatch opens a chat with; user_type >= 1000 is a system account, free to chat.
-- Its password is made at the server's first start, which also creates its XMPP account.
INSERT INTO users(username, nickname, sex, user_type) VALUES ('sample_user', '红娘', '2', '1000');
-- Tells a date's owner of each sign-up (type 1005: its messages open the list of who applied).
INSERT INTO users(username, nickname, user_type) VALUES ('date_notice', '约会通知', '1005');
INSERT INTO labels VALUES (1, '温柔体贴', 'FF6699'), (2, '成熟稳重', '3366CC'), (3, '阳光开朗', 'FF9900'),
 (4, '顾家', '33AA55'), (5, '幽默风趣', '9966CC');
INSERT INTO words VALUES ('赌博'), ('毒品'), ('色情'), ('代开发票');
INSERT INTO greetings VALUES ('2', '你好，很高兴认识你！'), ('2', '可以交个朋友吗？'), ('2', '看了你的资料，想和你聊聊。');
INSERT INTO cities VALUES ('北京市'), ('上海市'), ('广州市'), ('深圳市');
INSERT INTO counties VALUES ('北京市', '东城区'), ('北京市', '西城区'), ('北京市', '朝阳区'), ('北京市', '海淀区'),
 ('上海市', '黄浦区'), ('上海市', '徐汇区'), ('上海市', '浦东新区'), ('广州市', '越秀区'), ('广州市', '天河区'),
 ('深圳市', '福田区'), ('深圳市', '南山区');
INSERT INTO schools VALUES ('实验小学'), ('第一中学');
INSERT INTO classes VALUES ('实验小学', '一年级一班'), ('实验小学', '一年级二班'), ('实验小学', '二年级一班'),
 ('第一中学', '初一(1)班'), ('第一中学', '初一(2)班');
INSERT INTO topics VALUES ('育儿经验'), ('亲子活动'), ('学习辅导'), ('健康饮食'), ('兴趣特长');
INSERT INTO hot VALUES ('亲子'), ('数学'), ('英语'), ('游泳'), ('绘画');
INSERT INTO versions VALUES ('1', 'aiwoba', '', '', '', '', '', '1.0', '1.0');
