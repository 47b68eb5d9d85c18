/*
 * Changes one attribute of the signed-in user per run by posting an "update_user" command; the
 * ActionType chooses its "type" and value fields. Callers set the action type and the matching
 * value through the setters, then execute. setupParams copies only the field for that type into
 * the request, and the result is read from errcode, which the response handler sets. There is no
 * listener, so the Boolean from doInBackground is the only outcome.
 */
package com.telrarix.telrarix.task;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.telrarix.telrarix.CONFIG;
import com.telrarix.telrarix.Globals;
import com.telrarix.telrarix.Object.UserProfile;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUserTask extends RemoteFetchTask {

    /**
     * Each constant is sent as a "type" string spelled the same way in setupParams.
     */
    public enum ActionType {
        email,
        password,
        nickname,
        birthdate,
        gender,
        bio,
        account_type
    }

    /**
     * Must be set before execute; switching on null throws, and doInBackground's catch turns that
     * into a failure.
     */
    private ActionType actionType;
    private String password;
    private String username;
    private String email;
    private String nickname;
    /**
     * Sent as a plain int and is 0 when never set; the same holds for gender.
     */
    private int birthdate;
    private int gender;
    private String bio;
    private UserProfile.AcctType acctType;

    public UpdateUserTask(Context context) {
        super(context);
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setBirthdate(int birthdate) {
        this.birthdate = birthdate;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public void setAcctType(UserProfile.AcctType type) {
        this.acctType = type;
    }

    public void setActionType(ActionType type) {
        this.actionType = type;
    }

    /**
     * Only the fields for the selected type are added, and values from the other setters are
     * ignored. Some key names differ from the type: nickname is sent as "displayname" and bio as
     * "text".
     */
    private void setupParams(ActionType type) throws JSONException {
        switch(type) {
            case email:
                jsonParams.put("type", "email");
                jsonParams.put("email", this.email);

                break;
            case password:
                jsonParams.put("type", "password");
                jsonParams.put("password", this.password);
                // A password change is the only type that also sends the username.
                jsonParams.put("username", this.username);

                break;
            case nickname:
                jsonParams.put("type", "nickname");
                jsonParams.put("displayname", this.nickname);

                break;
            case birthdate:
                jsonParams.put("type", "birthdate");
                jsonParams.put("birthdate", this.birthdate);

                break;
            case gender:
                jsonParams.put("type", "gender");
                jsonParams.put("gender", this.gender);

                break;
            case bio:
                jsonParams.put("type", "bio");
                jsonParams.put("text", this.bio);

                break;
            case account_type:
                jsonParams.put("type", "account_type");
                // Public gives "private":0; any other account type, or null, gives "private":1.
                jsonParams.put("private", this.acctType == UserProfile.AcctType.Public ?
                        0 : 1);
                break;
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        StringEntity entity;

        try {
            jsonParams.put("command", "update_user");
            jsonParams.put("userid", Globals.USER.userid);
            // Runs after the common keys, so the type-specific keys are added alongside command
            // and userid.
            setupParams(this.actionType);

            entity = new StringEntity(jsonParams.toString(), "UTF-8");
        } catch (Exception e) {
            return false;
        }

        client.post(this.context, CONFIG.ApiUri, entity, CONFIG.JSONContentType, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Only errcode is read from the reply.
                    errcode = response.getInt("errcode");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        });

        return errcode == 0;
    }
}
