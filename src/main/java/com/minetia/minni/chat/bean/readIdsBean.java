/*
 * Builds and parses the read-receipt payload sent as readIds JSON. The constructor joins send
 * numbers into a quoted, comma-separated string, and getReadIdList splits that string back into a
 * list.
 */
package com.minetia.minni.chat.bean;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Read receipt: the reader (rUID of the read messages) and their send numbers, 'a_1','a_2'.
 */
public class readIdsBean {

    private Long rUID;
    private String readIds;

    public readIdsBean() {
    }

    public readIdsBean(long rUID, List<String> seqNums) {
        this.rUID = rUID;
        StringBuilder sb = new StringBuilder();
        for (String seq : seqNums) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            // Example: rUID 7 with [a_1, a_2] gives readIds 'a_1','a_2'; an empty list gives an
            // empty string.
            sb.append("'").append(seq).append("'");
        }
        this.readIds = sb.toString();
    }

    public static readIdsBean fromJson(String json) {
        if (json == null || json.length() == 0) {
            return null;
        }
        try {
            // Malformed JSON returns null instead of throwing, so callers need only a null check.
            // JSON without rUID gives a bean whose getrUID is null.
            return new Gson().fromJson(json, readIdsBean.class);
        } catch (Exception e) {
            return null;
        }
    }

    public Long getrUID() {
        return rUID;
    }

    public String getReadIds() {
        return readIds;
    }

    public ArrayList<String> getReadIdList() {
        ArrayList<String> list = new ArrayList<>();
        if (readIds == null) {
            return list;
        }
        for (String id : readIds.split(",")) {
            // Quotes are stripped and blank pieces dropped, so 'a_1', ,'a_2' gives [a_1, a_2].
            id = id.replaceAll("'", "").trim();
            if (id.length() > 0) {
                list.add(id);
            }
        }
        return list;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }
}
