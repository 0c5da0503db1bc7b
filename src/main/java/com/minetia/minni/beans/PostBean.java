/*
 * Carries one post: its text, image in full, middle and small forms, optional voice and video with
 * play lengths and file sizes, privacy, like and read counts, tag and menu data, expiry fields,
 * city, and the owning BasicUser. Most fields are plain stored values; a few have non-zero
 * defaults, and three attachment paths plus one download flag are transient, so Java serialization
 * skips them. No method here derives one field from another.
 */
package com.minetia.minni.beans;

public class PostBean extends BaseBean {
    private int attachDataType;
    private String text;
    /**
     * The three image variants are independent strings; setting one never fills the others.
     */
    private String image;
    private String imageSmall;
    private String imageMiddle;
    private String id;
    /**
     * Kept apart from the inherited createTime; each has its own setter.
     */
    private long updateTime;
    private String voice;
    /**
     * Play lengths and file sizes are longs stored as given; no unit is applied in this class.
     */
    private long voicPlayLength;
    private long voiceFileSize;
    private String video;
    private long videoPlayLength;
    private long videoFileSize;
    /**
     * isPrivate, likeStatus, isFromAblum, expiredType and tagType are int codes whose meanings are
     * not defined in this class; they are stored and returned unchanged.
     */
    private int isPrivate;
    private long likeUserNums;
    private int likeStatus;
    /**
     * Main image color is stored as a single int, exactly as passed to the setter.
     */
    private int imageMainColor;

    /**
     * Starts at -1 rather than 0, so a post whose remaining time was never set reads differently
     * from one whose time has reached 0.
     */
    private long remainTime = -1;

    private int isFromAblum;

    private String city;

    private int expiredType;

    private String menuName;

    private int tagType;

    private long readCount;

    private String imageContent;

    /**
     * The poster's details as a BasicUser, held by reference.
     */
    private BasicUser owner;

    /**
     * Transient, so Java serialization skips these three local paths and a deserialized PostBean
     * has them null until they are set again.
     */
    private transient String firstAttachFilePath;
    private transient String secondAttachFilePath;
    private transient String threeAttachFilePath;
    /**
     * Also transient, and because deserializing a Serializable class does not run its field
     * initializers, this flag comes back false rather than its initial true after Java
     * deserialization.
     */
    private transient boolean isDownloadFileExistInServer = true;
    /**
     * Unlike the flag above, this one is serialized, so its value, true unless changed, survives a
     * round trip.
     */
    private boolean available = true;
    /**
     * An int count, unlike the long like and read counts above.
     */
    private int imgCommentNum;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getImageSmall() {
        return imageSmall;
    }

    public void setImageSmall(String imageSmall) {
        this.imageSmall = imageSmall;
    }

    public String getImageMiddle() {
        return imageMiddle;
    }

    public void setImageMiddle(String imageMiddle) {
        this.imageMiddle = imageMiddle;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public String getVoice() {
        return voice;
    }

    public void setVoice(String voice) {
        this.voice = voice;
    }

    public long getVoicPlayLength() {
        return voicPlayLength;
    }

    public void setVoicPlayLength(long voicPlayLength) {
        this.voicPlayLength = voicPlayLength;
    }

    public long getVoiceFileSize() {
        return voiceFileSize;
    }

    public void setVoiceFileSize(long voiceFileSize) {
        this.voiceFileSize = voiceFileSize;
    }

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public long getVideoPlayLength() {
        return videoPlayLength;
    }

    public void setVideoPlayLength(long videoPlayLength) {
        this.videoPlayLength = videoPlayLength;
    }

    public long getVideoFileSize() {
        return videoFileSize;
    }

    public void setVideoFileSize(long videoFileSize) {
        this.videoFileSize = videoFileSize;
    }

    public int getAttachDataType() {
        return attachDataType;
    }

    public void setAttachDataType(int attachDataType) {
        this.attachDataType = attachDataType;
    }

    public int getIsPrivate() {
        return isPrivate;
    }

    public void setIsPrivate(int isPrivate) {
        this.isPrivate = isPrivate;
    }

    public long getLikeUserNums() {
        return likeUserNums;
    }

    public void setLikeUserNums(long likeUserNums) {
        this.likeUserNums = likeUserNums;
    }

    public int getLikeStatus() {
        return likeStatus;
    }

    public void setLikeStatus(int likeStatus) {
        this.likeStatus = likeStatus;
    }

    public int getImageMainColor() {
        return imageMainColor;
    }

    public void setImageMainColor(int imageMainColor) {
        this.imageMainColor = imageMainColor;
    }

    public long getRemainTime() {
        return remainTime;
    }

    public void setRemainTime(long remainTime) {
        this.remainTime = remainTime;
    }

    public int getExpiredType() {
        return expiredType;
    }

    public void setExpiredType(int expiredType) {
        this.expiredType = expiredType;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getMenuName() {
        return menuName;
    }

    public void setMenuName(String menuName) {
        this.menuName = menuName;
    }

    public int getTagType() {
        return tagType;
    }

    public void setTagType(int tagType) {
        this.tagType = tagType;
    }

    public long getReadCount() {
        return readCount;
    }

    public void setReadCount(long readCount) {
        this.readCount = readCount;
    }

    public int getImgCommentNum() {
        return imgCommentNum;
    }

    public void setImgCommentNum(int imgCommentNum) {
        this.imgCommentNum = imgCommentNum;
    }

    public int getIsFromAblum() {
        return isFromAblum;
    }

    public void setIsFromAblum(int isFromAblum) {
        this.isFromAblum = isFromAblum;
    }

    public String getImageContent() {
        return imageContent;
    }

    public void setImageContent(String imageContent) {
        this.imageContent = imageContent;
    }

    public String getFirstAttachFilePath() {
        return firstAttachFilePath;
    }

    public void setFirstAttachFilePath(String firstAttachFilePath) {
        this.firstAttachFilePath = firstAttachFilePath;
    }

    public String getSecondAttachFilePath() {
        return secondAttachFilePath;
    }

    public void setSecondAttachFilePath(String secondAttachFilePath) {
        this.secondAttachFilePath = secondAttachFilePath;
    }

    public String getThreeAttachFilePath() {
        return threeAttachFilePath;
    }

    public void setThreeAttachFilePath(String threeAttachFilePath) {
        this.threeAttachFilePath = threeAttachFilePath;
    }

    public BasicUser getOwner() {
        return owner;
    }

    public void setOwner(BasicUser owner) {
        this.owner = owner;
    }

    /**
     * The accessor pair is isDownloadFileExistInServer and setDownloadFileExistInServer, so bean
     * tools see the property as downloadFileExistInServer.
     */
    public boolean isDownloadFileExistInServer() {
        return isDownloadFileExistInServer;
    }

    public void setDownloadFileExistInServer(boolean isDownloadFileExistInServer) {
        this.isDownloadFileExistInServer = isDownloadFileExistInServer;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }
}
