/*
 * Main screen for a logged-in user: a list of accounts that don't follow back, fetched with
 * InstagramApi.getNonFollowers and stored in App, plus an unfollow button. A press may open a
 * feedback dialog, show an ad, or unfollow up to PARTION_SIZE non-favorite users on a background
 * thread. That thread picks each target with nextForUnfollow and removes it from the list on the
 * UI thread, waiting for the removal before the next pick. Logout and expired sessions clear the
 * session and the list and return to the login layout.
 */
package com.tormetor.android.act;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;

import com.appodeal.ads.Appodeal;
import com.unfollowallapp.R;
import com.yandex.metrica.YandexMetrica;

import ipa.callback.UsersCallback;
import ipa.object.User;
import ipa.object.UsersResponse;

import java.util.List;
import java.util.concurrent.FutureTask;

public class MainActivity extends BaseActivity {
    /**
     * Upper bound on unfollows per press; with 4 users left, a press runs 4.
     */
    public static final int PARTION_SIZE = 10;

    private ProgressDialog progress;
    private Button logout;
    private ListView usersList;

    private UnfollowersAdapter adapter;

    /**
     * Counts presses in this activity instance only; it is not saved, so it restarts at 0 when the
     * activity is recreated.
     */
    private int unfollowAllPressedTimes = 0;


    private SwipeRefreshLayout swipe;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Any failure creating or showing the dialog is printed and otherwise ignored.
     */
    public void showLoading() {
        try {
            progress = new ProgressDialog(this);
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setTitle(getString(R.string.search));
            progress.setMessage(getString(R.string.search_wait));
            progress.setIndeterminate(true);
            progress.setCancelable(false);
            progress.setCanceledOnTouchOutside(false);
            progress.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<User> getUsers(){
        return getApp().getUsers();
    }

    public void setUsers(List<User> users){
        getApp().setUsers(users);
    }

    /**
     * progress is set only by showLoading, so null means the dialog was never created.
     */
    public void hideLoading() {
        if(progress!=null) {
            try {
                if (progress.isShowing()) {
                    progress.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The counter is raised only on OK, and the unfollow button stops offering this dialog once it
     * is at least 1.
     */
    public void openFeedback(){
        final Prefs p = new Prefs(getApplicationContext());
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.important))
                .setMessage(getString(R.string.feedback))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        openMarket();
                        p.incRatePressedTimes();
                        YandexMetrica.reportEvent("feedback.ok.pressed");
                    }
                })
                .create()
                .show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Appodeal.confirm(128);
        Appodeal.initialize(this, "YOUR_APPODEAL_APP_KEY", 133);
        Appodeal.getUserSettings(this).setInterests("instagram");

        prefs = new Prefs(getApplicationContext());

        // A saved session goes straight to the list; otherwise the superclass shows its login
        // layout.
        if (getInstagram().getSession().isLoggedIn()) {
            showContent();
        } else {
            showLoginLayout();
        }
    }

    @Override
    public void showContent() {
        setContentView(R.layout.nonfollowers);
        swipe = findViewById(R.id.swipe);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                load();
            }
        });
        usersList = findViewById(R.id.list);
        usersList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // A negative top means the first row is partly scrolled off; refresh is enabled
                // only when row 0 is visible with top ≥ 0, so pulling down mid-list scrolls
                // instead of reloading.
                int topRowVerticalPosition = (usersList == null || usersList.getChildCount() == 0) ? 0 : usersList.getChildAt(0).getTop();
                swipe.setEnabled((firstVisibleItem == 0 && topRowVerticalPosition >= 0));
            }
        });

        adapter = new UnfollowersAdapter(this);
        usersList.setAdapter(adapter);

        final Prefs p = new Prefs(getApplicationContext());

        Button unflowButton = findViewById(R.id.unfollow_all);
        unflowButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                YandexMetrica.reportEvent("unfollowAll pressed");
                YandexMetrica.reportEvent("unfollowAll pressed: " + unfollowAllPressedTimes);
                unfollowAllPressedTimes++;
                // The counter is raised before the checks, so the first press sees 1. Every tenth
                // press opens feedback while rating was never pressed; otherwise press 1, every
                // multiple of 3, or an empty list shows an ad. For example presses 1, 3, 6, 9 show
                // ads, 2, 4, 5 unfollow, and 10 opens feedback, or unfollows once rating was
                // pressed.
                if(unfollowAllPressedTimes % 10 == 0 && p.getRatePressedTimes() < 1) {
                    YandexMetrica.reportEvent("openFeedback");
                    openFeedback();
                } else if (unfollowAllPressedTimes == 1 || unfollowAllPressedTimes % 3 == 0 || adapter.getCount() == 0){
                    showAd();
                } else {
                    // Shown only on press 25, which always unfollows since 25 is neither a
                    // multiple of 3 nor of 10.
                    if(unfollowAllPressedTimes == 25){
                        toast("Tip: Don't unfollow more than 300 people per day. Instagram may lock your account on 24h");
                    }
                    final ProgressDialog pd = new ProgressDialog(MainActivity.this);
                    pd.setTitle("Unfollowing");
                    pd.setMessage("Please wait");
                    pd.setCancelable(false);
                    pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

                    // Fixed on the UI thread before the thread starts; the loop can still stop
                    // early when every remaining user is a favorite.
                    final int currentPartionSize = Math.min(PARTION_SIZE, adapter.getCount());
                    pd.setMax(currentPartionSize);
                    pd.setIndeterminate(false);
                    pd.show();
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            for(int index = 0; index < currentPartionSize; index++){
                                try {
                                    Integer nextIndex = nextForUnfollow();
                                    if(nextIndex == null){
                                        break;
                                    }
                                    final User u = getUsers().get(nextIndex);
                                    // The unfollow happens before the removal; if it throws, the
                                    // user stays listed and the next pass picks the same user
                                    // again.
                                    getInstagram().unfollow(u.getPk());
                                    // One-based, so after the first unfollow the bar shows 1 of
                                    // currentPartionSize.
                                    final int progress = index + 1;
                                    // The list that the adapter shows changes on the UI thread
                                    // only, and this thread waits for it before the next pick.
                                    FutureTask<Void> update = new FutureTask<Void>(new Runnable() {
                                        @Override
                                        public void run() {
                                            pd.setMessage("Unfollow: " + u.getUsername());
                                            pd.setProgress(progress);
                                            // intValue() selects List.remove(int index); passing
                                            // the Integer would call remove(Object) and look for
                                            // an Integer element instead.
                                            getUsers().remove(nextIndex.intValue());
                                            adapter.notifyDataSetChanged();
                                        }
                                    }, null);
                                    runOnUiThread(update);
                                    // Blocks until the UI-thread update finishes; an exception
                                    // there comes back wrapped in ExecutionException and is
                                    // handled by the catch below.
                                    update.get();
                                } catch (Exception e){
                                    YandexMetrica.reportEvent("unfollowError: " + e.getMessage());
                                    toast("Try to unfollow later. In 24h");
                                    e.printStackTrace();
                                }
                            }
                            // Reached after the loop ends for any reason; dismissal and title
                            // refresh are posted to the UI thread.
                            endUnfollowProcess(pd);
                        }
                    });
                    thread.start();
                }
            }
        });
        swipe.setRefreshing(true);
        showLoading();
        // A launch from a notification with the extra "true" drops the stored list so
        // loadFromCache fetches a fresh one.
        if(getIntent()!=null && "true".equals(getIntent().getStringExtra("fromNotification"))){
            setUsers(null);
        }

        loadFromCache();

        Appodeal.show(this, 16);
    }

    private void endUnfollowProcess(final ProgressDialog pd) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                pd.dismiss();
                updateTitle();
            }
        });
    }

    /**
     * Returns the index of the first user, in list order, whose pk is not a favorite, or null when
     * all are favorites or the list is empty; for [A(favorite), B, C] it returns 1. It indexes
     * getUsers() up to adapter.getCount(), so it relies on the adapter reporting that list's size.
     */
    public Integer nextForUnfollow(){
        Integer nextIndex = null;
        for(int i = 0; i < adapter.getCount(); i++){
            User user = getUsers().get(i);
            if(!getFavoriteManager().isFavorite(user.getPk())){
                nextIndex = i;
                break;
            }
        }
        return nextIndex;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (getInstagram().getSession().isLoggedIn()) {
            Appodeal.show(this, 16);
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A list already in App is shown without a network call; null triggers load().
     */
    public void loadFromCache(){
        if(getUsers()!=null){
            adapter.notifyDataSetChanged();
            updateTitle();
            swipe.setRefreshing(false);
            hideLoading();
        } else {
            load();
        }
    }

    /**
     * On success the App list is replaced and the title updated; a null response or null user list
     * keeps the old list and asks the user to retry. Both paths stop the spinner and dialog.
     * loginRequired resets the session and shows login. The outer catch covers only failures while
     * starting the request.
     */
    public void load() {
        try {
            getInstagram().getNonFollowers(this, getInstagram().getSession().getUserId(), new UsersCallback() {
                @Override
                public void onResult(UsersResponse response) {
                    try {
                        if (response != null && response.getUsers() != null) {
                            setUsers(response.getUsers());
                            YandexMetrica.reportEvent("loaded_non_followers: " + response.getUsers().size());
                            adapter.notifyDataSetChanged();
                            updateTitle();
                        }
                        else {
                            toast("Please try again");
                        }
                        swipe.setRefreshing(false);
                        hideLoading();
                    } catch (Exception e) {
                        e.printStackTrace();
                        hideLoading();
                    }
                }

                @Override
                public void loginRequired() {
                    swipe.setRefreshing(false);
                    hideLoading();
                    reset();
                    toast("Please relogin");
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            hideLoading();
        }
    }

    /**
     * Adds a single Logout item; onOptionsItemSelected treats any title other than "Leave
     * feedback" as logout.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("Logout");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if(item.getTitle().equals("Leave feedback")){
            YandexMetrica.reportEvent("leave feedback pressed");
            openMarket();
        } else {
            YandexMetrica.reportEvent("logout pressed");
            logout();
        }
        return true;
    }

    /**
     * Limits the intent to one package so no chooser appears; if nothing there handles it, the
     * exception is printed and nothing opens.
     */
    private void openLink(String uri){
        try {
            Intent msg_intent = new Intent(Intent.ACTION_VIEW);
            msg_intent.setData(Uri.parse(uri));
            msg_intent.setPackage("com.facebook.orca");

            startActivity(msg_intent);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * With 12 users listed the title reads "Unfollow All (12)".
     */
    public void updateTitle(){
        if(adapter == null) {
            setTitle("Unfollow All");
        } else {
            setTitle("Unfollow All" + " (" + adapter.getCount() + ")");
        }
    }

    /**
     * reset runs at once on the UI thread; the ad attempt waits one second on a helper thread and
     * is then posted back to the UI thread.
     */
    private void logout(){
        YandexMetrica.reportEvent("logout");
        reset();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (Exception e){
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showAd();
                    }
                });
            }
        }).start();
    }

    /**
     * Setting the list to null makes the next loadFromCache after relogin fetch from the network.
     */
    private void reset() {
        getInstagram().getSession().clear();
        setUsers(null);
        showLoginLayout();
        setTitle("Unfollow All");
    }

    public void hide(){
    }

    public void show(){
    }

    /**
     * Returns false when getApplicationInfo throws, as it does for a package that isn't installed.
     */
    private boolean isPackageInstalled(String packagename) {
        try {
            getPackageManager().getApplicationInfo(packagename, 0);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same fallback as BaseActivity.openMarket, fixed to this app's own package.
     */
    private void openMarket() {
        String packageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException exc) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Interruption and any other exception are swallowed, so the method simply returns early.
     */
    private void sleep(long ms){
        try {
            Thread.sleep(ms);
        } catch (Exception e) {}
    }

    @Override
    protected void onPause() {
        super.onPause();
    }



}
