/*
 * Shows a card list over Integer items, each labelled with its 1-based position and showing the
 * same bell emoji bitmap. The bitmap is decoded on first use and then read from a BitmapCache
 * keyed by the resource id's string form, so later rows reuse the decoded copy. Row views are
 * recycled through a ViewHolder stored in the tag.
 */
package com.belvafen.circle.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.util.BitmapCache;
import com.belvafen.circle.app.R;
import com.nhaarman.listviewanimations.ArrayAdapter;

public class ShakeAdapter extends ArrayAdapter<Integer> {
    /**
     * The cache is keyed by the string form of a drawable resource id.
     */
    private final BitmapCache mMemoryCache;

    public ShakeAdapter(Context context) {
        mContext = context;
        mMemoryCache = new BitmapCache(1000, 1000, 1000);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext)
                    .inflate(R.layout.list_shake, parent, false);
            holder = new ViewHolder();
            holder.textView = (TextView) convertView
                    .findViewById(R.id.activity_googlecards_card_textview);
            convertView.setTag(holder);
            holder.imageView = (ImageView) convertView
                    .findViewById(R.id.activity_googlecards_card_imageview);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Labels are 1-based: position 0 shows "1".
        holder.textView.setText(String.valueOf(position + 1));

        setImageView(holder, position);

        return convertView;
    }

    private void setImageView(ViewHolder viewHolder, int position) {
        int idx = getItem(position) % 5;
        final int resId = R.drawable.ic_emoji_bell;
        // Only the first bind decodes the resource; later binds get the cached bitmap.
        Bitmap bitmap = getBitmapFromMemCache(resId);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
            addBitmapToMemoryCache(resId, bitmap);
        }
        viewHolder.imageView.setImageBitmap(bitmap);
    }

    private void addBitmapToMemoryCache(int key, Bitmap bitmap) {
        // Stores only when the key is absent, so an existing cached bitmap is never replaced.
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(String.valueOf(key), bitmap);
        }
    }

    private Bitmap getBitmapFromMemCache(int key) {
        return mMemoryCache.get(String.valueOf(key));
    }

    private static class ViewHolder {
        TextView textView;
        ImageView imageView;
    }

    /**
     * Assigned in the constructor and used for inflation and resource decoding.
     */
    private final Context mContext;
}
