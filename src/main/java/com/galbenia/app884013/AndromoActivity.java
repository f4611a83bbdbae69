/*
 * Gives every screen the same start-up sequence plus overridable hooks that have fixed defaults.
 * onCreate asks the subclass for its layout. It then turns the action bar's up arrow on when
 * isParentReachable() is true, or hides the bar when isToolbarEnabled() is false, and defers
 * onDelayedAdLoad by posting it to the decor view. ParentChecker decides reachability by asking
 * the package manager whether any name from getParentClassNamesArray() is a declared activity of
 * this package.
 */
package com.galbenia.app884013;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate calls the setContentView() hook, then sets up the action
 * bar as the screen's toolbar. Once the screen has built its views, the toolbar colours are
 * handed to onToolbarSwatchReady, and the delayed ad load runs after the first layout.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * A parent is reachable when one of the screen's parent classes is a screen of this app.
	 */
	public static class ParentChecker {

		/**
		 * Returns true at the first name that resolves, so the order of the array changes only how
		 * many lookups run, not the answer. A screen that is not an AndromoActivity, or whose
		 * array is empty, gives false.
		 */
		public boolean isReachable(Activity activity, String style) {
			if (activity instanceof AndromoActivity) {
				for (String className : ((AndromoActivity)activity).getParentClassNamesArray()) {
					try {
						activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);

						return true;
					} catch (PackageManager.NameNotFoundException e) {
						// Not a screen of this app; try the next one.
					}
				}
			}

			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Subclasses call super.onCreate first and look up views right after it, so their layout
		// must already be set when this method returns.
		setContentView();

		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			if (isToolbarEnabled()) {
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}

		getWindow().getDecorView().post(new Runnable() {

			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after the subclass onCreate, so its views exist. The swatch argument is -1, and
		// Audio456928 then takes its text colour from the toolbar theme.
		onToolbarSwatchReady(ThemeUtils.resolveColorAttribute(this, R.attr.colorPrimary), -1);
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();

		return true;
	}

	protected abstract void setContentView();

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * toolbarColor is the toolbar's background and swatchColor the colour for text and icons on
	 * it; -1 means none.
	 */
	protected void onToolbarSwatchReady(int toolbarColor, int swatchColor) {
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	public void onDelayedAdLoad() {
	}

	protected void setToolbarTitle(int titleRes) {
		setTitle(titleRes);
	}

	/**
	 * Ends a screen's onCreateOptionsMenu once it has inflated its menu.
	 */
	public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean inflateDefaultMenu) {
		return super.onCreateOptionsMenu(menu);
	}
}
