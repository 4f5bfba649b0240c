/*
 * Supplies the rows of the wallet's main menu from a fixed list of category labels and matching
 * icons. category and category_image are parallel arrays indexed by list position, and getCount
 * uses the length of category. Position 0 is the exception: it inflates a balance layout and does
 * not read either array.
 */
package com.belvafen.circle.wallet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belvafen.circle.app.R;

public class WalletAdapter extends BaseAdapter {
    private AppCompatActivity activity;
    private LayoutInflater inflater = null;
    public static String BALANCE = "Balance";
    public static String CARD = "Bank Card";
    public static String PAY = "Pay";
    public static String SEND = "Transfer";
    public static String RECEIVE = "Receive";
    public static String HISTORY = "History";
    public static String RECEIPT = "Receipt";
    public static String PREPAID = "Prepaid";
    /**
     * Row order follows this array: for example, position 3 shows "Transfer" with the
     * wallet_transfer icon. Reordering or resizing it means changing category_image in the same
     * way, or labels and icons fall out of step.
     */
    public static String[] category = {BALANCE, CARD, PAY, SEND, RECEIVE, HISTORY, RECEIPT, PREPAID};
    /**
     * Each entry must line up with the same index in category; a shorter array would throw in
     * getView for the later positions.
     */
    private static Integer[] category_image = {R.drawable.wallet_balance, R.drawable.wallet_card,
            R.drawable.wallet_pay, R.drawable.wallet_transfer, R.drawable.wallet_request,
            R.drawable.wallet_history, R.drawable.wallet_receipt, R.drawable.wallet_mobile};

    public WalletAdapter(AppCompatActivity a)
    {
        activity = a;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return category.length;
    }

    @Override
    public Object getItem(int position) {
        // The position is returned as the item, so callers map it to a label through
        // category[position].
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi;

        // First row shows the balance layout instead of a category entry
        if (position == 0){
            vi = inflater.inflate(R.layout.list_wallet_balance, null);
        } else {
            // BALANCE and its wallet_balance icon at index 0 are never bound here, because
            // position 0 takes the branch above.
            vi = inflater.inflate(R.layout.list_wallet, null);
            TextView text = (TextView) vi.findViewById(R.id.card_label);
            ImageView image = (ImageView) vi.findViewById(R.id.card_image);
            text.setText(category[position]);
            image.setImageResource(category_image[position]);
        }
        return vi;
    }

}
