package com.minetia.minni;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of Android for the tests and the start command: runs the main looper, and starts each activity
 * and service the app asks for (task stack, launch modes, lifecycle), as the system would.
 */
public class AppHost {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private final List<Activity> reached = new ArrayList<>();
    private final Map<Activity, Object[]> forResult = new HashMap<>(); // started activity -> {requester, intent}
    private final java.util.Set<String> installed = new HashSet<>(); // other apps the host installed
    private HostContacts contacts;
    private HostMedia media;
    private boolean launched;
    private long lastIdle;
    /**
     * How long an activity the app starts stays resumed before it is shown and laid out: replies to what it asked
     * while starting then reach the main thread before its first layout.
     */
    public long firstLayoutDelay;
    private final DeviceLocation gps = new DeviceLocation();

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public void grantManifestPermissions() throws Exception {
        String[] permissions = app().getPackageManager()
                .getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        if (permissions != null) {
            shadowOf(app()).grantPermissions(permissions);
        }
    }

    /** Gives the app package the signing certificate an installed app always has. */
    private void sign() {
        PackageInfo info = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
        if (info != null && (info.signatures == null || info.signatures.length == 0)) {
            info.signatures = new Signature[]{new Signature(
                    ("debug signing certificate of " + app().getPackageName()).getBytes(java.nio.charset.StandardCharsets.UTF_8))};
        }
    }

    /**
     * Installs WeChat on the device: its package signed with the certificate the WeChat SDK checks for, and
     * its entry activity (stubs' stand-in for the WeChat app).
     */
    public void installWeChat() throws Exception {
        java.lang.reflect.Field certificate = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
                .getDeclaredField("WX_APP_SIGNATURE");
        certificate.setAccessible(true);
        // the WeChat app names its pay entry in its meta-data, where the SDK looks it up
        android.os.Bundle meta = new android.os.Bundle();
        meta.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.plugin.base.stub.WXEntryActivity");
        install("com.tencent.mm", "com.tencent.mm.plugin.base.stub.WXEntryActivity", null,
                new Signature((String) certificate.get(null)), meta);
    }

    /** Installs a camera app (stubs' stand-in) for MediaStore.ACTION_IMAGE_CAPTURE. */
    public void installCamera() {
        install("com.android.camera2", "com.android.camera.CaptureActivity", MediaStore.ACTION_IMAGE_CAPTURE,
                new Signature(("platform certificate").getBytes(java.nio.charset.StandardCharsets.UTF_8)), null);
    }

    private void install(String packageName, String activity, String action, Signature signature, android.os.Bundle meta) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.metaData = meta;
        info.signatures = new Signature[]{signature};
        ActivityInfo entry = new ActivityInfo();
        entry.packageName = packageName;
        entry.name = activity;
        entry.exported = true;
        entry.applicationInfo = info.applicationInfo;
        info.activities = new ActivityInfo[]{entry};
        shadowOf(app().getPackageManager()).installPackage(info);
        if (action != null) {
            ResolveInfo handles = new ResolveInfo();
            handles.activityInfo = entry;
            shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(action), handles);
        }
        installed.add(packageName);
    }

    /** The phone's address book (Android's contacts provider), empty until contacts are added. */
    public HostContacts contacts() {
        if (contacts == null) {
            contacts = Robolectric.setupContentProvider(HostContacts.class, ContactsContract.AUTHORITY);
        }
        return contacts;
    }

    /**
     * A test's first launch starts a new process: the process state kept in statics (the app's list of started
     * activities, the Facebook SDK's init, session and login managers) starts empty, as Robolectric reuses one class
     * loader for many tests.
     */
    private static void newProcess() throws Exception {
        String[][] fields = {{"com.minetia.core.activity.BaseMinetiaActivity", "mActivityNameList"},
                {"com.facebook.FacebookSdk", "sdkInitialized"}, {"com.facebook.FacebookSdk", "applicationContext"},
                {"com.facebook.AccessTokenManager", "instance"}, {"com.facebook.ProfileManager", "instance"},
                {"com.facebook.login.LoginManager", "instance"}};
        for (String[] f : fields) {
            java.lang.reflect.Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, field.getType() == Boolean.class ? Boolean.FALSE : null);
        }
    }

    /** Starts the launcher activity of the manifest. */
    public Activity launch() throws Exception {
        if (!launched) {
            launched = true;
            newProcess();
            // A reply to the test before that comes only now lands here (its main looper is this one): let it land,
            // then the app starts as installed anew, with no user.
            long settled = System.currentTimeMillis() + 500;
            while (System.currentTimeMillis() < settled) {
                idle();
                Thread.sleep(20);
            }
            com.minetia.minni.managers.DataManager.getInstance().clearMyUserInfo();
        }
        sign();
        HostHttps.install();
        contacts();
        if (media == null) {
            media = Robolectric.setupContentProvider(HostMedia.class, MediaStore.AUTHORITY);
        }
        Intent main = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        if (main == null) {
            main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
            main.setComponent(new ComponentName(app(), "com.minetia.minni.activity.SplashActivity"));
        }
        start(main);
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    public List<Activity> reached() {
        return reached;
    }

    /** Runs the looper and the starts the app asks for, until `until` holds or `millis` pass. */
    public boolean runUntil(Condition until, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            step();
            if (until != null && until.holds(this)) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
    }

    /** Runs what is due on the main looper, its clock moved on as far as real time has. */
    private void idle() {
        long now = System.currentTimeMillis();
        if (lastIdle == 0) {
            lastIdle = now;
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - lastIdle));
        lastIdle = now;
    }

    public void step() throws Exception {
        gps.tick(app());
        idle();
        ShadowApplication shadowApp = shadowOf(app());
        Intent next;
        while ((next = shadowApp.getNextStartedService()) != null) {
            startService(next);
            idle();
        }
        while ((next = shadowApp.getNextStartedActivity()) != null) {
            start(next, requester(next));
            idle();
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing()) {
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i);
                c.pause().stop().destroy();
                Object[] request = forResult.remove(c.get());
                if (wasTop && !stack.isEmpty()) {
                    ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
                    below.restart();
                    deliverResult(c.get(), request);
                    below.resume().visible();
                } else {
                    deliverResult(c.get(), request);
                }
            }
        }
        idle();
    }

    /** The activity waiting for a result of this start (started with startActivityForResult), or null. */
    private Activity requester(Intent next) {
        Activity top = top();
        if (top == null) {
            return null;
        }
        ShadowActivity.IntentForResult r = shadowOf(top).peekNextStartedActivityForResult();
        if (r != null && (r.intent == next || r.intent.filterEquals(next))) {
            shadowOf(top).getNextStartedActivityForResult();
            return top;
        }
        return null;
    }

    /** Hands the result a finished activity set to the activity that started it for a result. */
    private void deliverResult(Activity finished, Object[] request) {
        if (request != null && !((Activity) request[0]).isDestroyed()) {
            shadowOf((Activity) request[0]).receiveResult((Intent) request[1],
                    shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        }
    }

    private void start(Intent intent) throws Exception {
        start(intent, null);
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, Activity requester) throws Exception {
        ComponentName component = intent.getComponent();
        Intent launched = intent;
        if (component == null) {
            ResolveInfo other = app().getPackageManager().resolveActivity(intent, 0);
            if (other == null || !installed.contains(other.activityInfo.packageName)) {
                return; // an outside app (browser, market, dialer): not part of this app
            }
            component = new ComponentName(other.activityInfo.packageName, other.activityInfo.name);
            launched = new Intent(intent).setComponent(component);
        }
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
        ActivityInfo info = app().getPackageManager().getActivityInfo(component, 0);
        boolean single = info.launchMode != ActivityInfo.LAUNCH_MULTIPLE
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (single && c.get().getClass() == cls
                    && (i == stack.size() - 1 || info.launchMode != ActivityInfo.LAUNCH_SINGLE_TOP)) {
                boolean wasTop = i == stack.size() - 1;
                while (stack.size() - 1 > i) {
                    stack.remove(stack.size() - 1).pause().stop().destroy();
                }
                if (wasTop) {
                    c.pause().newIntent(launched).resume();
                } else {
                    c.newIntent(launched);
                    c.restart().resume();
                }
                return;
            }
        }
        if (!stack.isEmpty() && !top().isFinishing()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, launched);
        if (requester != null) {
            shadowOf(controller.get()).setCallingActivity(requester.getComponentName());
            forResult.put(controller.get(), new Object[]{requester, intent});
        }
        stack.add(controller);
        controller.create().start().postCreate(null).resume();
        for (long end = System.currentTimeMillis() + firstLayoutDelay; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
        }
        controller.visible().topActivityResumed(true);
        reached.add(controller.get());
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) throws Exception {
        if (intent.getComponent() == null) {
            return;
        }
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        for (ServiceController<? extends Service> s : services) {
            if (s.get().getClass() == cls) {
                s.withIntent(intent).startCommand(0, services.size());
                return;
            }
        }
        ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent);
        services.add(controller);
        controller.create().startCommand(0, services.size());
    }

    /** Closes the app: every activity still on the stack is finished and destroyed, top first. */
    public void closeAll() throws Exception {
        boolean top = true;
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> c = stack.remove(stack.size() - 1);
            if (top) {
                c.pause();
                top = false;
            }
            c.get().finish();
            c.stop().destroy();
        }
        idle();
    }

    /** The fragment the user sees: the last visible one added to the top activity (a pager's current page). */
    public Fragment visibleFragment() {
        Activity top = top();
        if (!(top instanceof FragmentActivity)) {
            return null;
        }
        Fragment shown = null;
        for (Fragment f : fragments((FragmentActivity) top)) {
            if (f.isVisible() && f.getUserVisibleHint()) {
                shown = f;
            }
        }
        return shown;
    }

    /** The activity's fragments, each followed by the pages of its own child manager. */
    public static List<Fragment> fragments(FragmentActivity activity) {
        List<Fragment> all = new ArrayList<>();
        addWithChildren(activity.getSupportFragmentManager().getFragments(), all);
        return all;
    }

    private static void addWithChildren(List<Fragment> fragments, List<Fragment> all) {
        for (Fragment f : fragments == null ? new ArrayList<Fragment>() : fragments) {
            if (f != null) {
                all.add(f);
                if (f.isAdded()) {
                    addWithChildren(f.getChildFragmentManager().getFragments(), all);
                }
            }
        }
    }

    public interface Condition {
        boolean holds(AppHost host) throws Exception;
    }
}
