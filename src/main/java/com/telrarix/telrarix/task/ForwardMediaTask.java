/*
 * Forwards a media item, with an optional message, to users and/or groups by posting a
 * "send_media" command. The constructor fixes the media, and setUserlist, setGrouplist and
 * setMessage must be called before execute to take effect. doInBackground copies the media's id,
 * URL, size and owner fields into the JSON body, posts it, and turns the server's errcode into the
 * boolean result. How that result is delivered is left to the inherited onPostExecute.
 */
package com.telrarix.telrarix.task;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.telrarix.telrarix.CONFIG;
import com.telrarix.telrarix.Globals;
import com.telrarix.telrarix.Object.Media;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONObject;

public class ForwardMediaTask extends RemoteFetchTask {

    /**
     * Both lists are sent as single strings, passed through unchanged.
     */
    private String userlist = "";
    private String grouplist = "";
    private String text = "";

    private Media media;

    public ForwardMediaTask(Context context, Media item) {
        super(context);
        media = item;
    }

    public void setUserlist(String list) {
        userlist = list;
    }

    public void setGrouplist(String list) {
        grouplist = list;
    }

    public void setMessage(String str) {
        text = str;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // Without at least one target user or group, no request is made.
        if (userlist.isEmpty() && grouplist.isEmpty()) {
            return false;
        }

        StringEntity entity;
        try {
            jsonParams.put("command", "send_media");
            jsonParams.put("userid", Globals.USER.userid);
            jsonParams.put("userlist", userlist);
            jsonParams.put("grouplist", grouplist);
            jsonParams.put("text", text);
            jsonParams.put("media_id", media.id);
            jsonParams.put("media_url", media.url);
            jsonParams.put("media_width", media.imgWidth);
            jsonParams.put("media_height", media.imgHeight);
            // Reads media.user; if it is null, the exception is caught below and the method
            // returns false with no request.
            jsonParams.put("media_displayname", media.user.displayName);
            jsonParams.put("media_profileimage", media.user.profileImageUrl);
            jsonParams.put("media_userid", media.user.userid);

            // JSONObject.put replaces an existing key, so a positive groupid overwrites the
            // media_id set above, while 0 or a negative value keeps media.id.
            if (media.groupid > 0) {
                jsonParams.put("media_id", media.groupid);
            }

            // The explicit UTF-8 charset encodes the message text and names as UTF-8 bytes.
            entity = new StringEntity(jsonParams.toString(), "UTF-8");
        } catch (Exception e) {
            return false;
        }

        client.post(context, CONFIG.ApiUri,
                entity,
                CONFIG.JSONContentType,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                        try {
                            // optInt returns -1 for a missing or non-numeric errcode, which counts
                            // as failure.
                            errcode = json.optInt("errcode", -1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // Only logs the status and message; errcode is not changed, so the result
                        // keeps its prior value.
                        Log.d("xxx", " forward photo failed: " + statusCode + ": " + throwable.getMessage());
                        throwable.printStackTrace();
                    }
                });

        // Read after post returns, so it reflects the response only if the handler ran before
        // then.
        return errcode == 0;
    }
}
