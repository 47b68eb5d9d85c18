/*
 * Feeds a GridView with square thumbnails of media items. Each URL is loaded through Picasso,
 * center-cropped to 80 dp, and rotated by the rotateSpecs entry at the same position. When
 * rotateSpecs is given, it must have at least as many entries as mediaList.
 */
package com.telrarix.telrarix;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.telrarix.telrarix.Object.Media;

import java.util.List;

/**
 * Grid of thumbnails of the gallery photos about to be shared, each turned by its rotation from
 * rotateSpecs (0 if the list is null).
 */
public class PhotoShareMediaAdapter extends BaseAdapter {
    private Context context;
    private List<Media> mediaList;
    private List<Integer> rotateSpecs;
    private int size;

    public PhotoShareMediaAdapter(Context context, List<Media> mediaList, List<Integer> rotateSpecs) {
        this.context = context;
        this.mediaList = mediaList;
        this.rotateSpecs = rotateSpecs;
        // 80 dp converted to pixels, for example 240 px at density 3.0. It sets both the cell
        // layout and the size Picasso decodes to.
        size = (int) Utils.pxFromDp(context, 80);
    }

    @Override
    public int getCount() {
        // A null list gives an empty grid, so getItem and getView are never asked for a position.
        return mediaList == null ? 0 : mediaList.size();
    }

    @Override
    public Object getItem(int position) {
        return mediaList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled cells are reused as they are and only new cells get layout params. Picasso
        // cancels a pending load for a view when a new load targets the same view.
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(context);
            imageView.setLayoutParams(new GridView.LayoutParams(size, size));
        }

        Picasso.with(context)
                .load(Uri.parse(mediaList.get(position).url))
                .resize(size, size)
                .centerCrop()
                .rotate(rotateSpecs == null ? 0 : rotateSpecs.get(position))
                .into(imageView);
        return imageView;
    }
}
