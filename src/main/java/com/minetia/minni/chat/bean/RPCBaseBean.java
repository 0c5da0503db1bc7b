/*
 * Serializes the object, subclass fields included, with a default Gson.
 */
package com.minetia.minni.chat.bean;

import com.google.gson.Gson;

public class RPCBaseBean {

    public String toJson() {
        return new Gson().toJson(this);
    }
}
