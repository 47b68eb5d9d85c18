/*
 * Fetches a single media item by the id given to the constructor with an "onemedia" request on
 * behalf of Globals.USER. The reply's "media" object is parsed with
 * FetchMediaTask.fetchMediaFromResponse, with the current user as the fallback owner.
 * onPostExecute passes the item or a failure to the listener.
 */
package com.telrarix.telrarix.task;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.telrarix.telrarix.CONFIG;
import com.telrarix.telrarix.Globals;
import com.telrarix.telrarix.Object.Media;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONObject;

public class FetchOneMediaTask extends RemoteFetchTask {

    public interface TaskListener {
        void onSuccess(Media media);
        void onFailure();
    };

    private TaskListener listener;
    private int mediaId;
    private Media media;

    public FetchOneMediaTask(Context c, int mediaId) {
        super(c);
        this.mediaId = mediaId;
    }

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        StringEntity entity;
        try {
            jsonParams.put("command", "onemedia");
            jsonParams.put("me", Globals.USER.userid);
            jsonParams.put("media_id", mediaId);
            entity = new StringEntity(jsonParams.toString());
        } catch (Exception e) {
            return false;
        }
        client.post(context, CONFIG.ApiUri, entity, CONFIG.JSONContentType, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    errcode = response.getInt("errcode");
                    JSONObject json = response.optJSONObject("media");
                    // With errcode 0 but no "media" object, media stays null and the task still
                    // succeeds, so onSuccess can receive null.
                    if ((errcode == 0) && (json != null)) {
                        media = new Media();
                        // The parser's result is not checked, so an item with a negative id is
                        // still passed on with only its id filled in.
                        FetchMediaTask.fetchMediaFromResponse(context, media, Globals.USER, json);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {

            }
        });

        return errcode == 0;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        if (success) {
            // The listener must be set before execute, or this call throws NullPointerException.
            listener.onSuccess(media);
        } else {
            listener.onFailure();
        }
    }

}
