/*
 * Turns a list of chat message threads into list-view rows, mixing time-header rows with message
 * rows. setMessageThreads passes the threads to generateTimeline, which puts a header row before
 * any message created more than 3600 seconds after the previous message, and stores the result in
 * timelines. addMessageThread and addGalleryMediaThread append single rows with no header check.
 * getView picks or re-inflates a header or message layout for each row. It hands message rows to
 * displayDirectMessage or displayGroupMessage, chosen by isGroup, and these place text or image
 * bubbles on one side for the current user and on the other side for everyone else.
 */
package com.telrarix.telrarix;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.telrarix.telrarix.Object.Media;
import com.telrarix.telrarix.Object.MessageThread;
import com.telrarix.telrarix.task.FetchingGalleryImageTask;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChatMessageTableAdapter extends BaseAdapter {
    private Context context;
    private View.OnClickListener listener;
    /**
     * Selects both the inflated cell layout and the display path, so it only affects rows drawn
     * after it is set.
     */
    private boolean isGroup = false;


    public ChatMessageTableAdapter(Context context, View.OnClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * A row is either a time header (timestamp above 0, thread left null) or a message row
     * (timestamp 0, thread set). fromGallery is set only by addGalleryMediaThread and routes a
     * non-http media URL to FetchingGalleryImageTask instead of Picasso.
     */
    private class Timeline {
        public boolean fromGallery = false;
        /**
         * Seconds, not milliseconds; getView multiplies by 1000 before building a Date.
         */
        public long timestamp;
        MessageThread thread;
    }

    List<Timeline> timelines = new ArrayList<>();

    @Override
    public int getCount() {
        return (timelines == null) ? 0 : timelines.size();
    }

    /**
     * Replaces every row, headers included; messageThreads must not be null because
     * generateTimeline calls size() on it.
     */
    public void setMessageThreads(List<MessageThread> messageThreads) {
        timelines = generateTimeline(messageThreads);
        notifyDataSetChanged();
    }

    public void setGroup(boolean isGroup) {
        this.isGroup = isGroup;
    }

    /**
     * Appends at the end without comparing times, so no header row is added here even after a long
     * gap.
     */
    public void addMessageThread(MessageThread thread) {
        Timeline timeline = new Timeline();
        timeline.thread = thread;
        timelines.add(timeline);
        notifyDataSetChanged();
    }

    public void addGalleryMediaThread(MessageThread thread) {
        Timeline timeline = new Timeline();
        timeline.fromGallery = true;
        timeline.thread = thread;
        timelines.add(timeline);
        notifyDataSetChanged();
    }

    /**
     * Returns null both for out-of-range positions and for header rows, whose thread is never set.
     */
    public MessageThread getThread(int position) {
        if (position < 0 || position >= timelines.size())
            return null;
        else
            return timelines.get(position).thread;
    }

    /**
     * Unlike getThread there is no bounds check, and the value is the Timeline row, not a
     * MessageThread.
     */
    @Override
    public Object getItem(int position) {
        return timelines.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift whenever generateTimeline inserts header rows.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // A recycled view may hold either layout, so each branch below checks for a view id and
        // re-inflates when the wrong layout came back.
        final Timeline currentTimeline = (Timeline) getItem(position);

        if (view == null) {
            if (currentTimeline.timestamp > 0) {
                // Passing a null parent means the root layout params from the XML are not applied.
                view = LayoutInflater.from(context).inflate(R.layout.chat_message_time_section, null);
            } else {
                view = LayoutInflater.from(context).inflate((isGroup)? R.layout.chat_group_message_cell :R.layout.chat_message_cell, null);
            }
        }

        // A recycled message cell has no section-time view, so a header row needs a fresh header
        // layout.
        if (currentTimeline.timestamp > 0 && view.findViewById(R.id.chat_message_section_time) == null)
            view = LayoutInflater.from(context).inflate(R.layout.chat_message_time_section, null);

        if (currentTimeline.timestamp > 0) {
            TextView sectionTime = (TextView) view.findViewById(R.id.chat_message_section_time);
            DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance();
            // Converts seconds to milliseconds; for example 1500000000 becomes 1500000000000. The
            // format uses the default locale's date and time style.
            sectionTime.setText(dateFormat.format(new Date(currentTimeline.timestamp * 1000)));
        } else {
            // A recycled header view has no image view, so a message row needs a fresh cell
            // layout.
            if (view.findViewById(R.id.chat_message_cell_imageview) == null) {
                view = LayoutInflater.from(context).inflate((isGroup)? R.layout.chat_group_message_cell :R.layout.chat_message_cell, null);
            }
            if (!isGroup)
                displayDirectMessage(view, currentTimeline, position);
            else
                displayGroupMessage(view, currentTimeline, position);
        }

        return view;
    }

    /**
     * Group cells show an avatar beside each bubble, the sender's own avatar for the current user
     * and the other avatar otherwise. The bubble is either an image sized from the media's width
     * and height or a text bubble, and it is placed by rules built fresh on every call.
     */
    private void displayGroupMessage(View view, Timeline currentTimeline, int position) {
        ImageView otherUserImageView = (ImageView) view.findViewById(R.id.chat_message_cell_other_profile_image);
        ImageView myselfImageView = (ImageView) view.findViewById(R.id.chat_message_cell_me_profile_image);
        ImageView imageView = (ImageView) view.findViewById(R.id.chat_message_cell_imageview);
        // The shared click listener receives only the view, so the row position travels in the
        // tag; getThread(position) maps it back to the thread.
        imageView.setTag(position);
        imageView.setOnClickListener(listener);
        TextView textView = (TextView) view.findViewById(R.id.chat_message_cell_message);
        View container = view.findViewById(R.id.chat_message_cell_message_container);

        boolean fromMe = false;
        if (currentTimeline.thread.from == Globals.USER.userid)
            fromMe = true;

        // Loads the sender's profile image into the avatar on the sender's side, falling back to
        // the default drawable when there is no user or the URL is empty.
        if (currentTimeline.thread.user != null && !currentTimeline.thread.user.profileImageUrl.isEmpty()) {
            Picasso.with(context).load(currentTimeline.thread.user.profileImageUrl).into((fromMe)? myselfImageView : otherUserImageView);
        } else {
            Picasso.with(context).load(R.drawable.user_default_profile).into((fromMe)? myselfImageView : otherUserImageView);
        }


        if (currentTimeline.thread.media != null) {
            textView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            // An empty media URL shows the failure icon on a transparent background instead of
            // attempting a load.
            if (currentTimeline.thread.media.url.isEmpty()) {
                imageView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
                Picasso.with(context).load(R.drawable.icon_photo_failed).into(imageView);
            } else {
                // Gallery rows whose URL is not http are loaded by FetchingGalleryImageTask using
                // the known width and height; the bitmap is cleared first so a recycled view does
                // not show the previous image while loading.
                if (currentTimeline.fromGallery && !currentTimeline.thread.media.url.startsWith("http")) {
                    imageView.setBackgroundColor(context.getResources().getColor(R.color.colorExtraLightGray));
                    imageView.setImageBitmap(null);
                    FetchingGalleryImageTask task = new FetchingGalleryImageTask(context, imageView);
                    Media media = new Media();
                    media.url = currentTimeline.thread.media.url;
                    media.imgWidth = currentTimeline.thread.media.width;
                    media.imgHeight = currentTimeline.thread.media.height;
                    task.execute(media);
                } else {
                    imageView.setBackgroundColor(context.getResources().getColor(R.color.colorExtraLightGray));
                    imageView.setImageBitmap(null);
                    Picasso.with(context).load(currentTimeline.thread.media.url).into(imageView);
                }
            }

            // Height over width, left at 1 when either size is 0 or less; for example, 1200 wide
            // by 800 high gives about 0.667.
            float ratio = 1;
            if (currentTimeline.thread.media.height > 0 && currentTimeline.thread.media.width > 0) {
                ratio = (float) currentTimeline.thread.media.height / currentTimeline.thread.media.width;
            }

            // Uses the whole screen's metrics from the system resources, not the size of the list
            // view.
            DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
            int heightInPixels = 0;
            int widthInPixels = 0;
            // Landscape images take 60% of the screen width: on a 1080-pixel-wide screen, 648 wide
            // and 648 × 0.667 ≈ 432 high. Portrait or square images take 60% of the screen height:
            // on a 1920-pixel-high screen, 1152 high, and for 800×1200 (ratio 1.5) 1152 / 1.5 =
            // 768 wide.
            if (currentTimeline.thread.media.width > currentTimeline.thread.media.height) {
                // horizontal phote, use width as standard
                widthInPixels = (int) (displayMetrics.widthPixels * 0.6);
                heightInPixels = (int) (widthInPixels * ratio);
            } else {
                heightInPixels = (int) (displayMetrics.heightPixels * 0.6);
                widthInPixels = (int) (heightInPixels / ratio);
            }

            // New params on every call drop any rules a recycled view carried from the opposite
            // side.
            RelativeLayout.LayoutParams imageLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            RelativeLayout.LayoutParams containerLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            containerLp.bottomMargin = (int) Utils.pxFromDp(context, 5);
            containerLp.topMargin = (int) Utils.pxFromDp(context, 5);

            // With no URL the failure icon keeps its natural size, so the computed size is
            // skipped.
            if (!currentTimeline.thread.media.url.isEmpty()) {
                imageLp.height = heightInPixels;
                imageLp.width = widthInPixels;
            } else {
                imageLp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                imageLp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            // Own images sit left of the user's avatar with a wide 100dp margin on the far side;
            // others' sit right of the other avatar, mirrored.
            if (currentTimeline.thread.from == Globals.USER.userid) {
                otherUserImageView.setVisibility(View.GONE);
                myselfImageView.setVisibility(View.VISIBLE);
                containerLp.addRule(RelativeLayout.START_OF, myselfImageView.getId());
                containerLp.addRule(RelativeLayout.LEFT_OF, myselfImageView.getId());
                containerLp.rightMargin = (int) Utils.pxFromDp(context, 10);
                containerLp.leftMargin = (int) Utils.pxFromDp(context, 100);

                imageLp.addRule(RelativeLayout.ALIGN_PARENT_END);
                imageLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            } else {
                otherUserImageView.setVisibility(View.VISIBLE);
                myselfImageView.setVisibility(View.GONE);
                containerLp.addRule(RelativeLayout.END_OF, otherUserImageView.getId());
                containerLp.addRule(RelativeLayout.RIGHT_OF, otherUserImageView.getId());
                containerLp.leftMargin = (int) Utils.pxFromDp(context, 10);
                containerLp.rightMargin = (int) Utils.pxFromDp(context, 100);

                imageLp.addRule(RelativeLayout.ALIGN_PARENT_START);
                imageLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            }

            container.setLayoutParams(containerLp);
            container.requestLayout();
            imageView.setLayoutParams(imageLp);
            imageView.requestLayout();

        } else {
            imageView.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);

            textView.setText(currentTimeline.thread.message);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            RelativeLayout.LayoutParams containerLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            containerLp.bottomMargin = (int) Utils.pxFromDp(context, 5);
            containerLp.topMargin = (int) Utils.pxFromDp(context, 5);
            if (currentTimeline.thread.from == Globals.USER.userid) {
                // INVISIBLE keeps the hidden avatar's space in the layout, while the media branch
                // above uses GONE and drops it.
                otherUserImageView.setVisibility(View.INVISIBLE);
                myselfImageView.setVisibility(View.VISIBLE);
                containerLp.addRule(RelativeLayout.START_OF, myselfImageView.getId());
                containerLp.addRule(RelativeLayout.LEFT_OF, myselfImageView.getId());

                // Aligning to parent start as well as left of the avatar stretches the container
                // across that span, and the text inside is then pushed to its end.
                containerLp.addRule(RelativeLayout.ALIGN_PARENT_START);
                containerLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                containerLp.rightMargin = (int) Utils.pxFromDp(context, 10);
                containerLp.leftMargin = (int) Utils.pxFromDp(context, 100);

                lp.addRule(RelativeLayout.ALIGN_PARENT_END);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                // Own text uses the transparent bubble and others' text the light gray one; the
                // recycled view's background is overwritten either way.
                textView.setBackground(context.getResources().getDrawable(R.drawable.rounded_transparent_shape));

            } else {
                otherUserImageView.setVisibility(View.VISIBLE);
                myselfImageView.setVisibility(View.INVISIBLE);
                containerLp.addRule(RelativeLayout.END_OF, otherUserImageView.getId());
                containerLp.addRule(RelativeLayout.RIGHT_OF, otherUserImageView.getId());


                // Mirrors the own-message case: the container spans from the other avatar to
                // parent end, and the text is pinned to its start.
                containerLp.addRule(RelativeLayout.ALIGN_PARENT_END);
                containerLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                containerLp.leftMargin = (int) Utils.pxFromDp(context, 10);
                containerLp.rightMargin = (int) Utils.pxFromDp(context, 100);

                lp.addRule(RelativeLayout.ALIGN_PARENT_START);
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                textView.setBackground(context.getResources().getDrawable(R.drawable.rounded_lightgray_shape));
            }

            container.setLayoutParams(containerLp);
            container.requestLayout();
            textView.setLayoutParams(lp);
            textView.requestLayout();
        }

    }

    /**
     * Direct cells have no avatars; own bubbles align to parent end and others' to parent start,
     * with 20dp on the near edge and 100dp on the far edge. Image sizing and loading follow the
     * same rules as the group path.
     */
    private void displayDirectMessage(View view, Timeline currentTimeline, int position) {
        ImageView imageView = (ImageView) view.findViewById(R.id.chat_message_cell_imageview);
        imageView.setTag(position);
        imageView.setOnClickListener(listener);
        TextView textView = (TextView) view.findViewById(R.id.chat_message_cell_message);
        View container = view.findViewById(R.id.chat_message_cell_message_container);

        if (currentTimeline.thread.media != null) {
            textView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            if (currentTimeline.thread.media.url.isEmpty()) {
                imageView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
                Picasso.with(context).load(R.drawable.icon_photo_failed).into(imageView);
            } else {
                if (currentTimeline.fromGallery && !currentTimeline.thread.media.url.startsWith("http")) {
                    imageView.setBackgroundColor(context.getResources().getColor(R.color.colorExtraLightGray));
                    imageView.setImageBitmap(null);
                    FetchingGalleryImageTask task = new FetchingGalleryImageTask(context, imageView);
                    Media media = new Media();
                    media.url = currentTimeline.thread.media.url;
                    media.imgWidth = currentTimeline.thread.media.width;
                    media.imgHeight = currentTimeline.thread.media.height;
                    task.execute(media);
                } else {
                    imageView.setBackgroundColor(context.getResources().getColor(R.color.colorExtraLightGray));
                    imageView.setImageBitmap(null);
                    Picasso.with(context).load(currentTimeline.thread.media.url).into(imageView);
                }
            }

            float ratio = 1;
            if (currentTimeline.thread.media.height > 0 && currentTimeline.thread.media.width > 0) {
                ratio = (float) currentTimeline.thread.media.height / currentTimeline.thread.media.width;
            }

            DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
            int heightInPixels = 0;
            int widthInPixels = 0;
            if (currentTimeline.thread.media.width > currentTimeline.thread.media.height) {
                // horizontal phote, use width as standard
                widthInPixels = (int) (displayMetrics.widthPixels * 0.6);
                heightInPixels = (int) (widthInPixels * ratio);
            } else {
                heightInPixels = (int) (displayMetrics.heightPixels * 0.6);
                widthInPixels = (int) (heightInPixels / ratio);
            }

            RelativeLayout.LayoutParams imageLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            RelativeLayout.LayoutParams containerLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            containerLp.bottomMargin = (int) Utils.pxFromDp(context, 5);
            containerLp.topMargin = (int) Utils.pxFromDp(context, 5);

            // There is no else here because imageLp already starts at WRAP_CONTENT, so an empty
            // URL gives the same result as in the group path.
            if (!currentTimeline.thread.media.url.isEmpty()) {
                imageLp.height = heightInPixels;
                imageLp.width = widthInPixels;
            }

            if (currentTimeline.thread.from == Globals.USER.userid) {
                containerLp.addRule(RelativeLayout.ALIGN_PARENT_END);
                containerLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                imageLp.addRule(RelativeLayout.ALIGN_PARENT_END);
                imageLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                containerLp.rightMargin = (int) Utils.pxFromDp(context, 20);
                containerLp.leftMargin = (int) Utils.pxFromDp(context, 100);
            } else {
                containerLp.addRule(RelativeLayout.ALIGN_PARENT_START);
                containerLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                imageLp.addRule(RelativeLayout.ALIGN_PARENT_START);
                imageLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                containerLp.leftMargin = (int) Utils.pxFromDp(context, 20);
                containerLp.rightMargin = (int) Utils.pxFromDp(context, 100);
            }

            container.setLayoutParams(containerLp);
            container.requestLayout();
            imageView.setLayoutParams(imageLp);
            imageView.requestLayout();
        } else {
            imageView.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);

            // Text rows take the message field, while media rows above ignore it.
            textView.setText(currentTimeline.thread.message);
            RelativeLayout.LayoutParams containerLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            containerLp.bottomMargin = (int) Utils.pxFromDp(context, 5);
            containerLp.topMargin = (int) Utils.pxFromDp(context, 5);
            if (currentTimeline.thread.from == Globals.USER.userid) {
                containerLp.addRule(RelativeLayout.ALIGN_PARENT_END);
                containerLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_END);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                containerLp.rightMargin = (int) Utils.pxFromDp(context, 20);
                containerLp.leftMargin = (int) Utils.pxFromDp(context, 100);

                textView.setBackground(context.getResources().getDrawable(R.drawable.rounded_transparent_shape));
            } else {
                containerLp.addRule(RelativeLayout.ALIGN_PARENT_START);
                containerLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_START);
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                containerLp.leftMargin = (int) Utils.pxFromDp(context, 20);
                containerLp.rightMargin = (int) Utils.pxFromDp(context, 100);
                textView.setBackground(context.getResources().getDrawable(R.drawable.rounded_lightgray_shape));
            }

            container.setLayoutParams(containerLp);
            container.requestLayout();
            textView.setLayoutParams(lp);
            textView.requestLayout();
        }
    }

    /**
     * Each header's timestamp is the created value of the message that follows it.
     */
    private List<Timeline> generateTimeline(List<MessageThread> messageThreads) {
        // convert messageThreads to timelines, each of the timeline that has different time should be rendered in different view.
        long timestamp = 0;
        // The extra 10 only sets the starting capacity; the list still grows if more than 10
        // headers are needed.
        List<Timeline> timelines = new ArrayList<>(messageThreads.size() + 10);
        for (MessageThread thread : messageThreads) {
            // Compared with the previous message, not the previous header. With created values
            // 10000, 12000 and 16000, the first row gets a header (10000 − 0 > 3600), 12000 does
            // not (gap 2000) and 16000 does (gap 4000), giving header, message, message, header,
            // message. A first message created at 3600 or earlier gets no header.
            if ((thread.created - timestamp) > 3600) {  // more than 1 hour, add a timestamp row
                Timeline section = new Timeline();
                section.timestamp = thread.created;
                timelines.add(section);
            }

            Timeline chatText = new Timeline();
            chatText.thread = thread;
            timelines.add(chatText);
            timestamp = thread.created;
        }
        return timelines;
    }



}
