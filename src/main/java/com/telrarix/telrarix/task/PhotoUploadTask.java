/*
 * Uploads one or more media files in a single multipart request and collects the server's id, URL
 * and index for each stored item. Callers pass the Media list to the constructor and may set the
 * access mode, type and recipient lists. A TaskListener must be set before execute. doInBackground
 * adds each file with its attribute map, then the request fields, posts through the blocking
 * client, and fills resultList from the response. onPostExecute passes that list to the listener
 * or reports failure.
 */
package com.telrarix.telrarix.task;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telrarix.telrarix.CONFIG;
import com.telrarix.telrarix.Globals;
import com.telrarix.telrarix.Object.Media;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoUploadTask extends RemoteFetchTask {

    public interface TaskListener {
        void onSuccess(List<MediaResult> results);
        void onFailure();
    }

    /**
     * One stored item from the upload response; its fields keep -1 or an empty URL when the server
     * omits them.
     */
    public class MediaResult {
        public int id = -1;
        public String url = "";
        public int index = -1;
    }

    private List<MediaResult> resultList = new ArrayList<>();
    /**
     * Access level chosen by number and mapped to a text value in doInBackground; the default 0
     * maps to public.
     */
    private int shareMode = 0;
    /**
     * Recipient lists are sent as the strings given and are left out of the request while empty.
     */
    private String toGroupList = "";
    private String msgGroupList = "";
    private String toUserList = "";
    private String msgUserList = "";
    /**
     * Defaults to photo; an empty string drops the type field from the request.
     */
    private String type = "photo";

    private TaskListener listener;
    private List<Media> mediaList;

    public PhotoUploadTask(Context context, List<Media> mediaList) {
        super(context);
        this.mediaList = mediaList;
    }

    public void setToUserList(String toUserList) {
        this.toUserList = toUserList;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setToGroupList(String toGroupList) {
        this.toGroupList = toGroupList;
    }

    public void setMsgUserList(String msgUserList) {
        this.msgUserList = msgUserList;
    }

    public void setMsgGroupList(String msgGroupList) {
        this.msgGroupList = msgGroupList;
    }

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    public void setShareMode(int shareMode) {
        this.shareMode = shareMode;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        //-----------------------------------------------
        // Here we use http multi part
        //-----------------------------------------------
        RequestParams req = new RequestParams();
        req.setContentEncoding("utf-8");
        try {
            int cnt = 0;
            JSONObject attrMap = new JSONObject();
            for (Media media : mediaList) {
                // Files are keyed f0, f1, f2 in list order, and the same key indexes attrMap, so
                // each file is paired with its caption and location.
                String fileKey = "f" + Integer.toString(cnt);
                // RequestParams.put with a File throws FileNotFoundException when the path does
                // not exist. That lands in the catch below and fails the whole task before
                // anything is posted.
                req.put(fileKey, new File(media.url), "image/jpeg", fileKey);

                JSONObject attr = new JSONObject();
                attr.put("caption", media.caption == null ? "" : media.caption);
                attr.put("src", media.src == null ? "" : media.src);
                // Coordinates are added only when the Media has a location; without one the
                // attributes carry just caption, src and placename.
                if (media.location != null) {
                    attr.put("lat", media.location.getLatitude());
                    attr.put("lon", media.location.getLongitude());
                    attr.put("alt", media.location.getAltitude());
                }
                // JSONObject.put with a null value removes the key, so a null placeName leaves
                // placename out of the attributes.
                attr.put("placename", media.placeName);

                attrMap.put(fileKey, attr);
                cnt++;
            }



            req.put("command", "upload");
            req.put("userid", Globals.USER.userid);
            req.put("image_attr_map", attrMap);


            // Codes 0 to 4 map to public, private, limited, follower and hidden; any other number,
            // such as 7 or -1, falls back to follower.
            switch (shareMode) {
                case 0 :
                    req.put("access", "public");
                    break;
                case 1:
                    req.put("access", "private");
                    break;
                case 2:
                    req.put("access", "limited");
                    break;
                case 3:
                    req.put("access", "follower");
                    break;
                case 4:
                    req.put("access", "hidden");
                    break;
                default:
                    req.put("access", "follower");
                    break;
            }

            if (!type.isEmpty()) {
                req.put("type", type);
            }

            if (!msgUserList.isEmpty()) {
                req.put("msg_userlist", msgUserList);
            }

            if (!toUserList.isEmpty()) {
                req.put("to_userlist", toUserList);
            }

            if (!toGroupList.isEmpty()) {
                req.put("to_grouplist", toGroupList);
            }

            if (!msgGroupList.isEmpty()) {
                req.put("msg_grouplist", msgGroupList);
            }

			// Because the client blocks, the handler has filled errcode and resultList by the time
			// post returns.
			client.post(context, CONFIG.ApiUri, req, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					// optInt defaults to -1, so a reply without errcode counts as a failure.
					errcode = response.optInt("errcode", -1);
                    Log.d("xxx", "upload return: " + response.toString());
					if(errcode == 0) {
						JSONArray arr = response.optJSONArray("images");

                        // The server answers either with an images array or, for a single item,
                        // with imgid, imgurl and index at the top level; both shapes become
                        // MediaResult entries.
                        if (arr == null) {
                            MediaResult res = new MediaResult();
                            res.id = response.optInt("imgid", -1);
                            res.url = response.optString("imgurl", "");
                            res.index = response.optInt("index", -1);
                            resultList.add(res);
                        } else {

                            for(int i = 0; i < arr.length(); i++) {
                                JSONObject imgJson = arr.optJSONObject(i);
                                // Entries that are not objects are skipped, so resultList can be
                                // shorter than the array.
                                if (imgJson == null) {
                                    continue;
                                }
                                MediaResult res = new MediaResult();
                                res.id = imgJson.optInt("imgid", -1);
                                res.url = imgJson.optString("imgurl", "");
                                res.index = imgJson.optInt("index", -1);
                                resultList.add(res);
                            }
                        }
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

				}

			});
			

        } catch (Exception je) {
            je.printStackTrace();
            Log.d("xxx", "Failed to open image file.");
            return false;
        }

        // errcode stays -2 when the HTTP call fails, and the listener's onFailure is called.
        return errcode == 0;
    }

    private String getAssetFilePath(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success) {
            listener.onSuccess(resultList);

        } else {
            listener.onFailure();
        }
    }
}
