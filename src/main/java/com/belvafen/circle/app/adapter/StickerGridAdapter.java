/*
 * Grid version of the sticker rows: each cell shows a sticker's bitmap from app storage with its
 * id, cp and pkg labels. Items come either from caller-set data indices into
 * Sticker.stickerReference or from the items list filled by loadSticker. Cells are recycled
 * through a ViewHolderItem kept as the view tag. getCount uses the same both-ids-null test as the
 * constructor to pick data.length or items.size(), and a click on an image reports the item to the
 * StickerGridAdapterListener.
 */
package com.belvafen.circle.app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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

public class StickerGridAdapter extends BaseAdapter
{
	private Context context;
	private final String[] Values;
	public String mContent;
	private AQuery aq;

	private String cpId, pkgId;
	
	public long[] data;

	private StickerGridAdapterListener stickerGridAdapterListener;

	private ArrayList<ContentProvider> contents;

	private ArrayList<PackageDetail> pkgs;

	private ArrayList<ItemDetail> items;
	private static String THIS_FILE = "Sticker Details Adapter";
    /**
     * Reassigned on every getView call; it only points at the holder of the cell currently being
     * bound.
     */
    private ViewHolderItem viewHolder;
    public static String PLUS = "plus";

	public interface StickerGridAdapterListener
    {
        void onStickerSelected(ItemDetail item);

		void addToRecent(ItemDetail item);
	}

	/**
	 * Leaves both ids null, so in sticker mode the count comes from data, which must be set before
	 * the adapter is displayed.
	 */
	public StickerGridAdapter(final Context context, final String[] values, String mContent)
	{
		this.context = context;
		this.Values = values;
		this.mContent = mContent;
		this.aq = new AQuery(this.context);

	}

	public StickerGridAdapter(final Context context, final String[] values, String mContent, final ArrayList<ContentProvider> contents, String cpid,
        String pkgid)
    {
        this.context = context;
        this.contents = contents;
        this.Values = values;
        this.mContent = mContent;
        this.aq = new AQuery(this.context);
        this.pkgId = pkgid;
        this.cpId = cpid;
        // Loading runs when at least one id is non-null; a lone null id is passed through to
        // getContents.
        boolean LoadSticker = (cpid == null) & (pkgid == null);
        if (!LoadSticker)
        {
            loadSticker(cpid, pkgid);
        }
    }

	public void setListener(StickerGridAdapterListener stickerAdapterListener)
	{
		this.stickerGridAdapterListener = stickerAdapterListener;
	}

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // 1. Create inflater
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 2. Get rowView from inflater
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.activity_sticker_details, null);
            viewHolder = new ViewHolderItem();
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.sticker_details_image);
            viewHolder.name = (TextView) convertView.findViewById(R.id.sticker_details_text);
            viewHolder.cp = (TextView) convertView.findViewById(R.id.sticker_details_cp);
            viewHolder.pkg = (TextView) convertView.findViewById(R.id.sticker_details_pkg);
            convertView.setTag(viewHolder);
        } else
        {
            viewHolder = (ViewHolderItem) convertView.getTag();
        }

        ItemDetail item = new ItemDetail();
        // Caller-set data wins over items; each data value is cast to int and used as an index
        // into Sticker.stickerReference.
        if (data != null)
        {
            item = Sticker.stickerReference[((int) data[position])];
        } else
        {
            item = items.get(position);
        }

        // When the item or its id is null, the cell's views are not set and no click listener is
        // attached on this pass.
        if (item != null)
        {
            if (item.getId() != null)
            {

                viewHolder.name.setText(item.getId());
                viewHolder.cp.setText(item.getCpId());
                viewHolder.pkg.setText(item.getPkgId());

                // Same on-disk layout as the details adapter, e.g. cp "c1", pkg "p2", id "7" gives
                // filesDir + "/p_c1_p2/key_7"; a missing file decodes to null.
                final String keypath = context.getFilesDir() + "/p_" + item.getCpId() + "_" + item.getPkgId() + "/key_"
                        + item.getId();
                final Bitmap bitmap = BitmapFactory.decodeFile(keypath);
                viewHolder.imageView.setImageBitmap(bitmap);

                final ItemDetail finalItem = item;
                // A new listener replaces the old one on every bind, so a recycled cell reports
                // the item it now shows.
                viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        if (stickerGridAdapterListener != null)
                        {
                            stickerGridAdapterListener.onStickerSelected(finalItem);
                            stickerGridAdapterListener.addToRecent(finalItem);
                        }
                    }
                });

            }
        }

        return convertView;
    }

	@Override
	public int getCount() {

        // Sticker mode counts data when both ids are null and items otherwise; other modes count
        // Values.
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
	 * Works like the details adapter's loader but also copies the FIELD_ID column into each item's
	 * UID; an empty cursor leaves items empty, and the cursor is closed in finally.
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
                item.setUID(cursor.getString(cursor.getColumnIndex(Contents.FIELD_ID)));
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


    /**
     * Caches the views found in an inflated cell; getView fills only imageView, name, cp and pkg.
     */
    private static class ViewHolderItem
    {
        RelativeLayout bigImageViewLayout;
        ImageView imageView;
        ImageView bigImageView;
        TextView name;
        TextView cp;
        TextView pkg;
    }
}
