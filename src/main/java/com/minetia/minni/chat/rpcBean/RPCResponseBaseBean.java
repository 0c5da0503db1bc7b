/*
 * Read-only holder of an RPC reply: a success code, a payload typed by T, and a timestamp.
 */
package com.minetia.minni.chat.rpcBean;

public class RPCResponseBaseBean<T> {

    // 1: success
    private int success;
    private T data;
    private long timestamp;

    public int getSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
