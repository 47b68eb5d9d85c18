/*
 * Posts a comment on a media item and passes the new comment's id to a listener. The setters fill
 * in the media owner, the media id and the text before execute; ids left unset go out as -1 and
 * unset text as an empty string. doInBackground sends a comment_media command with the current
 * user as author and encodes the body as UTF-8. The response handler records errcode and, when it
 * is 0, the id field, which onPostExecute passes on; otherwise it reports failure.
 */
package com.telrarix.telrarix.task;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.telrarix.telrarix.CONFIG;
import com.telrarix.telrarix.Globals;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONObject;

public class CommentMediaTask extends RemoteFetchTask {

    private TaskListener listener;
    /**
     * Stays -1 until a successful reply carries an "id", and is also -1 when a reply has errcode 0
     * but no id.
     */
    private int commentId;
    private int mediaUserid;
    private int mediaId;
    private String comment;

    public interface TaskListener {
        void onSuccess(int commentId);
        void onFailure();
    }

    public CommentMediaTask(Context _context) {
        super(_context);

        listener = null;
        commentId = -1;
        mediaUserid = -1;
        mediaId = -1;
        comment = "";
    }

    public void setMediaUserid(int mediaUserid) {
        this.mediaUserid = mediaUserid;
    }

    public void setMediaId(int mediaId) {
        this.mediaId = mediaId;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setListener(TaskListener _listener) {
        this.listener = _listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            jsonParams.put("command", "comment_media");
            jsonParams.put("media_userid", mediaUserid);
            jsonParams.put("userid", Globals.USER.userid);
            jsonParams.put("media_id", mediaId);
            jsonParams.put("comment", comment);
        } catch (Exception e) {
            return false;
        }

        StringEntity entity;
        try {
            // Naming UTF-8 here lets any character in the comment text be encoded into the body.
            entity = new StringEntity(jsonParams.toString(), "UTF-8");
        } catch (Exception e) {
            return false;
        }

        // Logs the full request, including the comment text, at debug level under the tag "xxx".
        Log.d("xxx", "comment media request:" + jsonParams.toString());
        client.post(context, CONFIG.ApiUri, entity, CONFIG.JSONContentType,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        try {
                            errcode = response.getInt("errcode");

                            // optInt with a default of -1: a reply of {"errcode":0,"id":57} gives
                            // commentId 57, while {"errcode":0} gives -1.
                            if (errcode == 0)
                                commentId = response.optInt("id", -1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                    }
                });

        return errcode == 0;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The listener must have been set, because the constructor leaves it null.
        if (success) {
            listener.onSuccess(commentId);
        } else {
            listener.onFailure();
        }
    }
}
