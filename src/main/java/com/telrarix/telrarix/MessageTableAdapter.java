package com.telrarix.telrarix;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.telrarix.telrarix.Object.UserMessage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * List adapter for message rows, each with a profile image, text, optional media thumbnail, read
 * marker and follow/accept button.
 */
public class MessageTableAdapter extends BaseAdapter {
    private boolean hideChevron = false;
    private Context context;
    private View.OnClickListener listener;
    private List<UserMessage> messageList;
    /**
     * Weak so the adapter does not keep the list view alive; every use checks for null.
     */
    private WeakReference<ListView> listViewRef;

    public MessageTableAdapter(Context context, View.OnClickListener listener, ListView messageTable) {
        this.context = context;
        this.listener = listener;
        listViewRef = new WeakReference<>(messageTable);
        messageList = new ArrayList<>();
    }

    public void setHideChevron(boolean hide) {
        this.hideChevron = hide;
    }

    /**
     * Null input is ignored and keeps the current data. The given list is stored as is, so later
     * appends and deletes change the caller's list.
     */
    public void updateData(List<UserMessage> data) {
        if (data != null) {
            this.messageList = data;
            super.notifyDataSetChanged();
        }
    }

    public void appendData(List<UserMessage> data) {
        this.messageList.addAll(data);
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return messageList.size();
    }

    @Override
    public Object getItem(int position) {
        return messageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so ids shift after deleteMessage.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        if (rowView == null) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = mInflater.inflate(R.layout.message_table_cell, null);
        }

        UserMessage userMessage = (UserMessage)getItem(position);
        // header
        ImageView imageView = (ImageView)rowView.findViewById(R.id.message_cell_profile_image);
        imageView.setOnClickListener(listener);
        // Click targets carry the row position as their tag so the shared listener can tell which
        // row was tapped; it is reset on each bind because rows are recycled.
        imageView.setTag(position);

        String displayProfileUrl = userMessage.getDisplayUserProfileUrl();
        if (!displayProfileUrl.isEmpty()) {
            Picasso.with(context).load(displayProfileUrl).into(imageView);
        } else {
            Picasso.with(context).load(R.drawable.user_default_profile).into(imageView);
        }

        // body
        TextView textView = (TextView)rowView.findViewById(R.id.message_cell_message_text);
        textView.setText(Html.fromHtml(userMessage.renderedMessage));

        // footer
        ImageView chevronView = (ImageView)rowView.findViewById(R.id.message_cell_chevron);
        chevronView.setVisibility(hideChevron ? View.INVISIBLE: View.VISIBLE);
        // A recycled row may carry the rules of a thumbnail or button, so the text is put back
        // left of the chevron as in the layout before they are added again.
        RelativeLayout.LayoutParams textLp = (RelativeLayout.LayoutParams)textView.getLayoutParams();
        textLp.addRule(RelativeLayout.LEFT_OF, chevronView.getId());
        textLp.addRule(RelativeLayout.START_OF, chevronView.getId());

        imageView = (ImageView)rowView.findViewById(R.id.message_cell_imageview);
        imageView.setTag(position);
        imageView.setOnClickListener(listener);
        if (userMessage.media != null && !userMessage.media.url.isEmpty()) {
            // The text is laid out to the left of the thumbnail or button so they do not overlap.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)textView.getLayoutParams();
            lp.addRule(RelativeLayout.LEFT_OF, imageView.getId());
            lp.addRule(RelativeLayout.START_OF, imageView.getId());
            textView.requestLayout();
            imageView.setVisibility(View.VISIBLE);

            // load image
            Picasso.with(context).load(userMessage.media.url).into(imageView);
        } else {
            imageView.setVisibility(View.GONE);
        }

        ImageView readIndicator = (ImageView)rowView.findViewById(R.id.message_cell_read_indicator);
        readIndicator.setVisibility(userMessage.read ? View.INVISIBLE : View.VISIBLE);

        Button followButton = (Button)rowView.findViewById(R.id.message_cell_follow);
        followButton.setTag(position);
        // Reset to invisible on every bind so a recycled row never shows a button left from
        // another message type.
        followButton.setVisibility(View.INVISIBLE);
        followButton.setOnClickListener(listener);

        if (userMessage.type == UserMessage.MessageType.Follow) {
            if (userMessage.user.followed) {
                // Don't show follow or accept button.
            } else {
                followButton.setVisibility(View.VISIBLE);
                followButton.setText(R.string.follow);

                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)textView.getLayoutParams();
                lp.addRule(RelativeLayout.LEFT_OF, followButton.getId());
                lp.addRule(RelativeLayout.START_OF, followButton.getId());
                textView.requestLayout();
            }
        } else if (userMessage.type == UserMessage.MessageType.FollowRequest) {
            followButton.setVisibility(View.VISIBLE);
            followButton.setText(R.string.action_accept);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)textView.getLayoutParams();
            lp.addRule(RelativeLayout.LEFT_OF, followButton.getId());
            lp.addRule(RelativeLayout.START_OF, followButton.getId());
            textView.requestLayout();
        }

        return rowView;
    }

    public void deleteMessage(int pos) {
        // Out-of-range positions are ignored.
        if (pos < 0 || pos >= messageList.size()) return;
        messageList.remove(pos);
        notifyDataSetChanged();
    }

    /**
     * Updates the model, then patches the visible row directly instead of notifying the whole
     * list, so only the read marker changes. Off-screen rows pick up the flag at their next bind.
     */
    public void markMessageRead(int pos) {
        UserMessage message = (UserMessage)getItem(pos);
        message.read = true;
        ListView listView = listViewRef.get();
        if (listView != null) {
            int firstVisiblePosition = listView.getFirstVisiblePosition();
            int lastVisiblePosition = listView.getLastVisiblePosition();
            if (pos >= firstVisiblePosition && pos <= lastVisiblePosition) {
                // Child views are indexed from the first visible row, so the position is converted
                // to a child index.
                View v = listView.getChildAt(pos - firstVisiblePosition);
                if (v != null) {
                    ImageView iv = (ImageView)v.findViewById(R.id.message_cell_read_indicator);
                    if (iv != null) {
                        iv.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Stops pending thumbnail loads for visible rows only, so images do not arrive in views that
     * are being left.
     */
    public void cancelAllImageRequests() {
        ListView listView = listViewRef.get();
        if (listView != null) {
            for (int i=0; i<listView.getChildCount(); i++) {
                View v = listView.getChildAt(i);
                if (v != null) {
                    ImageView iv = (ImageView)v.findViewById(R.id.message_cell_imageview);
                    if (iv != null && iv.getVisibility() == View.VISIBLE) {
                        Picasso.with(context).cancelRequest(iv);
                    }
                }
            }
        }
    }
}
