/*
 * Backs the user list. It holds UserProfile items and binds each into a row with name, profile
 * image and a follow toggle. The toggle sends a follow or unfollow request through FollowUserTask.
 * It also flips the profile's followed flag and icon at once, without waiting for the request.
 * Globals.USER.followingCount changes only when the task reports success. The ListView is held
 * weakly so cancelAllImageRequests can reach its rows without keeping it alive.
 */
package com.telrarix.telrarix;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.telrarix.telrarix.Object.UserProfile;
import com.telrarix.telrarix.task.FollowUserTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class UserViewAdapter extends BaseAdapter {
    private List<UserProfile> userList;
    private Context context;
    /**
     * setDisableFollow does not redraw, so a change shows only when rows are next bound.
     */
    private boolean disableFollow = false;
    /**
     * Weak, so get() may return null once the list view is collected.
     */
    WeakReference<ListView> listViewRef;

    public UserViewAdapter(Context context, ListView listView){
        this.context = context;
        userList = new ArrayList<>();
        listViewRef = new WeakReference<>(listView);
    }

    public void setDisableFollow(boolean disable){
        disableFollow = disable;
    }

    /**
     * Keeps the caller's list itself, not a copy, so later edits to it or its profiles show on the
     * next bind. A null list is not allowed, since getCount calls size().
     */
    public void updateData(List<UserProfile> dataList){
        userList = dataList;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return userList.size();
    }

    @Override
    public Object getItem(int position) {
        return userList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay with a user when the data changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The row is inflated without a parent, so its height is set by hand: 60dp in pixels,
            // e.g. 180 px at density 3.
            view = inflater.inflate(R.layout.activity_user_view_cell, null);
            int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, context.getResources().getDisplayMetrics());
            view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height));
        } else {
            view = convertView;
        }

        final UserProfile userProfile = (UserProfile) getItem(position);
        TextView displayName = (TextView) view.findViewById(R.id.user_view_cell_displayname);
        displayName.setText(userProfile.displayName);
        displayName.setTextColor(context.getResources().getColor(android.R.color.black));
        final ImageButton followBtn = (ImageButton) view.findViewById(R.id.user_view_cell_follow);
        if(disableFollow){
            followBtn.setVisibility(View.INVISIBLE);
        }else {
            // The row of the user held in Globals.USER gets no follow button.
            if (userProfile.userid == Globals.USER.userid) {
                followBtn.setVisibility(View.INVISIBLE);
            } else {
                followBtn.setVisibility(View.VISIBLE);
                if (userProfile.followed) {
                    followBtn.setImageResource(R.drawable.icon_blue_added);
                } else {
                    followBtn.setImageResource(R.drawable.icon_blue_add_circle);
                }
                followBtn.setTag(Integer.valueOf(position));
                // A new listener is attached on every bind, because a recycled row may now show a
                // different position.
                followBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The profile is looked up again by the captured position when the click
                        // happens.
                        UserProfile userProfile = (UserProfile) getItem(position);
                        // state at the time of this click, not at bind time
                        final boolean followed = userProfile.followed;
                        FollowUserTask task = new FollowUserTask(context);
                        task.setFromUserid(Globals.USER.userid);
                        task.setToUserid(userProfile.userid);
                        // An already followed user gets an unfollow request; otherwise a follow.
                        task.setUnfollow(userProfile.followed);
                        task.setListener(new FollowUserTask.TaskListener() {
                            @Override
                            public void onSuccess() {
                                // Uses the value from before the flip, so a successful unfollow
                                // lowers followingCount by one and a follow raises it by one.
                                if (followed) {
                                    Globals.USER.followingCount--;
                                } else {
                                    Globals.USER.followingCount++;
                                }
                            }

                            @Override
                            public void onFailure() {

                            }
                        });
                        task.execute((Void) null);

                        // The flag and icon flip before the task returns, and later binds read the
                        // new flag.
                        userProfile.followed = !userProfile.followed;
                        ImageButton followBtn = (ImageButton) v;
                        if (userProfile.followed) {
                            followBtn.setImageResource(R.drawable.icon_blue_added);
                        } else {
                            followBtn.setImageResource(R.drawable.icon_blue_add_circle);
                        }
                    }
                });
            }
        }

        ImageView profileImage = (ImageView) view.findViewById(R.id.user_view_cell_profile_image);
        // An empty URL loads the bundled default image; profileImageUrl must not be null here.
        if(!userProfile.profileImageUrl.isEmpty()){
            Picasso.with(context).load(userProfile.profileImageUrl).into(profileImage);
        }else{
            Picasso.with(context).load(R.drawable.user_default_profile).into(profileImage);
        }
        return view;
    }

    /**
     * Walks the rows the list currently holds as children and cancels any pending Picasso load
     * into each profile image. It does nothing if the list view is gone.
     */
    public void cancelAllImageRequests(){
        ListView listView = listViewRef.get();
        if(listView != null){
            for(int i = 0; i < listView.getChildCount(); i++) {
                View cell = listView.getChildAt(i);
                if(cell != null) {
                    ImageView profileImage = (ImageView) cell.findViewById(R.id.user_view_cell_profile_image);
                    if(profileImage != null) {
                        Picasso.with(context).cancelRequest(profileImage);
                    }
                }
            }
        }
    }
}
