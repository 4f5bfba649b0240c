package com.belvafen.circle.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.belvafen.circle.app.api.WebURLApi;
import com.belvafen.circle.app.utils.Logger;

/**
 * Start page of the web flavour (WebActivity, operator belvafen_web): the operator's web server
 * in a WebView, its links kept inside it.
 */
public class WebFragment extends Fragment {

	private static final String THIS_FILE = "Web Fragment";
	private WebView webView;

	public WebFragment() {
	}

	/**
	 * WebActivity builds the start fragment by name through this constructor; the tag it passes
	 * only marks the launcher's start and does not change the page.
	 */
	public WebFragment(String tag) {
		Logger.d(THIS_FILE, "Started by " + tag);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		webView = new WebView(getActivity());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		String webserver = new WebURLApi(getActivity()).webserver;
		Logger.d(THIS_FILE, "Load " + webserver);
		webView.loadUrl(webserver);
		return webView;
	}

	@Override
	public void onDestroyView() {
		webView.destroy();
		super.onDestroyView();
	}
}
