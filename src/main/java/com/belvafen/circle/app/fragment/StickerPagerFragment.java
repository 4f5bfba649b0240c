package com.belvafen.circle.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.belvafen.circle.view.StickerView;

/**
 * One page of StickerAdapter: the sticker picker (recent stickers and the user's packages), which
 * sends a picked sticker out itself.
 */
public class StickerPagerFragment extends Fragment {

	/**
	 * The content names the page (StickerAdapter's title); the picker is the same for each.
	 */
	public static StickerPagerFragment newInstance(String content) {
		return new StickerPagerFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new StickerView(getActivity());
	}
}
