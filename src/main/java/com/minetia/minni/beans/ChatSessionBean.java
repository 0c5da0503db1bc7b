/*
 * Describes one chat session with a target user: flags such as isNew, isTemp, needLike and isDel
 * stored as ints, a message count, timestamps for the session and its last message, a temporary
 * expiry value, and the other user's BasicUser details. The fields are plain storage with no logic
 * linking them.
 */
package com.minetia.minni.beans;

public class ChatSessionBean extends BaseBean {

	private long time;
	/**
	 * Id of the other user as a long; userInfo holds that user's details separately, and nothing
	 * here keeps the two in step.
	 */
	private long targetUser;
	private int isNew;
	private int msgNums;
	private int needLike;
	private int sesseionType;

	private int isTemp;
	private long tempExp;

	private int createType;
	private BasicUser userInfo;
	private long lastMsgTime;
	
	/**
	 * The only boolean flag here; it starts false, and its accessors isUnmatch and setUnmatch name
	 * the bean property unmatch.
	 */
	private boolean isUnmatch = false;
	
	private int  isDel;
	
	public int getIsDel() {
		return isDel;
	}
	public void setIsDel(int isDel) {
		this.isDel = isDel;
	}
	public boolean isUnmatch() {
		return isUnmatch;
	}
	public void setUnmatch(boolean isUnmatch) {
		this.isUnmatch = isUnmatch;
	}
	public BasicUser getUserInfo() {
		return userInfo;
	}
	public void setUserInfo(BasicUser userInfo) {
		this.userInfo = userInfo;
	}

	public long getTargetUser() {
		return targetUser;
	}

	public void setTargetUser(long targetUser) {
		this.targetUser = targetUser;
	}

	public int getCreateType() {
		return createType;
	}

	public void setCreateType(int createType) {
		this.createType = createType;
	}

	public int getIsTemp() {
		return isTemp;
	}

	public void setIsTemp(int isTemp) {
		this.isTemp = isTemp;
	}

	public long getTempExp() {
		return tempExp;
	}

	public void setTempExp(long tempExp) {
		this.tempExp = tempExp;
	}

	public int getIsNew() {
		return isNew;
	}

	public void setIsNew(int isNew) {
		this.isNew = isNew;
	}

	public int getMsgNums() {
		return msgNums;
	}

	public void setMsgNums(int msgNums) {
		this.msgNums = msgNums;
	}

	public long getLastMsgTime() {
		return lastMsgTime;
	}

	public void setLastMsgTime(long lastMsgTime) {
		this.lastMsgTime = lastMsgTime;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getNeedLike() {
		return needLike;
	}

	public void setNeedLike(int needLike) {
		this.needLike = needLike;
	}

	public int getSesseionType() {
		return sesseionType;
	}

	public void setSesseionType(int sesseionType) {
		this.sesseionType = sesseionType;
	}

}
