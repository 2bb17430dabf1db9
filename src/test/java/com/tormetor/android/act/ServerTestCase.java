/*
 * Base for the app's Robolectric tests. Before each test a new ApiServer is started on a free port
 * and its address is put in the ipa.api.root property; after the test the server is stopped. The
 * helpers start MainActivity, type and tap as a user would, and poll with waitFor while running
 * the main looper, where the results of the app's requests arrive as main-thread work.
 */
package com.tormetor.android.act;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;

import apiserver.ApiServer;
import com.unfollowallapp.R;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the API server replacement for each test, points the app at it and drives the app as a
 * user would, waiting for the work that the app hands to other threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {
    /**
     * Some tests swap this for a new server mid-test; stopServer stops whichever one it holds by
     * then.
     */
    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = startNewServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static ApiServer startNewServer() throws Exception {
        // Port 0 lets the system choose a free port, and the property then points the app at it.
        ApiServer started = new ApiServer(Paths.get("stubs", "accounts.json"), 0);
        System.setProperty("ipa.api.root", started.root());
        return started;
    }

    protected static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    protected static MainActivity start(Intent intent) {
        // setup runs create, start and resume, so the activity's first layout is in place on
        // return.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    protected static void waitFor(String what, BooleanSupplier condition) {
        // Waits up to 10000 ms, running queued main-looper work before each check and sleeping 20
        // ms between checks, so about 500 checks at most.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    protected static void typeAndLogIn(MainActivity activity, String username, String password) {
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        ((Button) activity.findViewById(R.id.login)).performClick();
    }

    protected static void waitForList(MainActivity activity) {
        // The list counts as loaded when the title has a count and the latest dialog, the loading
        // one, is closed.
        waitFor("the list", () -> activity.getTitle().toString().startsWith("Unfollow All (")
                && !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Starts the app with nobody logged in and logs in as alice, who has 11 non-followers. */
    protected static MainActivity logInAsAlice() {
        MainActivity activity = start(new Intent());
        typeAndLogIn(activity, "alice", "alice-pass");
        waitForList(activity);
        return activity;
    }

    /** Pulls the list down past the point where it refreshes. */
    protected static void swipeDown(MainActivity activity) {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe);
        long time = SystemClock.uptimeMillis();
        // All events share one time; the moves go from y 10 to 1000 in steps of 30, which makes 34
        // moves.
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, 10, 0));
        for (int y = 10; y <= 1000; y += 30) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 50, 1000, 0));
        // The end of the spinner's animation, which Robolectric does not draw, calls the listener.
        for (int i = 0; i < swipe.getChildCount(); i++) {
            if (swipe.getChildAt(i).getAnimation() != null) {
                ReflectionHelpers.callInstanceMethod(swipe.getChildAt(i), "onAnimationEnd");
            }
        }
    }

    /** Taps Unfollow All and waits until the batch it may start has ended. */
    protected static void pressUnfollowAll(MainActivity activity) {
        activity.findViewById(R.id.unfollow_all).performClick();
        // Returns as soon as no dialog has been shown or the latest one is closed, so a press that
        // opens no dialog ends at once.
        waitFor("the batch", () -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }
}
