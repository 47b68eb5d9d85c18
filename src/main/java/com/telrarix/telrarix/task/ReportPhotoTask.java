/*
 * Reports a media item under a numeric category for the signed-in user, with the result going to
 * the inherited BasicTaskListener. mediaId and category are set before execute; errcode 0 from the
 * server is success.
 */
package com.telrarix.telrarix.task;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.telrarix.telrarix.CONFIG;
import com.telrarix.telrarix.Globals;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONObject;

public class ReportPhotoTask extends RemoteFetchTask {

    /**
     * Both default to 0 when their setters are not called, and are then sent as 0.
     */
    private int mediaId;
    private int category;

    public ReportPhotoTask(Context context) {
        super(context);
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setMediaId(int mediaId) {
        this.mediaId = mediaId;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        StringEntity bodyReq;
        try {
            jsonParams.put("command", "report_photo");
            jsonParams.put("mediaid", mediaId);
            // Globals.USER must be set; a null USER throws inside the try and the task returns
            // false.
            jsonParams.put("userid", Globals.USER.userid);
            jsonParams.put("category", category);
            bodyReq = new StringEntity(jsonParams.toString());

        } catch (Exception e1) {
            return false;
        }

        client.post(context, CONFIG.ApiUri, bodyReq, CONFIG.JSONContentType, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    errcode = response.getInt("errcode");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

            }

        });

        // Either -2 after an HTTP failure or a nonzero server code ends in
        // BasicTaskListener.onFailure.
        return errcode == 0;
    }

}
