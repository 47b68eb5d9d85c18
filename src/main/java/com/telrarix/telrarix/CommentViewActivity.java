/*
 * Shows the comments on one media item, lets the user post, reply to and delete comments, and
 * reports back to the caller how many comments were added or removed. onCreate reads the media id,
 * owner id and caller's cell index from the Intent, then fills a CommentViewAdapter from
 * FetchMediaCommentTask. Posting and deleting update the adapter at once and then run a server
 * task whose callback confirms or undoes the change. commentDeltaCount is the shared net tally;
 * goBack returns it with the cell index as the result. Typing '@' opens UserSelectionActivity, and
 * its result is appended as a mention.
 */
package com.telrarix.telrarix;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telrarix.telrarix.Object.CommentUser;
import com.telrarix.telrarix.Object.UserProfile;
import com.telrarix.telrarix.task.CommentMediaTask;
import com.telrarix.telrarix.task.DeleteMediaCommentTask;
import com.telrarix.telrarix.task.FetchMediaCommentTask;
import com.telrarix.telrarix.task.RemoteFetchTask;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class CommentViewActivity extends AppCompatActivity implements TextView.OnEditorActionListener, View.OnClickListener, TextWatcher {

    /**
     * Request code that onActivityResult matches to recognise the user picker's result.
     */
    private static final int USER_SELECTION_CODE = 1000;

    private CommentViewAdapter commentViewAdapter;
    /**
     * Stays -1 when the Intent has no "media_id" extra, and then no comments are fetched.
     */
    private int mediaId = -1;
    private int mediaUserid = -1;
    private RelativeLayout progressView = null;
    private ListView commentTable = null;
    /**
     * Net number of comments added minus removed here; e.g. post two and delete one successfully
     * and the caller gets 1.
     */
    private int commentDeltaCount = 0;
    /**
     * Taken from the caller's "cell_index" extra and handed back unchanged in goBack so the caller
     * knows which of its cells to update.
     */
    private int commentCellIndex = -1;

    public CommentViewActivity() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_comment_view);

        Utils.setupStatusBar(this);

        View sendButton = findViewById(R.id.comment_view_send);
        if (sendButton != null) {
            sendButton.setOnClickListener(this);
        }

        // The spinner is added to the root layout and brought to front so it covers the list until
        // the fetch succeeds.
        ViewGroup viewGrp = ((ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0));
        progressView = Utils.createProgressView(getApplicationContext());
        viewGrp.addView(progressView);
        viewGrp.bringChildToFront(progressView);

        EditText editText = (EditText)findViewById(R.id.comment_view_text_field);
        editText.addTextChangedListener(this);
        editText.setOnEditorActionListener(this);

        commentTable = (ListView)findViewById(R.id.comment_view_table);

        // The activity is the adapter's click listener, so row buttons and profile images land in
        // onClick with their position as the tag.
        commentViewAdapter = new CommentViewAdapter(getApplicationContext(), this);
        commentTable.setAdapter(commentViewAdapter);

        mediaUserid = getIntent().getIntExtra("media_userid", -1);
        mediaId = getIntent().getIntExtra("media_id", -1);
        commentCellIndex = getIntent().getIntExtra("cell_index", -1);

        if (mediaId > 0) {
            FetchMediaCommentTask commentTask = new FetchMediaCommentTask(getApplicationContext());
            commentTask.setMediaId(mediaId);
            commentTask.setListener(new FetchMediaCommentTask.TaskListener() {
                @Override
                public void onSuccess(List<CommentUser> commentUsers) {
                    if (progressView != null) {
                        progressView.setVisibility(View.INVISIBLE);
                    }

                    commentViewAdapter.updateData(commentUsers);
                    // Scrolling to getCount() moves to the end of the list, where the newest
                    // comments are.
                    commentTable.smoothScrollToPosition(commentViewAdapter.getCount());
                }

                @Override
                public void onFailure() {
                }
            });

            commentTask.execute((Void)null);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the keyboard's send action posts; returning false leaves the editor's default
        // handling in place.
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            sendComment();
        }

        return false;
    }

    public void goBack(View v) {
        // Hides the keyboard before closing.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        Intent intent = new Intent();
        intent.putExtra("comment_delta_count", commentDeltaCount);
        intent.putExtra("cell_index", commentCellIndex);

        // When this activity is hosted inside a parent activity, the result must be set on the
        // parent for the caller to receive it.
        if (getParent() == null) {
            setResult(RESULT_OK, intent);
        } else {
            getParent().setResult(RESULT_OK, intent);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        goBack(null);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.comment_view_send:
                sendComment();
                break;
            case R.id.comment_view_cell_profile:
                viewUser(v);
                break;
            case R.id.comment_view_cell_delete:
                deleteComment(v);
                break;
            case R.id.comment_view_cell_reply:
                // The tag is the row position set in CommentViewAdapter.setupButtonClickListener.
                int commentIndex = (Integer)v.getTag();
                CommentUser commentUser = (CommentUser)commentViewAdapter.getItem(commentIndex);
                EditText editText = (EditText)findViewById(R.id.comment_view_text_field);
                // Replaces the field with "@name " and puts the cursor at the end. Because the
                // text ends in a space, onTextChanged does not open the user picker here.
                editText.setText("@" + commentUser.userName + " ");
                editText.setSelection(editText.getText().length());
                break;
        }
    }

    private void viewUser(View v) {
        int index = (Integer)v.getTag();
        Intent intent = new Intent(getBaseContext(), ProfileViewActivity.class);

        CommentUser commentUser = (CommentUser)commentViewAdapter.getItem(index);
        intent.putExtra("userid", commentUser.userid);

        startActivity(intent);
    }

    private void deleteComment(View v) {
        // Index comes from the tag the adapter gave this cell for its current position.
        int index = (Integer)v.getTag();
        CommentUser commentUser = (CommentUser)commentViewAdapter.getItem(index);

        // The row is removed locally at once, without waiting for the server. commentDeltaCount goes
        // down only on success, so a failed delete still hides the row but leaves the count
        // unchanged, and the user is told.
        DeleteMediaCommentTask deleteMediaCommentTask = new DeleteMediaCommentTask(getApplicationContext());
        deleteMediaCommentTask.setMediaId(mediaId);
        deleteMediaCommentTask.setCommentId(commentUser.id);
        deleteMediaCommentTask.setBasicTaskListener(new RemoteFetchTask.BasicTaskListener() {
            @Override
            public void onSuccess(int code) {
                --commentDeltaCount;
            }

            @Override
            public void onFailure(int code) {
                Toast.makeText(getApplicationContext(), R.string.comment_delete_error, Toast.LENGTH_SHORT).show();
            }
        });

        deleteMediaCommentTask.execute((Void)null);

        // deleteComment ignores an index outside the list.
        commentViewAdapter.deleteComment(index);
    }

    private void sendComment() {
        int msgLen = 0;
        EditText editText;
        String msg;

        editText = (EditText)findViewById(R.id.comment_view_text_field);
        // Length is measured in UTF-8 bytes after trimming, so the limit of 511 is on bytes, not
        // characters: 200 three-byte characters make 600 bytes and are rejected.
        msg = editText.getText().toString().trim();
        try {
            msgLen = msg.getBytes("UTF-8").length;
        } catch (UnsupportedEncodingException e) {
            // If the byte count cannot be taken, 512 forces the too-long path so nothing is sent.
            msgLen = 512;
        }

        if (msgLen > 511) {
            Toast.makeText(getApplicationContext(), R.string.message_exceed_max_error, Toast.LENGTH_SHORT).show();
        } else if (msgLen == 0) {
            return;
        } else {
            // Builds a local row from the signed-in user so the comment shows before the server
            // answers; its id is set only in onSuccess.
            CommentUser commentUser = new CommentUser();
            commentUser.userid = Globals.USER.userid;
            commentUser.profileImageUrl = Globals.USER.profileImageUrl;
            commentUser.date = System.currentTimeMillis() / 1000L;
            commentUser.displayName = Globals.USER.displayName;
            commentUser.comment = msg;
            commentUser.userName = Globals.USER.username;
            commentUser.when = getString(R.string.just_now);

            commentViewAdapter.addComment(commentUser);
            editText.setText("");
            editText.setSelection(0);

            // The new comment is the last row. A delete made before the reply shifts it, so the
            // callback looks it up again.
            final int latestCommentIndex = commentViewAdapter.getCount() - 1;
            // Hides delete and reply on the cell at the last visible position so the pending row
            // cannot be deleted or replied to before it has a server id.
            int firstItemIndex = commentTable.getFirstVisiblePosition();
            int lastItemIndex = commentTable.getLastVisiblePosition();
            int childIndex = lastItemIndex - firstItemIndex;
            View cell = commentTable.getChildAt(childIndex);
            if (cell != null) {
                View button = cell.findViewById(R.id.comment_view_cell_delete);
                if (button != null) {
                    button.setVisibility(View.INVISIBLE);
                }
                button = cell.findViewById(R.id.comment_view_cell_reply);
                if (button != null) {
                    button.setVisibility(View.INVISIBLE);
                }
            }

            CommentMediaTask commentMediaTask = new CommentMediaTask(getApplicationContext());
            commentMediaTask.setMediaId(mediaId);
            commentMediaTask.setMediaUserid(mediaUserid);
            commentMediaTask.setComment(msg);
            commentMediaTask.setListener(new CommentMediaTask.TaskListener() {
                @Override
                public void onSuccess(int commentId) {
                    commentUser.id = commentId;
                    // Search backward from the remembered index by identity; e.g. saved index 5, a
                    // row above deleted, count now 5, so the search starts at 4 and finds the row
                    // there.
                    int commentIndex = Math.min(latestCommentIndex, commentViewAdapter.getCount() - 1);
                    while (commentIndex >= 0 && commentViewAdapter.getItem(commentIndex) != commentUser) {
                        --commentIndex;
                    }

                    int firstItemIndex = commentTable.getFirstVisiblePosition();
                    int lastItemIndex = commentTable.getLastVisiblePosition();
                    // Off-screen rows need no change here; getView sets their buttons from the id
                    // when they next appear.
                    if (commentIndex < firstItemIndex || commentIndex > lastItemIndex) {
                        return;
                    }
                    int childIndex = commentIndex - firstItemIndex;
                    View cell = commentTable.getChildAt(childIndex);
                    if (cell != null) {
                        View button = cell.findViewById(R.id.comment_view_cell_delete);
                        if (button != null) {
                            button.setVisibility(View.VISIBLE);
                        }
                        button = cell.findViewById(R.id.comment_view_cell_reply);
                        if (button != null) {
                            button.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onFailure() {
                    // The comment was never posted, so its row goes and the user is told.
                    int commentIndex = Math.min(latestCommentIndex, commentViewAdapter.getCount() - 1);
                    // If the row was already removed the search ends at -1, which deleteComment
                    // ignores.
                    while (commentIndex >= 0 && commentViewAdapter.getItem(commentIndex) != commentUser) {
                        --commentIndex;
                    }
                    commentViewAdapter.deleteComment(commentIndex);
                    // Undoes the increment made when the post was sent.
                    --commentDeltaCount;
                    Toast.makeText(getApplicationContext(), R.string.comment_error, Toast.LENGTH_SHORT).show();
                }
            });

            commentMediaTask.execute((Void)null);
            // Counted when the post is sent, so leaving before the reply still counts it. A failed
            // post takes it back.
            commentDeltaCount++;
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // before == 0 means text was only inserted, so deleting back to an '@' does not reopen the
        // picker; typing "hi @" does.
        if (before == 0) {
            if (s.length() >= 1 && s.charAt(s.length() - 1) == '@') {
                Intent intent = new Intent(getApplicationContext(), UserSelectionActivity.class);
                startActivityForResult(intent, USER_SELECTION_CODE);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A picker that ends without a result Intent adds nothing.
        if (requestCode == USER_SELECTION_CODE && data != null) {
            UserProfile selectedUser = data.getParcelableExtra("user");
            if (selectedUser != null) {
                EditText editText = (EditText)findViewById(R.id.comment_view_text_field);

                // The '@' is already in the field, so only the name and a space are appended.
                editText.append(selectedUser.username + " ");
                editText.setSelection(editText.length());

                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                // Brings the keyboard back after returning from the picker.
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        }
    }
}
