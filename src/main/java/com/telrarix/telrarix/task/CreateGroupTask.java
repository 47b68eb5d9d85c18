/*
 * Creates a group on the server from a name, a user-list string and a local image file, and
 * returns the created group as a GroupProfile. Unlike the JSON tasks, it sends a multipart form
 * built with RequestParams, with the image attached as the field "file" and typed image/jpeg. The
 * response handler stores errcode and, when it is 0 and a "group" object is present, fills the
 * group field, which onPostExecute passes to the listener. All three setters and setListener need
 * to be called before execute.
 */
package com.telrarix.telrarix.task;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telrarix.telrarix.CONFIG;
import com.telrarix.telrarix.Globals;
import com.telrarix.telrarix.Object.GroupProfile;

import cz.msebera.android.httpclient.Header;

import java.io.File;

import org.json.JSONObject;

public class CreateGroupTask extends RemoteFetchTask {

    public interface TaskListener {
        void onSuccess(GroupProfile group);
        void onFailure();
    }

    private GroupProfile group;

    private TaskListener listener;
    private String groupName;
    /**
     * Sent as-is in the "userlist" form field, in whatever format the caller builds.
     */
    private String userlist;
    /**
     * A local file path that is opened for upload; a null path makes new File throw, which lands
     * in the catch below, and the task fails.
     */
    private String profileImage;


    public CreateGroupTask(Context _context) {
        super(_context);

        listener = null;
    }

    public void setListener(TaskListener _listener) {
        this.listener = _listener;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setUserlist(String userlist) {
        this.userlist = userlist;
    }

    public void setProfileImage(String profileImage) {
        this.profileImage = profileImage;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        RequestParams param = new RequestParams();
        // Sets the charset for the text form fields so that a non-ASCII group name is sent as
        // UTF-8.
        param.setContentEncoding("utf-8");

        try {
            param.put("command", "create_group");
            param.put("userid", Globals.USER.userid);
            param.put("displayname", groupName);
            param.put("userlist", userlist);

            File imageFile = new File(profileImage);
            param.put("file", imageFile, "image/jpeg", "file");

            client.post(context, CONFIG.ApiUri, param,
                    new JsonHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                              JSONObject response) {
                            // optInt with a default of -1 makes a reply without errcode count as
                            // failure rather than throw.
                            errcode = response.optInt("errcode", -1);
                            JSONObject obj = response.optJSONObject("group");

                            // If errcode is 0 but there is no "group" object, group stays null and
                            // the listener's onSuccess receives null.
                            if (errcode == 0 && obj != null) {
                                group = new GroupProfile();
                                // A missing id or userid becomes -1, and a missing name or image
                                // URL becomes "".
                                group.id = obj.optInt("id", -1);
                                group.userid = obj.optInt("userid", -1);
                                group.displayName = obj.optString("displayname", "");
                                group.profileImageUrl = obj.optString("profileimage", "");
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              Throwable throwable, JSONObject errorResponse) {
                        }
                    });
        } catch (Exception e) {
            // Catches failures while the form is being built, such as attaching the file, before
            // any request is sent.
            return false;
        }

        return errcode == 0;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success) {
            // group is non-null only if the handler filled it before doInBackground returned.
            listener.onSuccess(group);
        } else {
            listener.onFailure();
        }
    }
}
