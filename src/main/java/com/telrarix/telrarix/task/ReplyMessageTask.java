/*
 * Posts a reply from fromUser to toUser, carrying referId as refer and the UserMessage.MessageType
 * as type. The outcome reaches the inherited onPostExecute, so a BasicTaskListener must be set
 * before execute. Success means the server returned errcode 0.
 */
package com.telrarix.telrarix.task;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.telrarix.telrarix.CONFIG;
import com.telrarix.telrarix.Object.UserMessage;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONObject;

public class ReplyMessageTask extends RemoteFetchTask {

    private String message;
    private int toUser;
    private int fromUser;
    private int referId;
    private UserMessage.MessageType type;
    /**
     * Optional; stays null unless setUserlist is called.
     */
    private String userlist;


    public ReplyMessageTask(Context context, int fromUser, int toUser, UserMessage.MessageType type, int referId, String message) {
        super(context);
        this.fromUser = fromUser;
        this.toUser = toUser;
        this.type = type;
        this.referId = referId;
        this.message = message;
    }

    public void setUserlist(String userlist) {
        this.userlist = userlist;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        StringEntity bodyReq;
        try {
            jsonParams.put("command", "reply_message");
            jsonParams.put("to_user", toUser);
            jsonParams.put("from_user", fromUser);
            jsonParams.put("refer", referId);
            jsonParams.put("type", FetchMessageTask.messageTypeFromType(type));
            jsonParams.put("message", message);
            // JSONObject.put with null removes the key, so without setUserlist the body has no
            // userlist field.
            jsonParams.put("userlist", userlist);
            // UTF-8 encoding keeps non-ASCII message text intact.
            bodyReq = new StringEntity(jsonParams.toString(), "UTF-8");
        } catch (Exception e1) {
            return false;
        }

        Log.d("xxx", "like media request:" + jsonParams.toString());

        client.post(context, CONFIG.ApiUri, bodyReq, CONFIG.JSONContentType, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // A reply without errcode throws here and leaves errcode at -2, so the task
                    // fails.
                    errcode = response.getInt("errcode");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

            }

        });

        // Either errcode -2 after an HTTP failure or any nonzero server code makes this false.
        return errcode == 0;
    }
}
