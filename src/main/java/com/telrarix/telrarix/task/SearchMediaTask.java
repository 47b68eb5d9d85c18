/*
 * Sends a "search_media" command with a user id, query text and a start/count paging window, turns
 * each accepted item of the reply's "media_list" into a Media, and gives the list or a failure to
 * a listener on the UI thread. Setters fill the request fields and the listener before execute.
 * doInBackground builds and posts the JSON, the response handler writes errcode and mediaList, and
 * onPostExecute reads them. Success is read from errcode after post returns, so it depends on the
 * handler having run by then.
 */
package com.telrarix.telrarix.task;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.telrarix.telrarix.CONFIG;
import com.telrarix.telrarix.Object.Media;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchMediaTask extends RemoteFetchTask {

    private TaskListener listener;

    /**
     * If the setters are not called, these defaults (-1 and null) are sent as they are.
     */
    private int userid = -1;
    private String query = null;

    private List<Media> mediaList;

    public interface TaskListener {
        void onSuccess(List<Media> mediaList);
        void onFailure();
    }

    public SearchMediaTask(Context context) {
        super(context);
    }

    public void setUserid(int id) { userid = id; }

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        StringEntity entity;

        try {
            jsonParams.put("command", "search_media");
            jsonParams.put("userid", userid);
            jsonParams.put("query", query);
            // start and count come from the base task and set the paging window of the search.
            jsonParams.put("start", start);
            jsonParams.put("count", count);

            entity = new StringEntity(jsonParams.toString(), "UTF-8");
        } catch (Exception e) {
            return false;
        }

        client.post(this.context, CONFIG.ApiUri, entity, CONFIG.JSONContentType, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    errcode = response.getInt("errcode");
                    // Only errcode 0 parses the list; any other code leaves mediaList unset and
                    // the task reports failure.
                    if(errcode == 0) {
                        createMediaListFromResponse(response);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // A reply that cannot be parsed counts as a failure, even after errcode was
                    // read as 0.
                    errcode = -1;

                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        });

        return errcode == 0;
    }

    /**
     * Always replaces mediaList with a new list, so a reply without "media_list" gives an empty
     * list rather than null. Items rejected by fetchMediaFromResponse are dropped: 5 entries with
     * 1 rejected give 4. A non-object entry makes getJSONObject throw, and the caller's catch
     * turns that into errcode -1.
     */
    private void createMediaListFromResponse(JSONObject json) throws JSONException {
        JSONArray arr = json.optJSONArray("media_list");
        mediaList = new ArrayList<>();
        if(arr != null) {
            for(int i=0; i<arr.length(); i++) {
                JSONObject m = arr.getJSONObject(i);
                Media media = new Media();
                if(FetchMediaTask.fetchMediaFromResponse(context, media, null, m))
                    mediaList.add(media);
            }

        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The listener must be set before execute, because it is called here without a null check.
        if (success) {
            listener.onSuccess(mediaList);

        } else {
            listener.onFailure();
        }
    }
}
