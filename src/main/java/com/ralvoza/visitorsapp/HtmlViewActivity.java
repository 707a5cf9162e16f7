package com.ralvoza.visitorsapp;

import android.os.Bundle;
import android.webkit.WebView;

import com.ralvoza.visitorsapp.util.Util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows one of the bundled pages in assets/html. The page is named by the "filename" query
 * parameter, without ".html": "htmlview://?filename=intro" shows assets/html/intro.html.
 * A name with no page leaves the screen blank.
 */
public class HtmlViewActivity extends RalvozaActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WebView webView = new WebView(this);
		setContentView(webView);

		String filename = null;
		try {
			filename = getIntent().getData().getQueryParameter("filename");
		} catch (Exception e) {}

		String path = "html/" + filename + ".html";
		if (filename != null && assetExists(path)) {
			Util.log_i("HtmlView - loading " + path);
			webView.loadUrl("file:///android_asset/" + path);
		} else {
			Util.log_i("HtmlView - no page for filename [" + filename + "]");
		}
	}

	private boolean assetExists(String path) {
		try {
			InputStream in = getAssets().open(path);
			in.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
