/*
 * Lists the user's groups, loaded by FetchGroupTask behind a progress overlay, and opens
 * GroupEditActivity either for a tapped group or for a new one. On return, onActivityResult adds
 * the "group" sent back from a create, or removes the tapped row when the editor reports
 * "deleted".
 */
package com.telrarix.telrarix.group;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.telrarix.telrarix.Object.GroupProfile;
import com.telrarix.telrarix.R;
import com.telrarix.telrarix.Utils;
import com.telrarix.telrarix.task.FetchGroupTask;

import java.util.List;

public class GroupManageActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private GroupManageTableAdapter groupManageTableAdapter;
    /**
     * Request codes that tell a create result apart from an edit result.
     */
    private static int ADD_GROUP_CODE = 1000, EDIT_GROUP_CODE = 2000;
    private RelativeLayout progressView;
    /**
     * Position of the group opened for editing; it is the row removed when the editor reports
     * "deleted".
     */
    private int currentIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_manage);

        progressView = Utils.createProgressView(getApplicationContext());
        ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
        ViewGroup mainLayout = (ViewGroup) contentView.getChildAt(0);
        mainLayout.addView(progressView);

        ListView groupTable = (ListView) findViewById(R.id.group_manage_table);
        groupManageTableAdapter = new GroupManageTableAdapter(this);
        groupTable.setAdapter(groupManageTableAdapter);
        groupTable.setOnItemClickListener(this);

        progressView.setVisibility(View.VISIBLE);
        FetchGroupTask fetchGroupTask = new FetchGroupTask(this);
        // Success replaces the list with the fetched groups. Failure only hides the overlay, so
        // the list stays empty.
        fetchGroupTask.setListener(new FetchGroupTask.TaskListener() {
            @Override
            public void onSuccess(List<GroupProfile> groupList) {
                progressView.setVisibility(View.INVISIBLE);
                groupManageTableAdapter.updateData(groupList);
            }

            @Override
            public void onFailure() {
                progressView.setVisibility(View.INVISIBLE);
            }
        });
        fetchGroupTask.execute((Void) null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        GroupProfile groupProfile = (GroupProfile)groupManageTableAdapter.getItem(position);
        Intent intent = new Intent(this, GroupEditActivity.class);
        intent.putExtra("group", (Parcelable) groupProfile);
        currentIndex = position;
        startActivityForResult(intent, EDIT_GROUP_CODE);
    }

    public void goBack(View v) {
        finish();
    }

    /**
     * Opening the editor without a "group" extra starts it in creation mode.
     */
    public void addGroup(View v) {
        Intent intent = new Intent(this, GroupEditActivity.class);
        startActivityForResult(intent, ADD_GROUP_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ADD_GROUP_CODE) {
            // A create that was backed out of returns no "group", so nothing is added.
            GroupProfile groupProfile = data.getParcelableExtra("group");
            if (groupProfile != null) {
                groupManageTableAdapter.addGroup(groupProfile);
            }
        } else if (requestCode == EDIT_GROUP_CODE) {
            boolean deleted = data.getBooleanExtra("deleted", false);
            if (deleted) {
                groupManageTableAdapter.removeGroup(currentIndex);
            }
        }
    }
}
