/*
 * Backs a list of the user's groups. Each row shows the group's picture and display name.
 * updateData swaps in a whole list. addGroup and removeGroup change it in place. All three redraw
 * the list through notifyDataSetChanged.
 */
package com.telrarix.telrarix.group;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.telrarix.telrarix.Object.GroupProfile;
import com.telrarix.telrarix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter for the user's groups; the position is the index into the group list.
 */
public class GroupManageTableAdapter extends BaseAdapter {
    private Context context;
    /**
     * Starts empty, so getCount is 0 before the first updateData.
     */
    private List<GroupProfile> groupList = new ArrayList<>();

    public GroupManageTableAdapter(Context context) {
        this.context = context;
    }

    public void updateData(List<GroupProfile> groupList) {
        // The caller's list is kept by reference, not copied, so later addGroup and removeGroup
        // calls change that same list.
        this.groupList = groupList;
        notifyDataSetChanged();
    }

    public void addGroup(GroupProfile group) {
        groupList.add(group);
        notifyDataSetChanged();
    }

    public void removeGroup(int position) {
        // Out-of-range positions do nothing.
        if (position >= 0 && position < groupList.size()) {
            groupList.remove(position);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return groupList.size();
    }

    @Override
    public Object getItem(int position) {
        return groupList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so after a removal every following group's id drops by one.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Rows are recycled: a fresh cell is inflated, with no parent, only when the list has none
        // to reuse.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.user_manager_table_cell, null);
        }

        ImageView profileImage = (ImageView) view.findViewById(R.id.user_manage_cell_profile_image);
        TextView displayName = (TextView) view.findViewById(R.id.user_manage_cell_displayname);

        GroupProfile group = groupList.get(position);
        // An empty URL falls back to the default group icon. Both branches load an image, so a
        // recycled row never keeps the previous group's picture.
        if (!group.profileImageUrl.isEmpty()) {
            Picasso.with(context).load(group.profileImageUrl).into(profileImage);
        } else {
            Picasso.with(context).load(R.drawable.icon_group_profile).into(profileImage);
        }
        displayName.setText(group.displayName);

        return view;
    }
}
