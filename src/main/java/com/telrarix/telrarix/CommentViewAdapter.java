/*
 * Binds a list of CommentUser objects to comment rows, each showing the comment, display name,
 * profile image and age. Rows reuse recycled views, and the delete, reply and profile views all
 * send clicks to one listener with the row position as the tag. Delete and reply stay hidden on
 * rows whose id is negative; delete shows only on the signed-in user's own comments.
 */
package com.telrarix.telrarix;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.telrarix.telrarix.Object.CommentUser;

import java.util.ArrayList;
import java.util.List;

public class CommentViewAdapter extends BaseAdapter {

    private Context context;
    private List<CommentUser> commentUsers;
    /**
     * Receives clicks from every row's buttons and profile image.
     */
    View.OnClickListener      listener;

    public CommentViewAdapter(Context context, View.OnClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.commentUsers = new ArrayList<>();
    }

    public void updateData(List<CommentUser> data) {
        // Keeps the given list itself, so later addComment and deleteComment calls change that
        // same list.
        commentUsers = data;
        notifyDataSetChanged();
    }

    public void addComment(CommentUser commentUser) {
        commentUsers.add(commentUser);
        notifyDataSetChanged();
    }

    public void deleteComment(int index) {
        // Out-of-range indexes, including -1 from a failed search, are ignored.
        if (index >= commentUsers.size() || index < 0) {
            return;
        }

        commentUsers.remove(index);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return commentUsers.size();
    }

    @Override
    public Object getItem(int position) {
        return commentUsers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they shift when rows are deleted.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CommentUser commentUser = (CommentUser)getItem(position);

        View myView;

        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so layout params from the cell's root are not applied by
            // the list.
            myView = layoutInflater.inflate(R.layout.activity_comment_view_cell, null);
        } else {
            myView = convertView;
        }
        // Recycled cells must carry the tag of the position they now show
        setupButtonClickListener(myView, position);

        TextView comment = (TextView)myView.findViewById(R.id.comment_view_cell_comment);
        comment.setText(commentUser.comment);

        TextView displayName = (TextView)myView.findViewById(R.id.comment_view_cell_displayname);
        displayName.setText(commentUser.displayName);

        ImageView imageView = (ImageView)myView.findViewById(R.id.comment_view_cell_profile);
        // profileImageUrl must not be null; an empty string loads the default picture.
        if (!commentUser.profileImageUrl.isEmpty()) {
            Picasso.with(context).load(commentUser.profileImageUrl).into(imageView);
        } else {
            Picasso.with(context).load(R.drawable.user_default_profile).into(imageView);
        }

        TextView age = (TextView)myView.findViewById(R.id.comment_view_cell_age);
        age.setText(commentUser.when);

        View button = myView.findViewById(R.id.comment_view_cell_delete);
        View reply = myView.findViewById(R.id.comment_view_cell_reply);
        // A negative id marks a comment without a server id, so neither delete nor reply is
        // offered.
        if (commentUser.id < 0) {
            button.setVisibility(View.INVISIBLE);
            reply.setVisibility(View.INVISIBLE);
        } else {
            // Delete is shown only when the comment's author is the signed-in user; reply is shown
            // for every posted comment.
            int visibility = commentUser.userid == Globals.USER.userid ? View.VISIBLE : View.INVISIBLE;
            button.setVisibility(visibility);
            visibility = View.VISIBLE;
            reply.setVisibility(visibility);
        }

        return myView;
    }

    /**
     * Tags are boxed Integer positions, which the listener casts back with (Integer) v.getTag().
     */
    private void setupButtonClickListener(View myView, int position) {
        int[] viewIds = {
                R.id.comment_view_cell_delete,
                R.id.comment_view_cell_reply
        };

        for (int i = 0; i < viewIds.length; ++i) {
            ImageButton button = (ImageButton)myView.findViewById(viewIds[i]);
            button.setOnClickListener(listener);
            button.setTag(position);
        }

        ImageView imageView = (ImageView)myView.findViewById(R.id.comment_view_cell_profile);
        imageView.setOnClickListener(listener);
        imageView.setTag(position);
    }
}
