/*
 * Shows a list of user profiles, one row per UserProfile, with avatar, display name, post and
 * follower counts and a followed marker. The list is kept by reference and replaced as a whole
 * through updateData, which also tells the attached view to redraw; getCount, getItem and getView
 * all read that same list.
 */
package com.telrarix.telrarix;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.telrarix.telrarix.Object.UserProfile;

import java.util.List;

public class FriendSearchAdapter extends BaseAdapter {

    private Context context;
    private List<UserProfile> userList;

    public FriendSearchAdapter(Context c) {
        context = c;
    }

    /**
     * Keeps the caller's list itself, so later changes to it appear on the next redraw.
     */
    public void updateData(List<UserProfile> users) {
        userList = users;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Before the first updateData the list is null, and the adapter reports zero rows.
        return (userList != null ? userList.size() : 0);
    }

    @Override
    public Object getItem(int position) {
        if (position >= 0 && position < userList.size()) {
            return userList.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated without a parent; the list hands this view back as convertView when it is
            // reused.
            convertView = inflater.inflate(R.layout.friend_search_list_cell, null);
        }

        UserProfile user = (UserProfile) getItem(position);

        ImageView view = (ImageView) convertView.findViewById(R.id.friend_search_list_cell_profile_image);
        // An empty URL falls back to the bundled default avatar; a non-empty one is loaded by
        // Picasso into the cell.
        if (!user.profileImageUrl.isEmpty()) {
            Picasso.with(context).load(user.profileImageUrl).into(view);
        } else {
            Picasso.with(context).load(R.drawable.user_default_profile).into(view);
        }

        TextView displayName = (TextView) convertView.findViewById(R.id.friend_search_list_cell_displayname);
        displayName.setText(user.displayName);

        TextView post = (TextView) convertView.findViewById(R.id.friend_search_list_cell_post);
        // The number is joined directly to the resource text, e.g. a mediaCount of 12 gives "12"
        // followed by the post_after_number string, with no separator added here.
        post.setText(user.mediaCount + context.getResources().getString(R.string.post_after_number));

        TextView follower = (TextView) convertView.findViewById(R.id.friend_search_list_cell_follower);
        follower.setText(user.followedCount + context.getResources().getString(R.string.follower_unit));

        ImageView followedImageView = (ImageView) convertView.findViewById(R.id.friend_search_list_cell_followed_indicator);
        // INVISIBLE rather than GONE keeps the indicator's space, so rows line up whether or not
        // the user is followed.
        followedImageView.setVisibility((user.followed ? View.VISIBLE : View.INVISIBLE));

        return convertView;
    }
}
