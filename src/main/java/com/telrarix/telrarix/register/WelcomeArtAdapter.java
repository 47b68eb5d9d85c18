/*
 * Supplies the welcome pager's pages. Each position creates an ImageView, starts an
 * ImageRenderingTask for that artwork at screen size, and adds the view to the pager. The view
 * itself is the page key that isViewFromObject and destroyItem use.
 */
package com.telrarix.telrarix.register;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telrarix.telrarix.ImageRenderingTask;
import com.telrarix.telrarix.R;

/**
 * Pager adapter for the three welcome pages, each a full-screen artwork decoded off the UI thread.
 */
public class WelcomeArtAdapter extends PagerAdapter {
    private Context context;
    /**
     * Array order is page order, and its length is the page count.
     */
    private static int[] images = {
            R.drawable.arms,
            R.drawable.cheer,
            R.drawable.couple,
    };

    public WelcomeArtAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return images.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The task gets the view, the resources and the screen's pixel width and height.
        // CENTER_CROP fills the page even when the artwork's aspect differs.
        ImageRenderingTask task = new ImageRenderingTask(imageView, context.getResources(), dm.widthPixels, dm.heightPixels);
        task.execute(images[position]);
        // The pager requires instantiateItem to add the view itself. Returning the view lets
        // isViewFromObject match by identity.
        container.addView(imageView);
        return imageView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
