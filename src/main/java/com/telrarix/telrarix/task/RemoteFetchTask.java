/*
 * Base for the API tasks: it holds a blocking HTTP client, a JSON body and errcode, which
 * subclasses fill in doInBackground. Its default onPostExecute routes errcode to a
 * BasicTaskListener. Cancelling the task cancels the client's requests for the context.
 */
package com.telrarix.telrarix.task;

import android.content.Context;
import android.os.AsyncTask;

import com.loopj.android.http.SyncHttpClient;

import org.json.JSONObject;

public abstract class RemoteFetchTask extends AsyncTask<Void, Void, Boolean> {
	
	public interface BasicTaskListener{
		void onSuccess(int errcode);
		void onFailure(int errcode);
	}
	
	protected SyncHttpClient client;
    protected JSONObject jsonParams;
    protected Context context;
    /**
     * -2 means no errcode was read from a response; subclasses overwrite it from the server's
     * reply.
     */
    protected int errcode = -2;
    /**
     * Paging defaults, start 0 and count 50, for subclasses that send them.
     */
    protected int start = 0;
    protected int count = 50;

    protected BasicTaskListener basicTaskListener = null;
    
    public RemoteFetchTask(Context cxt) {
        context = cxt;
        client = new SyncHttpClient();
        // Turns off retries, so a failed request is reported once rather than repeated.
        client.setMaxRetriesAndTimeout(0, 0);
        jsonParams = new JSONObject();
    }

    public void setStart(int start) {
    	this.start = start;
    }

    public void setCount(int cnt) {
    	count = cnt;
    }
    
    public void setBasicTaskListener(BasicTaskListener listener) {
    	basicTaskListener = listener;
    }
    
    @Override
    protected void onPostExecute(Boolean success) {
        if (success) {
        	// basicTaskListener starts null, so subclasses that keep this method need
        	// setBasicTaskListener before execute.
        	basicTaskListener.onSuccess(errcode);
        } else {
        	basicTaskListener.onFailure(errcode);
        }
    }
    
    @Override
    protected void onCancelled() {
    	client.cancelRequests(context, true);
    }
}
