/*
 * Feeds a pager whose pages are StickerPagerFragment instances built from the titles in CONTENT,
 * chosen by position modulo the array length. The page count starts at the array length, and
 * setCount can change it to between 1 and 10.
 */
package com.belvafen.circle.app.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.belvafen.circle.app.fragment.StickerPagerFragment;

public class StickerAdapter extends FragmentPagerAdapter {
    protected static final String[] CONTENT = new String[] { "Sticker" };


    private int mCount = CONTENT.length;

    public StickerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // With one title, every position maps to "Sticker", so extra pages added through setCount
        // repeat it.
        return StickerPagerFragment.newInstance(CONTENT[position % CONTENT.length]);
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return CONTENT[position % CONTENT.length].toUpperCase();
    }

    public void setCount(int count) {
        // Counts below 1 or above 10 are ignored; an accepted count notifies the pager so it
        // redraws its pages.
        if (count > 0 && count <= 10) {
            mCount = count;
            notifyDataSetChanged();
        }
    }

}
