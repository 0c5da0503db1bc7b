/*
 * Response holder for a friends result: data carries the entries and paging the follow-on link,
 * and isSuccess always reports true while error code and message stay null whatever setErrorCode
 * receives.
 */
package com.minetia.common.platforms;

import com.minetia.core.http.IResponseBean;

import java.util.ArrayList;

public class FacebookFriendListBean implements IResponseBean
{
	public ArrayList<FacebookFriendBean> data;
	public FacebookFriendNextBean paging;
	@Override
	public boolean isSuccess()
	{
		return true;
	}

	@Override
	public String getErrorCode()
	{
		return null;
	}

	@Override
	public String getErrorMessage()
	{
		return null;
	}

	@Override
	public void setErrorCode(String errorCode)
	{

	}
	
}
