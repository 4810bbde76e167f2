package elvatec.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.HandlerThread;
import android.os.Looper;

import com.amplitude.api.AmplitudeClient;
import com.elvatec.android.parsingobjects.User;

import elvatec.backend.BackendServer;
import elvatec.jsonparsing.UserDatabaseHandler;

import java.net.URI;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Runs the app under Robolectric against the backend stand-in, seeded anew for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        BackendServer.start();
    }

    @Before
    public void resetBackend() throws Exception {
        BackendServer.reset();
    }

    /**
     * Lets the background work a test started finish before the next test, so that it does not
     * hold up (AsyncTask runs its tasks one at a time) or reach into the next one. The analytics
     * client's own threads log what is queued now, before Robolectric clears the preferences they
     * read; one of them dying there would refuse every later event.
     */
    @After
    public void finishBackgroundWork() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(30, TimeUnit.SECONDS);
        for (String name : new String[] {"logThread", "httpThread"}) {
            HandlerThread thread = ReflectionHelpers.getField(AmplitudeClient.getInstance(), name);
            if (thread.getLooper() != null) shadowOf(thread.getLooper()).idle();
        }
    }

    /** Lets the background calls started so far finish, then shows their results. */
    public static void settle() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Has the stand-in answer the call at url with the handler; gives back the one it had. */
    public static BackendServer.Handler answer(String url, BackendServer.Handler handler) {
        Map<String, BackendServer.Handler> routes = ReflectionHelpers.getStaticField(BackendServer.class, "ROUTES");
        return routes.put(URI.create(url).getPath(), handler);
    }

    /**
     * Runs the main looper, its clock moving as real time does, until the condition holds
     * (background calls finish on their own threads).
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Signs a seeded user in through the backend, storing them as the app's login does. */
    public static User signIn(String username) throws Exception {
        org.json.JSONObject u = BackendServer.store().userByName(username);
        String token = "test-" + username;
        u.put("access_token", token);
        User user = new User(u.getInt("id"), username, u.optString("first_name"), u.optString("last_name"), token);
        new UserDatabaseHandler(RuntimeEnvironment.getApplication()).Add_User(user);
        return user;
    }

    /** The activity the app started last, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) throws Exception {
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }
}
