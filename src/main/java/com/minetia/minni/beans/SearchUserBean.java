/*
 * Holds a users list of BasicUser plus a likeNum count; the getters sit above the field
 * declarations, which Java allows.
 */
package com.minetia.minni.beans;

import java.util.ArrayList;

public class SearchUserBean extends BaseBean{
	public ArrayList<BasicUser> getUsers() {
		return users;
	}
	public void setUsers(ArrayList<BasicUser> users) {
		this.users = users;
	}
	private ArrayList<BasicUser> users;
	private int likeNum;
	public int getLikeNum() {
		return likeNum;
	}
	public void setLikeNum(int likeNum) {
		this.likeNum = likeNum;
	}
}
