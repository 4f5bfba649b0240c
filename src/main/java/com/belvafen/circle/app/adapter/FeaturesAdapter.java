/*
 * Builds pager pages, each a FeaturesPagerFragment made from one key in CONTENT. Each page is
 * titled with the string resource of that name, upper-cased. The page count starts at the number
 * of keys and can be changed through setCount.
 */
package com.belvafen.circle.app.adapter;

import android.app.Activity;
import android.content.res.Resources;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.fragment.FeaturesPagerFragment;

public class FeaturesAdapter extends FragmentPagerAdapter {

    protected static final String[] CONTENT = new String[] { "status", "message", "matchme"};

    private int mCount = CONTENT.length;

    private Activity activity;

    public FeaturesAdapter(FragmentManager fm, Activity a) {
        super(fm);
        activity = a;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions wrap modulo the key count. If setCount raised the count to 5, position 4 maps
        // to 4 % 3 = 1, the "message" page.
        return FeaturesPagerFragment.newInstance(CONTENT[position % CONTENT.length]);
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Resources resources = activity.getResources();
        return activity.getString(resources.getIdentifier(CONTENT[position % CONTENT.length], "string", MainApplication.applicationContext.getPackageName())).toUpperCase();
    }

    /**
     * Counts outside 1 to 10 are ignored. An accepted count triggers notifyDataSetChanged so the
     * pager reads the new getCount.
     */
    public void setCount(int count) {
        if (count > 0 && count <= 10) {
            mCount = count;
            notifyDataSetChanged();
        }
    }
}
