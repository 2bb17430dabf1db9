/*
 * Robolectric tests of logging in and out against a fresh ApiServer for each test. They cover the
 * first start, good and bad logins, a restart that reuses the saved session, logout, and a session
 * the server has forgotten. Each test drives the real MainActivity and App and waits on the main
 * looper for the results of network calls.
 */
package com.tormetor.android.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Window;
import android.widget.EditText;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.unfollowallapp.R;

import ipa.instagram.SessionStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends ServerTestCase {

    @Test
    public void startWithNobodyLoggedInShowsTheLoginScreen() {
        MainActivity activity = start(new Intent());

        assertTrue(activity.getApplication() instanceof App);
        assertNotNull(app().getInstagram());
        assertNotNull(app().getFavoriteManager());
        assertTrue(ImageLoader.getInstance().isInited());
        // The analytics library's log tag must have entries, which shows that App's start-up ran.
        assertFalse(ShadowLog.getLogsForTag("YandexMetrica").isEmpty());
        assertNotNull(activity.findViewById(R.id.login));
        assertNull(activity.findViewById(R.id.list));
    }

    @Test
    public void rightLoginSavesTheSessionAndShowsTheList() {
        MainActivity activity = logInAsAlice();

        SessionStore session = app().getInstagram().getSession();
        // alice is account 1 in the server's data, so the saved session must carry that id.
        assertEquals(1L, (long) session.getUserId());
        assertNotNull(session.getToken());
        // sessionid is the cookie ApiServer.sessionUser looks for; without it every later request
        // would get login_required.
        assertTrue(session.loadCookies().stream().anyMatch(c -> c.getName().equals("sessionid")));
        assertNotNull(activity.findViewById(R.id.list));
    }

    @Test
    public void emptyFieldsAndWrongPasswordStayOnTheLoginScreen() {
        MainActivity activity = start(new Intent());
        EditText username = activity.findViewById(R.id.username);
        EditText password = activity.findViewById(R.id.password);

        typeAndLogIn(activity, "", "alice-pass");
        assertEquals(activity.getString(R.string.error_username), username.getError().toString());
        typeAndLogIn(activity, "alice", "");
        assertEquals(activity.getString(R.string.error_password), password.getError().toString());
        // The condition holds at once, so this only runs queued main-thread work before checking
        // that no toast came.
        waitFor("nothing", () -> true);
        assertNull(ShadowToast.getLatestToast());

        typeAndLogIn(activity, "alice", "wrong");
        waitFor("the login error", () -> ShadowToast.getLatestToast() != null);
        // The server's fail message reaches the user unchanged, through LoginActivity's toast of
        // getMessage.
        assertEquals("The password you entered is incorrect. Please try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(app().getInstagram().getSession().isLoggedIn());
        assertNotNull(activity.findViewById(R.id.login));
    }

    @Test
    public void aRestartedAppShowsTheListWithTheSavedSession() {
        logInAsAlice();

        // A new process: nothing in memory, the API client built anew from the saved session.
        app().setUsers(null);
        app().onCreate();
        MainActivity restarted = start(new Intent());

        waitForList(restarted);
        // The count of 11 shows the list was fetched again with the stored cookies, since the
        // users were cleared first.
        assertEquals("Unfollow All (11)", restarted.getTitle().toString());
    }

    @Test
    public void logoutClearsTheSessionAndShowsAnAdLater() throws Exception {
        MainActivity activity = logInAsAlice();

        // The menu's only item, "Logout", has id 0.
        assertTrue(activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, 0, 0));

        // Logout must restore the login layout, clear the session and cookies, drop the list and
        // remove the count from the title.
        assertNotNull(activity.findViewById(R.id.login));
        assertFalse(app().getInstagram().getSession().isLoggedIn());
        assertNull(app().getInstagram().getSession().loadCookies());
        assertNull(app().getUsers());
        assertEquals("Unfollow All", activity.getTitle().toString());
        // Counting the earlier ad lines first makes the wait accept only a show logged after
        // logout.
        int logged = ShadowLog.getLogsForTag("Appodeal").size();
        waitFor("the ad", () -> ShadowLog.getLogsForTag("Appodeal").stream().skip(logged)
                .anyMatch(l -> l.msg.equals("show 1") || l.msg.equals("show 128")));
    }

    @Test
    public void anEndedSessionGoesBackToTheLoginScreen() throws Exception {
        MainActivity activity = logInAsAlice();
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe);
        server.stop();
        // A new server has no sessions, so the refresh is answered with login_required.
        server = startNewServer();

        swipeDown(activity);

        waitFor("the login screen", () -> activity.findViewById(R.id.login) != null);
        waitFor("the toast", () -> "Please relogin".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(app().getInstagram().getSession().isLoggedIn());
        // The refresh spinner must not be left running over the login screen.
        assertFalse(swipe.isRefreshing());

        // At start, while the loading dialog is up.
        typeAndLogIn(activity, "alice", "alice-pass");
        // This time the server is swapped after login and the app is restarted, so the ended
        // session is met while the start-up load runs.
        waitForList(activity);
        server.stop();
        server = startNewServer();
        app().setUsers(null);
        app().onCreate();
        MainActivity restarted = start(new Intent());

        waitFor("the login screen", () -> restarted.findViewById(R.id.login) != null);
        // The start-up loading dialog must be closed once the login screen is back.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
