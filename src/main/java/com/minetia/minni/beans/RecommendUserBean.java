/*
 * Holds a daily list of BasicUser entries and one separate friend entry, each replaced whole by
 * its setter.
 */
package com.minetia.minni.beans;

import java.util.ArrayList;

public class RecommendUserBean extends BaseBean{
	private ArrayList<BasicUser> daily;
	private BasicUser friend;
	public ArrayList<BasicUser> getDaily() {
		return daily;
	}
	public void setDaily(ArrayList<BasicUser> daily) {
		this.daily = daily;
	}
	public BasicUser getFriend() {
		return friend;
	}
	public void setFriend(BasicUser friend) {
		this.friend = friend;
	}
}
