/*
 * Holds one user's profile, settings, counters, membership and gift data as mutable fields with
 * getters and setters, plus small nested record types for gifts, daily data, linked accounts and
 * member perks. Most int flags can be read two ways: as the raw value, or as a boolean that is
 * true for any positive value. A few accessors compute their result instead of returning the
 * field: getMemberLevel reads memberSource, getMinniBoost and useBoost draw on memberGift when the
 * level is 2, getMaxAge caps the stored value, and getPinyinName fills and caches its own value.
 * Gift definitions sit in two lists, and lookups search the wx list before the other.
 */
package com.minetia.minni.beans;

import android.text.TextUtils;

import com.minetia.core.util.BaseUtils;
import com.minetia.minni.chat.bean.BasicMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Extends BaseBean. A field with an initializer starts at that value on a new instance, so
 * showNick, showInSearch, showAge, showDistance, isAddScore, avatarStatu and
 * todayFortuneNotification all begin as 1, and their boolean views report true until set to 0 or
 * below.
 */
public class BasicUser extends BaseBean {
    private long userId;
    private long registerTime;
    private long lastLoginTime;
    private String updateDate;
    private String userName;
    private String nick;
    private String showName;
    private String avatar;
    private String apps;
    private String token;
    private String password;
    private String language;
    private String regApp;
    private String registDate;
    private int hasPW;
    private int isFirstLogin;
    private String birthDate;
    private double score;
    private int minniCoin = 0;
    /**
     * Kept by reference; the getter and setter neither copy it nor check it.
     */
    private BasicMessage lastMessage;
    private int giftNum;
    /**
     * Raw level as stored. getMemberLevel returns it directly only when it is 0 or below, or when
     * memberSource is null or empty.
     */
    private int memberLevel;
    /**
     * The user's own boost count. getMinniBoost may add the memberGift boosts to it, while
     * getNotSendBoost returns it alone.
     */
    private int minniSuperlike = 0;
    private int minniBoost = 0;
    /**
     * Any positive value makes isSendBoost() true; getIsSendBoost returns the raw int.
     */
    private int isSendBoost = 0;
    private ArrayList<String> yunchengs;
    private int mllMember = 0;
    /**
     * Source tags that feed getMemberLevel: a "pad_member" entry raises a positive level to 2.
     * reSetMemberSource appends to it without duplicates.
     */
    private ArrayList<String> memberSource;

    public int getCnstellation() {
        return cnstellation;
    }

    public void setCnstellation(int cnstellation) {
        this.cnstellation = cnstellation;
    }

    /**
     * Declared after its accessors; Java resolves field names anywhere in the class, so the order
     * has no effect.
     */
    private int cnstellation;

    public ArrayList<BasicUser.DailyData> getDailyDatas() {
        return dailyDatas;
    }

    public void setDailyDatas(ArrayList<BasicUser.DailyData> dailyDatas) {
        this.dailyDatas = dailyDatas;
    }

    /**
     * List form of the DailyData record; the single dailyData field below is kept separately, and
     * nothing here keeps the two in sync.
     */
    private ArrayList<DailyData> dailyDatas;
    private ArrayList<ScoreGift> scoreGifts;

    public ArrayList<BasicUser.ScoreGift> getScoreGifts() {
        return scoreGifts;
    }

    public void setScoreGifts(ArrayList<BasicUser.ScoreGift> scoreGifts) {
        this.scoreGifts = scoreGifts;
    }

    /**
     * Zero or negative gives false, and any positive value gives true, not just 1.
     */
    public boolean isSendBoost(){
        return isSendBoost > 0;
    }

    public void setIsSendBoost(int isSendBoost){
        this.isSendBoost = isSendBoost;
    }

    public BasicMessage getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(BasicMessage lastMessage) {
        this.lastMessage = lastMessage;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Both coordinates default to 0.0 when never set, so these getters cannot tell an unset
     * position from the point 0,0.
     */
    private double latitude;
    private double longitude;
    private String mobile;

    public double getScore() {
        return score;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setScore(double score) {
        this.score = score;
    }

    private ArrayList<String> insPhotos;
    /**
     * Starts at 1, so isTodayFortuneNotification() is true for a new instance until a value of 0
     * or below is set.
     */
    private int todayFortuneNotification = 1;
    private int minniBlack;
    private int showInSearch = 1;

    /**
     * Plain counters with no derived logic; the setters store any value, negative included.
     */
    private int viewme;
    private int likeme;
    private int receiveGift;

    public int getAvatarStatu() {
        return avatarStatu;
    }

    /**
     * True only for avatarStatu 1 or 2. Any other value, such as 0, 3 or a negative number, gives
     * false. The default of 1 makes a new instance likeable.
     */
    public boolean isCanLike(){
        return avatarStatu == 1 || avatarStatu == 2;
    }

    public void setAvatarStatu(int avatarStatu) {
        this.avatarStatu = avatarStatu;
    }

    private int avatarStatu = 1;
    public int getIsShareUserPage() {
        return isShareUserPage;
    }

    public void setIsShareUserPage(int isShareUserPage) {
        this.isShareUserPage = isShareUserPage;
    }

    private int isShareUserPage;


    /**
     * Read only by getMinniBoost and useBoost, and only when getMemberLevel() is 2. Otherwise it
     * has no effect on the boost count.
     */
    private MemberGift memberGift;
    public MemberGift getMemberGift() {
        return memberGift;
    }

    public void setMemberGift(MemberGift memberGift) {
        this.memberGift = memberGift;
    }

    /**
     * Reads searchMinniBlackUser, declared further down; any positive value counts as set.
     */
    public boolean isSearchMinniBlackUser(){
        return searchMinniBlackUser > 0;
    }

    public int getTodayFortuneNotification() {
        return todayFortuneNotification;
    }

    public boolean isTodayFortuneNotification(){
        return todayFortuneNotification > 0;
    }


    public ArrayList<String> getInsPhotos() {
        return insPhotos;
    }

    public void setInsPhotos(ArrayList<String> insPhotos) {
        this.insPhotos = insPhotos;
    }

    public void setTodayFortuneNotification(int todayFortuneNotification) {
        this.todayFortuneNotification = todayFortuneNotification;
    }

    public int getSearchMinniBlackUser() {
        return searchMinniBlackUser;
    }

    public void setSearchMinniBlackUser(int searchMinniBlackUser) {
        this.searchMinniBlackUser = searchMinniBlackUser;
    }

    private int searchMinniBlackUser;
    /**
     * Returned and replaced by reference, so a caller that changes the returned list changes this
     * object's state.
     */
    private ArrayList<Long> offPublicNoMessages;
    /**
     * Map from a string key to a Long count. Like the other collections, the getter returns the
     * live map.
     */
    private HashMap<String, Long> giftNums;

    public ArrayList<Long> getOffPublicNoMessages() {
        return offPublicNoMessages;
    }

    public void setOffPublicNoMessages(ArrayList<Long> offPublicNoMessages) {
        this.offPublicNoMessages = offPublicNoMessages;
    }

    public HashMap<String, Long> getGiftNums() {
        return giftNums;
    }

    public void setGiftNums(HashMap<String, Long> giftNums) {
        this.giftNums = giftNums;
    }

    public int getMinniBlack() {
        return minniBlack;
    }

    public void setMinniBlack(int minniBlack) {
        this.minniBlack = minniBlack;
    }

    public HashMap<String, Double> getGiftScore() {
        return giftScore;
    }

    public void setGiftScore(HashMap<String, Double> giftScore) {
        this.giftScore = giftScore;
    }

    private HashMap<String, Double> giftScore;

    /**
     * A single DailyData, separate from the dailyDatas list.
     */
    private DailyData dailyData;
    private String gender;
    private String status;
    private ArrayList<AuthUser> authUsers;
    private ArrayList<Picture> picture;
    private String job;
    private String education;
    private String description;
    private int maxDistance;
    private int maxAge;
    private int minAge;
    private String searchGender;
    private int pairNotification;
    private int messageNotification;
    private int shakeSwitch;
    private int soundSwitch;
    private int showNick = 1;
    private int showInFbfriends = 1;
    private int giftNotification;
    /**
     * bazi and baziToday are two independent Bazi records; setting one does not affect the other.
     */
    private Bazi bazi;
    private Bazi baziToday;
    /**
     * Defaults to -1, a value no real non-negative distance takes, so a caller can tell that no
     * distance has been set.
     */
    private long distance = -1L;
    private int certifiedUser;
    /**
     * Read as a boolean by isSearchCertifiedUser (positive means on) and as a raw int by
     * getSearchCertifiedUser.
     */
    private int searchCertifiedUser;
    private long boostTime;

    public long getDistance() {
        return distance;
    }

    public void setDistance(long distance) {
        this.distance = distance;
    }

    public int getCertifiedUser() {
        return certifiedUser;
    }

    public void setCertifiedUser(int certifiedUser) {
        this.certifiedUser = certifiedUser;
    }

    public boolean isSearchCertifiedUser(){
        return searchCertifiedUser > 0;
    }

    public void setSearchCertifiedUser(int searchCertifiedUser){
        this.searchCertifiedUser = searchCertifiedUser;
    }

    public long getBoostTime(){
        return boostTime;
    }

    public void setBoostTime(long boostTime){
        this.boostTime = boostTime;
    }

    public BasicUser.DailyData getDailyData() {
        return dailyData;
    }

    public void setDailyData(BasicUser.DailyData dailyData) {
        this.dailyData = dailyData;
    }

    private int minniPlusOnly;// 0：关，1：开
    private int changeLoation = 0;//0：关，1：开
    /**
     * Starts at 1, so isAddScore() is true on a new instance.
     */
    private int isAddScore = 1;
    private int visitorType;
    private int showAge = 1;
    private int showDistance = 1;
    private int isfbFriend;
    private int ismobileContact;

    /**
     * Defaults to 4, not 0, on a new instance; the setter accepts any int.
     */
    private int source = 4;

    public int getIsfbFriend() {
        return isfbFriend;
    }

    public void setIsfbFriend(int isfbFriend) {
        this.isfbFriend = isfbFriend;
    }

    public int getIsmobileContact() {
        return ismobileContact;
    }

    public void setIsmobileContact(int ismobileContact) {
        this.ismobileContact = ismobileContact;
    }

    public String getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    public long getRegisterTime() {
        return registerTime;
    }

    public void setRegisterTime(long registerTime) {
        this.registerTime = registerTime;
    }

    /**
     * Plain long with no logic; nothing in this class updates it by itself.
     */
    private long lastUpdated;

    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public Bazi getBazi() {
        return bazi;
    }

    public void setBazi(Bazi bazi) {
        this.bazi = bazi;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public long getUserId() {
        return userId;
    }

    public long getLastLoginTime() {
        return lastLoginTime;
    }

    public void setLastLoginTime(long lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public int getMinniCoin() {
        return minniCoin;
    }

    public void setMinniCoin(int minniCoin) {
        this.minniCoin = minniCoin;
    }

    /**
     * Derives the level instead of returning it raw. When memberLevel is positive and memberSource
     * has entries, the result is 2 if any entry equals "pad_member" and 1 otherwise. For example,
     * level 1 with ["a","pad_member"] gives 2, and level 3 with ["a"] gives 1. When memberLevel is
     * 0 or below, or memberSource is null or empty, the stored value is returned as is, so level 3
     * with a null list gives 3.
     */
    public int getMemberLevel() {
        if(memberLevel > 0 && memberSource != null && !memberSource.isEmpty()){
            for(String s : memberSource){
                // Each entry must be non-null, because equals is called on the entry itself.
                if(s.equals("pad_member")){
                    return 2;
                }
            }
            return 1;
        }else{
            return memberLevel;
        }
    }

    /**
     * 0:not member,1:member, 2: pad member
     * @param memberLevel
     */
    public void setMemberLevel(int memberLevel) {
        // Stores the raw value; getMemberLevel may report a different number depending on
        // memberSource.
        this.memberLevel = memberLevel;
    }

    public int getMllMember() {
        return mllMember;
    }

    public void setMllMember(int mllMember) {
        this.mllMember = mllMember;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getRegApp() {
        return regApp;
    }

    public void setRegApp(String regApp) {
        this.regApp = regApp;
    }

    public String getRegistDate() {
        return registDate;
    }

    public void setRegistDate(String registDate) {
        this.registDate = registDate;
    }


    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getApps() {
        return apps;
    }

    public void setApps(String apps) {
        this.apps = apps;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getShowName() {
        return showName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    public int getHasPW() {
        return hasPW;
    }

    public void setHasPW(int hasPW) {
        this.hasPW = hasPW;
    }

    public int getIsFirstLogin() {
        return isFirstLogin;
    }

    public void setIsFirstLogin(int isFirstLogin) {
        this.isFirstLogin = isFirstLogin;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public ArrayList<AuthUser> getAuthUsers() {
        return authUsers;
    }

    public void setAuthUsers(ArrayList<AuthUser> authUsers) {
        this.authUsers = authUsers;
    }

    public ArrayList<Picture> getPicture() {
        return picture;
    }

    /**
     * Returns the first entry that is non-null and has a non-empty image, skipping null entries
     * and entries whose image is empty. Returns null when the list is null, empty, or has no such
     * entry.
     */
    public Picture getFirstNullPicture() {
        if (picture != null) {
            // The loop variable shadows the field. The expression after the colon is still the
            // field, because the loop variable is only in scope inside the loop body.
            for (Picture picture : picture) {
                if (picture != null && !TextUtils.isEmpty(picture.getImage())) {
                    return picture;
                }
            }
        }
        return null;
    }

    public void setPicture(ArrayList<Picture> picture) {
        this.picture = picture;
    }

    public String getJob() {
        return job;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public String getEducation() {
        return education;
    }

    public void setEducation(String education) {
        this.education = education;
    }

    public boolean isShowAge() {
        return showAge > 0;
    }

    public void setShowAge(int showAge) {
        this.showAge = showAge;
    }

    public boolean isShowDistance() {
        return showDistance > 0;
    }

    public void setShowDistance(int showDistance) {
        this.showDistance = showDistance;
    }

    public int getVisitorType() {
        return visitorType;
    }

    public void setVisitorType(int visitorType) {
        this.visitorType = visitorType;
    }

    public int getChangeLoation() {
        return changeLoation;
    }

    public void setChangeLoation(int changeLoation) {
        this.changeLoation = changeLoation;
    }

    public int getMinniPlusOnly() {
        return minniPlusOnly;
    }

    public void setMinniPlusOnly(int minniPlusOnly) {
        this.minniPlusOnly = minniPlusOnly;
    }

    public int getGiftNum() {
        return giftNum;
    }

    public void setGiftNum(int giftNum) {
        this.giftNum = giftNum;
    }

    public int getShowAge() {
        return showAge;
    }

    public int getShowDistance() {
        return showDistance;
    }

    public int getMaxDistance() {
        return maxDistance;
    }

    public void setMaxDistance(int maxDistance) {
        this.maxDistance = maxDistance;
    }

    /**
     * Caps the result at 55 and writes the cap back into the field. A stored 60 becomes 55 and
     * stays 55 after this call, while 40 passes through unchanged. There is no lower bound, and
     * minAge is not compared.
     */
    public int getMaxAge() {
        if (maxAge > 55) {
            maxAge = 55;
        }
        return maxAge;
    }

    /**
     * Accepts any value; the 55 cap is applied only when the value is read through getMaxAge.
     */
    public void setMaxAge(int maxAge) {
        this.maxAge = maxAge;
    }

    public int getMinAge() {
        return minAge;
    }

    public void setMinAge(int minAge) {
        this.minAge = minAge;
    }

    public String getSearchGender() {
        return searchGender;
    }

    public void setSearchGender(String searchGender) {
        this.searchGender = searchGender;
    }

    public boolean isShowInSearch() {
        return showInSearch > 0;
    }

    public int getShowInSearch() {
        return showInSearch;
    }

    public void setShowInSearch(int showInSearch) {
        this.showInSearch = showInSearch;
    }

    public boolean isPairNotification() {
        return pairNotification > 0;
    }

    public void setPairNotification(int pairNotification) {
        this.pairNotification = pairNotification;
    }

    public boolean isMessageNotification() {
        return messageNotification > 0;
    }

    public void setMessageNotification(int messageNotification) {
        this.messageNotification = messageNotification;
    }

    public int getPairNotification() {
        return pairNotification;
    }

    public int getMessageNotification() {
        return messageNotification;
    }

    public int getShakeSwitch() {
        return shakeSwitch;
    }

    public int getSoundSwitch() {
        return soundSwitch;
    }

    public int getGiftNotification() {
        return giftNotification;
    }

    public int getShowNick() {
        return showNick;
    }

    public int getShowInFbfriends() {
        return showInFbfriends;
    }

    /**
     * Reads hasDailyLogin, declared further down next to its boolean view.
     */
    public int getHasDailyLogin() {
        return hasDailyLogin;
    }

    public int getSearchCertifiedUser(){
        return searchCertifiedUser;
    }

    public int getIsAddScore(){
        return isAddScore;
    }

    public int getIsSendBoost(){
        return isSendBoost;
    }

    public boolean isShakeSwitch() {
        return shakeSwitch > 0;
    }

    public void setShakeSwitch(int shakeSwitch) {
        this.shakeSwitch = shakeSwitch;
    }

    public boolean isSoundSwitch() {
        return soundSwitch > 0;
    }

    public void setSoundSwitch(int soundSwitch) {
        this.soundSwitch = soundSwitch;
    }

    public boolean isShowNick() {
        return showNick > 0;
    }

    public void setShowNick(int showNick) {
        this.showNick = showNick;
    }

    public String getInsInfo() {
        return insInfo;
    }

    public void setInsInfo(String insInfo) {
        this.insInfo = insInfo;
    }

    private String insInfo;

    public boolean isGiftNotification() {
        return giftNotification > 0;
    }

    public void setGiftNotification(int giftNotification) {
        this.giftNotification = giftNotification;
    }

    public int getMinniSuperlike() {
        return minniSuperlike;
    }

    public void setMinniSuperlike(int minniSuperlike) {
        this.minniSuperlike = minniSuperlike;
    }

    /**
     * For a level 2 member with a memberGift, the count is the own boosts plus the gift boosts.
     * Example: minniBoost 3 and boostNum 2 give 5 at level 2, but only 3 at level 1 or when
     * memberGift is null.
     */
    public int getMinniBoost() {
        if(getMemberLevel() == 2 && memberGift != null) {
            return minniBoost + memberGift.getBoostNum();
        }else{
            return minniBoost;
        }
    }

    /**
     * Own boosts only; the memberGift boosts are never included, whatever the level.
     */
    public int getNotSendBoost(){
        return minniBoost;
    }

    /**
     * Spends member gift boosts first. When the level is 2, memberGift is present and its boostNum
     * is above 0, one gift boost is taken; otherwise minniBoost is decremented. Example: level 2,
     * boostNum 1, minniBoost 3. The first call leaves boostNum 0, and the second leaves minniBoost
     * 2. The else branch has no lower bound, so calling it at 0 leaves -1.
     */
    public void useBoost() {
        // Goes through getMemberLevel() rather than the raw field, so the level here depends on
        // memberSource, as described for that method.
        if(getMemberLevel() == 2 && memberGift != null && memberGift.getBoostNum() > 0){
            memberGift.setBoostNum(memberGift.getBoostNum() - 1);
        }else{
            minniBoost--;
        }
    }

    public void setMinniBoost(int minniBoost) {
        this.minniBoost = minniBoost;
    }

    public boolean isShowInFbfriends() {
        return showInFbfriends > 0;
    }

    public void setShowInFbfriends(int showInFbfriends) {
        this.showInFbfriends = showInFbfriends;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public boolean isHasDailyLogin() {
        return hasDailyLogin > 0;
    }

    public void setHasDailyLogin(int hasDailyLogin) {
        this.hasDailyLogin = hasDailyLogin;
    }

    private int hasDailyLogin;

    public int getLikeStatus() {
        return likeStatus;
    }

    public void setLikeStatus(int likeStatus) {
        this.likeStatus = likeStatus;
    }

    private int likeStatus;
    private long likeTime;

    /**
     * Fills pinyinName lazily and caches the result. If the cached value is empty, the result of
     * BaseUtils.getPinYin(nick) is used. If that is still empty, nick itself is used, and if nick
     * is empty too, a single space. The cache is not cleared when nick changes;
     * setPinyinName(null) makes the next call compute it again.
     */
    public String getPinyinName() {
        if (TextUtils.isEmpty(pinyinName)) {
            pinyinName = BaseUtils.getPinYin(nick);
        }
        pinyinName = TextUtils.isEmpty(pinyinName) ? nick : pinyinName;
        if (TextUtils.isEmpty(pinyinName)) {
            pinyinName = " ";
        }
        // Only the first character is tested in upper case; the stored string keeps its own case,
        // so "anna" passes as 'A' and is returned unchanged.
        char firstCapital = pinyinName.toUpperCase().charAt(0);
        if ((firstCapital >= 'A' && firstCapital <= 'Z') || firstCapital == '#') {
            // already starts with a letter or '#'
        } else {
            // The prefixed value is stored, so the next call sees '#' first and does not add it
            // again. An empty nick ends as "# ", because the space fails the letter test.
            pinyinName = "#" + pinyinName;
        }
        return pinyinName;
    }

    public void setPinyinName(String pinyinName) {
        this.pinyinName = pinyinName;
    }

    private String pinyinName;


    public long getLikeTime() {
        return likeTime;
    }

    public void setLikeTime(long likeTime) {
        this.likeTime = likeTime;
    }

    public int getViewme() {
        return viewme;
    }

    public void setViewme(int viewme) {
        this.viewme = viewme;
    }

    public int getLikeme() {
        return likeme;
    }

    public void setLikeme(int likeme) {
        this.likeme = likeme;
    }

    public int getReceiveGift() {
        return receiveGift;
    }

    public void setReceiveGift(int receiveGift) {
        this.receiveGift = receiveGift;
    }

    public Bazi getBaziToday() {
        return baziToday;
    }

    public void setBaziToday(Bazi baziToday) {
        this.baziToday = baziToday;
    }

    private ArrayList<ReceiveGift> receiveGifts;
    private int fbStatus;

    public int getFbStatus() {
        return fbStatus;
    }

    public void setFbStatus(int fbStatus) {
        this.fbStatus = fbStatus;
    }

    public ArrayList<ReceiveGift> getReceiveGifts() {
        return receiveGifts;
    }

    public void setReceiveGifts(ArrayList<ReceiveGift> receiveGifts) {
        this.receiveGifts = receiveGifts;
    }

    /**
     * Plain serializable record of a single received gift, with sender, receiver, resource name,
     * value, create time and note. It has no logic.
     */
    public static class ReceiveGift implements Serializable {
        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public long getFromUser() {
            return fromUser;
        }

        public void setFromUser(long fromUser) {
            this.fromUser = fromUser;
        }

        public long getToUser() {
            return toUser;
        }

        public void setToUser(long toUser) {
            this.toUser = toUser;
        }

        public String getResourceName() {
            return resourceName;
        }

        public void setResourceName(String resourceName) {
            this.resourceName = resourceName;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }

        public long getCreateTime() {
            return createTime;
        }

        public void setCreateTime(long createTime) {
            this.createTime = createTime;
        }

        public String getNote() {
            return note;
        }

        public void setNote(String note) {
            this.note = note;
        }

        private long id;
        private long fromUser;
        private long toUser;
        private String resourceName;
        private int value;
        private long createTime;
        private String note;
    }

    /**
     * Kept separately from score; neither setter touches the other field.
     */
    public double getTodayScore() {
        return todayScore;
    }

    public void setTodayScore(double todayScore) {
        this.todayScore = todayScore;
    }

    public boolean isAddScore(){
        return isAddScore > 0;
    }

    public void setIsAddScore(int isAddScore) {
        this.isAddScore = isAddScore;
    }

    private double todayScore;

    public ArrayList<String> getMemberSource() {
        return memberSource;
    }

    public void setMemberSource(ArrayList<String> memberSource) {
        this.memberSource = memberSource;
    }

    /**
     * Adds to the list and never replaces it. The list is created on first use, and a value
     * already present (by equals) is skipped. Adding "pad_member" while memberLevel is positive
     * makes getMemberLevel report 2.
     */
    public void reSetMemberSource(String memberSource) {
        if(this.memberSource == null){
            this.memberSource = new ArrayList<>();
        }
        if(!this.memberSource.contains(memberSource)){
            this.memberSource.add(memberSource);
        }
    }

    public ArrayList<String> getYunchengs() {
        return yunchengs;
    }

    public void setYunchengs(ArrayList<String> yunchengs) {
        this.yunchengs = yunchengs;
    }

    /**
     * True only when the list holds the exact string "yuncheng_2018". A null or empty list gives
     * false.
     */
    public boolean isHadBuyYuncheng2018(){
        return yunchengs != null && !yunchengs.isEmpty() && yunchengs.contains("yuncheng_2018");
    }

    public boolean isHadBuyYuncheng2019(){
        return yunchengs != null && !yunchengs.isEmpty() && yunchengs.contains("yuncheng_2019");
    }

    /**
     * Same add-if-absent pattern as reSetMemberSource. Adding "yuncheng_2019" here makes
     * isHadBuyYuncheng2019() true.
     */
    public void reSetYunchengSource(String yuncheng) {
        if (this.yunchengs == null) {
            this.yunchengs = new ArrayList<>();
        }
        if (!this.yunchengs.contains(yuncheng)) {
            this.yunchengs.add(yuncheng);
        }
    }


    public ArrayList<GiftDefine> getGiftdefines() {
        return giftdefines;
    }

    public void setGiftdefines(ArrayList<GiftDefine> giftdefines) {
        this.giftdefines = giftdefines;
    }
    public ArrayList<GiftDefine> getWxGiftdefines() {
        return wxGiftdefines;
    }

    /**
     * Builds a new list of the entries whose getIsShow() is exactly 1. It returns null when the
     * source list is null or empty, but an empty list when entries exist and none match, so
     * callers must handle both. Entries must be non-null.
     */
    public ArrayList<GiftDefine> getNotExpireWxGiftdefines() {
        if(wxGiftdefines != null && !wxGiftdefines.isEmpty()){
            ArrayList<GiftDefine> result = new ArrayList<>();
            for(GiftDefine giftDefine : wxGiftdefines){
                if(giftDefine.getIsShow() == 1){
                    result.add(giftDefine);
                }
            }
            return result;
        }else{
            return null;
        }
    }

    /**
     * Same filter as the wx variant, applied to giftdefines, with the same two empty results: null
     * for a missing or empty source, and an empty list when nothing matches.
     */
    public ArrayList<GiftDefine> getNotExpireGiftdefines() {
        if(giftdefines != null && !giftdefines.isEmpty()){
            ArrayList<GiftDefine> result = new ArrayList<>();
            for(GiftDefine giftDefine : giftdefines){
                if(giftDefine.getIsShow() == 1){
                    result.add(giftDefine);
                }
            }
            return result;
        }else{
            return null;
        }
    }

    public void setWxGiftdefines(ArrayList<GiftDefine> wxGiftdefines) {
        this.wxGiftdefines = wxGiftdefines;
    }

    /**
     * Searches wxGiftdefines first and giftdefines second, so when both hold the same resource id,
     * the wx entry is returned. It returns null when neither list matches or both are null. Each
     * entry must have a non-null resource id, because equals is called on it.
     */
    public GiftDefine getGiftDefineByGiftId(String id){
        if(wxGiftdefines != null){
            for(GiftDefine giftDefine : wxGiftdefines){
                if(giftDefine.getResourceId().equals(id)){
                    return giftDefine;
                }
            }
        }
        if(giftdefines != null){
            for(GiftDefine giftDefine : giftdefines){
                if(giftDefine.getResourceId().equals(id)){
                    return giftDefine;
                }
            }
        }
        return null;
    }

    /**
     * Kept as two separate lists; only getGiftDefineByGiftId reads both of them.
     */
    private ArrayList<GiftDefine> giftdefines;
    private ArrayList<GiftDefine> wxGiftdefines;

    /**
     * Serializable holder of a direction, a colors string and a number, with no logic.
     */
    public static class DailyData implements Serializable {

        public int getNum() {
            return num;
        }

        public void setNum(int num) {
            this.num = num;
        }

        public String getDirection() {
            return direction;
        }

        public void setDirection(String direction) {
            this.direction = direction;
        }

        public String getColors() {
            return colors;
        }

        public void setColors(String colors) {
            this.colors = colors;
        }

        private String direction;
        private String colors;
        private int num;

    }

    /**
     * Serializable holder of one string and two lists, with no logic; the getters return the lists
     * themselves.
     */
    public static class Bazi implements Serializable {

        public String getKinKwun() {
            return kinKwun;
        }

        public void setKinKwun(String kinKwun) {
            this.kinKwun = kinKwun;
        }

        public ArrayList<String> getStringResult() {
            return stringResult;
        }

        public void setStringResult(ArrayList<String> stringResult) {
            this.stringResult = stringResult;
        }

        public ArrayList<Integer> getIndexResult() {
            return indexResult;
        }

        public void setIndexResult(ArrayList<Integer> indexResult) {
            this.indexResult = indexResult;
        }

        private String kinKwun;
        private ArrayList<String> stringResult;

        private ArrayList<Integer> indexResult;
    }

    /**
     * Serializable record of one linked account: an id, a name and an int party type.
     */
    public static class AuthUser implements Serializable {
        private String authUserId;
        private String authUserName;
        private int partyType;

        public int getPartyType() {
            return partyType;
        }

        public void setPartyType(int partyType) {
            this.partyType = partyType;
        }

        public String getAuthUserId() {
            return authUserId;
        }

        public void setAuthUserId(String authUserId) {
            this.authUserId = authUserId;
        }

        public String getAuthUserName() {
            return authUserName;
        }

        public void setAuthUserName(String authUserName) {
            this.authUserName = authUserName;
        }
    }

    /**
     * Member perks read by the boost methods of the outer class. useBoost lowers boostNum only
     * while it is above 0, so it never takes boostNum below zero, but setBoostNum itself accepts
     * any value.
     */
    public static class MemberGift implements Serializable{

        public ArrayList<String> getGifts() {
            return gifts;
        }

        public void setGifts(ArrayList<String> gifts) {
            this.gifts = gifts;
        }

        public int getGiftNum() {
            return giftNum;
        }

        public void setGiftNum(int giftNum) {
            // Negative counts are clamped to zero, so -3 is stored as 0, while positive values are
            // stored as given.
            this.giftNum = giftNum < 0 ? 0 : giftNum;
        }

        public int getBoostNum() {
            return boostNum;
        }

        public void setBoostNum(int boostNum) {
            this.boostNum = boostNum;
        }

        private int giftNum;

        private int boostNum;

        private ArrayList<String> gifts;
    }

    /**
     * Exposes its only field publicly with no accessors.
     */
    public static class ScoreGift implements Serializable{
        public String resourceName;
    }

}
