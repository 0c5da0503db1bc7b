/*
 * Holds an image reference, a source number and a pixel-size JSON text, from which getWidth and
 * getHeight read integer sizes.
 */
package com.minetia.minni.beans;

import android.text.TextUtils;

import org.json.JSONObject;

import java.io.Serializable;

public class Picture implements Serializable {
    private String image;
    private int source;
    private String pixcel;

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public String getPixcel() {
        return pixcel;
    }

    public void setPixcel(String pixcel) {
        this.pixcel = pixcel;
    }

    public int getWidth() {
        return getPixcelValue("width");
    }

    public int getHeight() {
        return getPixcelValue("height");
    }

    /**
     * Returns 0 for empty text, a missing key or text that does not parse. For example,
     * {"width":"640.7"} gives optString "640.7", which becomes 640 after truncation, while the
     * height falls back to "0".
     */
    private int getPixcelValue(String key) {
        if (TextUtils.isEmpty(pixcel)) {
            return 0;
        }
        try {
            return (int) Double.parseDouble(new JSONObject(pixcel).optString(key, "0"));
        } catch (Exception e) {
            return 0;
        }
    }
}
