/*
 * Holds three int counters, likeme, viewme and receiveGift, each set and read on its own with no
 * totals or checks.
 */
package com.minetia.minni.beans;

public class StatisticsBean extends BaseBean{
	private int likeme;


	private int viewme;


	private int receiveGift;


	public int getLikeme() {
		return likeme;
	}


	public void setLikeme(int likeme) {
		this.likeme = likeme;
	}


	public int getViewme() {
		return viewme;
	}


	public void setViewme(int viewme) {
		this.viewme = viewme;
	}


	public int getReceiveGift() {
		return receiveGift;
	}


	public void setReceiveGift(int receiveGift) {
		this.receiveGift = receiveGift;
	}
}
