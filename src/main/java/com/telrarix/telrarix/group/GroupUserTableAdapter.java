/*
 * Backs a grid of group members, holding GroupUserProfile entries plus one extra position after
 * them for an add cell. getCount is the member count plus one, getItem returns null for that last
 * position, and getView draws it with an add icon and no name. The methods that append, remove or
 * replace members each call notifyDataSetChanged so the grid redraws. getUserlist joins the member
 * ids with commas.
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
import com.telrarix.telrarix.Object.GroupUserProfile;
import com.telrarix.telrarix.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GroupUserTableAdapter extends BaseAdapter {
    private Context context;
    /**
     * Starts empty; updateData swaps in the caller's list itself rather than copying it.
     */
    private ArrayList<GroupUserProfile> userList = new ArrayList();

    public GroupUserTableAdapter(Context c) {
        this.context = c;
    }

    public void addUser(GroupUserProfile user) {
        this.userList.add(user);
        this.notifyDataSetChanged();
    }

    public void addUsers(List<GroupUserProfile> users) {
        this.userList.addAll(users);
        this.notifyDataSetChanged();
    }

    public int getUserCount() {
        return this.userList == null?0:this.userList.size();
    }

    /**
     * Example: members with ids 4 and 8 give "4,8", and an empty list gives "".
     */
    public String getUserlist() {
        if(this.userList != null && this.userList.size() != 0) {
            StringBuilder builder = new StringBuilder();
            Iterator userIterator = this.userList.iterator();

            while(userIterator.hasNext()) {
                GroupUserProfile user = (GroupUserProfile)userIterator.next();
                if(builder.length() > 0) {
                    builder.append(",");
                }

                builder.append(user.userid);
            }

            return builder.toString();
        } else {
            return "";
        }
    }

    /**
     * Positions at or past the end are ignored, including the add cell's position.
     */
    public void removeUser(int position) {
        if(position < this.userList.size()) {
            this.userList.remove(position);
            this.notifyDataSetChanged();
        }

    }

    public void updateData(ArrayList<GroupUserProfile> userList) {
        this.userList = userList;
        this.notifyDataSetChanged();
    }

    public ArrayList<GroupUserProfile> getUserList() {
        return this.userList;
    }

    /**
     * For two members this returns 3, with position 2 being the add cell.
     */
    public int getCount() {
        return this.userList.size() + 1;
    }

    public Object getItem(int position) {
        // Returns null for the add cell, so callers must check for null before casting.
        return position >= this.userList.size()?null:this.userList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if(convertView == null) {
            view = LayoutInflater.from(this.context).inflate(R.layout.group_edit_grid_cell, null);
        }

        ImageView profileImageView = (ImageView)view.findViewById(R.id.group_edit_grid_cell_profile_image);
        // The position is stored as the image's tag and is updated on every bind, because cells
        // are recycled.
        profileImageView.setTag(Integer.valueOf(position));
        TextView displayName = (TextView)view.findViewById(R.id.group_edit_grid_cell_displayname);
        // The position equal to the member count is the add cell: it shows the add icon and hides
        // the name, keeping its space.
        if(position == this.userList.size()) {
            Picasso.with(this.context).load(R.drawable.icon_add_circle).into(profileImageView);
            displayName.setVisibility(View.INVISIBLE);
        } else {
            GroupUserProfile user = this.userList.get(position);
            if(!user.profileImageUrl.isEmpty()) {
                Picasso.with(this.context).load(user.profileImageUrl).into(profileImageView);
            } else {
                Picasso.with(this.context).load(R.drawable.user_default_profile).into(profileImageView);
            }

            // Visibility is set in both branches because a recycled view may have been the add
            // cell, whose name was hidden.
            displayName.setVisibility(View.VISIBLE);
            displayName.setText(user.displayName);
        }

        return view;
    }
}
