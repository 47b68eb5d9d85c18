/*
 * Lets the user pick contacts and groups and forward one media item to them with an optional
 * message. onCreate adds a progress overlay, reads the media from the intent, and attaches the
 * contact list adapter. It then fetches contacts for the signed-in user and loads groups followed
 * by users into the adapter. Tapping a row flips its checked state in the adapter and swaps the
 * row's checkmark icon. forwardPhoto gathers the selected user and group lists from the adapter,
 * sends them with the trimmed message through ForwardMediaTask, and closes the activity only when
 * the result code is 0.
 */
package com.telrarix.telrarix;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.telrarix.telrarix.Object.GroupProfile;
import com.telrarix.telrarix.Object.Media;
import com.telrarix.telrarix.Object.ShareContact;
import com.telrarix.telrarix.Object.UserProfile;
import com.telrarix.telrarix.task.FetchContactTask;
import com.telrarix.telrarix.task.ForwardMediaTask;
import com.telrarix.telrarix.task.RemoteFetchTask;

import java.util.ArrayList;
import java.util.List;

public class PhotoForwardActivity extends AppCompatActivity implements AdapterView.OnItemClickListener{

    private Media media;
    private RelativeLayout progressView = null;
    private ShareContactAdapter shareContactAdpater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photo_forward);
        Utils.setupStatusBar(this);

        // The progress overlay is added to the root content view and stays visible until the
        // contact fetch ends.
        progressView = Utils.createProgressView(getApplicationContext());
        // The overlay is added as a child of the layout's root view, the first child of the
        // content frame, so that root must be a ViewGroup.
        ViewGroup contentView = (ViewGroup) ((ViewGroup) this
                .findViewById(android.R.id.content)).getChildAt(0);
        contentView.addView(progressView);

        media = getIntent().getParcelableExtra("media");

        ListView contactTable = (ListView)findViewById(R.id.photo_forward_contact_table);
        contactTable.setOnItemClickListener(this);
        shareContactAdpater = new ShareContactAdapter(this);
        contactTable.setAdapter(shareContactAdpater);

        FetchContactTask fetchContactTask = new FetchContactTask(getApplicationContext());
        fetchContactTask.setUserid(Globals.USER.userid);
        fetchContactTask.setCount(1000);
        fetchContactTask.setListener(new FetchContactTask.TaskListener() {
            @Override
            public void onSuccess(List<UserProfile> userList, List<GroupProfile> groupList) {
                if (progressView!=null)
                    progressView.setVisibility(View.INVISIBLE);

                // Groups are added before users, so groups appear first in the list. A group entry
                // stores the group id in the userid field and is marked with isGroup. User entries
                // leave isGroup at its default.
                List<ShareContact> contactList = new ArrayList<ShareContact>();
                for(GroupProfile group : groupList ){
                    ShareContact sc = new ShareContact();
                    sc.userid = group.id;
                    sc.name = group.displayName;
                    sc.isGroup = true;
                    sc.profileImageUrl = group.profileImageUrl;
                    contactList.add(sc);
                }
                for(UserProfile user : userList ){
                    ShareContact sc = new ShareContact();
                    sc.userid = user.userid;
                    sc.name = user.displayName;
                    sc.profileImageUrl = user.profileImageUrl;
                    contactList.add(sc);
                }
                shareContactAdpater.updateData(contactList);
            }

            @Override
            public void onFailure() {
                // Unlike onSuccess there is no null check here, but progressView is assigned in
                // onCreate before the task starts.
                progressView.setVisibility(View.INVISIBLE);
                Toast.makeText(getApplicationContext(), R.string.media_forward_error, Toast.LENGTH_SHORT).show();
            }
        });
        fetchContactTask.execute((Void)null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id){

        // The cast relies on the adapter's items being the ShareContact objects passed to
        // updateData.
        ShareContact contact = (ShareContact)shareContactAdpater.getItem(position);
        // The returned value is used as the row's new state. Updating the tapped row's icon
        // directly avoids redrawing the whole list.
        boolean checked = shareContactAdpater.flipChecked(position);

        ImageView iv = (ImageView)view.findViewById(R.id.share_contact_cell_check);
        if(iv!=null)
            iv.setImageResource(checked?R.drawable.icon_checkmark_on:R.drawable.icon_checkmark_off);
    }

    public void goBack(View view) {
        finish();
    }

    public void forwardPhoto(View view) {
        String userlist = shareContactAdpater.getUserList();
        String grouplist = shareContactAdpater.getGroupList();
        // Two empty strings mean no row is checked, so nothing is sent and the user is told to
        // select someone.
        if(userlist.isEmpty() && grouplist.isEmpty()){
            Toast.makeText(getApplicationContext(), R.string.select_user_empty_error, Toast.LENGTH_SHORT).show();
            return;
        }

        ForwardMediaTask task = new ForwardMediaTask(getApplicationContext(), media);
        task.setUserlist(userlist);
        task.setGrouplist(grouplist);
        EditText et = (EditText)findViewById(R.id.photo_forward_message);
        // Trimming means a message of only spaces is sent as an empty string.
        String message = et.getText().toString().trim();
        task.setMessage(message);

        // Shown before the task starts and hidden in both callbacks, so the overlay clears on
        // every outcome.
        progressView.setVisibility(View.VISIBLE);

        task.setBasicTaskListener(new RemoteFetchTask.BasicTaskListener() {
            @Override
            public void onSuccess(int errcode) {
                progressView.setVisibility(View.INVISIBLE);
                // A completed request with a non-zero code is treated like a failure. The activity
                // stays open so the selection can be sent again.
                if(errcode!=0){
                    Toast.makeText(getApplicationContext(), R.string.media_forward_error, Toast.LENGTH_SHORT).show();
                }
                else {
                    finish();
                }
            }
            @Override
            public void onFailure(int errcode) {
                progressView.setVisibility(View.INVISIBLE);
                Toast.makeText(getApplicationContext(), R.string.media_forward_error, Toast.LENGTH_SHORT).show();
            }
        });

        task.execute((Void)null);
    }

}
