/*
 * Turns a latitude and longitude into place names through the server's "geo" command and hands
 * them to a listener. setLat, setLon, an optional setLang and setListener fill fields before
 * execute. doInBackground posts them, and the response handler stores errcode and, when it is 0,
 * the four place strings. onPostExecute, on the UI thread, passes those strings on or reports
 * failure. The place fields are shared between the handler and onPostExecute and stay empty
 * strings unless a successful reply fills them.
 */
package com.telrarix.telrarix.task;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.telrarix.telrarix.CONFIG;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONObject;

public class GeoLookupTask extends RemoteFetchTask {

    /**
     * Coordinates that are never set go out as 0.0, 0.0.
     */
    private double lat = 0.0;
    private double lon = 0.0;
    private String lang = "";

    private String countryCode = "";
    private String country = "";
    private String city = "";
    private String state = "";

    private TaskListener listener;

    public GeoLookupTask(Context context) {
        super(context);
    }

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public interface TaskListener {
        void onSuccess(String country, String countryCode, String state, String city);
        void onFailure();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        StringEntity entity;
        try {
            jsonParams.put("command", "geo");
            jsonParams.put("lat", lat);
            jsonParams.put("lon", lon);
            // An empty language is left out of the body entirely rather than sent as "".
            if (!lang.isEmpty()) {
                jsonParams.put("lang", lang);
            }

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
                            // getInt throws for a missing or non-numeric errcode, which leaves
                            // errcode at its earlier value and skips the place fields.
                            errcode = response.getInt("errcode");
                            if (errcode == 0) {
                                // optString yields "" for a missing key, so a partial reply still
                                // succeeds with some parts empty.
                                countryCode = response.optString("countrycode");
                                country = response.optString("country");
                                state = response.optString("state");
                                city = response.optString("city");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // An HTTP failure leaves errcode untouched, so the result rests on its
                    // previous value.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                    }
                });

        return errcode == 0;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        if (ok) {
            // The arguments go in the order country, countryCode, state, city, which differs from
            // the order the fields are declared.
            listener.onSuccess(country, countryCode, state, city);
        } else {
            listener.onFailure();
        }
    }
}
