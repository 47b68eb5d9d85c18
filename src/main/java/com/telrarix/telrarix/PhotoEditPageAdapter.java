/*
 * Shows a swipeable page for each media item and lets the current page's image be rotated, keeping
 * a running rotation angle per item. Each page inflates the edit cell, sizes its image view from
 * the item's stored width and height, and loads the picture one of two ways. Gallery items go
 * through FetchingGalleryImageTask with their saved angle. Other items load their url through
 * Picasso. Every page is tagged with its position so rotate() can find it later in the pager, and
 * getRotateSpecs() exposes the angles gathered so far.
 */
package com.telrarix.telrarix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.telrarix.telrarix.Object.Media;
import com.telrarix.telrarix.task.FetchingGalleryImageTask;
import com.telrarix.telrarix.task.RotateBitmapTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PhotoEditPageAdapter extends PagerAdapter{
    private Context context;
    private ArrayList<Integer> rotateSpecs = new ArrayList<Integer>();
    /**
     * Held weakly so the adapter does not keep the pager alive; once it is collected, rotate()
     * returns without doing anything.
     */
    private WeakReference<ViewPager> viewPagerRef;
    private List<Media> mediaList;
    /**
     * Read each time a page is built, so it must be set before pages are instantiated to affect
     * them.
     */
    private boolean fromGallery = false;

    public PhotoEditPageAdapter(Context context, List<Media> mediaList, ViewPager viewPager) {
        this.context = context;
        this.mediaList = mediaList;
        this.viewPagerRef = new WeakReference<ViewPager>(viewPager);

        // Filled once here, so the list is sized to mediaList at construction. Items added to
        // mediaList later have no entry.
        for(int i=0;i<mediaList.size();i++){
            rotateSpecs.add(0);
        }
    }

    public void setFromGallery(boolean flag){
        this.fromGallery = flag;
    }

    /**
     * Does nothing unless the page for index is currently attached and already shows a bitmap, so
     * a tap before the image loads is not counted.
     */
    public void rotate(int index, int degree){

        ViewPager vp = viewPagerRef.get();
        if(vp == null){
            return;
        }
        // The tag was stored as a boxed Integer in instantiateItem, so the autoboxed index matches
        // it by equality.
        View current = vp.findViewWithTag(index);
        if(current == null)
            return;

        ImageView iv = (ImageView)current.findViewById(R.id.photo_edit_cell_imageview);
        if(iv==null)
            return;

        Drawable drawable = iv.getDrawable();
        Bitmap bitmap = drawable == null ? null : ((BitmapDrawable) drawable).getBitmap();
        if(bitmap!=null){
            RotateBitmapTask task = new RotateBitmapTask(context, iv, degree);
            task.execute(bitmap);

            // Angles accumulate without wrapping: four rotations of 90 give 360, not 0.
            int sum = rotateSpecs.get(index);
            rotateSpecs.set(index, sum+degree);
        }
    }

    public ArrayList<Integer> getRotateSpecs(){
        return rotateSpecs;
    }

    @Override
    public int getCount() {
        return mediaList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        View view = null;
        if(fromGallery) {
            view = LayoutInflater.from(context).inflate(R.layout.activity_photo_edit_cell, null);
            ImageView iv = (ImageView)view.findViewById(R.id.photo_edit_cell_imageview);
            Media media = mediaList.get(position);
            Utils.adjustImageViewLayout(context, iv, media.imgWidth, media.imgHeight);
            FetchingGalleryImageTask task = new FetchingGalleryImageTask(context, iv);
            // A page the pager destroyed and rebuilds starts from the accumulated angle, so it
            // matches what was shown before.
            task.setRotate(rotateSpecs.get(position));
            task.execute(mediaList.get(position));
        }
        else {
            view = LayoutInflater.from(context).inflate(R.layout.activity_photo_edit_cell, null);
            ImageView iv = (ImageView)view.findViewById(R.id.photo_edit_cell_imageview);
            Media media = mediaList.get(position);
            Utils.adjustImageViewLayout(context, iv, media.imgWidth, media.imgHeight);
            Picasso.with(context).load(mediaList.get(position).url).into(iv);
        }
        // Lets rotate() locate this page by position.
        view.setTag(position);
        collection.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key object, so identity comparison
        // is enough.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object){
        container.removeView((View)object);
    }

}
