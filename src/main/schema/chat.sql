-- Schema of chat.db, the app's message store (DatabaseFactory). The seed res/raw/chat is built from
-- this file:  rm -f src/main/res/raw/chat && sqlite3 src/main/res/raw/chat < src/main/schema/chat.sql
PRAGMA user_version = 1;

CREATE TABLE message (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    msg_id TEXT NOT NULL,
    msg_type INTEGER NOT NULL,
    s_uid INTEGER NOT NULL,
    r_uid INTEGER NOT NULL,
    text TEXT,
    f_name TEXT,
    thumb TEXT,
    f_size INTEGER NOT NULL DEFAULT 0,
    cli_time INTEGER NOT NULL DEFAULT 0,
    svr_time INTEGER NOT NULL DEFAULT 0,
    -- "<prefix>_<n>", split into seq_prefix and seq_no
    send_seq_num TEXT,
    seq_prefix TEXT,
    seq_no INTEGER NOT NULL DEFAULT 0,
    read_ids TEXT,
    -- IMsg.IMSG_SEND_STATUS / IMSG_RECV_STATUS values
    send_status INTEGER NOT NULL DEFAULT 0,
    recv_status INTEGER NOT NULL DEFAULT 1,
    -- receipts sent to the sender: 1 received, 2 read
    ack_state INTEGER NOT NULL DEFAULT 0,
    read_num INTEGER NOT NULL DEFAULT 0,
    retry_nums INTEGER NOT NULL DEFAULT 0,
    -- 1: reserved row of a message not received yet
    empty_msg INTEGER NOT NULL DEFAULT 0,
    -- when it was last handed to the sender, for the send timeout
    send_time INTEGER NOT NULL DEFAULT 0,
    public_no_message_id INTEGER NOT NULL DEFAULT 0,
    action_type INTEGER NOT NULL DEFAULT 0
);

CREATE UNIQUE INDEX message_msg_id ON message (msg_id);
CREATE INDEX message_peer ON message (s_uid, r_uid, cli_time);
CREATE INDEX message_seq ON message (s_uid, r_uid, seq_prefix, seq_no);
CREATE INDEX message_recv ON message (r_uid, read_num);
