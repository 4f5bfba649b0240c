/*
 * Shows a feature slideshow in a ViewPager with a circle page indicator, both styled through the
 * StyledIndicators theme. A Handler task moves to the next page every five seconds and wraps back
 * to the first after the last. Each run reads the pager's current page, so a manual swipe changes
 * where the cycle continues. onDestroyView removes every pending post, so the task stops once the
 * view is gone.
 */
package com.belvafen.circle.app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.belvafen.circle.app.R;
import com.belvafen.circle.app.adapter.FeaturesAdapter;
import com.belvafen.circle.app.utils.LocaleController;
import com.viewpagerindicator.CirclePageIndicator;

import org.json.JSONException;
import org.json.JSONObject;

public class FeaturesFragment extends Fragment {

	private static String THIS_FILE = "Features Fragment";

    private LinearLayout slidingdebug;

    private FeaturesAdapter featuresAdapter;
    private Handler mHandler;
    /**
     * Milliseconds between automatic page changes, also used for the first wait.
     */
    private int delay = 5000;
    /**
     * Sets where the cycle wraps: with 3, index 2 goes back to 0.
     */
    private int numPages = 3;
    private int currentPage;

    public FeaturesFragment() {
		
	}

    public FeaturesFragment(String _id) {
        try {
            JSONObject _json = new JSONObject(_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState) {

        // The themed context is used both for inflating and for resolving ColorTheme below, so
        // both come from StyledIndicators.
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.StyledIndicators);

        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);

        View rootView = localInflater.inflate(R.layout.klyqmefeatures, null, false);
        getActivity().setTitle(LocaleController.getString("setup_nickname_progress_title",
                R.string.setup_nickname_progress_title));

        final ViewPager pager = (ViewPager) rootView.findViewById(R.id.pager);

        featuresAdapter = new FeaturesAdapter(getChildFragmentManager(), getActivity());
        pager.setAdapter(featuresAdapter);

        CirclePageIndicator circlePageIndicator = (CirclePageIndicator) rootView.findViewById(R.id.indicator);

        circlePageIndicator.setViewPager(pager);

        float density = getResources().getDisplayMetrics().density;

        // Five density-independent pixels converted to pixels; for example, a density of 2 gives a
        // radius of 10 px.
        circlePageIndicator.setRadius(5 * density);
        // Auto start of viewpager
        mHandler = new Handler();
        // The task reposts itself on every run until it is removed when the view is destroyed.
        Runnable PageTask = new Runnable() {
            @Override
            public void run() {

                // Change the current page and CirclePageIndicator will be automatically updated
                currentPage = pager.getCurrentItem();
                // With 3 pages, a current index of 2 becomes 0 and an index of 1 becomes 2.
                if (currentPage == numPages - 1) {
                    currentPage = 0;
                } else {
                    currentPage++;
                }
                pager.setCurrentItem(currentPage, true);
                // Continue the loop
                mHandler.postDelayed(this, delay);
            }
        };
        // Init a delay at the very first time
        mHandler.postDelayed(PageTask, delay);

        TypedValue typedValue = new TypedValue();
        // The attribute is resolved with references followed, and its resource id is then loaded
        // as a color for the indicator fill.
        contextThemeWrapper.getTheme().resolveAttribute(R.attr.ColorTheme, typedValue, true);
        int colorTheme = typedValue.resourceId;
        circlePageIndicator.setFillColor(getResources().getColor(colorTheme));

		slidingdebug = (LinearLayout) rootView.findViewById(R.id.setup_nickname_loading_layout);

        return rootView;
    }
    
    @Override
    public void onDestroyView() {
        if (mHandler != null) {
            // Passing null removes every pending post of PageTask, which otherwise would keep
            // reposting itself.
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {


        super.onDestroy();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
    }

    @Override
    public void onStop() {

        super.onStop();
    }

}
