/*
 * Carries the details of one purchase: its type, a party token, an int value, a verify mode, the
 * currency code and amount, the store type and order number, an outside trade number, a frequency
 * with its unit, and the goods key. It only stores these values; nothing here validates them or
 * links them together.
 */
package com.minetia.minni.beans;

public class PuchaseInfoBean extends BaseBean{
	private int puchaseType;
	private String partyToken;
	private int value;
	private int verifyMode;
	private String currencyType;
	/**
	 * The amount is a double while value is an int, so the two are kept as separate numbers and
	 * never converted into each other here.
	 */
	private double currencyValue;
	private String storeType;
	private String storeOrderNumber;
	private String tradeOutNo;
	/**
	 * frequency is a count and frequencyUnit a separate int code; this class pairs them only by
	 * name and gives no table of units.
	 */
	private int frequency;
	private int frequencyUnit;
	private String goodsKey;

	public int getPuchaseType() {
		return puchaseType;
	}

	public void setPuchaseType(int puchaseType) {
		this.puchaseType = puchaseType;
	}

	public String getPartyToken() {
		return partyToken;
	}

	public void setPartyToken(String partyToken) {
		this.partyToken = partyToken;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public int getVerifyMode() {
		return verifyMode;
	}

	public void setVerifyMode(int verifyMode) {
		this.verifyMode = verifyMode;
	}

	public String getCurrencyType() {
		return currencyType;
	}

	public void setCurrencyType(String currencyType) {
		this.currencyType = currencyType;
	}

	public double getCurrencyValue() {
		return currencyValue;
	}

	public void setCurrencyValue(double currencyValue) {
		this.currencyValue = currencyValue;
	}

	public String getStoreType() {
		return storeType;
	}

	public void setStoreType(String storeType) {
		this.storeType = storeType;
	}

	public String getStoreOrderNumber() {
		return storeOrderNumber;
	}

	public void setStoreOrderNumber(String storeOrderNumber) {
		this.storeOrderNumber = storeOrderNumber;
	}

	public String getTradeOutNo() {
		return tradeOutNo;
	}

	public void setTradeOutNo(String tradeOutNo) {
		this.tradeOutNo = tradeOutNo;
	}

	public int getFrequency() {
		return frequency;
	}

	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	public int getFrequencyUnit() {
		return frequencyUnit;
	}

	public void setFrequencyUnit(int frequencyUnit) {
		this.frequencyUnit = frequencyUnit;
	}

	public String getGoodsKey() {
		return goodsKey;
	}

	public void setGoodsKey(String goodsKey) {
		this.goodsKey = goodsKey;
	}
}
