/*
 * Loads a user's home feed and hands the parsed Media items to a listener. doInBackground uses its
 * own SyncHttpClient and JSON body, which hide the inherited client and jsonParams, so the post
 * finishes and its handler runs before errcode is read. On errcode 0 the handler builds mediaList
 * through createMediaListFromResponse. onPostExecute, on the UI thread, then passes that list, or
 * a failure, to the listener set beforehand.
 */
package com.telrarix.telrarix.task;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;
import com.telrarix.telrarix.CONFIG;
import com.telrarix.telrarix.Object.Media;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomefeedTask extends RemoteFetchTask {

    private int userId = -1;
    private TaskListener listener;
    /**
     * Null until a successful response is parsed; each parse replaces it with a new list.
     */
    private List<Media> mediaList;

    public HomefeedTask(Context context) {
        super(context);
    }

    public void setUserId(int id) {
        userId = id;
    }

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    public interface TaskListener {
        void onSuccess(List<Media> mediaList);
        void onFailure();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // SyncHttpClient runs the request on the calling background thread, so the handler has set
        // errcode by the time the return line reads it.
        SyncHttpClient client = new SyncHttpClient();
        JSONObject jsonParams = new JSONObject();
        StringEntity entity;
        try {
            jsonParams.put("command", "homefeed");
            // -1 is sent when setUserId was not called.
            jsonParams.put("userid", userId);

            entity = new StringEntity(jsonParams.toString());
        } catch (Exception e){
            return false;
        }

        client.post(context, CONFIG.ApiUri,
                entity,
                CONFIG.JSONContentType,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            errcode = response.getInt("errcode");
                            // Parsing is reached only on errcode 0, so a server error leaves
                            // mediaList null.
                            if (errcode == 0) {
                                createMediaListFromResponse(response);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                    }
                });

        return errcode == 0;
    }



    private void createMediaListFromResponse(JSONObject json) throws JSONException {
        JSONArray arr = json.optJSONArray("media_list");
        // Created before the array check, so a missing "media_list" gives an empty list rather
        // than null.
        mediaList = new ArrayList<>();
        if (arr != null) {
            for (int i=0; i<arr.length(); i++) {
                // getJSONObject throws for a non-object entry; the exception reaches the handler's
                // catch with errcode already 0, so the items parsed so far are delivered as a
                // success.
                JSONObject m = arr.getJSONObject(i);
                Media media = new Media();
                // Items for which fetchMediaFromResponse returns false are dropped from the list.
                boolean ok = FetchMediaTask.fetchMediaFromResponse(context, media, null, m);
                if (ok) {
                    mediaList.add(media);
                }
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        if (ok) {
            // The listener is called without a null check, so setListener must precede execute.
            listener.onSuccess(mediaList);
        } else {
            listener.onFailure();
        }
    }

}
