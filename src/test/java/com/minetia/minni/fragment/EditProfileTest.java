package com.minetia.minni.fragment;

import android.widget.TextView;

import com.google.gson.JsonObject;
import com.minetia.minni.AppHost;
import com.minetia.minni.HostWebView;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.core.R;
import com.minetia.minni.managers.DataManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The profile editor opened from the home page's avatar: fields, profile user name, lists, verification. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostWebView.class)
public class EditProfileTest {

    private final AppHost host = new AppHost();
    private final AccountSteps steps = new AccountSteps(host);

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        StubServer.start();
        host.grantManifestPermissions();
    }

    @Test
    public void fieldsAndProfileUserNameAreSaved() throws Exception {
        steps.signUpByPhone("Ivy");
        steps.click(R.id.ivAvater);
        steps.waitFor(EditProfileFragment.class);
        steps.type(R.id.etUserName, "Ivy Chen");
        steps.type(R.id.etBio, "Tea and hiking");
        steps.type(R.id.etJob, "Architect");
        steps.type(R.id.etUniversity, "Tongji");

        steps.click(R.id.llUserName);
        steps.waitFor(EditUsernameFragment.class);
        steps.type(R.id.etUserName, "ivy_chen");
        steps.click(R.id.tvOk);
        steps.waitFor(EditProfileFragment.class);
        assertEquals("@ivy_chen", ((TextView) steps.view(R.id.tvUserName_2)).getText().toString());

        steps.click(R.id.btnRight);
        steps.waitFor(HomeFragment.class);
        BasicUser user = DataManager.getInstance().getBasicCurUser();
        JsonObject onServer = AccountSteps.serverUser(user.getToken());
        System.out.println("EXPLORE " + onServer);
        assertEquals("Ivy Chen", onServer.get("nick").getAsString());
        assertEquals("Tea and hiking", onServer.get("description").getAsString());
        assertEquals("Architect", onServer.get("job").getAsString());
        assertEquals("Tongji", onServer.get("education").getAsString());
        assertEquals("ivy_chen", onServer.get("userName").getAsString());
        assertEquals("Ivy Chen", user.getNick());
        assertEquals("ivy_chen", user.getUserName());
    }

    /** A photo slot, the camera, the preview's OK: the picture goes to the server on save. */
    @Test
    public void pictureFromCameraIsUploaded() throws Exception {
        host.installCamera();
        steps.signUpByPhone("Ada");
        steps.click(R.id.ivAvater);
        steps.waitFor(EditProfileFragment.class);
        steps.click(R.id.ivClick2);
        assertTrue(host.runUntil(h -> steps.dialog() != null, 5000));
        steps.dialog().findViewById(R.id.btnTakePhoto).performClick();
        steps.waitFor(PhotoPreviewFragment.class);
        steps.click(R.id.tvOk);
        steps.waitFor(EditProfileFragment.class);
        steps.click(R.id.btnRight);
        steps.waitFor(HomeFragment.class);
        JsonObject onServer = AccountSteps.serverUser(DataManager.getInstance().getBasicCurUser().getToken());
        System.out.println("EXPLORE " + onServer.get("picture"));
        assertEquals(2, onServer.getAsJsonArray("picture").size());
    }

    /** Verification by Instagram: connect the account, submit; the account waits for review. */
    @Test
    public void verificationByInstagram() throws Exception {
        steps.signUpByPhone("Zoe");
        steps.click(R.id.ivAvater);
        steps.waitFor(EditProfileFragment.class);
        steps.click(R.id.tvApply);
        steps.waitFor(VerifyFragment.class);
        steps.click(R.id.tvApply1);
        steps.waitFor(EditProfileFragment.class);
        steps.click(R.id.llInsInfo);
        assertTrue(host.runUntil(h -> !((TextView) steps.view(R.id.tvInstagramAcc)).getText().toString().isEmpty(), 20000));
        steps.click(R.id.tvApply);
        assertTrue(host.runUntil(h -> DataManager.getInstance().getBasicCurUser().getCertifiedUser() == 2, 20000));
        JsonObject onServer = AccountSteps.serverUser(DataManager.getInstance().getBasicCurUser().getToken());
        System.out.println("EXPLORE " + onServer.get("certifiedUser") + " ins " + onServer.get("insInfo"));
        assertEquals(2, onServer.get("certifiedUser").getAsInt());
    }
}
