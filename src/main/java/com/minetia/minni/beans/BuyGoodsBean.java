/*
 * Bundles the parameters of one purchase request into one object: the buy way, the goods type, key
 * and googleGoodId, the quantity, a price string and the MyDialogFragment tied to the request. The
 * constructor sets all seven fields at once, and each can be replaced later through its setter;
 * nothing here checks or interprets the values.
 */
package com.minetia.minni.beans;

import com.minetia.minni.widget.MyDialogFragment;

public class BuyGoodsBean extends BaseBean {
	private int buyWay;
	private int goodsType;
	private String goodsKey;
	private String googleGoodId;
	private int goodsNum;
	/**
	 * Price is kept as a String, so it is passed on exactly as given rather than as a number.
	 */
	private String goodsPrice;
	/**
	 * Holds a reference to the dialog, which stays reachable for as long as this bean does.
	 */
	private MyDialogFragment dialogFragment;

	public BuyGoodsBean(int buyWay, int goodsType,String goodsKey, String googleGoodId, int goodsNum, String goodsPrice, MyDialogFragment dialogFragment) {
		this.buyWay = buyWay;
		this.goodsType = goodsType;
		this.goodsKey = goodsKey;
		this.googleGoodId = googleGoodId;
		this.goodsNum = goodsNum;
		this.goodsPrice = goodsPrice;
		this.dialogFragment = dialogFragment;
	}

	public int getBuyWay() {
		return buyWay;
	}

	public void setBuyWay(int buyWay) {
		this.buyWay = buyWay;
	}

	public int getGoodsType() {
		return goodsType;
	}

	public void setGoodsType(int goodsType) {
		this.goodsType = goodsType;
	}

	public String getGoodsKey() {
		return goodsKey;
	}

	public void setGoodsKey(String goodsKey) {
		this.goodsKey = goodsKey;
	}

	public String getGoogleGoodId() {
		return googleGoodId;
	}

	public void setGoogleGoodId(String googleGoodId) {
		this.googleGoodId = googleGoodId;
	}

	public int getGoodsNum() {
		return goodsNum;
	}

	public void setGoodsNum(int goodsNum) {
		this.goodsNum = goodsNum;
	}

	public String getGoodsPrice() {
		return goodsPrice;
	}

	public void setGoodsPrice(String goodsPrice) {
		this.goodsPrice = goodsPrice;
	}

	public MyDialogFragment getDialogFragment() {
		return dialogFragment;
	}

	public void setDialogFragment(MyDialogFragment dialogFragment) {
		this.dialogFragment = dialogFragment;
	}
}
