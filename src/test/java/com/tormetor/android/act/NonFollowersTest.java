/*
 * Robolectric tests of the non-follower list once alice is logged in. They cover its contents and
 * rows, refresh by swipe, stars, the pattern of ads and unfollows on repeated Unfollow All
 * presses, the feedback prompt, and refetching when opened from a notification. Helpers map users
 * to pks, wait for laid-out rows and count ad shows in the log.
 */
package com.tormetor.android.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tormetor.android.FavoriteManager;
import com.unfollowallapp.R;

import ipa.object.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class NonFollowersTest extends ServerTestCase {

    private static List<Long> pks(List<User> users) {
        List<Long> pks = new ArrayList<>();
        for (User user : users) {
            pks.add(user.getPk());
        }
        return pks;
    }

    private static View row(MainActivity activity, int position) {
        ListView list = activity.findViewById(R.id.list);
        // Rows exist only after the ListView lays out. The position counts visible children, so it
        // matches the item index only while the list is at its top.
        waitFor("the rows", () -> !list.isLayoutRequested() && list.getChildCount() > position);
        return list.getChildAt(position);
    }

    /**
     * Counts the accepted ad shows over the whole test's log, so the value grows by one per ad.
     */
    private static int adsShown() {
        return (int) ShadowLog.getLogsForTag("Appodeal").stream()
                .filter(l -> l.msg.equals("show 1") || l.msg.equals("show 128")).count();
    }

    @Test
    public void theListHoldsEveryFollowedAccountThatDoesNotFollowBack() {
        MainActivity activity = logInAsAlice();

        // alice follows 2 to 15 over five pages; 2, 3, 4 and 16 follow her, over two pages.
        assertEquals(Arrays.asList(5L, 6L, 7L, 8L, 9L, 10L, 11L, 12L, 13L, 14L, 15L), pks(activity.getUsers()));
        // Fourteen follows minus the three who follow back leave 11, shown in the title; row 0 is
        // pk 5, erin.
        assertEquals("Unfollow All (11)", activity.getTitle().toString());
        View row = row(activity, 0);
        assertEquals("erin", ((TextView) row.findViewById(R.id.username)).getText().toString());
        assertEquals("Erin Example", ((TextView) row.findViewById(R.id.fullname)).getText().toString());
        assertEquals(R.drawable.favorite_no,
                shadowOf(((ImageView) row.findViewById(R.id.favorite)).getDrawable()).getCreatedFromResId());
        assertNotNull(((ImageView) row.findViewById(R.id.user_picture)).getDrawable());
    }

    @Test
    public void swipingDownShowsTheServersCurrentList() {
        MainActivity activity = logInAsAlice();
        // Drops pk 5 from alice's follows on the server only, so the next fetch has 10 users,
        // starting at 6.
        server.unfollow(1, 5);

        swipeDown(activity);

        waitFor("the new list", () -> "Unfollow All (10)".equals(activity.getTitle().toString()));
        assertEquals(6L, activity.getUsers().get(0).getPk());
    }

    @Test
    public void aStarredUserIsKeptAndSkippedByUnfollowAll() {
        MainActivity activity = logInAsAlice();

        row(activity, 0).findViewById(R.id.favorite).performClick();

        assertEquals(R.drawable.favorite,
                shadowOf(((ImageView) row(activity, 0).findViewById(R.id.favorite)).getDrawable()).getCreatedFromResId());
        // A new FavoriteManager sees the star, so favourites are not held only in the adapter's
        // instance.
        assertTrue(new FavoriteManager(activity).isFavorite(5));
        // Two presses are needed because the first one only shows an ad. After the second, only
        // the starred 5 is left, and it is still followed.
        pressUnfollowAll(activity);
        pressUnfollowAll(activity);
        assertEquals(Arrays.asList(5L), pks(activity.getUsers()));
        assertTrue(server.followingOf(1).contains(5L));

        row(activity, 0).findViewById(R.id.favorite).performClick();
        assertFalse(new FavoriteManager(activity).isFavorite(5));
    }

    @Test
    public void unfollowAllPressesFollowTheRules() {
        MainActivity activity = logInAsAlice();

        // Press 1 shows an ad and unfollows nobody, so all 11 remain.
        pressUnfollowAll(activity);
        assertEquals(1, adsShown());
        assertEquals(11, activity.getUsers().size());

        // Press 2 unfollows ten users, 5 to 14, leaving 15, and the server's follows lose the same
        // ten.
        pressUnfollowAll(activity);
        assertEquals(Arrays.asList(15L), pks(activity.getUsers()));
        assertEquals(Arrays.asList(2L, 3L, 4L, 15L), server.followingOf(1));
        assertEquals("Unfollow All (1)", activity.getTitle().toString());

        // Ads come on presses 1, 3 and 5. By press 4, 15 is unfollowed too, leaving the list empty
        // and only the three mutual follows.
        pressUnfollowAll(activity);
        assertEquals(2, adsShown());
        pressUnfollowAll(activity);
        assertTrue(activity.getUsers().isEmpty());
        assertEquals(Arrays.asList(2L, 3L, 4L), server.followingOf(1));

        pressUnfollowAll(activity);
        assertEquals(3, adsShown());
    }

    @Test
    public void okInTheFeedbackDialogOpensTheStoreAndStopsThePrompt() {
        MainActivity activity = logInAsAlice();
        // Presses 1 to 9 run first, so the click below is the tenth, which brings up the feedback
        // dialog.
        for (int press = 1; press < 10; press++) {
            pressUnfollowAll(activity);
        }

        activity.findViewById(R.id.unfollow_all).performClick();
        AlertDialog feedback = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.feedback), shadowOf(feedback).getMessage().toString());
        feedback.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the store page", () -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.unfollowallapp", store.getDataString());
        // OK launches the store page and records one rate press.
        assertEquals(1, new Prefs(activity).getRatePressedTimes());
        for (int press = 11; press <= 20; press++) {
            pressUnfollowAll(activity);
        }
        // Ten more presses, 11 to 20, open no new dialog, so the latest one is still the same
        // object.
        assertSame(feedback, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void openingFromANotificationFetchesTheListAgain() {
        logInAsAlice();
        server.unfollow(1, 5);

        MainActivity cached = start(new Intent());
        waitForList(cached);
        // A plain start keeps the list already in memory, so the count stays 11 though the server
        // now has 10.
        assertEquals("Unfollow All (11)", cached.getTitle().toString());

        MainActivity fromNotification = start(new Intent().putExtra("fromNotification", "true"));
        // The fromNotification extra, given as the string true, makes the activity fetch again.
        waitFor("the new list", () -> "Unfollow All (10)".equals(fromNotification.getTitle().toString()));
    }
}
