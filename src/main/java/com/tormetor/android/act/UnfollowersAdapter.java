/*
 * Adapts the activity's current user list to list rows. Count and items are looked up through the
 * activity on each call. getView fills a row with the picture, the names and a star, whose icon
 * and click both go through the activity's FavoriteManager.
 */
package com.tormetor.android.act;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.tormetor.android.FavoriteManager;
import com.unfollowallapp.R;

import ipa.object.User;

import java.util.List;

/**
 * Rows of MainActivity's getUsers(), read anew on every call, so notifyDataSetChanged shows the
 * current list. A tap on a row's star adds the user to the favourites or removes it.
 */
public class UnfollowersAdapter extends BaseAdapter {
    private final MainActivity activity;

    public UnfollowersAdapter(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        List<User> users = activity.getUsers();
        // A null list counts as zero rows. getItem has no such check and relies on being asked
        // only for positions below this count.
        return users == null ? 0 : users.size();
    }

    @Override
    public User getItem(int position) {
        return activity.getUsers().get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getPk();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its old contents, so every view below is set again on each call.
        View row = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(R.layout.row_nonfollower, parent, false);
        final User user = getItem(position);
        ImageLoader.getInstance().displayImage(user.getProfile_pic_url(), (ImageView) row.findViewById(R.id.user_picture));
        ((TextView) row.findViewById(R.id.username)).setText(user.getUsername());
        ((TextView) row.findViewById(R.id.fullname)).setText(user.getFull_name());
        final FavoriteManager favorites = activity.getFavoriteManager();
        ImageView star = row.findViewById(R.id.favorite);
        star.setImageResource(favorites.isFavorite(user.getPk()) ? R.drawable.favorite : R.drawable.favorite_no);
        // A new listener is made on each bind and captures this row's user, so a recycled row
        // never toggles the user it showed before.
        star.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is read at tap time, not from the icon, so the tap flips whatever
                // FavoriteManager holds at that moment.
                if (favorites.isFavorite(user.getPk())) {
                    favorites.removeUser(user.getPk());
                } else {
                    favorites.addUser(user.getPk());
                }
                // Rebinds the rows so the star is redrawn from the new favourite state.
                notifyDataSetChanged();
            }
        });
        return row;
    }
}
