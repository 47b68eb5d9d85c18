/*
 * Fetches a page of discover-feed media for a user and delivers it to a listener as a list of
 * Media. doInBackground uses its own SyncHttpClient, so the post blocks and the response handler
 * has already run when errcode is read at the return. When errcode is 0, the handler turns each
 * entry of "media_list" into a Media through FetchMediaTask.fetchMediaFromResponse and keeps only
 * the entries it accepts. Paging uses the inherited start and count values.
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

public class DiscoverFeedTask extends RemoteFetchTask {

    public interface TaskListener {
        void onSuccess(List<Media> mediaList);

        void onFailure();
    }

    private int userid;
    private List<Media> mediaList;

    private TaskListener listener;

    public DiscoverFeedTask(Context _context) {
        super(_context);

        userid = -1;
        listener = null;
    }

    public void setUserid(int userid) {
        this.userid = userid;
    }

    public void setListener(TaskListener _listener) {
        this.listener = _listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // This local synchronous client shadows the inherited client, so the callbacks finish
        // inside post and the return sees their result.
        SyncHttpClient client = new SyncHttpClient(); 
        // This local object shadows the inherited jsonParams, so each run starts from an empty
        // body.
        JSONObject jsonParams = new JSONObject();

        StringEntity entity;
        try {
            jsonParams.put("command", "discoverfeed");
            jsonParams.put("userid", userid);
            // start and count come from RemoteFetchTask; this class never sets them.
            jsonParams.put("start", start);
            jsonParams.put("count", count);
            entity = new StringEntity(jsonParams.toString());
        } catch (Exception e) {
            return false;
        }

        client.post(context, CONFIG.ApiUri, entity, CONFIG.JSONContentType,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        try {
                            errcode = response.getInt("errcode");

                            if (errcode == 0)
                                createMediaListFromResponse(response);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                    }
                });

        // Because the post above is synchronous, errcode already holds any value set from the
        // reply.
        return errcode == 0;
    }

    private void createMediaListFromResponse(JSONObject json)
            throws JSONException {
        // A missing "media_list" gives an empty list rather than null, so onSuccess receives no
        // items.
        JSONArray arr = json.optJSONArray("media_list");
        mediaList = new ArrayList<Media>();

        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                // getJSONObject throws if an entry is not an object. The loop then stops, the
                // catch in onSuccess swallows the exception, errcode stays 0, and the listener
                // gets the entries added before that one.
                JSONObject m = arr.getJSONObject(i);
                Media media = new Media();
                // fetchMediaFromResponse fills media from entry m, and entries for which it
                // returns false are dropped; for example, three entries with one rejected give a
                // list of two.
                if (FetchMediaTask.fetchMediaFromResponse(context, media, null, m)) {
                    mediaList.add(media);
                }
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // mediaList is null here only if the handler never received a reply with errcode 0.
        if (success) {
            listener.onSuccess(mediaList);
        } else {
            listener.onFailure();
        }
    }
}
