/*
 * Shows the signed-in user's conversation feed and comment feed in one ListView, switching between
 * them with two tab buttons and a small indicator image. Both feeds live in static lists shared by
 * every instance. onCreate fills them from serialized cache files, then refreshMessage fetches the
 * first 50 entries, replaces the lists, takes the server's unread counters into Globals and writes
 * the cache again in the background. The static checkMessage merges a pushed message into the feed
 * and broadcasts its row index; a receiver registered in onCreateView redraws the table unless
 * that conversation's chat is open. Taps, long presses, button clicks and upward flings start
 * read, delete, follow, chat and load-more actions.
 */
package com.telrarix.telrarix;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.telrarix.telrarix.Object.GroupProfile;
import com.telrarix.telrarix.Object.ShareContact;
import com.telrarix.telrarix.Object.UserMessage;
import com.telrarix.telrarix.Object.UserProfile;
import com.telrarix.telrarix.externals.BadgeView;
import com.telrarix.telrarix.group.GroupEditActivity;
import com.telrarix.telrarix.task.DelayedTask;
import com.telrarix.telrarix.task.FetchMessageTask;
import com.telrarix.telrarix.task.FollowUserTask;
import com.telrarix.telrarix.task.MessageActionTask;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link TabMessageFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link TabMessageFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TabMessageFragment extends Fragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        GestureDetector.OnGestureListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Bundle keys written by newInstance and read back in onCreate into mParam1 and mParam2, which
     * no other code in this class reads.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Request codes given to setTargetFragment or startActivityForResult; onActivityResult tells
     * the returning screen apart by comparing against them.
     */
    private static final int MESSAGE_ACTION_CODE = 1000;
    private static final int MESSAGE_WRITE_CODE = 2000;
    private static final int MESSSAGE_CHAT_CODE = 3000;
    private static final int MESSSAGE_GROUP_CODE = 4000;

    /**
     * Static, so checkMessage can see it without an instance. It is set just before a chat opens,
     * from a tapped row or from a picked contact, and it is cleared when the MESSSAGE_CHAT_CODE
     * result arrives. While it is set, messages for that conversation are not counted as unread.
     */
    private static UserMessage currentChatMessage = null;

    private String mParam1;
    private String mParam2;
    private ImageView msgTypeIndicatorView;
    private RelativeLayout messageContainer;
    private RelativeLayout commentContainer;
    private OnFragmentInteractionListener mListener;
    /**
     * Package-private and null until onCreateView runs, so code that can run earlier, such as
     * refreshMessage from onCreate, checks it before use.
     */
    SwipeRefreshLayout refreshLayout;
    private GestureDetectorCompat gestureDetector;

    public TabMessageFragment() {
        // Required empty public constructor
    }

    /**
     * Factory that stores both strings in the arguments Bundle, so they survive the fragment being
     * recreated by the framework through the empty constructor.
     */
    public static TabMessageFragment newInstance(String param1, String param2) {
        TabMessageFragment fragment = new TabMessageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Restores the cached feeds before the first fetch so the list has content right away, then
     * creates the progress overlay and starts a refresh. The progress view is built here, not in
     * onCreateView, because refreshMessage shows it before any view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        try {
            // The cache file names come from CONFIG.getCacheKey with the same keys the save task
            // in refreshMessage writes. Changing a key on one side only makes the read fail and
            // fall through to the catch.
            FileInputStream fis = getContext().openFileInput(CONFIG.getCacheKey("messagefeed_v1"));
            ObjectInputStream is = new ObjectInputStream(fis);
            messageList = (ArrayList<UserMessage>) is.readObject();
            is.close();
            fis.close();

            // Reached only when the message feed was read successfully. Any exception in either
            // read is logged and leaves the lists not yet read with their earlier contents, for
            // example the empty defaults on a first launch.
            fis = getContext().openFileInput(CONFIG.getCacheKey("commentfeed"));
            is = new ObjectInputStream(fis);
            commentList = (ArrayList<UserMessage>) is.readObject();
            is.close();
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("xxx", "Read message feed failed.");
        }
        progressView = Utils.createProgressView(getContext());
        // At this point refreshLayout is still null, so refreshMessage shows progressView instead
        // of relying on the swipe spinner.
        refreshMessage();
    } // onCreate

    /**
     * Static, so it can be called without a fragment instance; it works on the static messageList
     * and only needs a Context for the broadcast. It updates the first row that matches in place,
     * or inserts newMessage at the head, and then broadcasts the affected index. For example, with
     * rows [id 5, id 9] and a message whose referId is 9, row 1 is updated and index 1 is
     * broadcast. With no match, the message becomes row 0, every older row shifts down by one, and
     * index 0 is broadcast.
     */
    static public void checkMessage(UserMessage newMessage, Context context) {
        UserMessage targetMessage = null;

        int targetPosition = -1;
        int count = messageList.size();
        for (int i = 0; i < count; i++) {
            UserMessage msg = messageList.get(i);

            // A row matches when its id equals the new message's referId or when both have the
            // same display user id. The loop stops at the first match, so a second row for the
            // same partner is never updated.
            if (msg.id == newMessage.referId || msg.getDisplayUserid() == newMessage.getDisplayUserid()) {
                targetMessage = msg;
                targetPosition = i;
                break;
            }
        }
        if (targetMessage != null) {
            Log.d("xxx", "message found on the table: " + targetPosition);

            // A read row is flipped back to unread and bumps both global counters. The exception
            // is when it is the very object held in currentChatMessage; the comparison is by
            // reference, not by id.
            if (targetMessage.read && targetMessage != currentChatMessage) {
                targetMessage.read = false;
                Globals.unreadDirectCount++;
                Globals.unreadMessageCount++;
                MainTabFragmentActivity.displayMessageBadgeOnUIThread();
            }
            // A stored row with a positive referId that differs from its own id takes that referId
            // as its id; otherwise it takes the new message's id. For example, a row with id 3 and
            // referId 7 becomes id 7, while a row with id 7 and referId 7 becomes newMessage.id.
            if (targetMessage.referId > 0 && targetMessage.referId != targetMessage.id) {
                targetMessage.id = targetMessage.referId;
            } else {
                targetMessage.id = newMessage.id;
            }

            targetMessage.type = newMessage.type;
            targetMessage.comment = newMessage.comment;
            targetMessage.created = newMessage.created;

            targetMessage.media = newMessage.media;
            targetMessage.renderedMessage = newMessage.renderedMessage;
        } else {
            Log.d("xxx", "message not found on the table, add to the head");
            // A new conversation always goes to the head and always raises both unread counters.
            // currentChatMessage is not consulted on this branch.
            messageList.add(0, newMessage);
            targetPosition = 0;

            Globals.unreadDirectCount++;
            Globals.unreadMessageCount++;
            MainTabFragmentActivity.displayMessageBadgeOnUIThread();
        }

        // Update the message table
        Intent intent = new Intent("inter-websocket-message");
        // The index refers to messageList as it is right after this update. The receiver in
        // onCreateView checks the range before reading the row.
        intent.putExtra("message_index", targetPosition);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Volatile guard shared by refreshMessage and loadMoreMessage so that only one fetch runs at a
     * time. Each listener of both methods clears it again on success and on failure.
     */
    private volatile boolean refreshInProgress = false;
    private RelativeLayout progressView;

    /**
     * Static feeds shared by all instances and by checkMessage. A refresh replaces them with the
     * lists returned by FetchMessageTask, and loadMoreMessage appends to whatever list is current.
     */
    private static List<UserMessage> messageList = new LinkedList<>();
    private static List<UserMessage> commentList = new ArrayList<>();

    private BadgeView messageBadgeView = null;
    private BadgeView commentBadgeView = null;
    /**
     * True while the conversation feed is shown and false for the comment feed. It decides which
     * list the adapter gets and which unread counter readMessage decrements.
     */
    private boolean showMessage = true;

    /**
     * Adapter position of the last long-pressed row, read back when the action dialog returns
     * through onActivityResult.
     */
    private int currentMessageIndex = 0;

    /**
     * Start offset for the next load-more page. A refresh resets it to 50 because the first page
     * covers entries 0 to 49; every successful page with data adds another 50.
     */
    private int nextPageOffset = 0;

    /**
     * Keeps two cache writes from overlapping. It is cleared only after both files have been
     * written.
     */
    private boolean savingInProgress = false;

    /**
     * When a fetch is already running, this only stops the swipe spinner, so a second pull does
     * not leave it spinning, and returns. Otherwise it takes the guard, shows progressView unless
     * the swipe spinner is already visible, and requests the first 50 entries for the current
     * user.
     */
    private void refreshMessage() {

        if (refreshInProgress) {
            if (refreshLayout != null && refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
            return;
        }

        refreshInProgress = true;
        if (refreshLayout == null || refreshLayout.isRefreshing() == false) {
            progressView.setVisibility(View.VISIBLE);
        }

        FetchMessageTask fetchMessageTask = new FetchMessageTask(getContext());
        fetchMessageTask.setUserid(Globals.USER.userid);
        fetchMessageTask.setStart(0);
        fetchMessageTask.setCount(50);
        // Set here rather than in the listener. loadMoreMessage cannot use it before this fetch
        // ends because refreshInProgress blocks it.
        nextPageOffset = 50;
        fetchMessageTask.setListener(new FetchMessageTask.TaskListener() {
            @Override
            public void onSuccess(List<UserMessage> messages, List<UserMessage> comments, int unreadMessageCount, int unreadDirect, int unreadComment) {
                refreshInProgress = false;
                refreshLayout.setRefreshing(false);
                progressView.setVisibility(View.INVISIBLE);

                // The server's lists replace the static ones outright. Rows merged earlier by
                // checkMessage remain only if the server also returns them.
                messageList = messages;
                commentList = comments;

                // The server's counters overwrite the values that local read, delete and push
                // handling had adjusted.
                Globals.unreadMessageCount = unreadMessageCount;
                Globals.unreadDirectCount = unreadDirect;
                Globals.unreadCommentCount = unreadComment;
                updateTable();
                MainTabFragmentActivity.displayMessageBadge();

                if (savingInProgress == false) {
                    savingInProgress = true;
                    // Serializes both lists on a background thread so file I/O stays off the UI
                    // thread. If a write is already running, this result is simply not cached.
                    AsyncTask<Void, Void, Boolean> saveDataTask = new AsyncTask<Void, Void, Boolean>() {

                        @Override
                        protected Boolean doInBackground(Void... params) {
                            try {
                                // MODE_PRIVATE replaces any earlier file. The keys and the write
                                // order match the reads in onCreate.
                                FileOutputStream fos = getContext().openFileOutput(CONFIG.getCacheKey("messagefeed_v1"), Context.MODE_PRIVATE);
                                ObjectOutputStream os = new ObjectOutputStream(fos);
                                os.writeObject(messageList);
                                os.close();
                                fos.close();

                                fos = getContext().openFileOutput(CONFIG.getCacheKey("commentfeed"), Context.MODE_PRIVATE);
                                os = new ObjectOutputStream(fos);
                                os.writeObject(commentList);
                                os.close();
                                fos.close();

                                savingInProgress = false;
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.d("xxx", "Failed to save to message feed.");
                            }

                            return true;
                        }
                    };
                    saveDataTask.execute((Void) null);
                } // saving
            }

            @Override
            public void onFailure() {
                progressView.setVisibility(View.INVISIBLE);
                refreshLayout.setRefreshing(false);
                refreshInProgress = false;
                Log.d("xxx", "refreshInProgress = true (failure)");
            }
        });

        fetchMessageTask.execute((Void) null);

    } // refreshMessage

    /**
     * Shows each counter on its tab badge. A count of zero or less is clamped to 0 in Globals and
     * its badge is hidden; for example, a direct count pushed to -1 by an extra decrement becomes
     * 0. It needs the badge views created in onCreateView.
     */
    private void updateBadge() {
        if (Globals.unreadDirectCount > 0) {
            messageBadgeView.setText(Integer.toString(Globals.unreadDirectCount));
            messageBadgeView.show();
        } else {
            Globals.unreadDirectCount = 0;
            messageBadgeView.setText("");
            messageBadgeView.hide();
        }

        if (Globals.unreadCommentCount > 0) {
            commentBadgeView.setText(Integer.toString(Globals.unreadCommentCount));
            commentBadgeView.show();
        } else {
            Globals.unreadCommentCount = 0;
            commentBadgeView.setText("");
            commentBadgeView.hide();
        }
    } // updateBadge

    /**
     * Redraws after a refresh. Chevrons are hidden while the comment feed is shown, matching what
     * focusMessage and focusComment set.
     */
    private void updateTable() {
        updateBadge();
        messageTableAdapter.setHideChevron(showMessage == false);
        messageTableAdapter.updateData(showMessage ? messageList : commentList);
    } // updateTable

    private MessageTableAdapter messageTableAdapter;
    private ListView messageTable;
    private BroadcastReceiver messageReceiver;
    private BroadcastReceiver wakeupReceiver;

    /**
     * Builds the tab row, indicator, badges and list, wires the click, touch and refresh
     * listeners, and shows whichever feed was last selected. It registers both local receivers on
     * every call, so each view creation is paired with the cleanup in onDestroyView and onDetach.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_tab_message, container, false);

        // The indicator image is created in code and moved between the two tab containers by
        // focusMessage and focusComment. The id set on it below is how they detect which container
        // currently holds it.
        msgTypeIndicatorView = new ImageView(getContext());
        msgTypeIndicatorView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        msgTypeIndicatorView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        msgTypeIndicatorView.setImageResource(R.drawable.icon_point);

        messageContainer = (RelativeLayout) view.findViewById(R.id.tab_message_message_container);
        messageContainer.addView(msgTypeIndicatorView);
        // Sized 15 by 30 dp, centred along the container's bottom edge. The negative 10 dp bottom
        // margin pushes it partly below that edge.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) Utils.pxFromDp(getContext(), 15), (int) Utils.pxFromDp(getContext(), 30));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.bottomMargin = (int) Utils.pxFromDp(getContext(), -10);
        msgTypeIndicatorView.setLayoutParams(layoutParams);
        msgTypeIndicatorView.setId(R.id.tab_message_type_indicator);
        msgTypeIndicatorView.requestLayout();


        commentContainer = (RelativeLayout) view.findViewById(R.id.tab_message_comment_container);


        view.findViewById(R.id.tab_message_message).setOnClickListener(this);
        view.findViewById(R.id.tab_message_comment).setOnClickListener(this);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.tab_message_table_refresh_layout);
        refreshLayout.setOnRefreshListener(this);

        messageTable = (ListView) view.findViewById(R.id.tab_message_message_table);
        messageTable.setOnItemClickListener(this);
        messageTable.setOnItemLongClickListener(this);

        // Add the fling detection
        gestureDetector = new GestureDetectorCompat(getContext(), this);
        // Every touch is fed to the gesture detector so onFling can trigger paging. Returning
        // false leaves scrolling and item clicks to the ListView itself.
        messageTable.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });

        // The adapter receives this fragment. onClick below handles the cell view ids for the
        // profile image, media image and follow button, reading the row position from each view's
        // tag.
        messageTableAdapter = new MessageTableAdapter(getContext(), this, messageTable);
        messageTable.setAdapter(messageTableAdapter);

        // progressView was created in onCreate and is added only when it has no parent, since
        // Android throws when a view that already has a parent is added again.
        if (progressView != null && progressView.getParent() == null) {
            ((RelativeLayout) view).addView(progressView);
        }

        View targetView = view.findViewById(R.id.tab_message_message);
        messageBadgeView = new BadgeView(getContext(), targetView);
        messageBadgeView.setBadgeMargin((int) Utils.pxFromDp(getContext(), 5), 0);
        messageBadgeView.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);

        targetView = view.findViewById(R.id.tab_message_comment);
        commentBadgeView = new BadgeView(getContext(), targetView);
        commentBadgeView.setBadgeMargin((int) Utils.pxFromDp(getContext(), 5), 0);
        commentBadgeView.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);

        // The test passes whenever either static list is non-null. The focus call then loads the
        // adapter with the current feed and places the indicator; focusComment also schedules its
        // mark-read pass.
        if (messageList != null || commentList != null) {
            updateBadge();
            if (showMessage) {
                focusMessage();
            } else {
                focusComment();
            }
        }

        view.findViewById(R.id.tab_message_write_message).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeMessage();
            }
        });

        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the extra yields -1, which the range check rejects. Only an
                // index inside messageList leads to a redraw.
                int messageIndex = intent.getIntExtra("message_index", -1);
                Log.d("xxx", "Broadcast onReceive " + messageIndex);
                if (messageIndex >=0 && messageIndex < messageList.size()) {
                    UserMessage message = messageList.get(messageIndex);

                    // Matches by id, by user id or by group id. A user or group is compared only
                    // when the list entry has the same kind of partner as the chat.
                    if (currentChatMessage != null &&
                            (currentChatMessage.id == message.id ||
                                    (currentChatMessage.user != null && message.user != null && currentChatMessage.user.userid == message.user.userid) ||
                                    ((currentChatMessage.group != null) && (message.group != null) && (currentChatMessage.group.id == message.group.id))
                            )) {
                        Log.d("xxx", "onReceive chat window active, no message table update");
                        // ChatActivity is active when the message arrives
                        // no message table update required.
                    } else {
                        Log.d("xxx", "onReceive Update message table");
                        updateBadge();
                        messageTableAdapter.notifyDataSetChanged();
                    }
                }
            }
        };
        // Both receivers are registered on every view creation. The message receiver is unregistered
        // with the view; the wake-up receiver of an earlier view is dropped first, the last in onDetach.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(messageReceiver, new IntentFilter("inter-websocket-message"));

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(wakeupReceiver);
        wakeupReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("xxx", "wake up - refreshMessage");
                // Each wake-up notification triggers a full refresh, still subject to the
                // refreshInProgress guard.
                refreshMessage();
            }
        };
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(wakeupReceiver, new IntentFilter("application-wakeup-notification"));

        return view;
    }

    /**
     * Forwards the URI to the host activity, and does nothing once onDetach has cleared the
     * listener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Throws when the host activity does not implement OnFragmentInteractionListener, so a wrong
     * host fails as soon as it attaches.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Unregisters both receivers and drops every reference the fragment holds to its host and to
     * the receivers.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(messageReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(wakeupReceiver);
        mListener = null;
        messageReceiver = null;
        wakeupReceiver = null;
    }

    /**
     * The indicator is moved only when needed: it is removed from the comment container only if
     * found there and added to the message container only if absent. Adding a view that already
     * has a parent would throw. Then the conversation feed is shown with chevrons.
     */
    private void focusMessage() {
        if (commentContainer.findViewById(R.id.tab_message_type_indicator) != null) {
            commentContainer.removeView(msgTypeIndicatorView);
        }
        if (messageContainer.findViewById(R.id.tab_message_type_indicator) == null) {
            messageContainer.addView(msgTypeIndicatorView);
        }
        showMessage = true;
        messageTableAdapter.setHideChevron(false);
        messageTableAdapter.updateData(messageList);
    } // focusMessage

    /**
     * Shows the comment feed without chevrons and schedules a pass that marks every unread comment
     * read on the server, one request per comment.
     */
    private void focusComment() {
        if (messageContainer.findViewById(R.id.tab_message_type_indicator) != null) {
            messageContainer.removeView(msgTypeIndicatorView);
        }
        if (commentContainer.findViewById(R.id.tab_message_type_indicator) == null) {
            commentContainer.addView(msgTypeIndicatorView);
        }
        showMessage = false;
        messageTableAdapter.setHideChevron(true);
        messageTableAdapter.updateData(commentList);

        // Mark all comments as read
        DelayedTask delayedTask = new DelayedTask(5000, new DelayedTask.TaskListener() {
            @Override
            public void onFinished() {
                // The loop reads commentList when the delay ends, not when the tab was chosen, so
                // a refresh in between changes which rows are processed. A row is shaded as read
                // in the adapter only if the comment feed is still shown, but the server request
                // is sent either way.
                for (int i = 0; i < commentList.size(); i++) {
                    UserMessage c = commentList.get(i);

                    if (c.read == false) {
                        if (showMessage == false) {
                            messageTableAdapter.markMessageRead(i);
                        }

                        MessageActionTask actionTask = new MessageActionTask(getContext(),
                                new MessageActionTask.TaskListener() {
                                    @Override
                                    public void onSuccess() {
                                        // Each confirmed request lowers both the comment counter
                                        // and the total by one, then redraws the tab badges and
                                        // the main badge.
                                        Globals.unreadCommentCount--;
                                        Globals.unreadMessageCount--;
                                        updateBadge();
                                        MainTabFragmentActivity.displayMessageBadge();
                                    }

                                    @Override
                                    public void onFailure() {

                                    }
                                });
                        actionTask.setMsgId(c.id);
                        actionTask.setFromUserid(c.getDisplayUserid());
                        if (c.media != null) {
                            actionTask.setMediaId(c.media.id);
                        }
                        actionTask.setAction(MessageActionTask.ActionType.read);
                        actionTask.setMessageType(c.type);
                        actionTask.execute((Void) null);
                    }
                }
            }
        }); // DelayedTask
        delayedTask.execute((Void) null);
    } // focusComment

    /**
     * The tab buttons switch only when the other feed is showing, so a repeated tap neither
     * reloads the list nor schedules another mark-read pass.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tab_message_message:
                if (showMessage == false) {
                    focusMessage();
                }
                break;

            case R.id.tab_message_comment:
                if (showMessage == true) {
                    focusComment();
                }
                break;

            case R.id.message_cell_profile_image:
                viewUser(view);
                break;
            case R.id.message_cell_imageview:
                viewMedia(view);
                break;

            case R.id.message_cell_follow:
                handleFollow(view);
                break;
            default:
                break;
        } // switch
    } // onClick

    /**
     * The view's tag holds the row position. For a Follow row, the current user follows the
     * message's user; for a FollowRequest row the direction is reversed, with the other user as
     * sender and the current user as target. Other types leave both ids unset. The button is
     * hidden before the request is sent.
     */
    private void handleFollow(View view) {
        final int index = (int) view.getTag();
        final UserMessage message =  (UserMessage)
                messageTableAdapter.getItem(index);

        FollowUserTask followUserTask = new FollowUserTask(getContext());
        if (message.type == UserMessage.MessageType.Follow) {
            followUserTask.setFromUserid(Globals.USER.userid);
            followUserTask.setToUserid(message.user.userid);
        } else if (message.type == UserMessage.MessageType.FollowRequest) {
            followUserTask.setToUserid(Globals.USER.userid);
            followUserTask.setFromUserid(message.user.userid);
        }
        view.setVisibility(View.INVISIBLE);
        followUserTask.setListener(new FollowUserTask.TaskListener() {
            @Override
            public void onSuccess() {
                // The row is read again at the same position and updated only if it still holds
                // the same message id, because a refresh or a delete during the request can shift
                // the rows.
                UserMessage msg = (UserMessage) messageTableAdapter.getItem(index);
                if (msg != null) {
                    if (msg.id == message.id) {
                        msg.user.followed = true;
                        Globals.USER.followingCount++;
                    }
                }
            }

            @Override
            public void onFailure() {

            }
        });
        followUserTask.execute((Void) null);
    } // handleFollow

    /**
     * A user takes precedence over a group. A group opens GroupEditActivity for a result, using
     * the request code MESSSAGE_GROUP_CODE.
     */
    private void viewUser(View view) {
        final int index = (int) view.getTag();
        final UserMessage message =  (UserMessage)
                messageTableAdapter.getItem(index);

        if (message.user != null) {
            Intent intent = new Intent(getContext(), ProfileViewActivity.class);
            intent.putExtra("userid", message.getDisplayUserid());
            startActivity(intent);
        } else if (message.group != null) {
            Intent intent = new Intent(getContext(), GroupEditActivity.class);
            intent.putExtra("group", (Parcelable) message.group);
            startActivityForResult(intent, MESSSAGE_GROUP_CODE);
        }
    }

    /**
     * Opens the photo only when the row, its media and a media id of 0 or more are all present;
     * otherwise the tap does nothing.
     */
    private void viewMedia(View view) {
        final int index = (int) view.getTag();
        final UserMessage message =  (UserMessage)
                messageTableAdapter.getItem(index);

        if (message != null && message.media != null && message.media.id >=0) {
            Intent intent = new Intent(getContext(), PhotoDetailViewActivity.class);
            intent.putExtra("media_id", message.media.id);
            startActivity(intent);
        }
    }

    /**
     * Dispatches on the row's type. A MediaLike row opens the user list with user_type 1 for that
     * media, and comment or mention rows open the comment screen with the media id and its owner
     * id. Both branches need message.media to be non-null. Other types ignore the tap.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        UserMessage message = (UserMessage) messageTableAdapter.getItem(i);
        switch (message.type) {
            case MediaLike:
                Intent intent1 = new Intent(getContext(), UserViewActivity.class);
                intent1.putExtra("user_type", 1);
                intent1.putExtra("media_id", message.media.id);
                startActivity(intent1);
                break;
            case MediaComment:
            case MediaMention:
                Intent intent = new Intent(getContext(), CommentViewActivity.class);
                intent.putExtra("media_id", message.media.id);
                intent.putExtra("media_userid", message.media.userid);
                startActivityForResult(intent, 0);
                break;
            case Direct:
            case Group:
                // An unread row is marked read before the chat opens. currentChatMessage stays set
                // until MESSSAGE_CHAT_CODE returns, which suppresses unread bumps for this conversation.
                if (!message.read) {
                    readMessage(message, i);
                }

                currentChatMessage = message;
                intent = new Intent(getContext(), ChatActivity.class);
                intent.putExtra("message", (Parcelable) message);
                intent.putExtra("group", message.type == UserMessage.MessageType.Group);
                startActivityForResult(intent, MESSSAGE_CHAT_CODE);

                break;
            default:
                break;
        } // switch
    } // onItemClick

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Remembers the position and opens the action dialog with this fragment as its target, so
        // its choice comes back to onActivityResult under MESSAGE_ACTION_CODE. Returning true
        // consumes the long press, so onItemClick does not also fire.
        currentMessageIndex = i;
        MessageActionDialog messageActionDialog = new MessageActionDialog();
        messageActionDialog.setTargetFragment(this, MESSAGE_ACTION_CODE);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        messageActionDialog.show(fm, "message_action_dialog");
        return true;
    }

    /**
     * Marks the row read locally and in the adapter at once, before the server answers. The
     * counters are lowered only when the request succeeds.
     */
    private void readMessage(UserMessage message, int messageIndex) {
        // The feed is captured now, so the decrement goes to the counter of the feed that was
        // shown at read time, even if the user switches tabs before the reply.
        final boolean localShowMessage = showMessage;
        message.read = true;
        messageTableAdapter.markMessageRead(messageIndex);

        MessageActionTask actionTask = new MessageActionTask(getContext(), new MessageActionTask.TaskListener() {
            @Override
            public void onSuccess() {
                if (localShowMessage) {
                    Globals.unreadDirectCount--;
                } else {
                    Globals.unreadCommentCount--;
                }
                Globals.unreadMessageCount--;
                updateBadge();
                MainTabFragmentActivity.displayMessageBadge();
            }

            @Override
            public void onFailure() {

            }
        });
        actionTask.setMsgId(message.id);
        actionTask.setFromUserid(message.getDisplayUserid());
        if (message.media != null) {
            actionTask.setMediaId(message.media.id);
        }
        actionTask.setAction(MessageActionTask.ActionType.read);
        actionTask.setMessageType(message.type);
        actionTask.execute((Void) null);
    } // readMessage

    /**
     * For the action dialog, result code 1 marks the remembered row read if it is unread, and
     * result code 2 deletes it. Results from the contact picker open a chat, and a chat result
     * clears currentChatMessage.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MESSAGE_ACTION_CODE) {
            final boolean localShowMessage = showMessage;
            UserMessage message = (UserMessage) messageTableAdapter.getItem(currentMessageIndex);

            switch (resultCode) {
                case 1:
                    if (message.read == false) {
                        readMessage(message, currentMessageIndex);
                    }
                    break;

                case 2:
                    // The read state is captured before the row is removed. Only a row that was
                    // unread lowers the counters once the delete succeeds.
                    final boolean msgRead = message.read;
                    MessageActionTask deleteActionTask = new MessageActionTask(getContext(),
                            new MessageActionTask.TaskListener() {
                                @Override
                                public void onSuccess() {
                                    if (msgRead == false) {
                                        if (localShowMessage) {
                                            Globals.unreadDirectCount--;
                                        } else {
                                            Globals.unreadCommentCount--;
                                        }
                                        Globals.unreadMessageCount--;

                                        updateBadge();
                                        MainTabFragmentActivity.displayMessageBadge();
                                    }
                                }

                                @Override
                                public void onFailure() {

                                }
                            });
                    deleteActionTask.setMsgId(message.id);
                    deleteActionTask.setFromUserid(message.getDisplayUserid());
                    if (message.media != null) {
                        deleteActionTask.setMediaId(message.media.id);
                    }
                    deleteActionTask.setMessageType(message.type);
                    deleteActionTask.setAction(MessageActionTask.ActionType.delete);
                    deleteActionTask.execute((Void) null);

                    // The row leaves the adapter right away, whatever the outcome of the delete
                    // request.
                    messageTableAdapter.deleteMessage(currentMessageIndex);
                    break;
                default:
                    break;
            } // switch
        } else if (requestCode == MESSAGE_WRITE_CODE && data != null) {
            // Only the first chosen contact starts a chat. The message has id and referId -1
            // because no message exists on the server yet. A cancelled picker may return no data.
            ArrayList<ShareContact> selectedUsers =
                    data.getParcelableArrayListExtra("selected_users");
            if (selectedUsers != null && selectedUsers.size() > 0) {
                ShareContact user = selectedUsers.get(0);

                UserMessage message = new UserMessage();
                message.id = -1;
                message.type = user.isGroup ? UserMessage.MessageType.Group : UserMessage.MessageType.Direct;
                message.referId = -1;
                if (user.isGroup) {
                    message.group = new GroupProfile();
                    message.group.id = user.userid;
                    message.group.displayName = user.name;
                } else {
                    message.user = new UserProfile();
                    message.user.userid = user.userid;
                    message.user.displayName = user.name;
                }

                // Marks the new conversation as open before ChatActivity starts, matching what
                // onItemClick does for existing rows.
                currentChatMessage = message;
                Intent intent = new Intent(getContext(), ChatActivity.class);
                intent.putExtra("message", (Parcelable) message);
                startActivityForResult(intent, MESSSAGE_CHAT_CODE);
            }
        } else if (requestCode == MESSSAGE_CHAT_CODE) {
            // Cleared whatever result code the chat returns, so unread counting for that partner
            // resumes.
            currentChatMessage = null;
        }
    } // onActivityResult

    /**
     * Pull-to-refresh takes the same guarded path as the initial and wake-up refreshes.
     */
    @Override
    public void onRefresh() {
        refreshMessage();
    }

    /**
     * Skips when any fetch is running or when the last page finished within
     * CONFIG.MaxTimeBetweenLoad milliseconds. For example, if that limit were 2000 and the last
     * load ended 1500 ms ago, it returns. Otherwise it requests 50 entries starting at
     * nextPageOffset.
     */
    private void loadMoreMessage() {
        if (refreshInProgress) {
            return;
        }
        long t0 = System.currentTimeMillis();
        if ((t0 - lastLoadTime) <= CONFIG.MaxTimeBetweenLoad) {
            return;
        }
        refreshInProgress = true;
        progressView.setVisibility(View.VISIBLE);

        FetchMessageTask fetchMessageTask = new FetchMessageTask(getContext());
        fetchMessageTask.setUserid(Globals.USER.userid);
        fetchMessageTask.setStart(nextPageOffset);
        fetchMessageTask.setCount(50);
        fetchMessageTask.setListener(new FetchMessageTask.TaskListener() {
            @Override
            public void onSuccess(List<UserMessage> messages, List<UserMessage> comments, int unreadMessageCount, int unreadDirect, int unreadComment) {
                progressView.setVisibility(View.INVISIBLE);

                boolean hasData = false;
                if (messages != null) {
                    // Pages are appended to the static lists. The unread counts in this response
                    // are not used, and the swipe spinner is not touched.
                    messageList.addAll(messages);
                    hasData = messages.size() > 0;
                }
                if (comments != null) {
                    commentList.addAll(comments);
                    // Either page having data counts. The offset advances by 50 only when there
                    // is data.
                    hasData = hasData || comments.size() > 0;
                }
                if (hasData) {
                    nextPageOffset += 50;
                }
                // The adapter is reloaded with whichever feed is shown, so appended rows of the
                // other feed appear on the next switch.
                messageTableAdapter.updateData(showMessage ? messageList : commentList);
                refreshInProgress = false;
                // Set on both success and failure, so the throttle also spaces out retries after
                // an error.
                lastLoadTime = System.currentTimeMillis();
            }

            @Override
            public void onFailure() {
                progressView.setVisibility(View.INVISIBLE);
                refreshInProgress = false;
                lastLoadTime = System.currentTimeMillis();
            }
        });

        fetchMessageTask.execute((Void) null);
    }

    /**
     * Starts at 0, so the first load-more always passes the time check.
     */
    private long lastLoadTime = 0;

    /**
     * Only onFling acts. The other gesture callbacks return false or do nothing, and the touch
     * listener ignores the detector's result anyway.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    /**
     * Handles an upward fling, where velocityY is negative, faster than 1000 pixels per second. It
     * loads more only when the last visible row is the adapter's last one; for example, with 50
     * rows, a last visible position of 49 triggers loadMoreMessage.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean result = false;
        int SWIPE_VELOCITY_THRESHOLD = 1000;
        // GestureDetector can pass a null first event, so both events are checked before reading
        // coordinates.
        if (e1 == null || e2 == null) {
            return result;
        }
        float diffY = e2.getY() - e1.getY();
        float diffX = e2.getX() - e1.getX();

        if (velocityY < 0 && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
            int firstVisibleIndex = messageTable.getFirstVisiblePosition();
            int lastVisibleIndex = messageTable.getLastVisiblePosition();
            int totalCount = messageTableAdapter.getCount();
            if (messageTable.getLastVisiblePosition() == messageTableAdapter.getCount() - 1) {
                // We are reaching the end of the list
                // Check if there are previous entries we need to retrieve.
                // Load more.
                loadMoreMessage();
            }
            result = true;
        }

        return result;
    }

    /**
     * Opens the contact picker in return-on-selection mode. The choice arrives in onActivityResult
     * under MESSAGE_WRITE_CODE.
     */
    public void writeMessage() {
        Intent intent = new Intent(getContext(), ShareContactActivity.class);
        intent.putExtra("return_upon_selection", true);
        startActivityForResult(intent, MESSAGE_WRITE_CODE);
    }

    /**
     * Cancels the adapter's pending image requests and unregisters the message receiver with the
     * view. The wake-up receiver stays registered until the next onCreateView replaces it or
     * onDetach removes it.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (messageTableAdapter != null) {
            messageTableAdapter.cancelAllImageRequests();
        }
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(messageReceiver);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {

        /**
         * Called from onButtonPressed with the URI to hand to the host activity.
         */
        void onFragmentInteraction(Uri uri);
    }

}
