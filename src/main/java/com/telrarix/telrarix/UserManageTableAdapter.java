/*
 * Adapts a list of UserProfile objects to a ListView with two fixed rows on top: position 0 is a
 * group-management row and position 1 a header showing sectionTitle. Every position from 2 maps to
 * list index position minus 2, which getItem and removeUser both apply, so callers always pass
 * adapter positions. getView inflates either the header or the cell layout and re-inflates when a
 * recycled view is of the wrong kind.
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

import java.util.ArrayList;
import java.util.List;

public class UserManageTableAdapter extends BaseAdapter {
    private Context context;
    /**
     * Replaced outright by updateData rather than copied, so removeUser edits the very list the
     * caller passed in.
     */
    List<UserProfile> userList = new ArrayList<>();
    private String sectionTitle;

    public UserManageTableAdapter(Context context) {
        this.context = context;
    }

    public void setSectionTitle(String sectionTitle) {
        this.sectionTitle = sectionTitle;
    }

    public void updateData(List<UserProfile> userList) {
        this.userList = userList;
        notifyDataSetChanged();
    }

    public void removeUser(int position) {
        // Positions outside the user rows, such as 0, 1 or anything past the end, are ignored.
        int index = position - 2;
        if (index >= 0 && index < userList.size()) {
            userList.remove(index);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        // Two extra rows, so an empty list still shows the group row and the header.
        return userList.size() + 2;
    }

    @Override
    public Object getItem(int position) {
        // For example, position 2 returns userList.get(0), while positions 0 and 1 return null.
        int index = position - 2;
        if (index >= 0 && index < userList.size())
            return userList.get(index);
        else
            return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        if (view == null) {
            if (position == 1) {
                view = LayoutInflater.from(context).inflate(R.layout.user_manage_table_header, null);
            } else {
                view = LayoutInflater.from(context).inflate(R.layout.user_manager_table_cell, null);
            }
        }

        // BaseAdapter reports a single view type by default, so a recycled view may come from the
        // other layout; each layout is recognised by an id only it contains.
        if (position == 1 && view.findViewById(R.id.user_manage_table_header_title) == null) {
            view = LayoutInflater.from(context).inflate(R.layout.user_manage_table_header, null);
        }

        if (position != 1 && view.findViewById(R.id.user_manage_cell_profile_image) == null) {
            view = LayoutInflater.from(context).inflate(R.layout.user_manager_table_cell, null);
        }

        if (position == 1) {
            TextView sectionView = (TextView) view.findViewById(R.id.user_manage_table_header_title);
            sectionView.setText(sectionTitle);
        }
        else {
            ImageView profileImage = (ImageView)view.findViewById(R.id.user_manage_cell_profile_image);
            TextView displayName = (TextView)view.findViewById(R.id.user_manage_cell_displayname);

            if (position == 0) {
                Picasso.with(context).load(R.drawable.icon_group_profile).into(profileImage);
                displayName.setText(R.string.manage_group);
            } else {
                UserProfile user = (UserProfile) getItem(position);
                // An empty image URL falls back to the default profile drawable; the URL itself
                // must not be null.
                if (!user.profileImageUrl.isEmpty()) {
                    Picasso.with(context).load(user.profileImageUrl).into(profileImage);
                } else {
                    Picasso.with(context).load(R.drawable.user_default_profile).into(profileImage);
                }
                displayName.setText(user.displayName);
            }
        }

        return view;
    }
}
