/*
 * Deletes a media item with a delete_media command that carries the media id passed to the
 * constructor and the current user's id, and reports success as errcode 0. The request follows the
 * other JSON tasks: the inherited jsonParams posted to CONFIG.ApiUri. No listener or onPostExecute
 * is defined here.
 */
package com.telrarix.telrarix.task;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.telrarix.telrarix.CONFIG;
import com.telrarix.telrarix.Globals;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONObject;

public class DeleteMediaTask extends RemoteFetchTask {

    private int mediaId;

    public DeleteMediaTask(Context _context, int _mediaId) {
        super(_context);

        mediaId = _mediaId;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            jsonParams.put("command", "delete_media");
            jsonParams.put("media_id", mediaId);
            jsonParams.put("userid", Globals.USER.userid);
        } catch (Exception e) {
            return false;
        }

        StringEntity entity;
        try {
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
                            // optInt with a default of -1 makes a reply without a numeric errcode
                            // count as failure.
                            errcode = response.optInt("errcode", -1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                    }
                });

        // Returns true only if errcode is 0 at this point.
        return errcode == 0;
    }
}
