/*
 * Stand-in for the app's door to an ad service, which is not rebuilt here: it shows no ad, so
 * the screens run as they do when no ad is available.
 */
package com.galbenia.app884013;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdHelper {
	private AdHelper() {
	}

	/**
	 * No ad comes, so the ad's place stays hidden.
	 */
	static void loadBanner(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.setVisibility(View.GONE);
		}
	}

	static void onRestart() {
	}
}
