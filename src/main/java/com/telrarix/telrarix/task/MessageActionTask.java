/*
 * Sends a read or delete request for one message to the API and reports the outcome to its own
 * TaskListener. Callers set the message type, action and ids through the setters before execute.
 * doInBackground builds a JSON body from these values and the signed-in user's id, then posts it
 * through the blocking client inherited from RemoteFetchTask. onPostExecute then turns the boolean
 * result into onSuccess or onFailure on the UI thread.
 */
package com.telrarix.telrarix.task;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.telrarix.telrarix.CONFIG;
import com.telrarix.telrarix.Globals;
import com.telrarix.telrarix.Object.UserMessage;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONObject;

public class MessageActionTask extends RemoteFetchTask  {

    public enum ActionType{
        read, delete
    }

    private UserMessage.MessageType messageType;
    private ActionType action;
    /**
     * Ids left unset are sent as -1, because msgid, media_id and from_user are always put in the
     * body.
     */
    private int msgId = -1;
    private int mediaId = -1;
    private int fromUserid = -1;

    public interface TaskListener{
        void onSuccess();
        void onFailure();
    }

    private TaskListener listener;

    public MessageActionTask(Context context, TaskListener listener) {
        super(context);
        this.listener = listener;
    }

    public void setMessageType(UserMessage.MessageType messageType) {
        this.messageType = messageType;
    }

    public void setAction(ActionType action) {
        this.action = action;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    public void setMediaId(int mediaId) {
        this.mediaId = mediaId;
    }

    public void setFromUserid(int fromUserid) {
        this.fromUserid = fromUserid;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        StringEntity bodyReq;
        try {
            // Only read maps to read_message; delete and a null action both send delete_message.
            jsonParams.put("command", action == ActionType.read ? "read_message" : "delete_message");
            jsonParams.put("msgid", msgId);
            // Globals.USER must be set here; a null USER throws inside the try and the task
            // returns false.
            jsonParams.put("userid", Globals.USER.userid);
            jsonParams.put("from_user", fromUserid);
            jsonParams.put("media_id", mediaId);
            jsonParams.put("type",FetchMessageTask.messageTypeFromType(messageType));
            bodyReq = new StringEntity(jsonParams.toString());
        } catch (Exception e1) {
            return false;
        }

        // The client is a SyncHttpClient, so post returns only after the handler has run, and
        // errcode is already set when the return below is reached.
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

        // An HTTP failure leaves errcode at -2 from RemoteFetchTask, so the result is false; any
        // server errcode other than 0 is false as well.
        return errcode == 0;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success) {
            // The listener comes from the constructor and is called without a null check.
            listener.onSuccess();
        } else {
            listener.onFailure();
        }
    }
}
