/*
 * Holds the shareable contacts shown in a list, tracks which are checked, and reads the selection
 * back out. updateData replaces the whole list and redraws it, and flipChecked toggles one row.
 * getSelectedUsers, getGroupList and getUserList derive the selection from the checked flags
 * stored on the contact objects themselves. getView fills each row with a name, a check icon and a
 * profile picture loaded through Picasso. The check icon follows the checked state, or is a gray
 * mark for rows that isEnabled rejects.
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
import com.telrarix.telrarix.Object.ShareContact;

import java.util.ArrayList;
import java.util.List;

public class ShareContactAdapter extends BaseAdapter {
    /**
     * Starts empty and is replaced wholesale by updateData. Checked flags live on these contact
     * objects, so toggling a row changes the list passed to updateData in place.
     */
    List<ShareContact> userList;
    /**
     * Off by default; while off, isEnabled returns true for every row, whatever its disableSelect
     * field holds.
     */
    private boolean disableSelected = false;
    Context context;

    public ShareContactAdapter(Context context){
        this.context = context;
        userList = new ArrayList<>();
    }

    public ArrayList<ShareContact> getSelectedUsers() {
        ArrayList<ShareContact> selectedUsers = new ArrayList<>();
        // Builds a new list on each call, in list order and holding the same contact objects, so
        // it is empty but not null when nothing is checked.
        for (int i = 0; i < userList.size(); i++) {
            if (userList.get(i).checked) {
                selectedUsers.add(userList.get(i));
            }
        }

        return selectedUsers;
    }

    /**
     * Gives checked group ids as a comma-separated string, so checked groups 4 and 9 give "4,9".
     * An empty list or no checked group gives an empty string.
     */
    public String getGroupList() {
        String groupids = "";
        if (userList == null || userList.size() == 0) {
            return groupids;
        }
        StringBuilder sb = new StringBuilder();
        // Join the ids of all checked groups with commas
        for (ShareContact contact : userList) {
            if (contact.isGroup && contact.checked) {
                // A comma is added only once the builder already holds an id, so the result has no
                // leading or trailing comma.
                if (sb.length() > 0) { sb.append(","); }
                sb.append(contact.userid);
            }
        }
        groupids = sb.toString();
        return groupids;
    }

    /**
     * Works like getGroupList but collects checked rows that are not groups.
     */
    public String getUserList() {
        String userIds = "";
        if (userList == null || userList.size() == 0) {
            return userIds;
        }
        StringBuilder sb = new StringBuilder();
        // Join the ids of all checked users with commas
        for (ShareContact contact : userList) {
            if (!contact.isGroup && contact.checked) {
                if (sb.length() > 0) { sb.append(","); }
                sb.append(contact.userid);
            }
        }
        userIds = sb.toString();
        return userIds;
    }

    /**
     * Does not redraw the list itself; rows pick up the change when they are next drawn.
     */
    public void setDisableSelected(boolean disableSelected) {
        this.disableSelected = disableSelected;
    }

    public void updateData(List<ShareContact> list) {
        userList = list;
        notifyDataSetChanged();
    }

    /**
     * Changes only the model, with no change notified, so the caller updates any visible row
     * itself; a position out of range throws from List.get.
     */
    public boolean flipChecked(int position) {
        userList.get(position).checked = !userList.get(position).checked;
        return userList.get(position).checked;
    }

    @Override
    public int getCount() {
        return userList.size();
    }

    @Override
    public Object getItem(int i) {
        return userList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Positions double as ids, so an id names a different contact after updateData reorders
        // the list.
        return i;
    }

    @Override
    public boolean isEnabled(int position) {
        ShareContact shareContact = (ShareContact)getItem(position);
        // A row is disabled only when both the adapter flag and the contact's disableSelect are
        // true.
        return !disableSelected || !shareContact.disableSelect;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // A row is inflated only when there is no recycled view to reuse; every field of a reused
        // view is rebound below.
        if(vi == null) {
            vi = LayoutInflater.from(context).inflate(R.layout.activity_share_contact_cell, null);
        }
        TextView displayNameView = (TextView)vi.findViewById(R.id.share_contact_cell_displayname);
        ShareContact shareContact = (ShareContact)getItem(position);
        displayNameView.setText(shareContact.name);

        ImageView checkImageView = (ImageView)vi.findViewById(R.id.share_contact_cell_check);
        // Enabled rows show the checked or unchecked mark; disabled rows show the gray mark
        // whatever their checked state.
        if (isEnabled(position)) {
            checkImageView.setImageResource(shareContact.checked?R.drawable.icon_checkmark_on:R.drawable.icon_checkmark_off);
        } else {
            checkImageView.setImageResource(R.drawable.icon_selected_gray);
        }

        ImageView profileImageView = (ImageView)vi.findViewById(R.id.share_contact_cell_profile_image);
        // An empty URL falls back to the bundled default picture; every bind starts a new load, so
        // a reused row's old picture is replaced.
        if (!shareContact.profileImageUrl.isEmpty()) {
            Picasso.with(context).load(shareContact.profileImageUrl).into(profileImageView);
        } else {
            Picasso.with(context).load(R.drawable.user_default_profile).into(profileImageView);
        }
        return vi;
    }
}
