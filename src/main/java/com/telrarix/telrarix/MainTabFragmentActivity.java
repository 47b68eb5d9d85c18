package com.telrarix.telrarix;

import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.telrarix.telrarix.Object.UserMessage;
import com.telrarix.telrarix.task.FetchMessageTask;

import java.util.List;

public class MainTabFragmentActivity extends FragmentActivity
        implements TabHomeFragment.OnFragmentInteractionListener,
        TabExploreFragment.OnFragmentInteractionListener,
        TabShareFragment.OnFragmentInteractionListener,
        TabMessageFragment.OnFragmentInteractionListener,
        TabProfileFragment.OnFragmentInteractionListener,
        View.OnClickListener
{
    private FragmentTabHost mTabHost;
    /**
     * Static so the badge can be refreshed from outside this activity; it keeps a view of the last
     * created instance until that instance is destroyed.
     */
    private static TextView messageBadge;
    private static Rect msgTabFrame = new Rect();
    private static Handler handler = new Handler(Looper.getMainLooper());

    private void fetchMessages() {
        FetchMessageTask fetchMessageTask = new FetchMessageTask(getApplicationContext());
        // Requires Globals.USER to be set, otherwise this throws on the userid lookup.
        fetchMessageTask.setUserid(Globals.USER.userid);
        fetchMessageTask.setListener(new FetchMessageTask.TaskListener() {
            @Override
            public void onSuccess(List<UserMessage> messages, List<UserMessage> comments, int unreadMessageCount, int unreadDirect, int unreadComment) {
                // Counts are stored globally so the badge can be redrawn later without fetching
                // again.
                Globals.unreadCommentCount = unreadComment;
                Globals.unreadDirectCount = unreadDirect;
                Globals.unreadMessageCount = unreadMessageCount;
                displayMessageBadge();
            }

            @Override
            public void onFailure() {
                // ignore
            }
        });

        fetchMessageTask.execute((Void) null);
    }

    /**
     * Posts to the main looper so callers on background threads can update the badge, since views
     * must only be touched on the UI thread.
     */
    public static void displayMessageBadgeOnUIThread() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                displayMessageBadge();
            }
        });
    }

    /**
     * Must run on the UI thread. A zero or negative count hides the badge and clamps the stored
     * count to 0.
     */
    public static void displayMessageBadge() {
        if (messageBadge != null) {
            if (Globals.unreadMessageCount > 0) {
                messageBadge.setText(Integer.toString(Globals.unreadMessageCount));
                positionMessageBadge();
                messageBadge.setVisibility(View.VISIBLE);
            } else {
                messageBadge.setVisibility(View.INVISIBLE);
                Globals.unreadMessageCount = 0;
            }
        }
    }

    /**
     * Only toggles visibility while there are unread messages, so a hidden badge with no unread
     * count stays hidden.
     */
    public static void hideMessageBadge(boolean hide) {
        if (messageBadge != null) {
            if (Globals.unreadMessageCount > 0) {
                messageBadge.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    private static void positionMessageBadge() {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // Badge sits 70% across the message tab and 60% of its height up from the bottom. For a
        // tab frame 200..400 wide and 100 high this gives leftMargin 340 and bottomMargin 60.
        lp.leftMargin = msgTabFrame.left + (int)((msgTabFrame.right-msgTabFrame.left)*0.7);
        lp.bottomMargin = (int)((msgTabFrame.bottom-msgTabFrame.top)*0.6);
        messageBadge.setLayoutParams(lp);
        messageBadge.requestLayout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_tab);
        Utils.setupStatusBar(this);

        mTabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

        TabHost.TabSpec tab = mTabHost.newTabSpec("tab_home");
        View tabView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.tab_indicator, mTabHost.getTabWidget(), false);
        TextView textview = (TextView)tabView.findViewById(R.id.tab_indicator_title);
        textview.setText(R.string.tabbar_home);
        ImageView imageView = (ImageView)tabView.findViewById(R.id.tab_indicator_icon);
        imageView.setImageResource(R.drawable.tab_home);
        tab.setIndicator(tabView);
        mTabHost.addTab(tab, TabHomeFragment.class, null);

        TabHost.TabSpec tabExplore = mTabHost.newTabSpec("tab_explore");
        View tabExploreView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.tab_indicator, mTabHost.getTabWidget(), false);
        textview = (TextView)tabExploreView.findViewById(R.id.tab_indicator_title);
        textview.setText(R.string.tabbar_explore);
        imageView = (ImageView)tabExploreView.findViewById(R.id.tab_indicator_icon);
        imageView.setImageResource(R.drawable.tab_explore);
        tabExplore.setIndicator(tabExploreView);
        mTabHost.addTab(tabExplore, TabExploreFragment.class, null);

        TabHost.TabSpec tabShare = mTabHost.newTabSpec("tab_share");
        tabView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.tab_indicator, mTabHost.getTabWidget(), false);
        textview = (TextView)tabView.findViewById(R.id.tab_indicator_title);
        textview.setText(R.string.tabbar_share);
        imageView = (ImageView)tabView.findViewById(R.id.tab_indicator_icon);
        imageView.setImageResource(R.drawable.tab_share);
        tabShare.setIndicator(tabView);
        mTabHost.addTab(tabShare, TabShareFragment.class, null);


        TabHost.TabSpec tabMessage = mTabHost.newTabSpec("tab_message");
        tabView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.tab_indicator, mTabHost.getTabWidget(), false);
        textview = (TextView)tabView.findViewById(R.id.tab_indicator_title);
        textview.setText(R.string.tabbar_message);
        imageView = (ImageView)tabView.findViewById(R.id.tab_indicator_icon);
        imageView.setImageResource(R.drawable.tab_message);
        tabMessage.setIndicator(tabView);
        mTabHost.addTab(tabMessage, TabMessageFragment.class, null);

        TabHost.TabSpec tabMe = mTabHost.newTabSpec("tab_me");
        tabView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.tab_indicator, mTabHost.getTabWidget(), false);
        textview = (TextView)tabView.findViewById(R.id.tab_indicator_title);
        textview.setText(R.string.tabbar_me);
        imageView = (ImageView)tabView.findViewById(R.id.tab_indicator_icon);
        imageView.setImageResource(R.drawable.tab_profile);
        tabMe.setIndicator(tabView);
        mTabHost.addTab(tabMe, TabProfileFragment.class, null);

        mTabHost.setCurrentTab(0);

        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Compares references, not contents; it matches because the tab ids are the same
                // string literals used in newTabSpec.
                if (tabId == "tab_share") {
                    // Collapsing the tab bar gives the share tab the full screen; every other tab
                    // restores it to wrap its content.
                    mTabHost.getTabWidget().getLayoutParams().height = 0;
                    mTabHost.getTabWidget().requestLayout();
                } else {
                    mTabHost.getTabWidget().getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    mTabHost.getTabWidget().requestLayout();
                }
            }
        });

        final TabWidget tabs = (TabWidget) findViewById(android.R.id.tabs);
        // Index 3 is the message tab because tabs are added in the order home, explore, share,
        // message, me; reordering the addTab calls moves the badge.
        final View msgTab = mTabHost.getTabWidget().getChildTabViewAt(3);
        messageBadge = (TextView)findViewById(R.id.tab_message_badge);
        tabs.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Tab geometry is only known after layout, so the frame is captured here and
                // reused by positionMessageBadge; before the first layout it is an empty rect.
                msgTabFrame.set(msgTab.getLeft(), msgTab.getTop(), msgTab.getLeft()+msgTab.getWidth(), msgTab.getTop()+msgTab.getHeight());
            }
        });

        fetchMessages();
    }

    private TabHost.TabSpec createTab(String name, int width, int height, int resid) {
        Button button = new Button(this);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(width, height);
        button.setLayoutParams(lp);
        button.setBackgroundResource(resid);
        button.setOnClickListener(this);
        button.setTag(name);
        TabHost.TabSpec tabSpec = mTabHost.newTabSpec(name);
        tabSpec.setIndicator(button);
        return tabSpec;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static badge must not keep this screen once it is gone; a newer screen's badge stays.
        if (messageBadge == findViewById(R.id.tab_message_badge)) {
            messageBadge = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Index 2 is the share tab; back leaves it for home and restores the bar that the tab
        // change listener hid.
        if (mTabHost.getCurrentTab() == 2) {
            mTabHost.setCurrentTab(0);
            mTabHost.getTabWidget().getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mTabHost.getTabWidget().requestLayout();
        } else {
            // On other tabs back sends the task to the background instead of finishing, so the tab
            // state survives.
            moveTaskToBack(true);
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
        Log.d("MainTabFragmentActivity", uri.toString());
    }

    @Override
    public void onClick(View v) {
        Log.d("maintab", "clicked " +v.getTag());

    }
}
