/*
 * main runs the single launch test through JUnitCore, prints each failure's header and trace to
 * stderr, and exits with status 0 or 1. Both the first screen and each later screen are printed
 * through dump, which walks the visible view tree depth first.
 */
package elvatec.jsonparsing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Boots the app in Robolectric's runtime outside the test suite: starts the backend stand-in,
 * resolves the launcher activity from the manifest (or -Dlaunch.activity=...), starts it, prints
 * what it shows, keeps its main looper running for -Dlaunch.seconds, then prints each screen the
 * app moved on to, and finishes.
 *
 * Run: mvn -q -Plaunch verify [-Dlaunch.seconds=N] [-Dlaunch.screenshot=/abs/x.png -Dlaunch.graphicsMode=NATIVE]
 * or, after a build: mvn -q -Plaunch exec:exec@launch     or: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(LaunchApp.class);
        r.getFailures().forEach(f -> {
            System.err.println(f.getTestHeader());
            System.err.println(f.getTrace());
        });
        // Exiting with the result lets a calling script read pass or fail from the status code.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        elvatec.backend.BackendServer.start();
        long t0 = System.nanoTime();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        String name = System.getProperty("launch.activity", "");
        // An empty property means no activity was named. The launcher activity is then found by
        // resolving a MAIN/LAUNCHER intent limited to the app's package.
        if (name.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
            ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
            if (ri == null) throw new IllegalStateException("no LAUNCHER activity in the manifest of " + pkg);
            name = ri.activityInfo.name;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(pkg, name);
        // setup drives the activity through create, start and resume. The idle below then runs the
        // work those steps posted.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Activity activity = controller.get();
        System.out.printf("LAUNCHED %s/%s in %d ms (app %s, title \"%s\")%n", pkg, name,
                (System.nanoTime() - t0) / 1_000_000, activity.getApplication().getClass().getName(), activity.getTitle());
        dump(activity.getWindow().getDecorView(), 0);

        String shot = System.getProperty("launch.screenshot", "");
        if (!shot.isEmpty()) {
            View decor = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, and the whole window is drawn into
            // it.
            android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(
                    decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
            decor.draw(new android.graphics.Canvas(bitmap));
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(shot)) {
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("SCREENSHOT " + shot);
        }

        // Defaults to 0, which makes end already reached and skips the loop unless launch.seconds
        // is set.
        long seconds = Long.getLong("launch.seconds", 0);
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            // Each pass advances the looper clock by 100 ms so posted timers fire, and the real
            // 100 ms sleep keeps pace with wall time; 5 seconds gives about 50 passes.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            SystemClock.sleep(0);
            Thread.sleep(100);
        }
        Intent next;
        // Each call removes the intent it returns, so the loop ends once every started screen has
        // been shown. Screens started by the new ones during their setup are picked up too.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> nextCls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            Activity shown = Robolectric.buildActivity(nextCls, next).setup().get();
            // Two simulated seconds let each new screen finish the loading it posted before its
            // tree is printed.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
            System.out.printf("MOVED ON TO %s (title \"%s\")%n", nextCls.getName(), shown.getTitle());
            dump(shown.getWindow().getDecorView(), 0);
        }
        // Only the first activity is torn down here. Later screens are built for printing and are
        // not destroyed.
        controller.pause().stop().destroy();
        System.out.println("FINISHED " + name);
    }

    /**
     * Prints one line per view: two spaces per depth level, the simple class name, the id, the
     * size and any non-empty text. A GONE view is skipped together with its whole subtree.
     */
    private static void dump(View v, int depth) {
        if (v.getVisibility() == View.GONE) return;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < depth; i++) sb.append("  ");
        sb.append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            // Ids created at runtime have no resource entry, so the lookup throws and the id is
            // printed in hex instead.
            try { sb.append(" #").append(v.getResources().getResourceEntryName(v.getId())); }
            catch (RuntimeException e) { sb.append(" #0x").append(Integer.toHexString(v.getId())); }
        }
        sb.append(" [").append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(" \"").append(((TextView) v).getText()).append('"');
        }
        System.out.println(sb);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1);
        }
    }
}
