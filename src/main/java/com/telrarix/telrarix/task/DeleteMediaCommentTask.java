/*
 * Deletes one comment from a media item. The caller sets the comment id and the media id, and
 * doInBackground sends a delete_media_comment command with them and the current user's id. Either
 * id left unset goes out as -1. Success is errcode 0 in the reply; no listener is notified, so the
 * Boolean result is left to RemoteFetchTask.
 */
package com.telrarix.telrarix.task;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.telrarix.telrarix.CONFIG;
import com.telrarix.telrarix.Globals;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONObject;

public class DeleteMediaCommentTask extends RemoteFetchTask {

    private int commentId;
    private int mediaId;

    public DeleteMediaCommentTask(Context _context) {
        super(_context);

        commentId = -1;
        mediaId = -1;
    }

    public void setCommentId(int commentId) {
        this.commentId = commentId;
    }

    public void setMediaId(int mediaId) {
        this.mediaId = mediaId;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            jsonParams.put("command", "delete_media_comment");
            jsonParams.put("userid", Globals.USER.userid);
            jsonParams.put("media_id", mediaId);
            jsonParams.put("comment_id", commentId);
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
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            // getInt throws if errcode is missing or not a number, and errcode
                            // then keeps its earlier value.
                            errcode = response.getInt("errcode");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    }
                });

        // True only if errcode is 0 when this line runs.
        return errcode == 0;
    }

}
