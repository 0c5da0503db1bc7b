/*
 * Activity that only passes the WeChat SDK's incoming intent to handleIntent and closes at once;
 * incoming requests are ignored and only login responses are acted on.
 */
package com.minni.com.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.minetia.minni.managers.MemberShipManager;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat's answer to a login request (SendAuth): the auth code goes to the login waiting in
 * MemberShipManager, which fetches the WeChat user with it.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI mApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApi = WXAPIFactory.createWXAPI(this, MemberShipManager.WECHAT_APP_ID, false);
        mApi.handleIntent(getIntent(), this);
        // Finishing straight after handling leaves no screen of this activity open; onNewIntent
        // does the same.
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        mApi.handleIntent(intent, this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            // Any error code but ERR_OK, such as a cancel or denial, is passed on as a null code,
            // so the waiting login still gets a call.
            final String code = resp.errCode == BaseResp.ErrCode.ERR_OK ? ((SendAuth.Resp) resp).code : null;
            // getWeChatInfoByCode runs on its own thread, off the main one.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    MemberShipManager.getInstance().getWeChatInfoByCode(code);
                }
            }).start();
        }
    }
}
