/*
 * Holds the fields of a push message as strings, including several ids and a body; only type and
 * body have setters.
 */
package com.minetia.minni.beans;

import java.io.Serializable;

public class PushMessageBean implements Serializable {
    private String type;
    private String cuid;
    private String tuid;
    private String msgid;
    private String oid;
    private String body;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCuid() {
        return cuid;
    }

    public String getTuid() {
        return tuid;
    }

    public String getMsgid() {
        return msgid;
    }

    public String getOid() {
        return oid;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
