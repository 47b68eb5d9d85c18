/*
 * Fetches the messages of one conversation with a "get_message_thread" request. The conversation
 * is selected by user, sender, recipient, media, refer id and message type. Each entry of the
 * reply's "threads" array becomes a MessageThread through FetchMessageTask's static parser. The
 * handler also records the server's refer id and last-message flag, and onPostExecute passes all
 * three to the listener.
 */
package com.telrarix.telrarix.task;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.telrarix.telrarix.CONFIG;
import com.telrarix.telrarix.Object.MessageThread;
import com.telrarix.telrarix.Object.UserMessage;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchMessageThreadTask extends RemoteFetchTask {

    public interface TaskListener {
        void onSuccess(List<MessageThread> threadList, int referId, boolean lastMessage);
        void onFailure();
    };

    private TaskListener listener;
    /**
     * Must be set before execute: with a null type, messageTypeFromType throws inside the try
     * block, and the task returns false without sending anything.
     */
    private UserMessage.MessageType type;
    /**
     * Threads are appended in the order the reply lists them.
     */
    private List<MessageThread> threadList = new LinkedList<MessageThread>();
    /**
     * Ids left unset are sent as -1.
     */
    private int mediaId = -1;
    private int fromUserId = -1;
    private int toUserId = -1;
    private int userid = -1;
    private int referId = -1;
    private boolean lastMessage = false;

    public FetchMessageThreadTask(Context ct) {
        super(ct);
    }

    public void setMediaId(int id) {
        mediaId = id;
    }

    public void setFromUserId(int id) {
        fromUserId = id;
    }

    public void setToUserId(int id) {
        toUserId = id;
    }

    public void setUserid(int id) {
        userid = id;
    }

    public void setReferId(int id) {
        referId = id;
    }

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    public void setMessageType(UserMessage.MessageType t) {
        type = t;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        StringEntity entity;
        try {
            jsonParams.put("command", "get_message_thread");
            jsonParams.put("userid", userid);
            jsonParams.put("start", start);
            jsonParams.put("count", count);
            jsonParams.put("from_user", fromUserId);
            jsonParams.put("to_user", toUserId);
            jsonParams.put("media_id", mediaId);
            jsonParams.put("refer", referId);
            jsonParams.put("type", FetchMessageTask.messageTypeFromType(type));

            entity = new StringEntity(jsonParams.toString());
        } catch (Exception e) {
            return false;
        }
        client.post(context, CONFIG.ApiUri, entity, CONFIG.JSONContentType, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    errcode = response.getInt("errcode");
                    if (errcode == 0) {
                        // The refer id from the server replaces the one sent, or the sent one is
                        // kept when the reply has none; the listener receives whichever results.
                        referId = response.optInt("refer", referId);
                        lastMessage = response.optBoolean("lastmessage", false);
                        createMessageThreadListFromResponse(response);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("xxx", "Exception occured");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {

            }
        });

        // This is only true if the handler stored errcode 0 before post returned.
        return errcode == 0;
    }

    private void createMessageThreadListFromResponse(JSONObject response) throws JSONException {
        // A reply with no "threads" array still succeeds, with an empty list.
        JSONArray arr = response.optJSONArray("threads");
        if (arr != null) {
            for (int ii=0; ii<arr.length(); ++ii) {
                JSONObject thr = arr.optJSONObject(ii);
                if (thr != null) {
                    MessageThread thread = FetchMessageTask.createMessageThreadFromResponse(thr);
                    if (thread != null) {
                        threadList.add(thread);
                    }
                }
            }
        }
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        if (success) {
            // The listener must be set before execute, or this call throws NullPointerException.
            listener.onSuccess(threadList, referId, lastMessage);
        } else {
            listener.onFailure();
        }
    }

}
