/*
 * Shows a list of point bundles with their prices and lets the user buy one by tapping a row. The
 * constructor chooses the bundle and price tables from the stored operator. getView labels each
 * row from those tables and attaches a tap handler. The handler opens a confirmation dialog, and
 * its positive button passes the row's bundle size to ActionApi.sendBuyPoints. The tables are
 * static, so whichever set a constructor installs is also what later instances start from.
 */
package com.belvafen.circle.app.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belvafen.circle.app.R;
import com.belvafen.circle.app.api.ActionApi;
import com.belvafen.circle.app.api.WebURLApi;
import com.belvafen.circle.app.utils.LocaleController;
import com.belvafen.circle.app.utils.PreferencesWrapper;

public class BuyListAdapter extends BaseAdapter {

	public static final String THIS_FILE = "BuyListAdapter";

	private LayoutInflater inflater = null;
	private AppCompatActivity activity;
	private WebURLApi WebURL;
	
	private ActionApi actionapi;
	int app_version;
	String imsi, imei, operator, cx;
	long msgId;
	boolean retry;
	
	/**
	 * Bundle sizes shown as row labels and passed to sendBuyPoints; getCount returns its length,
	 * so it sets the number of rows.
	 */
	private static String[] points_num = {
			"10",
			"20",
			"50",
			"100",
			"500",
			"1000"
	};
	
	/**
	 * Price text for the bundle at the same index; it must be at least as long as points_num, or
	 * getView throws ArrayIndexOutOfBoundsException for the extra rows.
	 */
	private static String[] points_value = {
		"0.30",
		"0.60",
		"1.50",
		"3.00",
		"15.00",
		"30.00"
	};
	
	private AlertDialog alertpurchase;
	
	public BuyListAdapter(AppCompatActivity activity)
	{
		this.activity = activity;
		inflater 	= (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        WebURL		= new WebURLApi(this.activity);

		PreferencesWrapper prefs = new PreferencesWrapper(this.activity);
		// The operator is matched case-insensitively: "banglalink" installs five bundles and
		// "robi" six, and any other operator keeps whatever the static tables hold.
		if (prefs.getOperator().equalsIgnoreCase("banglalink"))
		{
			points_num = new String [] {
				"50",
				"150",
				"350",
				"1050",
				"2550"
			};			
			
			points_value = new String[] {
			"2 (+VAT+SD+SC)",
			"5 (+VAT+SD+SC)",
			"10 (+VAT+SD+SC)",
			"15 (+VAT+SD+SC)",
			"25 (+VAT+SD+SC)"
			};
		}
		else if (prefs.getOperator().equalsIgnoreCase("robi"))
		{
			points_num = new String [] {
				"20",
				"50",
				"150",
				"350",
				"1050",
				"2550"
			};			
			
			points_value = new String[] {
			"1 (+VAT+SD+SC)",
			"2 (+VAT+SD+SC)",
			"5 (+VAT+SD+SC)",
			"10 (+VAT+SD+SC)",
			"15 (+VAT+SD+SC)",
			"25 (+VAT+SD+SC)"
			};

		}
	}

	@Override
	public int getCount() {
		
		return points_num.length;
	}

	@Override
	public Object getItem(int position) {
		
		// The item is the row position itself, not the bundle size.
		return position;
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView;		
		rowView = convertView;
		
        // A recycled row is reused as is, and only a null convertView is inflated, which is why
        // every field is set again below.
        if(convertView==null)
            rowView = inflater.inflate(R.layout.list_buy_points, null);		
		
        RelativeLayout cBorder = (RelativeLayout)rowView.findViewById(R.id.koinz_list_content_border_base);
        final TextView label = (TextView)rowView.findViewById(R.id.buypoints_label);
        rowView.findViewById(R.id.buypoints_img);
        final TextView price = (TextView)rowView.findViewById(R.id.buypoints_price);

        label.setText(points_num[position]);
        // Builds the price from the localized currency string, a space and the value, e.g.
        // position 0 with the default tables ends in " 0.30".
        price.setText(LocaleController.getString("currency", R.string.currency)+" " + points_value[position]);		
		
        cBorder.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
					final int keyPosition = position;
					 // A new dialog is built on each tap and replaces the one held in the field.
					 alertpurchase = new AlertDialog.Builder(BuyListAdapter.this.activity).create();
					 alertpurchase.setTitle(LocaleController.getString("buy_alert_title", R.string.buy_alert_title));
					 alertpurchase.setMessage("Dear User, " + "please " +
							"purchase points through sms. Send CPOINTS " + points_num[keyPosition] + " to 28880");

						 alertpurchase.setButton(DialogInterface.BUTTON_POSITIVE, LocaleController.getString("OK", R.string.buy), new DialogInterface.OnClickListener() {
						 	@Override
						 	public void onClick(DialogInterface dialog, int which) {

							 	// The positive button sends the purchase of this row's bundle
							 	// (by SMS when the server can't be reached) and closes the dialog.
							 	actionapi=new ActionApi(activity);
							 	actionapi.sendBuyPoints(points_num[keyPosition]);

							 	dialog.cancel();
							 }
						 });
					 alertpurchase.show();
					(alertpurchase.getButton(DialogInterface.BUTTON_POSITIVE)).setTextColor(activity.getResources().getColor(R.color.blink));

			}
		});
		
				
		return rowView;
	}

}
