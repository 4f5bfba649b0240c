package com.belvafen.circle.app.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belvafen.circle.app.R;
import com.belvafen.circle.app.fragment.HomeFragment;
import com.belvafen.circle.app.fragment.MenuPostLoginFragment;

/**
 * The signed-in home. WebActivity already is the host (content frame, back stack, whichpage and
 * currentPage, back-press callback, the "fragment" deep links in onResume, clearNotification);
 * this adds HomeFragment as the start page and MenuPostLoginFragment in a drawer.
 */
public class HomeActivity extends WebActivity {

	private DrawerLayout drawer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentPage = "";
		// Same content frame as WebActivity's layout, inside a drawer; the start fragment that
		// WebActivity queued is replaced by the home page in the same frame.
		setContentView(R.layout.activity_home_drawer);
		drawer = (DrawerLayout) findViewById(R.id.home_drawer);
		getSupportActionBar().show();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Fragment home = new HomeFragment();
		home.setHasOptionsMenu(true);
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, home)
				.replace(R.id.home_menu_frame, new MenuPostLoginFragment()).commit();
		// A menu entry switches the content, which closes the drawer
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				drawer.closeDrawers();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (drawer.isDrawerOpen(GravityCompat.START)) {
				drawer.closeDrawer(GravityCompat.START);
			} else {
				drawer.openDrawer(GravityCompat.START);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
			super.onBackPressed();
		}
	}
}
