/*
 * Describes one gift: its resource id, coin cost, image, a string-to-string score map, a startTime
 * and endTime pair, flags for member-free and visibility, a sort number, and names and
 * descriptions in three languages. getName and getDes pick the text for the language reported by
 * Utils.getLanguage, so callers get one localized string instead of choosing among the six fields.
 */
package com.minetia.minni.beans;

import com.minetia.minni.utils.Utils;

import java.util.HashMap;

public class GiftDefine extends BaseBean {
    private String resourceId;
    private int coin;
    private String img;
    /**
     * The map is stored and returned as the same reference, so changes made through getScore show
     * up in this bean.
     */
    private HashMap<String, String> score;
    private int scoreExp;
    private long startTime;
    private long endTime;
    private String nameEn;
    private String nameCn;
    private String nameTw;
    private String desEn;
    private String desCn;
    private String desTw;
    private int isMemberFree;
    private int isShow;
    private int sortNum;

    public int getIsShow() {
        return isShow;
    }

    public void setIsShow(int isShow) {
        this.isShow = isShow;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public int getCoin() {
        return coin;
    }

    public void setCoin(int coin) {
        this.coin = coin;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public HashMap<String, String> getScore() {
        return score;
    }

    public void setScore(HashMap<String, String> score) {
        this.score = score;
    }

    public int getScoreExp() {
        return scoreExp;
    }

    public void setScoreExp(int scoreExp) {
        this.scoreExp = scoreExp;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public int getIsMemberFree() {
        return isMemberFree;
    }

    public void setIsMemberFree(int isMemberFree) {
        this.isMemberFree = isMemberFree;
    }

    public String getNameEn() {
        return nameEn;
    }

    public void setNameEn(String nameEn) {
        this.nameEn = nameEn;
    }

    public String getNameCn() {
        return nameCn;
    }

    public void setNameCn(String nameCn) {
        this.nameCn = nameCn;
    }

    public String getNameTw() {
        return nameTw;
    }

    public void setNameTw(String nameTw) {
        this.nameTw = nameTw;
    }

    public String getDesEn() {
        return desEn;
    }

    public void setDesEn(String desEn) {
        this.desEn = desEn;
    }

    public String getDesCn() {
        return desCn;
    }

    public void setDesCn(String desCn) {
        this.desCn = desCn;
    }

    public String getDesTw() {
        return desTw;
    }

    public void setDesTw(String desTw) {
        this.desTw = desTw;
    }

    /**
     * Picks the description by an exact, case-sensitive match on the language code: "zh_CN" gives
     * desCn, "zh_TW" gives desTw, and anything else, for example "en_US" or "ja_JP", gives desEn.
     * The chosen field is returned even if null, with no fallback to English, and
     * Utils.getLanguage must not return null because equals is called on its result.
     */
    public String getDes() {
        String language = Utils.getLanguage();
        if (language.equals("zh_CN")) {
            return desCn;
        } else if (language.equals("zh_TW")) {
            return desTw;
        } else {
            return desEn;
        }
    }

    /**
     * Same selection as getDes applied to the names: "zh_TW" returns nameTw, while "zh_tw" does
     * not match and returns nameEn.
     */
    public String getName() {
        String language = Utils.getLanguage();
        if (language.equals("zh_CN")) {
            return nameCn;
        } else if (language.equals("zh_TW")) {
            return nameTw;
        } else {
            return nameEn;
        }
    }

    public int getSortNum() {
        return sortNum;
    }

    public void setSortNum(int sortNum) {
        this.sortNum = sortNum;
    }
}
