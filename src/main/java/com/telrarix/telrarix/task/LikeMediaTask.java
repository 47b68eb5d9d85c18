/*
 * Sends a like or unlike for one media item, identified by its id and its owner's id, together
 * with the signed-in user's id. Callers either set the fields and execute the task, or call
 * likeMedia, which fills them from a Media object. The server's errcode becomes the boolean
 * result, passed to the inherited onPostExecute.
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

public class LikeMediaTask extends RemoteFetchTask {

    /**
     * false sends "like_media", true sends "unlike_media".
     */
    private boolean unlike = false;
    private int mediaId = -1;
    private int mediaUserid = -1;

    public LikeMediaTask(Context context) {
        super(context);
    }

    public void setUnlike(boolean unlike) {
        this.unlike = unlike;
    }

    public void setMediaId(int id) {
        mediaId = id;
    }

    public void setMediaUserid(int id) {
        mediaUserid = id;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        StringEntity entity;
        try {
            jsonParams.put("command", (unlike ? "unlike_media" : "like_media"));
            jsonParams.put("media_userid", mediaUserid);
            jsonParams.put("userid", Globals.USER.userid);
            jsonParams.put("media_id", mediaId);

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
                            // getInt throws for a missing or non-numeric errcode, and the catch
                            // leaves errcode at its earlier value.
                            errcode = response.getInt("errcode");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // An HTTP failure does not touch errcode, so the result then depends on its
                    // previous value.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                    }
                });

        return errcode == 0;
    }

    /**
     * This is purely a fire-and-forget method. It spawns a new LikeMediaTask
     * to communicate like status back to server.
     */
    public static void likeMedia(Media media, Context context) {
        LikeMediaTask task = new LikeMediaTask(context);
        task.setMediaId(media.id);
        task.setMediaUserid(media.user.userid);
        // When media.liked is true the request is "unlike_media", otherwise "like_media"; the
        // Media object itself is not changed here.
        task.setUnlike(media.liked);
        // Both callbacks receive an errcode but do nothing with it, so the outcome is discarded.
        task.setBasicTaskListener(new BasicTaskListener() {
            @Override
            public void onSuccess(int errcode) {

            }

            @Override
            public void onFailure(int errcode) {

            }
        });

        // The (Void) cast passes one null element rather than a null array to the varargs execute;
        // this method returns without waiting for the task.
        task.execute((Void) null);
    }
}
