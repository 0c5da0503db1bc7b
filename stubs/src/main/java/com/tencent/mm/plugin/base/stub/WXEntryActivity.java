// Stand-in for the WeChat app (package com.tencent.mm), which the WeChat SDK hands a login request
// (SendAuth.Req) to; not available here. Its user allows the app: it answers through the SDK's own
// channel (MMessageActV2) to the asking app's <package>.wxapi.WXEntryActivity with a SendAuth.Resp that
// carries the auth code of the WeChat account signed in on this device (made once and kept), which the
// WeChat service (api.weixin.qq.com on the stub server) exchanges for a token. It is also the pay entry the
// WeChat app names in its meta-data: a pay request (PayReq) is received and gets no answer, so nothing is paid.
// Other requests get no answer either.
package com.tencent.mm.plugin.base.stub;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.security.SecureRandom;

public class WXEntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getInt("_wxapi_command_type") == ConstantsAPI.COMMAND_SENDAUTH) {
            SendAuth.Req req = new SendAuth.Req(extras);
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.errCode = BaseResp.ErrCode.ERR_OK;
            resp.code = accountCode();
            resp.state = req.state;
            resp.transaction = req.transaction;
            resp.openId = req.openId;
            Bundle answer = new Bundle();
            resp.toBundle(answer);
            answer.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
            MMessageActV2.Args args = new MMessageActV2.Args();
            args.targetPkgName = extras.getString("_mmessage_appPackage");
            args.content = extras.getString("_mmessage_content");
            args.bundle = answer;
            MMessageActV2.send(this, args);
        }
        finish();
    }

    private String accountCode() {
        SharedPreferences account = getSharedPreferences("com.tencent.mm.standin.account", Context.MODE_PRIVATE);
        String code = account.getString("code", null);
        if (code == null) {
            byte[] b = new byte[16];
            new SecureRandom().nextBytes(b);
            StringBuilder s = new StringBuilder();
            for (byte x : b) {
                s.append(String.format("%02x", x));
            }
            code = s.toString();
            account.edit().putString("code", code).apply();
        }
        return code;
    }
}
