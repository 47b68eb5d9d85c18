/*
 * Requests one page of the signed-in user's favorite media, using Globals.USER.userid with the
 * inherited start and count, and collects the items for the listener. doInBackground posts the
 * JSON command, and the handler turns each "media_list" entry into a Media through
 * FetchMediaTask.fetchMediaFromResponse. onPostExecute then reports the outcome from the returned
 * Boolean.
 */
package com.telrarix.telrarix.task;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.telrarix.telrarix.CONFIG;
import com.telrarix.telrarix.Globals;
import com.telrarix.telrarix.Object.Media;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches one page of the current user's favorite media; each item carries its own "user".
 */
public class FetchFavMediaTask extends RemoteFetchTask {

    public interface TaskListener {
        void onSuccess(List<Media> medias);
        void onFailure();
    }

    private TaskListener listener;
    private List<Media> mediaList = new ArrayList<>();

    public FetchFavMediaTask(Context context) {
        super(context);
    }

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        StringEntity entity;
        try {
            jsonParams.put("command", "get_fav_media");
            // Globals.USER must be set before the task runs; its userid is read at this point, not
            // kept in the task.
            jsonParams.put("userid", Globals.USER.userid);
            jsonParams.put("start", start);
            jsonParams.put("count", count);

            entity = new StringEntity(jsonParams.toString());
        } catch (Exception e) {
            return false;
        }

        client.post(context, CONFIG.ApiUri, entity, CONFIG.JSONContentType, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    errcode = response.getInt("errcode");

                    if (errcode == 0) {
                        JSONArray arr = response.optJSONArray("media_list");
                        if (arr != null) {
                            for (int i=0; i<arr.length(); i++) {
                                Media media = new Media();
                                // getJSONObject throws on an entry that is not an object, which
                                // ends the loop and keeps earlier items; an entry for which
                                // fetchMediaFromResponse returns false is dropped and the loop
                                // goes on.
                                if (FetchMediaTask.fetchMediaFromResponse(context, media, null, arr.getJSONObject(i)))
                                    mediaList.add(media);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        });

        // Success depends only on errcode, so a reply with errcode 0 and no "media_list" still
        // gives the listener an empty list.
        return errcode == 0;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success) {
            listener.onSuccess(mediaList);
        } else {
            listener.onFailure();
        }
    }
}
