// The start command's host: Robolectric stands in for the Android system. It starts the app from its launcher,
// runs the main looper and the starts the app asks for (AppHost), and for each screen reached prints the activity
// and the visible fragment and saves a screenshot under target/screens/. Run by `bash stubs/start.sh`.

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.view.View;

import com.minetia.minni.AppHost;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.http.ProgressSubscriber;
import com.minetia.minni.http.SubscriberOnNextListener;
import com.minetia.minni.interfaces.OnHttpErrorListener;
import com.minetia.minni.managers.DataManager;
import com.minetia.minni.managers.MemberShipManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

/**
 * Drives the app through two starts: one with no stored user, then one after a user is signed up
 * through MemberShipManager against the stub server and an upgrade notice is added there. settle
 * keeps the host running for a set time and calls report on each check. report prints and saves a
 * screenshot only when the activity/fragment label changes. The fields last and shot are kept
 * across both starts, so a screen that stays the same across the relaunch is not reported again,
 * and file numbering carries on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    private final AppHost host = new AppHost();
    private final File dir = new File(System.getProperty("screens.dir", "target/screens"));
    /**
     * Label of the screen last reported; it starts empty, so the first screen that has an activity
     * is always reported.
     */
    private String last = "";
    /**
     * Screenshot counter used as a two-digit file prefix; it is raised before use, so the first
     * file is "01-...".
     */
    private int shot;

    @Test
    public void run() throws Exception {
        StubServer server = StubServer.start();
        dir.mkdirs();
        host.grantManifestPermissions();

        System.out.println("== start with no stored user");
        host.launch();
        settle(15000);

        String mobile = System.getProperty("start.mobile", "CN-13800000000");
        System.out.println("== sign up " + mobile + " through the stub server, then start again");
        // Set by whichever callback runs: the BasicUser on success, the server's code, or the
        // connect Throwable; a non-null value ends the wait below.
        final AtomicReference<Object> done = new AtomicReference<>();
        Activity top = host.top();
        MemberShipManager.getInstance().register("Ann", mobile, "female", "1992-02-02 10:00", null, null,
                new ProgressSubscriber<BasicUser>(new SubscriberOnNextListener<BasicUser>() {
                    @Override
                    public void onNext(BasicUser user, long time) {
                        // Keeps the signed-up user through DataManager before the app is launched
                        // again.
                        DataManager.getInstance().saveMyUserInfo(user);
                        done.set(user);
                    }
                }, top, new OnHttpErrorListener() {
                    @Override
                    public void onServerError(String code, String msg) {
                        done.set(code);
                    }

                    @Override
                    public void onConnectError(Throwable e) {
                        done.set(e);
                    }
                }).setDataClass(BasicUser.class));
        // Runs the host for at most 20000 ms, stopping as soon as a callback has set done.
        host.runUntil(h -> done.get() != null, 20000);
        System.out.println("   sign-up: " + done.get());

        server.addUpgradeNotice(1, "A new version is out", "com.minni.com");
        host.launch();
        settle(20000);
        System.out.println("== settled; screenshots in " + dir.getAbsolutePath());
    }

    private void settle(long millis) throws Exception {
        // The check always returns false, so runUntil uses the whole time and report runs on every
        // check.
        host.runUntil(h -> {
            report();
            return false;
        }, millis);
    }

    private void report() throws Exception {
        Activity top = host.top();
        Fragment fragment = host.visibleFragment();
        String screen = (top == null ? "-" : top.getClass().getSimpleName())
                + (fragment == null ? "" : " / " + fragment.getClass().getSimpleName());
        // Skips an unchanged screen and the case of no top activity.
        if (screen.equals(last) || top == null) {
            return;
        }
        last = screen;
        host.step();
        View root = top.getWindow().getDecorView();
        // For example, a fourth screen labelled "MainActivity / HomeFragment" is saved as
        // "04-MainActivity-HomeFragment.png".
        File file = new File(dir, String.format("%02d-%s.png", ++shot, screen.replace(" / ", "-")));
        // A decor view with no size yet is not drawn, but the counter was already raised and the
        // line below still names the file.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        System.out.println("screen: " + screen + "  -> " + file.getName());
    }
}
