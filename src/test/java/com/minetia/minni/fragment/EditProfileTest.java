/*
 * Drives the profile editor through AccountSteps against a StubServer, then checks both the
 * server's user record and the locally cached BasicUser. Most tests sign up a fresh user by phone
 * and open the editor from the home avatar; the list test instead launches the app and registers
 * through the Facebook login. Every step follows the same order: act on one screen, waitFor the
 * next fragment before touching its views, and poll with host.runUntil for anything that finishes
 * asynchronously. Edits count only once the editor's right button returns to home, so all server
 * asserts come after that.
 */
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

    /**
     * One host and one steps object per test; JUnit builds a new instance for each test method, so
     * no screens carry over between tests.
     */
    private final AppHost host = new AppHost();
    private final AccountSteps steps = new AccountSteps(host);

    @Before
    public void setUp() throws Exception {
        // Started before any step, because sign-up and every server check below go through it.
        StubServer.start();
        host.grantManifestPermissions();
    }

    @Test
    public void fieldsAndProfileUserNameAreSaved() throws Exception {
        // These fields are typed before the detour to the user-name screen and the website page,
        // so the final asserts also prove the edits survive that navigation.
        steps.signUpByPhone("Ivy");
        steps.click(R.id.ivAvater);
        steps.waitFor(EditProfileFragment.class);
        // On the editor this id is the display name: the server stores it as "nick", while the
        // same id on EditUsernameFragment is the user name.
        steps.type(R.id.etUserName, "Ivy Chen");
        steps.type(R.id.etBio, "Tea and hiking");
        steps.type(R.id.etJob, "Architect");
        steps.type(R.id.etUniversity, "Tongji");

        steps.click(R.id.llUserName);
        steps.waitFor(EditUsernameFragment.class);
        steps.type(R.id.etUserName, "ivy_chen");
        steps.click(R.id.tvOk);
        steps.waitFor(EditProfileFragment.class);
        // The editor shows the saved user name with an "@" in front, so typing ivy_chen yields
        // "@ivy_chen".
        assertEquals("@ivy_chen", ((TextView) steps.view(R.id.tvUserName_2)).getText().toString());
        steps.click(R.id.tvSeeMyUrlProfile);
        steps.waitFor(WebsiteFragment.class);
        // The website page's title arrives asynchronously, so the poll allows up to 20000 ms for
        // it to read "@ivy_chen on Minni".
        assertTrue(host.runUntil(h -> "@ivy_chen on Minni".equals(steps.text(R.id.tvTitle)), 20000));
        steps.back();
        steps.waitFor(EditProfileFragment.class);

        // The right button saves the edits and returns to home; the server and local values can be
        // compared only after HomeFragment is shown.
        steps.click(R.id.btnRight);
        steps.waitFor(HomeFragment.class);
        BasicUser user = DataManager.getInstance().getBasicCurUser();
        JsonObject onServer = AccountSteps.serverUser(user.getToken());
        // Field mapping on the server: display name to nick, bio to description, university to
        // education, user name to userName.
        assertEquals("Ivy Chen", onServer.get("nick").getAsString());
        assertEquals("Tea and hiking", onServer.get("description").getAsString());
        assertEquals("Architect", onServer.get("job").getAsString());
        assertEquals("Tongji", onServer.get("education").getAsString());
        assertEquals("ivy_chen", onServer.get("userName").getAsString());
        // The cached user must match too, not only the server.
        assertEquals("Ivy Chen", user.getNick());
        assertEquals("ivy_chen", user.getUserName());
    }

    /** A photo slot, the camera, the preview's OK: the picture goes to the server on save. */
    @Test
    public void pictureFromCameraIsUploaded() throws Exception {
        // The camera is installed before anything else, so the take-photo choice in the dialog
        // below has something to open.
        host.installCamera();
        steps.signUpByPhone("Ada");
        steps.click(R.id.ivAvater);
        steps.waitFor(EditProfileFragment.class);
        steps.click(R.id.ivClick2);
        // The photo slot opens a chooser dialog that appears asynchronously, so the test waits for
        // it before pressing its button.
        assertTrue(host.runUntil(h -> steps.dialog() != null, 5000));
        steps.dialog().findViewById(R.id.btnTakePhoto).performClick();
        steps.waitFor(PhotoPreviewFragment.class);
        steps.click(R.id.tvOk);
        steps.waitFor(EditProfileFragment.class);
        steps.click(R.id.btnRight);
        steps.waitFor(HomeFragment.class);
        JsonObject onServer = AccountSteps.serverUser(DataManager.getInstance().getBasicCurUser().getToken());
        // Only the count is checked: after the save the server must list exactly 2 pictures.
        assertEquals(2, onServer.getAsJsonArray("picture").size());
    }

    /** Verification by Instagram: connect the account, submit; the account waits for review. */
    @Test
    public void verificationByInstagram() throws Exception {
        steps.signUpByPhone("Zoe");
        steps.click(R.id.ivAvater);
        steps.waitFor(EditProfileFragment.class);
        // tvApply has two roles on the editor: here it opens VerifyFragment, and once a route is
        // chosen, pressing it again submits the request.
        steps.click(R.id.tvApply);
        steps.waitFor(VerifyFragment.class);
        // tvApply1 picks the account route and returns straight to the editor, with no camera
        // step.
        steps.click(R.id.tvApply1);
        steps.waitFor(EditProfileFragment.class);
        steps.click(R.id.llInsInfo);
        // Connecting fills tvInstagramAcc asynchronously; submitting before it is non-empty would
        // send no account.
        assertTrue(host.runUntil(h -> !((TextView) steps.view(R.id.tvInstagramAcc)).getText().toString().isEmpty(), 20000));
        steps.click(R.id.tvApply);
        // Success shows first in the cached user's certifiedUser, polled until it reads 2, and is
        // then confirmed against the server's record.
        assertTrue(host.runUntil(h -> DataManager.getInstance().getBasicCurUser().getCertifiedUser() == 2, 20000));
        JsonObject onServer = AccountSteps.serverUser(DataManager.getInstance().getBasicCurUser().getToken());
        assertEquals(2, onServer.get("certifiedUser").getAsInt());
    }

    /** Verification by selfie: the camera, the preview, the form in selfie mode, submit with the photo. */
    @Test
    public void verificationBySelfie() throws Exception {
        host.installCamera();
        steps.signUpByPhone("Noa");
        steps.click(R.id.ivAvater);
        steps.waitFor(EditProfileFragment.class);
        steps.click(R.id.tvApply);
        steps.waitFor(VerifyFragment.class);
        // Unlike tvApply1, tvApply2 goes through the camera preview before coming back to the
        // editor.
        steps.click(R.id.tvApply2);
        steps.waitFor(PhotoPreviewFragment.class);
        steps.click(R.id.tvOk);
        steps.waitFor(EditProfileFragment.class);
        // The selfie photo row must be visible before submitting, which shows the editor switched
        // to selfie mode.
        assertTrue(steps.view(R.id.llZipaiPhoto).isShown());
        steps.click(R.id.tvApply);
        assertTrue(host.runUntil(h -> DataManager.getInstance().getBasicCurUser().getCertifiedUser() == 2, 20000));
        assertEquals(2, AccountSteps.serverUser(DataManager.getInstance().getBasicCurUser().getToken()).get("certifiedUser").getAsInt());
    }

    /** A Facebook user picks school and job from the lists Facebook gives. */
    @Test
    public void schoolAndJobFromFacebookLists() throws Exception {
        // The app is launched and registered through Facebook instead of signUpByPhone, because
        // the school and job lists come from that login.
        host.launch();
        steps.waitFor(LoginFragment.class);
        steps.signInWith(R.id.tvFbLogin);
        steps.waitFor(ThirdPartyRegisterFragment.class);
        steps.click(R.id.btnRegistered);
        // Registration is complete only once HomeActivity is on top and HomeFragment is on screen;
        // both are polled together for up to 30000 ms.
        assertTrue(host.runUntil(h -> h.top() instanceof com.minetia.minni.activity.HomeActivity
                && steps.screen() instanceof HomeFragment, 30000));
        steps.click(R.id.ivAvater);
        steps.waitFor(EditProfileFragment.class);

        // pickFirst returns the text of the row it chose, and that text must then appear on the
        // editor and, after saving, on the server.
        String school = pickFirst(R.id.llEdution, EditEducationFragment.class);
        assertEquals(school, steps.text(R.id.tvUniversity));
        String job = pickFirst(R.id.llJob, EditJobFragment.class);
        assertEquals(job, steps.text(R.id.tvJob));
        steps.click(R.id.btnRight);
        steps.waitFor(HomeFragment.class);
        JsonObject onServer = AccountSteps.serverUser(DataManager.getInstance().getBasicCurUser().getToken());
        assertEquals(school, onServer.get("education").getAsString());
        assertEquals(job, onServer.get("job").getAsString());
    }

    /** Opens a list from the editor and picks its first row (one Facebook gave, the last row is "none"). */
    private String pickFirst(int row, Class<? extends EditEducationFragment> list) throws Exception {
        // The list parameter is bounded by EditEducationFragment, so passing EditJobFragment.class
        // compiles only because it is a subclass of it.
        steps.click(row);
        steps.waitFor(list);
        android.widget.ListView rows = (android.widget.ListView) steps.view(R.id.listView);
        // The adapter fills asynchronously; waiting for exactly 2 rows proves the list loaded and
        // fixes its shape before row 0 is read.
        assertTrue(host.runUntil(h -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2, 20000));
        // The value is read from the adapter before the click, because the click closes the list
        // and returns to the editor.
        String first = (String) rows.getAdapter().getItem(0);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        steps.waitFor(EditProfileFragment.class);
        return first;
    }
}
