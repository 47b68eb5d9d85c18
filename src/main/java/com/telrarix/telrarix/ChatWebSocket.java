/*
 * Keeps one process-wide Jetty WebSocket connection to CONFIG.WsUri, sends queued strings over it
 * and turns incoming JSON into UserMessage objects. start builds the singleton on an AsyncTask.
 * The constructor starts the client, tries a first connect, starts a sender thread that drains
 * messageQueue, and schedules a check every 5 seconds that reconnects while session is null.
 * connectInProgress blocks a second connect attempt and is cleared by onConnect, onClose, onError
 * or a thrown connect. Incoming messages are moved onto the main thread, added to a capped global
 * cache, passed to TabMessageFragment.checkMessage and rebroadcast locally.
 */
package com.telrarix.telrarix;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.telrarix.telrarix.Object.GroupProfile;
import com.telrarix.telrarix.Object.UserMessage;
import com.telrarix.telrarix.task.FetchMessageTask;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@WebSocket(maxTextMessageSize = 65536 /* 64KB */)
public class ChatWebSocket {
    /**
     * Written by Jetty callbacks and read by the sender and health-check threads, hence volatile.
     */
    private volatile Session session;
    private Context context;
    private WebSocketClient client;
    private WebSocket webSocket;
    private BlockingQueue<String> messageQueue = null;
    private Thread messageSender = null;
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private volatile boolean connectInProgress = false;

    /**
     * Null until the AsyncTask in start finishes and again after shutdown, so getInstance can
     * return null.
     */
    private static ChatWebSocket chatWebSocket = null;

    public static ChatWebSocket getInstance() {
        return chatWebSocket;
    }

    private class ConnectHealthCheckRunnable implements Runnable {
        @Override
        public void run() {
            // Only acts while there is no session; an open session is left alone.
            if (session == null) {
                try {
                    reConnect();
                } catch (Exception e) {
                    // Clears the flag so the next 5-second tick can try again.
                    connectInProgress = false;
                    e.printStackTrace();
                    Log.d("xxx", "Exception occurred when reconnecting:" + e.getMessage());
                }
            }

        }
    }

    /**
     * Does nothing while an attempt is pending. The user id goes in a request header, and connect
     * does not wait: the outcome arrives through onConnect or onError.
     */
    private void reConnect() throws IOException, URISyntaxException {
        if (!connectInProgress) {
            connectInProgress = true;
            URI serverUri = new URI(CONFIG.WsUri);
            ClientUpgradeRequest request = new ClientUpgradeRequest();
            request.setHeader("userid", Integer.toString(Globals.USER.userid));
            client.connect(this, serverUri, request);
        }
    }

    public ChatWebSocket(Context _context) {
        context = _context;
        client = new WebSocketClient();
        try {
            client.start();
            reConnect();
        } catch (Exception e) {
            // The queue, sender and health check are still set up, so a later reconnect can succeed.
            connectInProgress = false;
            Log.d("xxx", "exception:" + e.getMessage());
            e.printStackTrace();
        }
        // Holds at most 1000 messages; because sendMessage uses add, it throws
        // IllegalStateException once the queue is full.
        messageQueue = new LinkedBlockingQueue<String>(1000);
        messageSender = new Thread(new MessageSendRunnable());
        messageSender.start();

        // First check after 5 seconds, then every 5 seconds on the single scheduler thread.
        scheduler.scheduleAtFixedRate(new ConnectHealthCheckRunnable(), 5, 5, TimeUnit.SECONDS);
    }

    private void close() {
        try {
            // Stopping the scheduler first keeps the health check from reconnecting during
            // teardown; clearing the queue and then adding the empty sentinel wakes the sender and
            // makes it exit.
            scheduler.shutdownNow();
            messageQueue.clear();
            messageQueue.add("");
            if (session != null)
                session.close();
            session = null;

            client.stop();
            client = null;
        } catch (Exception e) {
            Log.d("xxx", "Exception when closing websocket: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Assumes start has already created the instance.
     */
    public static void shutdown() {
        chatWebSocket.close();
        chatWebSocket = null;
    }

    public static void start(final Context context) {
        AsyncTask<Void, Void, Boolean> webSocketTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // A later call after the instance exists does nothing; creation runs off the main
                // thread because the constructor starts the client and connects.
                if (chatWebSocket != null)
                    return true;
                chatWebSocket = new ChatWebSocket(context);
                return true;
            }
        };

        webSocketTask.execute((Void) null);
    }

    public class MessageSendRunnable implements Runnable {

        @Override
        public void run() {

            try {
                while (true) {
                    // take blocks until a message or the shutdown sentinel arrives.
                    String queuedMessage = messageQueue.take();
                    // an empty message signals shutdown
                    if (queuedMessage == null || queuedMessage.isEmpty())
                        break;

                    if (session != null)
                        session.getRemote().sendStringByFuture(queuedMessage);
                    else {
                        Log.d("xxx", "websocket session is down, put back message into the queue.");
                        // The message goes back at the tail, so later messages can overtake it,
                        // and the loop retries once per second until a session exists.
                        messageQueue.add(queuedMessage);
                        Thread.sleep(1000, 0);
                    }
                }
                Log.d("xxx", "A shutdown message received.");

            } catch (InterruptedException e) {
                Log.d("xxx", "Thread interupted.");
            }
        }
    }

    public void sendMessage(String message) {
        // Empty strings are refused because the empty string is the sender's shutdown signal.
        if (message == null || message.isEmpty())
            return;
        messageQueue.add(message);
    }

    @OnWebSocketClose
    public void onClose(int statusCode, String reason) {
        // With session null, the next health-check tick reconnects.
        session = null;
        connectInProgress = false;
    }

    @OnWebSocketError
    public void onError(Throwable cause) {
        // A failed connect reports only an error, with no close.
        connectInProgress = false;
    }

    @OnWebSocketConnect
    public void onConnect(Session _session) {
        connectInProgress = false;
        session = _session;
        // 600000 ms, that is 10 minutes without traffic before the session times out.
        session.setIdleTimeout(600000);
    }

    @OnWebSocketMessage
    public void onMessage(final String msg) {
        // The message lists are shared with the screens, so they are only changed on the UI thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onMessage(msg);
                }
            });
            return;
        }
        try {
            JSONObject response = new JSONObject(msg);

            // Accepts either an object with a "messages" array or a single message object.
            JSONArray rows = response.optJSONArray("messages");
            if (rows != null) {
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.optJSONObject(i);
                    if (row == null) continue;
                    UserMessage message = parseMessage(row);
                    if (message != null) {
                        // Drops the oldest cached message before adding, so the count never
                        // exceeds MaxCachedMessageCount.
                        if (Globals.cache_message_count >= Globals.MaxCachedMessageCount) {
                            Globals.cached_messages.remove(0);
                            Globals.cache_message_count--;
                        }
                        Globals.cached_messages.add(message);
                        TabMessageFragment.checkMessage(message, context);
                        Globals.cache_message_count++;
                    }
                }
            } else {
                UserMessage message = parseMessage(response);
                if (message == null)
                    return;

                if (Globals.cache_message_count >= Globals.MaxCachedMessageCount) {
                    Globals.cached_messages.remove(0);
                    Globals.cache_message_count--;
                }
                TabMessageFragment.checkMessage(message, context);
                Globals.cached_messages.add(message);
                Globals.cache_message_count++;
            }

            // boardcast events
            Intent intent = new Intent("websocket-message");
            // The raw text is broadcast even if some array rows failed to parse; only a single
            // object that fails to parse returns before this point.
            intent.putExtra("message", msg);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } catch (JSONException e) {
            Log.d("xxx", "Invalid json string: " + msg);
        }
    }

    /**
     * Returns null for types other than Direct, Group and Media, and for Group messages with a
     * negative or missing group_id. Media messages pass the filter but reach the default case,
     * which only logs, and are still returned.
     */
    private UserMessage parseMessage(JSONObject json) {
        UserMessage.MessageType type = FetchMessageTask.messageTypeFromInt(json.optInt("type", -1));
        UserMessage message = null;
        if (type != UserMessage.MessageType.Direct &&
                type != UserMessage.MessageType.Group &&
                type != UserMessage.MessageType.Media)
            return message;
        message = new UserMessage();
        message.id = json.optInt("id", -1);
        message.created = json.optLong("created", 0);
        message.read = false;
        message.type = type;
        message.referId = json.optInt("refer_id", -1);
        message.comment = json.optString("text", "");

        if (type == UserMessage.MessageType.Group) {
            message.group = new GroupProfile();
            message.group.id = json.optInt("group_id", -1);
            if (message.group.id < 0) return null;
            message.group.userid = json.optInt("userid", -1);
            message.group.displayName = json.optString("displayname", "");
            message.group.profileImageUrl = json.optString("profileimage", "");
        } else
            message.user = Utils.parseUserResponse(json);

        // Attaches media before the switch, so its null check decides between media and text
        // creation.
        message.media = FetchMessageTask.createMessageMediaFromResponse(json);
        switch (message.type) {
            case Direct:
                if (message.media != null) {  // create direct media message.
                    message.createMediaMessage(context);
                } else { // create direct text message.
                    message.createDirectMessage(context);
                }
                break;
            case Group:
                if (message.media != null)  // create group media message.
                    message.createMediaMessage(context);
                else  // create group text message.
                    message.createGroupMessage(context);
                break;
            default:
                Log.d("xxx", "Invalid message type received websocket.");
        }
        return message;
    }

    public void enterPhotoChatRoom(int mediaId) {
    }

    public void leavePhotoChatRoom(int mediaId) {
    }

    /**
     * Goes through the send queue, so it is delivered once a session exists rather than failing
     * while disconnected.
     */
    public void enterGroupChatRoom(int groupid) {
        JSONObject json = new JSONObject();
        try {
            json.put("command", "group_enter");
            json.put("userid", Globals.USER.userid);
            json.put("group_id", groupid);
            sendMessage(json.toString());
        } catch (JSONException e) {
            Log.d("xxx", "enterGroupChatRoom: Failed to construct request.");
        }
    }

    public void leaveGroupChatRoom(int groupid) {
        JSONObject json = new JSONObject();
        try {
            json.put("command", "group_leave");
            json.put("userid", Globals.USER.userid);
            json.put("group_id", groupid);
            sendMessage(json.toString());
        } catch (JSONException e) {
            Log.d("xxx", "leaveGroupChatRoom: Failed to construct request.");
        }
    }

}
