/*
 * Supplies the rows of an Android list of mobile-operator domains. The constructor reads the
 * stored operator preference and points the three public static arrays domain, domain_text and
 * domain_domain at one of four prebuilt sets of parallel arrays. In each set, index i of every
 * array describes the same entry. getCount and getView read only those static arrays, so the
 * constructor must run first. Because the arrays are static, every instance and outside reader
 * shares whichever set was chosen last. getView maps each entry's operator key to a logo and
 * builds a two-colour label from its display text and domain suffix.
 */
package com.belvafen.circle.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.androidquery.AQuery;
import com.belvafen.circle.app.R;
import com.belvafen.circle.app.application.MainApplication;

public class DomainAdapter extends BaseAdapter {
	private LayoutInflater inflater = null;

    /**
     * Each set is three parallel arrays of equal length, six here and two in the default set: the
     * operator key used to pick a logo, the display label, and the domain suffix. The three
     * operator sets each list their own operator first.
     */
    public static String[] domain_celcom_operator = new String[]{
        "celcom",
        "digi",
        "umobile",
        "robi",
        "xl",
        "aircel"
    };
    public static String[] domain_celcom_label = new String[]{
        "Malaysia Celcom",
        "Malaysia Digi",
        "Malaysia UMobile",
        "Bangladesh Robi",
        "Indonesia XL",
        "India Aircel"
    };
    public static String[] domain_celcom = new String[]{
        ".cel",
        ".dg",
        ".um",
        ".robi",
        ".xl",
        ".acl"
    };

    public static String[] domain_umobile_operator = new String[]{
        "umobile",
        "digi",
        "celcom",
        "robi",
        "xl",
        "aircel"
    };
    public static String[] domain_umobile_label = new String[]{
        "Malaysia UMobile",
        "Malaysia Digi",
        "Malaysia Celcom",
        "Bangladesh Robi",
        "Indonesia XL",
        "India Aircel"
    };
    public static String[] domain_umobile = new String[]{
        ".um",
        ".dg",
        ".cel",
        ".robi",
        ".xl",
        ".acl"
    };

    public static String[] domain_robi_operator = new String[]{
        "robi",
        "digi",
        "umobile",
        "celcom",
        "xl",
        "aircel"
    };
    public static String[] domain_robi_label = new String[]{
        "Bangladesh Robi",
        "Malaysia Digi",
        "Malaysia UMobile",
        "Malaysia Celcom",
        "Indonesia XL",
        "India Aircel"
    };
    public static String[] domain_robi = new String[]{
        ".robi",
        ".dg",
        ".um",
        ".cel",
        ".xl",
        ".acl"
    };
    /**
     * Assigned by the constructor to refer to one of the *_operator arrays, not a copy, so writing
     * through it also changes that table. getView compares its entries case-insensitively against
     * the logo keys.
     */
    public static String[] domain;
    public static String[] domain_text;
    public static String[] domain_domain;

    public static String[] domain_default_operator = new String[]{
        "banglalink",
        "robi"
    };
    public static String[] domain_default_label = new String[]{
        "Banglalink",
        "Robi"
    };
    public static String[] domain_default = new String[]{
        ".bl",
        ".robi"
    };
    
    private AppCompatActivity activity;

    /*
     * Adapter constructor
     */
    public DomainAdapter(AppCompatActivity a) {
        activity = a;

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // check operator
        if(MainApplication.getPrefs().getOperator().equalsIgnoreCase("umobile")) {

            // The stored operator is compared case-insensitively, in the order umobile, celcom,
            // robi, and the first match picks its set. Any other value falls through to the
            // two-entry default set below.
            domain = domain_umobile_operator;
            domain_text = domain_umobile_label;
            domain_domain = domain_umobile;
        } else if(MainApplication.getPrefs().getOperator().equalsIgnoreCase("celcom")) {

            domain = domain_celcom_operator;
            domain_text = domain_celcom_label;
            domain_domain = domain_celcom;
        
          } else if(MainApplication.getPrefs().getOperator().equalsIgnoreCase("robi")) {

            domain = domain_robi_operator;
            domain_text = domain_robi_label;
            domain_domain = domain_robi;
        } else {
            
            domain = domain_default_operator;
            domain_text = domain_default_label;
            domain_domain = domain_default;
        }
    }

    /**
     * The row count follows the chosen set: 6 for the three operator sets and 2 for the default.
     */
    public int getCount() {
        return domain.length;
    }

    /**
     * Returns the position itself, boxed as an Integer, not the entry's data. The entry lives at
     * that index in the three static arrays.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row is reused as is. Inflating with a null parent means the layout root's own
        // layout parameters are not applied.
        if (view == null) {
            view = inflater.inflate(R.layout.list_domain, null);
        }

        // Every branch sets the image, with the launcher icon as the fallback for unknown keys, so
        // a recycled row never keeps the previous entry's logo.
        if(domain[position].equalsIgnoreCase("telkomsel")) {
            ImageView img1 = (ImageView) view.findViewById(R.id.domain_image);
            MainApplication.getAquery().id(img1).image(R.drawable.domain_telkomsel);
        } else if(domain[position].equalsIgnoreCase("xl")) {
            ImageView img1 = (ImageView) view.findViewById(R.id.domain_image);
            MainApplication.getAquery().id(img1).image(R.drawable.domain_xl);
        } else if(domain[position].equalsIgnoreCase("celcom")) {
            ImageView img1 = (ImageView) view.findViewById(R.id.domain_image);
            MainApplication.getAquery().id(img1).image(R.drawable.domain_celcom);
        } else if(domain[position].equalsIgnoreCase("digi")) {
            ImageView img1 = (ImageView) view.findViewById(R.id.domain_image);
            MainApplication.getAquery().id(img1).image(R.drawable.domain_digi);
        } else if(domain[position].equalsIgnoreCase("umobile")) {
            ImageView img1 = (ImageView) view.findViewById(R.id.domain_image);
            MainApplication.getAquery().id(img1).image(R.drawable.domain_umobile);
        } else if(domain[position].equalsIgnoreCase("robi")) {
            ImageView img1 = (ImageView) view.findViewById(R.id.domain_image);
            MainApplication.getAquery().id(img1).image(R.drawable.domain_robi);
        } else if(domain[position].equalsIgnoreCase("aircel")) {
            ImageView img1 = (ImageView) view.findViewById(R.id.domain_image);
            MainApplication.getAquery().id(img1).image(R.drawable.domain_aircel);
        } else if(domain[position].equalsIgnoreCase("banglalink")) {
            ImageView img1 = (ImageView) view.findViewById(R.id.domain_image);
            MainApplication.getAquery().id(img1).image(R.drawable.domain_banglalink);
        } else {
            ImageView img1 = (ImageView) view.findViewById(R.id.domain_image);
            MainApplication.getAquery().id(img1).image(R.drawable.ic_launcher);
        }

        TextView users = (TextView) view.findViewById(R.id.domain_text);
        // The label is two spans in a row: the display text in white, then two spaces and the
        // suffix in yellow. For example, a 14-character label followed by ".dg" gives a white span
        // over characters 0 to 14 and a yellow span over the 5 characters of "  .dg", 19
        // characters in all.
        SpannableStringBuilder domain_name_text = new SpannableStringBuilder();
        SpannableString domain_name = new SpannableString(domain_text[position]);
        domain_name.setSpan(new ForegroundColorSpan(Color.WHITE), 0, domain_text[position].length(), 0);
        domain_name_text.append(domain_name);

        domain_name = new SpannableString("  " + domain_domain[position]);
        // The span end is the length of the padded string, so the two leading spaces fall inside
        // the yellow span.
        domain_name.setSpan(new ForegroundColorSpan(Color.YELLOW), 0, ("  " + domain_domain[position]).length(), 0);
        domain_name_text.append(domain_name);

        // BufferType.SPANNABLE keeps the colour spans when the text is stored in the view.
        users.setText(domain_name_text, TextView.BufferType.SPANNABLE);
        
        return view;
    }
}
