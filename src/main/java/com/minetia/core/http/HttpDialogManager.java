/*
 * Builds request dialogs on top of DialogManager.newDialog. The retry dialog resends the same
 * RequestBean through HttpRequest.httpAsyncRequest with the same listener when button index 0 is
 * clicked. The close dialog has one button whose click handler does nothing.
 */
package com.minetia.core.http;

import android.content.Context;
import android.content.DialogInterface;

import com.minetia.core.R;
import com.minetia.core.util.DialogManager;

/**
 * 封装请求时的对话框
 */
public class HttpDialogManager extends DialogManager
{

    public static <T extends IResponseBean> void showRetryDialog(String title, String msg,
    		Context context, final RequestBean request, final HttpListener<T> httpListener)
    {
    	newDialog(context, title, msg, new OnNumBtnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int i)
			{
				// Only index 0 resends the request, and the retry label is passed first; any other
				// index, such as cancel, does nothing here.
				if (i == 0) {
					HttpRequest.httpAsyncRequest(request, httpListener);
				}
			}
		} , context.getString(R.string.retry)
				, context.getString(R.string.cancel)).show();
    }

    public static <T extends IResponseBean> void showCloseDialog(String title, String msg, Context context)
    {
    	newDialog(context, title, msg, new OnNumBtnClickListener()
    	{
			@Override
			public void onClick(DialogInterface dialog, int i){}
		}, context.getString(R.string.close)).show();
    }
}
