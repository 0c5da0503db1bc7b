/*
 * Turns HttpListener callbacks into UI feedback on one Activity. Each callback except
 * onDoBeforeRequest switches to the UI thread with runOnUiThread and calls the onDoAfterRequest
 * hook. All of them except onSuccess then show a dialog. Timeouts and connection failures get a
 * retry dialog that passes this listener back to HttpRequest, so a retried request reports through
 * these same callbacks. Error codes, exceptions and 4xx/5xx statuses get a close-only dialog.
 */
package com.minetia.core.http;

import android.app.Activity;
import android.text.TextUtils;

import com.minetia.core.R;

import java.net.SocketTimeoutException;

/**
 * 实现了HttpListener的所有接口，可直接使用
 */
public class HttpListenerAutoDialog<T extends IResponseBean> implements HttpListener<T>
{

    /**
     * Supplies the UI thread, the string resources and the context for every dialog.
     */
    protected Activity mActivity;

    public HttpListenerAutoDialog(Activity activity)
    {
        mActivity = activity;
    }

    @Override
    public void onDoBeforeRequest(RequestBean request)
    {

    }

    @Override
    public void onSuccess(final RequestBean request, T response)
    {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                onDoAfterRequest(request);
            }
        });
    }

    @Override
    public void onTimeOut(final RequestBean request, final Exception e)
    {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                onDoAfterRequest(request);
                // A socket timeout gets its own message; every other exception here reports a
                // generic connection failure.
                if (e instanceof SocketTimeoutException) {
                    showRetryDialog(null, mActivity.getString(R.string.connection_timed_out), mActivity, request);
                } else {
                    showRetryDialog(null, mActivity.getString(R.string.connection_failed), mActivity, request);
                }
            }
        });
    }

    @Override
    public void onError(final RequestBean request, T response)
    {
        // The message is resolved on the calling thread before switching to the UI thread.
        final String errorCode = response.getErrorCode();
        int message = 0;
        if (!TextUtils.isEmpty(errorCode)) {
            // The error code is used as a string resource name, and getIdentifier returns 0 when
            // no such resource exists.
            message = mActivity.getResources().getIdentifier(
                    errorCode, "string", mActivity.getPackageName());
        }
        final String finalMessage;
        if (message > 0) {
            finalMessage = mActivity.getString(message);
        } else {
            // For example, an error code "E42" with no matching string resource shows unkown_error
            // formatted with "E42". An empty code also lands here.
            finalMessage = mActivity.getString(R.string.unkown_error, errorCode);
        }

        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                onDoAfterRequest(request);
                showCloseDialog(null, finalMessage, mActivity);
            }
        });

    }

    @Override
    public void onException(final RequestBean request, final Exception e)
    {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                onDoAfterRequest(request);
                // getMessage can be null for exceptions created without a message.
                showCloseDialog(null, e.getMessage(), mActivity);
            }
        });
    }

    @Override
    public void onConnectError(final RequestBean request, final int code)
    {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                onDoAfterRequest(request);
                // Integer division picks the status class: 404 gives 4 and 503 gives 5. Other
                // classes, such as 302, show no dialog, but onDoAfterRequest has still run.
                switch (code / 100)
                {
                    case 4:
                        showCloseDialog(null, mActivity.getString(R.string.request_wrong), mActivity);
                        break;
                    case 5:
                        showCloseDialog(null, mActivity.getString(R.string.server_wrong), mActivity);
                        break;
                }
            }

        });
    }

    //==========================================二次封装==========================================

    public void showCloseDialog(String title, String msg, Activity activity)
    {
        HttpDialogManager.showCloseDialog(title, msg, activity);
    }

    public void showRetryDialog(String title, String msg, Activity activity, RequestBean request)
    {
        // Passing this lets the retried request report back to this listener.
        HttpDialogManager.showRetryDialog(title, msg, activity, request, this);
    }

    /**
     * Empty by default. Subclasses override it to undo pre-request UI; it runs on the UI thread
     * before any dialog is shown.
     */
    public void onDoAfterRequest(RequestBean request)
    {
    }
}
