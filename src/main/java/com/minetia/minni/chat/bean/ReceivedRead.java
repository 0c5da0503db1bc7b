package com.minetia.minni.chat.bean;

import com.minetia.minni.database.DatabaseFactory;

import java.util.ArrayList;

/**
 * Sent by the reader's peer once it learnt of the read: to the server (text is the server's
 * routing key) and back to the reader (text is the reader's routing key).
 */
public class ReceivedRead extends BasicStatusMessage {

    private static final long serialVersionUID = 1L;

    private String confirmReadIds;

    public ReceivedRead() {
        super();
        messageType = MES_TYPE.PEER_RCVD_READ_MSG_TYPE;
    }

    public String getConfirmReadIds() {
        return confirmReadIds;
    }

    public void setConfirmReadIds(String confirmReadIds) {
        this.confirmReadIds = confirmReadIds;
    }

    /**
     * The read ids the reader sent come back: its received messages with these send numbers are
     * confirmed read.
     */
    @Override
    public void analystReadIds() {
        readIdsBean bean = readIdsBean.fromJson(confirmReadIds);
        if (bean == null || bean.getrUID() == null) {
            return;
        }
        ArrayList<String> seqs = bean.getReadIdList();
        if (!seqs.isEmpty()) {
            DatabaseFactory.getDBOper().updateRecvStatusBySeqNums(getsUID(), bean.getrUID(), seqs,
                    IMSG_RECV_STATUS.IMSG_RECV_STATUS_RECV_READ_CONFIRM);
        }
    }
}
