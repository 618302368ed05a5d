-- Book database <sku>-01-03.sqlite: lessons, vocabulary, characters (read by BookTableDatabaseHelper).
CREATE TABLE menu ([id] TEXT, [zh-hant] TEXT, [zh-hans] TEXT, [en] TEXT);
INSERT INTO menu VALUES ('b01u01', '你好', '你好', 'Hello');
INSERT INTO menu VALUES ('b01u02', '喝茶還是咖啡', '喝茶还是咖啡', 'Tea or Coffee');
INSERT INTO menu VALUES ('b01u03', '再見', '再见', 'Goodbye');

CREATE TABLE newwords ([id] TEXT, [entry] TEXT, [entry_zh-hans] TEXT, [display_zh-hant] TEXT, [display_zh-hans] TEXT,
  [characters] TEXT, [zhuyin] TEXT, [pinyin] TEXT, [partofspeech] TEXT, [explantion] TEXT, [category] TEXT, [notes] TEXT,
  [vocorder] INTEGER);
INSERT INTO newwords VALUES ('b01u01_d1_01', '你好', '你好', '你好', '你好', 'h0001,h0002', 'ㄋㄧˇ ㄏㄠˇ', 'nǐ hǎo', 'Phrase', 'hello', 'Vocabulary', NULL, 1);
INSERT INTO newwords VALUES ('b01u01_d1_02', '老師', '老师', '老師', '老师', NULL, 'ㄌㄠˇ ㄕ', 'lǎoshī', 'N', 'teacher', 'Vocabulary', NULL, 2);
INSERT INTO newwords VALUES ('b01u01_d2_01', '王小明', '王小明', '王小明', '王小明', NULL, 'ㄨㄤˊ ㄒㄧㄠˇ ㄇㄧㄥˊ', 'Wáng Xiǎomíng', 'Name', 'Wang Xiaoming (a name)', 'Names', NULL, 3);
INSERT INTO newwords VALUES ('b01u02_d1_01', '咖啡', '咖啡', '咖啡', '咖啡', NULL, 'ㄎㄚ ㄈㄟ', 'kāfēi', 'N', 'coffee', 'Vocabulary', NULL, 4);

CREATE TABLE chinesecharacter ([id] TEXT, [entry] TEXT, [bianma] TEXT, [mp3] TEXT, [zhuyin] TEXT, [pinyin] TEXT,
  [radical] TEXT, [stroke] INTEGER);
INSERT INTO chinesecharacter VALUES ('h0001', '你', 'h0001', 'h0001.mp3', 'ㄋㄧˇ', 'nǐ', '人', 7);
INSERT INTO chinesecharacter VALUES ('h0002', '好', 'h0002', 'h0002', 'ㄏㄠˇ', 'hǎo', '女', 6);
