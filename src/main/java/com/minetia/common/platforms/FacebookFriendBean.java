/*
 * Public id and name fields of one Facebook friend entry.
 */
package com.minetia.common.platforms;

public class FacebookFriendBean
{
	public String id;
	public String name;
}
