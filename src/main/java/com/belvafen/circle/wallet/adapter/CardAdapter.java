/*
 * Fills a list with the wallet's saved bank cards plus one trailing row for adding a card.
 * getCount and getView both read the length of the wallet's card JSON array, so card rows take
 * positions 0 to length-1 and the add row takes position length. Each call inflates a new view and
 * ignores convertView. A card row shows the card's last four digits and an issuer icon picked by
 * matching the card level against the level constants in BankCardDetails.
 */
package com.belvafen.circle.wallet.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belvafen.circle.app.R;
import com.belvafen.circle.wallet.data.BankCardDetails;
import com.belvafen.circle.wallet.data.Wallet;

public class CardAdapter extends BaseAdapter {
    private AppCompatActivity activity;
    private LayoutInflater inflater = null;
    /**
     * The card array is read from preferences when the adapter is constructed, so cards saved
     * through another Wallet instance appear only after this one reloads.
     */
    public Wallet wallet = new Wallet();

    public CardAdapter(AppCompatActivity a)
    {
        activity = a;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // One extra row at the end for the "add card" entry
    @Override
    public int getCount() {
        // For example, with 2 stored cards this returns 3: positions 0 and 1 are cards and
        // position 2 is the add row.
        return (wallet.getCredit_card_list().length() + 1);
    }

    @Override
    public Object getItem(int position) {
        // The position itself is returned, not card data, so callers look up the card through
        // wallet.getCard.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi;
        TextView card_number_label;
        ImageView card_number_level;

        Log.d("Card Adapter","Position" + position);
        Log.d("Card Adapter","Length" + wallet.getCredit_card_list().length());

        // Matching the array length picks out the last row, which uses the add-card layout with
        // nothing bound to it.
        if (position == wallet.getCredit_card_list().length()){
            vi = inflater.inflate(R.layout.list_wallet_add_card, null);
        } else {
            vi = inflater.inflate(R.layout.list_wallet_card, null);
            card_number_label = (TextView) vi.findViewById(R.id.wallet_card_number);
            card_number_level = (ImageView) vi.findViewById(R.id.wallet_card_number_level);

            try {
                // getCard returns an object with null fields when the lookup fails, so the label
                // shows no text and getCard_level().equalsIgnoreCase throws into the catch below,
                // leaving the icon unset.
                BankCardDetails bank_card = wallet.getCard(position);
                card_number_label.setText(bank_card.getLast_four_digit());

                // Levels are compared case-insensitively, so a stored "visa" matches level_visa; a
                // level matching none of the six keeps the layout's default image.
                if (bank_card.getCard_level().equalsIgnoreCase(BankCardDetails.level_visa))
                    card_number_level.setImageResource(R.drawable.cc_visa);
                else if (bank_card.getCard_level().equalsIgnoreCase(BankCardDetails.level_mastercard))
                    card_number_level.setImageResource(R.drawable.cc_mastercard);
                else if (bank_card.getCard_level().equalsIgnoreCase(BankCardDetails.level_amex))
                    card_number_level.setImageResource(R.drawable.cc_amex);
                else if (bank_card.getCard_level().equalsIgnoreCase(BankCardDetails.level_diners))
                    card_number_level.setImageResource(R.drawable.cc_diners);
                else if (bank_card.getCard_level().equalsIgnoreCase(BankCardDetails.level_discover))
                    card_number_level.setImageResource(R.drawable.cc_discover);
                else if (bank_card.getCard_level().equalsIgnoreCase(BankCardDetails.level_jcb))
                    card_number_level.setImageResource(R.drawable.cc_jcb);
            } catch (Exception e){
                // Errors are printed and the partly bound row is still returned.
                e.printStackTrace();
            }

        }
        return vi;
    }

}
