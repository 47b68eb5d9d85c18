/*
 * Sends the captions of a list of media items as one "update_media" command for the signed-in
 * user, keyed by each media id. It defines no listener, so the Boolean from doInBackground is its
 * only result.
 */
package com.telrarix.telrarix.task;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.telrarix.telrarix.CONFIG;
import com.telrarix.telrarix.Globals;
import com.telrarix.telrarix.Object.Media;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.List;

import org.json.JSONObject;

public class UpdateMediaTask extends RemoteFetchTask {

    /**
     * Must be non-null before execute, because doInBackground iterates it directly.
     */
    List<Media> mediaList;

    public UpdateMediaTask(Context context, List<Media> medialist) {
        super(context);
        this.mediaList = medialist;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        StringEntity entity;

        try {
            // Two items, id 7 with caption "a" and id 9 with caption "b", become
            // {"7":{"caption":"a"},"9":{"caption":"b"}}. A duplicate id replaces the earlier
            // entry, and an empty list sends an empty map.
            JSONObject attr_map = new JSONObject();
            for (Media m : mediaList) {
                JSONObject attr = new JSONObject();
                attr.put("caption", m.caption);
                attr_map.put(Integer.toString(m.id), attr);
            }

            jsonParams.put("command", "update_media");
            jsonParams.put("userid", Globals.USER.userid);
            jsonParams.put("image_attr_map", attr_map);

            entity = new StringEntity(jsonParams.toString(), "UTF-8");
        } catch (Exception e) {
            return false;
        }

        client.post(this.context, CONFIG.ApiUri, entity, CONFIG.JSONContentType, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Only errcode is read; the rest of the reply is ignored.
                    errcode = response.getInt("errcode");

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
}
