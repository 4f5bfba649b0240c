package com.belvafen.circle.app.activity;

import com.belvafen.circle.app.fragment.BuyPointsFragment;

/**
 * Target of the notifications (ResponseApi): a home whose "fragment" extra names the screen to
 * open. WebActivity.onResume opens the codes it knows and removes the extra; the no-points code
 * 119 is the one it leaves, and it opens the points table like the other purchase codes.
 */
public class MainActivity extends HomeActivity {

	@Override
	protected void onResume() {
		boolean noPoints = getIntent().getIntExtra("fragment", 0) == 119;
		super.onResume();
		if (noPoints) {
			switchContent(new BuyPointsFragment(), "50");
		}
	}
}
