-- Practice database, Traditional text: <sku>-02-01.sqlite. make.sh makes <sku>-02-02.sqlite (Simplified) from the same
-- rows through its character map. "@clip@" = time range of an audio clip of audio.tsv, filled in by make.sh.
CREATE TABLE menu (menu_id TEXT, menu_name TEXT, content_yn INTEGER);
INSERT INTO menu VALUES ('b01u01', 'Lesson 1', 0);
INSERT INTO menu VALUES ('b01u01_1', 'Listening', 1);
INSERT INTO menu VALUES ('b01u01_2', 'Reading', 1);
INSERT INTO menu VALUES ('b01u01_3', 'Writing', 1);
INSERT INTO menu VALUES ('G_b01u01_1', 'Grammar test: 是', 1);
INSERT INTO menu VALUES ('G_b01u01_2', 'Grammar test: 嗎', 1);

CREATE TABLE sequence (test_order INTEGER, menu1_id TEXT, menu2_id TEXT, menu3_id TEXT, remind TEXT, [set] TEXT,
  [table] TEXT, qid TEXT, mp3 TEXT, mp3_time TEXT);
INSERT INTO sequence (test_order, menu1_id, menu2_id, remind) VALUES (1, 'b01u01', 'b01u01_1',
  'Listen, then choose the right answer.' || char(13, 10) || '聽一聽，選出對的答案。');
INSERT INTO sequence (test_order, menu1_id, menu2_id, [set], [table], qid) VALUES
  (2, 'b01u01', 'b01u01_1', NULL, 'listening_independent', 'li001'),
  (3, 'b01u01', 'b01u01_1', NULL, 'listening_integrated', 'lq001'),
  (4, 'b01u01', 'b01u01_1', NULL, 'listening_integrated', 'lq002'),
  (5, 'b01u01', 'b01u01_2', 'Reading 1', 'reading_independent', 'ri001'),
  (6, 'b01u01', 'b01u01_2', 'Reading 2', 'reading_integrated', 'rg001'),
  (7, 'b01u01', 'b01u01_3', NULL, 'reading_fillin', 'rf001'),
  (8, 'b01u01', 'b01u01_3', NULL, 'reading_reorganization', 'rr001'),
  (9, 'b01u01', 'b01u01_3', 'Writing', 'writing_singlesentence', 'ws001'),
  (11, 'G_b01u01_1', 'G_b01u01_1', NULL, 'reading_independent', 'gr002'),
  (12, 'G_b01u01_2', 'G_b01u01_2', 'Grammar 嗎', 'reading_independent', 'gr003');
INSERT INTO sequence (test_order, menu1_id, menu2_id, remind, [set], [table], qid) VALUES (10, 'G_b01u01_1', 'G_b01u01_1',
  'Choose the right word.' || char(13, 10) || '選出對的詞。', 'Grammar 是', 'reading_independent', 'gr001');

CREATE TABLE listening_independent (qid TEXT, question TEXT, question_Org TEXT, question_Trl TEXT, mp3 TEXT, mp3_time TEXT,
  choose1 TEXT, choose2 TEXT, choose3 TEXT, choose4 TEXT,
  choose1_org TEXT, choose2_org TEXT, choose3_org TEXT, choose4_org TEXT,
  choose1_trl TEXT, choose2_trl TEXT, choose3_trl TEXT, choose4_trl TEXT,
  answer INTEGER, keyword TEXT, [analyze] TEXT);
INSERT INTO listening_independent (qid, question, question_Trl, mp3, choose1, choose2, choose3, answer) VALUES
  ('li001', '你聽到了什麼？', 'What did you hear?', 'li001.mp3', '我是老師。', '我是學生。', '我叫王小明。', 2);

CREATE TABLE listening_integrated (qid TEXT, to_pid TEXT, question TEXT, question_Org TEXT, question_Trl TEXT, mp3 TEXT,
  mp3_time TEXT, choose1 TEXT, choose2 TEXT, choose3 TEXT, choose4 TEXT,
  choose1_org TEXT, choose2_org TEXT, choose3_org TEXT, choose4_org TEXT,
  choose1_trl TEXT, choose2_trl TEXT, choose3_trl TEXT, choose4_trl TEXT,
  answer INTEGER, keyword TEXT, [analyze] TEXT);
INSERT INTO listening_integrated (qid, to_pid, question, question_Trl, mp3, mp3_time, choose1, choose2, choose3, answer) VALUES
  ('lq001', 'lp001', '他喝什麼？', 'What does he drink?', 'lq.mp3', '@lq001@', '咖啡', '茶', '水', 2),
  ('lq002', 'lp001', '他喝咖啡嗎？', 'Does he drink coffee?', 'lq.mp3', '@lq002@', '喝', '不喝', NULL, 2);

CREATE TABLE listening_passage (pid TEXT, mp3 TEXT, mp3_time TEXT, content TEXT, content_org TEXT, content_trl TEXT,
  keyword TEXT);
INSERT INTO listening_passage (pid, mp3, content_trl) VALUES ('lp001', 'lp001', 'Do you drink coffee? No, I drink tea.');

CREATE TABLE reading_independent (qid TEXT, question TEXT, question_Org TEXT, question_Trl TEXT,
  choose1 TEXT, choose2 TEXT, choose3 TEXT, choose4 TEXT,
  choose1_org TEXT, choose2_org TEXT, choose3_org TEXT, choose4_org TEXT,
  choose1_trl TEXT, choose2_trl TEXT, choose3_trl TEXT, choose4_trl TEXT,
  answer INTEGER, keyword TEXT, [analyze] TEXT);
INSERT INTO reading_independent (qid, question, question_Trl, choose1, choose2, choose3, answer) VALUES
  ('ri001', '哪一個是「茶」？', 'Which one is tea?', '咖啡', '<img src="opt1.png">', '水', 2),
  ('gr001', '我 ____ 學生。', 'I am a student.', '是', '叫', '喝', 1),
  ('gr002', '他 ____ 老師。', 'He is a teacher.', '是|喝|嗎', NULL, NULL, 1),
  ('gr003', '你是學生 ____？', 'Are you a student?', '呢|嗎|是', NULL, NULL, 2);

CREATE TABLE reading_integrated (qid TEXT, to_pid TEXT, question TEXT, question_Org TEXT, question_Trl TEXT,
  choose1 TEXT, choose2 TEXT, choose3 TEXT, choose4 TEXT,
  choose1_org TEXT, choose2_org TEXT, choose3_org TEXT, choose4_org TEXT,
  choose1_trl TEXT, choose2_trl TEXT, choose3_trl TEXT, choose4_trl TEXT,
  answer INTEGER, keyword TEXT, [analyze] TEXT);
INSERT INTO reading_integrated (qid, to_pid, question, question_Trl, choose1, answer) VALUES
  ('rg001', 'rp001', '誰喜歡喝咖啡？', 'Who likes coffee?', '王小明|李老師|我', 2);

CREATE TABLE reading_passage (pid TEXT, paragraph INTEGER, content TEXT, content_org TEXT, content_trl TEXT, keyword TEXT);
INSERT INTO reading_passage (pid, paragraph, content, content_trl) VALUES
  ('rp001', 1, '王小明是學生，他喜歡喝茶。', 'Wang Xiaoming is a student. He likes tea.'),
  ('rp001', 2, '李老師喜歡喝咖啡。', 'Teacher Li likes coffee.');

CREATE TABLE reading_fillin (qid TEXT, question TEXT, question_Org TEXT, question_Trl TEXT, answer TEXT, keyword TEXT,
  [analyze] TEXT);
INSERT INTO reading_fillin (qid, question, question_Trl, answer) VALUES
  ('rf001', '我______王小明，我是______。', 'My name is Wang Xiaoming. I am a student.', '叫+學生');

CREATE TABLE reading_reorganization (qid TEXT, question TEXT, question_Org TEXT, question_Trl TEXT, answer TEXT, keyword TEXT,
  [analyze] TEXT, analyze_org TEXT, analyze_trl TEXT, analyze_mp3 TEXT, analyze_mp3_time TEXT);
INSERT INTO reading_reorganization (qid, question, question_Trl, answer) VALUES
  ('rr001', '喝茶|我|今天', 'I drink tea today.', '231|321');

CREATE TABLE writing_singlesentence (qid TEXT, question TEXT, mp3 TEXT, mp3_time TEXT, answer TEXT);
INSERT INTO writing_singlesentence VALUES ('ws001', '請寫出你聽到的句子。', 'ws001.mp3', NULL, '我要喝咖啡。');
