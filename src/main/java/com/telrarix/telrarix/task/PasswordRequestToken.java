/*
 * Asks the server to start a password reset for an email address. It has no listener of its own:
 * the inherited onPostExecute passes errcode to the BasicTaskListener, so setBasicTaskListener
 * must be called before execute.
 */
package com.telrarix.telrarix.task;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.telrarix.telrarix.CONFIG;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONObject;

public class PasswordRequestToken extends RemoteFetchTask {

    private String email;

    public PasswordRequestToken(Context context, String email) {
        super(context);
        this.email = email;

    }

    @Override
    protected Boolean doInBackground(Void... params) {
        StringEntity bodyReq;
        try {
            jsonParams.put("command", "password_reset_request_token");
            jsonParams.put("email", email);
            bodyReq = new StringEntity(jsonParams.toString());
        } catch (Exception e1) {
            // A body that cannot be built returns false while errcode is still -2.
            return false;
        }



        client.post(context, CONFIG.ApiUri, bodyReq, CONFIG.JSONContentType, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // A reply without errcode throws here and leaves errcode at -2, which reaches
                    // onFailure just like a transport error.
                    errcode = response.getInt("errcode");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A transport failure leaves errcode at -2, the only value that routes to onFailure.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

            }

        });

        // any answer goes to onSuccess, which tells the errcodes apart
        return errcode != -2;
    }
}
