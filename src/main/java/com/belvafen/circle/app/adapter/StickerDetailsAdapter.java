/*
 * Backs a list or grid of rows that each show an image and a label, in one of three modes chosen
 * by the mContent string. "emoji" and "file" rows are built from the Values array. "sticker" rows
 * come either from the caller-filled data indices into Sticker.stickerReference or from the items
 * list that loadSticker reads from the database. The six-argument constructor runs loadSticker
 * when either id is non-null, and getCount then sizes the list from items; otherwise data must be
 * assigned before the adapter is shown. Clicking a sticker image reports that sticker to the
 * registered StickerAdapterListener.
 */
package com.belvafen.circle.app.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.belvafen.circle.app.R;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.ContentProvider;
import com.belvafen.circle.app.db.Contents;
import com.belvafen.circle.app.db.ItemDetail;
import com.belvafen.circle.app.db.PackageDetail;
import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.view.Sticker;

import java.util.ArrayList;

public class StickerDetailsAdapter extends BaseAdapter
{
	private Context context;
	private final String[] Values;
	public String mContent;
	private AQuery aq;

	private String cpId, pkgId;
	
	/**
	 * Indices into Sticker.stickerReference, set from outside; when non-null, getView takes
	 * sticker rows from here instead of items.
	 */
	public long[] data;

	private StickerAdapterListener stickerAdapterListener;

	private ArrayList<ContentProvider> contents;

	private ArrayList<PackageDetail> pkgs;

	/**
	 * One entry per cursor row read by loadSticker; stays null until loadSticker runs.
	 */
	private ArrayList<ItemDetail> items;
	private static String THIS_FILE = "Sticker Details Adapter";

	/**
	 * Both callbacks fire on the same click, onStickerSelected first and then addToRecent.
	 */
	public interface StickerAdapterListener
	{
		void onStickerSelected(ItemDetail item);

		void addToRecent(ItemDetail item);
	}

	/**
	 * Leaves cpId and pkgId null, so in sticker mode getCount reads data.length and data has to be
	 * set before the adapter is displayed.
	 */
	public StickerDetailsAdapter(final Context context, final String[] values, String mContent)
	{
		this.context = context;
		this.Values = values;
		this.mContent = mContent;
		this.aq = new AQuery(this.context);

	}

	public StickerDetailsAdapter(final Context context, final String[] values, String mContent, final ArrayList<ContentProvider> contents, String cpid,
        String pkgid)
    {
        this.context = context;
        this.contents = contents;
        this.Values = values;
        this.mContent = mContent;
        this.aq = new AQuery(this.context);
        this.pkgId = pkgid;
        this.cpId = cpid;
        // Non-short-circuit & of two null checks; loading is skipped only when both ids are null,
        // so a single id still triggers loadSticker with the other passed as null.
        boolean LoadSticker = (cpid == null) & (pkgid == null);
        if (!LoadSticker)
        {
            loadSticker(cpid, pkgid);
        }
    }

	/**
	 * The listener is read at click time, so it can be set after rows have been created.
	 */
	public void setListener(StickerAdapterListener stickerAdapterListener)
	{
		this.stickerAdapterListener = stickerAdapterListener;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// 1. Create inflater 
		LayoutInflater inflater = (LayoutInflater) context
			    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// 2. Get rowView from inflater
		View rowView = new View(context);
		// A new row is inflated on every call and convertView is not reused, so nothing from an
		// earlier row carries over.
		rowView = inflater.inflate(R.layout.activity_sticker_details, null);

		// 3. Get the image and text views from rowView
		ImageView statusImgView = (ImageView) rowView.findViewById(R.id.sticker_details_image);
		TextView statusText = (TextView) rowView.findViewById(R.id.sticker_details_text);
		TextView cpText = (TextView) rowView.findViewById(R.id.sticker_details_cp);
		TextView pkgText = (TextView) rowView.findViewById(R.id.sticker_details_pkg);
        if (mContent.equalsIgnoreCase("emoji"))
        {

            final String name = Values[position];
            // For name "smile" the label is "[em_smile]" and the drawable looked up is
            // "emoji_smile"; getIdentifier returns 0 when no such drawable exists.
            statusText.setText("[em_" + name + "]");

            // 4. Set the image to be displayed
            final Resources resources = context.getResources();
			final int resourceId = resources.getIdentifier("emoji_" + name, "drawable",
					MainApplication.applicationContext.getPackageName());

			statusImgView.setImageResource(resourceId);
		} else if (mContent.equalsIgnoreCase("sticker"))
		{

			ItemDetail item = new ItemDetail();
            // data takes precedence over items once it has been set.
            if (data == null)
            {
                item = items.get(position);
            } else
            {
                item = Sticker.stickerReference[((int) data[position])];
            }

			statusText.setText(item.getId());
			cpText.setText(item.getCpId());
			pkgText.setText(item.getPkgId());

			// Builds the sticker file path, e.g. cp "c1", pkg "p2", id "7" gives filesDir +
			// "/p_c1_p2/key_7"; decodeFile returns null when the file is missing or cannot be
			// decoded, which leaves the image empty.
			final String keypath = context.getFilesDir() + "/p_" + item.getCpId() + "_" + item.getPkgId() + "/key_"
					+ item.getId();

			final Bitmap bitmap = BitmapFactory.decodeFile(keypath);

			statusImgView.setImageBitmap(bitmap);
            // Copied into a final local so the anonymous click listener can capture it.
            final ItemDetail FinalItem = item;
			statusImgView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v)
				{
					if (stickerAdapterListener != null)
					{
						stickerAdapterListener.onStickerSelected(FinalItem);
						stickerAdapterListener.addToRecent(FinalItem);
					}
				}
			});
		} else if (mContent.equalsIgnoreCase("file"))
		{
			final String name = Values[position];
			statusText.setText(name);
			statusImgView.setBackgroundResource(R.drawable.round_grey_bg);
			// Padding is 10 dp converted with the system display density, e.g. density 2.0 gives
			// 20 px on each side.
			final DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
			final int pixels = (int) (metrics.density * 10);
			Logger.d(THIS_FILE, "Padding Px : " + pixels);
			statusImgView.setPadding(pixels, pixels, pixels, pixels);
			// Each name is matched case-insensitively to a theme attribute that is resolved to its
			// drawable; "movie" maps to SendRecordVideo and "file" to SendVideo, and any other
			// name gets only the grey background and padding.
			if (name.equalsIgnoreCase("gallery"))
			{
				final TypedValue value = new TypedValue();
				context.getTheme().resolveAttribute(R.attr.SendGallery, value, true);
				statusImgView.setImageResource(value.resourceId);
			} else if (name.equalsIgnoreCase("camera"))
			{
				final TypedValue value = new TypedValue();
				context.getTheme().resolveAttribute(R.attr.SendCamera, value, true);
				statusImgView.setImageResource(value.resourceId);
			} else if (name.equalsIgnoreCase("location"))
			{
				final TypedValue value = new TypedValue();
				context.getTheme().resolveAttribute(R.attr.SendLocation, value, true);
				statusImgView.setImageResource(value.resourceId);
			} else if (name.equalsIgnoreCase("audio"))
			{
				final TypedValue value = new TypedValue();
				context.getTheme().resolveAttribute(R.attr.SendAudio, value, true);
				statusImgView.setImageResource(value.resourceId);
			} else if (name.equalsIgnoreCase("contact"))
			{
				final TypedValue value = new TypedValue();
				context.getTheme().resolveAttribute(R.attr.SendContact, value, true);
				statusImgView.setImageResource(value.resourceId);
			} else if (name.equalsIgnoreCase("movie"))
			{
				final TypedValue value = new TypedValue();
				context.getTheme().resolveAttribute(R.attr.SendRecordVideo, value, true);
				statusImgView.setImageResource(value.resourceId);
			} else if (name.equalsIgnoreCase("file"))
			{
				final TypedValue value = new TypedValue();
				context.getTheme().resolveAttribute(R.attr.SendVideo, value, true);
				statusImgView.setImageResource(value.resourceId);
			} else if (name.equalsIgnoreCase("request"))
			{
				final TypedValue value = new TypedValue();
				context.getTheme().resolveAttribute(R.attr.SendRequest, value, true);
				statusImgView.setImageResource(value.resourceId);
			}
		}

		return rowView;
	}

	@Override
	public int getCount() {

        // Sticker mode repeats the constructor's both-ids-null test: data.length when nothing was
        // loaded, otherwise the size of items.
        if (mContent.equalsIgnoreCase("sticker"))
    {
        boolean LoadSticker = (cpId == null) & (pkgId == null);
        if (LoadSticker)
        {
            return data.length;
        }
        else
        {
            return items.size();
        }
    }

		// Emoji and file modes count the Values array.
		Logger.d(THIS_FILE, "Values Length : " + Values.length);
		return Values.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	/**
	 * Replaces items with one ItemDetail per row returned by MainApplication.database.getContents,
	 * copying the item, cp and pkg id columns; an empty cursor yields an empty list, and the
	 * cursor is closed in finally even if reading a column throws.
	 */
	public void loadSticker(final String cpId2, final String pkgId2)
	{
		final ArrayList<ContentProvider> cplist = new ArrayList<ContentProvider>();
		final ContentProvider cp = new ContentProvider();
		final ArrayList<PackageDetail> pkglist = new ArrayList<PackageDetail>();
		final PackageDetail pkg = new PackageDetail();
		final Cursor cursor = MainApplication.database.getContents(cpId2, pkgId2);

		try
		{
			cursor.moveToFirst();

			items = new ArrayList<ItemDetail>();
            for (int i = 0; i < cursor.getCount(); i++)
            {

				final ItemDetail item = new ItemDetail();
				item.setId(cursor.getString(cursor.getColumnIndex(Contents.FIELD_ITEMID)));
				item.setCpId(cursor.getString(cursor.getColumnIndex(Contents.FIELD_CPID)));
				item.setPkgId(cursor.getString(cursor.getColumnIndex(Contents.FIELD_PKGID)));
            	items.add(item);
            	cursor.moveToNext();

			}

        	pkg.setItem_details(items);
			 pkg.setId(pkgId2);
        	 pkglist.add(pkg);
        	 cp.setPkg_details(pkglist);
			 cp.setId(cpId2);
        	 cplist.add(cp);

		} finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

    }
}
