-- Tables of the question, its type's own fields and the replies (MariaDB, utf8mb4).
-- handle_state: 0 new, 3 the player added a reply, 5 suspended; is_completed: 0 open, 1 completed.
CREATE TABLE IF NOT EXISTS question (
  question_id     BIGINT       NOT NULL AUTO_INCREMENT,
  question_type   INT          NOT NULL,
  game_id         INT          NOT NULL,
  server_id       INT          DEFAULT NULL,
  open_id         VARCHAR(128) NOT NULL,
  channel         VARCHAR(64)  NOT NULL,
  role_id         BIGINT       DEFAULT NULL,
  role_name       VARCHAR(128) DEFAULT NULL,
  vip_grade       INT          DEFAULT NULL,
  charge_amount   BIGINT       DEFAULT NULL,
  charge_time     DATETIME     DEFAULT NULL,
  customer_ip     VARCHAR(64)  DEFAULT NULL,
  handle_state    INT          NOT NULL DEFAULT 0,
  is_completed    INT          NOT NULL DEFAULT 0,
  create_time     DATETIME     NOT NULL,
  q_describe      TEXT,
  picture1        VARCHAR(512) DEFAULT NULL,
  picture2        VARCHAR(512) DEFAULT NULL,
  picture3        VARCHAR(512) DEFAULT NULL,
  phone_number    VARCHAR(32)  DEFAULT NULL,
  handle_time     DATETIME     DEFAULT NULL,
  handle_username VARCHAR(64)  DEFAULT NULL,
  handle_user_ip  VARCHAR(64)  DEFAULT NULL,
  reserve_varchar VARCHAR(255) DEFAULT NULL,
  platform        INT          DEFAULT NULL,
  amount          BIGINT       NOT NULL DEFAULT 0,
  remark          VARCHAR(512) DEFAULT NULL,
  hide_image      INT          NOT NULL DEFAULT 0,
  PRIMARY KEY (question_id),
  KEY idx_question_player (open_id, channel, game_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS question_detail (
  id           BIGINT        NOT NULL AUTO_INCREMENT,
  question_id  BIGINT        NOT NULL,
  detail_key   VARCHAR(128)  NOT NULL,
  detail_value VARCHAR(1024) DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_question_detail_question (question_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS reply (
  reply_id        BIGINT       NOT NULL AUTO_INCREMENT,
  question_id     BIGINT       NOT NULL,
  handle_type     INT          DEFAULT NULL,
  handle_username VARCHAR(64)  DEFAULT NULL,
  handle_user_ip  VARCHAR(64)  DEFAULT NULL,
  content         TEXT,
  handle_time     DATETIME     DEFAULT NULL,
  append_pic1     VARCHAR(512) DEFAULT NULL,
  append_pic2     VARCHAR(512) DEFAULT NULL,
  append_pic3     VARCHAR(512) DEFAULT NULL,
  server_id       INT          DEFAULT NULL,
  role_id         BIGINT       DEFAULT NULL,
  role_name       VARCHAR(128) DEFAULT NULL,
  is_read         TINYINT      NOT NULL DEFAULT 0,
  PRIMARY KEY (reply_id),
  KEY idx_reply_question (question_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
