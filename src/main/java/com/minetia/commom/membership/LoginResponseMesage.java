/*
 * Carries the reply to a login as a mutable bean that satisfies IResponseBean, pairing member,
 * subscription, payment and quota data with a status word kept in errorCode. Every accessor simply
 * stores or returns its field, and no field is checked or filled in here, so the code that
 * populates this bean decides which fields hold values; the only derived answer is isSuccess,
 * which reads errorCode.
 */
package com.minetia.commom.membership;

import com.minetia.core.http.IResponseBean;

public class LoginResponseMesage implements IResponseBean {

	private int		membershipId;
	private UserLog user;
	private String	subscriptionId;
	private String	platformType;
	private double expires;
	private int		hasPay;
	private int		type;
	private String errorCode;
	private int labelLimit;	// 限制的标签个数,
	private int itemLimit;	// 限制的导入商品个数,
	private String membershipLoginName;
	private String membershipShowName;
	private String token;
	/**
	 * A nested ServiceResponseContent whose field name matches the class name; it is held
	 * alongside the other fields and is not consulted by isSuccess or getErrorCode.
	 */
	private ServiceResponseContent loginResponseMesage;
	
	public int getMembershipId() {
		return membershipId;
	}
	
	public void setMembershipId(int membershipId) {
		this.membershipId = membershipId;
	}
	
	public UserLog getUser() {
		return user;
	}
	
	public void setUser(UserLog user) {
		this.user = user;
	}
	
	public String getSubscriptionId() {
		return subscriptionId;
	}
	
	public void setSubscriptionId(String subscriptionId) {
		this.subscriptionId = subscriptionId;
	}
	
	public String getPlatformType() {
		return platformType;
	}
	
	public void setPlatformType(String platformType) {
		this.platformType = platformType;
	}
	
	public double getExpires() {
		return expires;
	}
	
	public void setExpires(double expires) {
		this.expires = expires;
	}
	
	public int getHasPay() {
		return hasPay;
	}
	
	public void setHasPay(int hasPay) {
		this.hasPay = hasPay;
	}
	
	public int getType() {
		return type;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	@Override
	public String getErrorCode() {
		return errorCode;
	}
	
	@Override
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
	
	public int getLabelLimit() {
		return labelLimit;
	}
	
	public void setLabelLimit(int labelLimit) {
		this.labelLimit = labelLimit;
	}
	
	public int getItemLimit() {
		return itemLimit;
	}
	
	public void setItemLimit(int itemLimit) {
		this.itemLimit = itemLimit;
	}
	
	public String getMembershipLoginName() {
		return membershipLoginName;
	}
	
	public void setMembershipLoginName(String membershipLoginName) {
		this.membershipLoginName = membershipLoginName;
	}
	
	public String getMembershipShowName() {
		return membershipShowName;
	}
	
	public void setMembershipShowName(String membershipShowName) {
		this.membershipShowName = membershipShowName;
	}
	
	public String getToken() {
		return token;
	}
	
	public void setToken(String token) {
		this.token = token;
	}
	
	/**
	 * Comparing from the literal side means a null errorCode yields false rather than throwing;
	 * only the exact lower-case word "success" counts.
	 */
	@Override
	public boolean isSuccess() {
		return "success".equals(getErrorCode());
	}
	
	/**
	 * No message field exists, so callers get null even for a failed login and must rely on
	 * getErrorCode.
	 */
	@Override
	public String getErrorMessage() {
		return null;
	}
	
	public ServiceResponseContent getLoginResponseMesage() {
		return loginResponseMesage;
	}
	
	public void setLoginResponseMesage(ServiceResponseContent loginResponseMesage) {
		this.loginResponseMesage = loginResponseMesage;
	}
	
}
