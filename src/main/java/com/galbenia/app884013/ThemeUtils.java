/*
 * Each look-up reads the theme of the context it is given, so a context from createThemedContext
 * gives that theme's values instead.
 */
package com.galbenia.app884013;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Look-ups of theme attributes, for colouring controls to match the toolbar theme.
 */
final class ThemeUtils {
	private ThemeUtils() {
	}

	/**
	 * The resource id an attribute points at, or 0 when the theme does not set it.
	 */
	static int resolveResourceAttribute(Context context, int attr) {
		TypedValue value = new TypedValue();

		// With resolveRefs true, references are followed to the end, and an attribute that ends in
		// a literal value such as a colour also gives 0, because it has no resource id.
		return (context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0);
	}

	static Context createThemedContext(Context context, int themeRes) {
		// The wrapper applies themeRes on top of the given context without changing that context.
		return new ContextThemeWrapper(context, themeRes);
	}

	static int resolveColorAttribute(Context context, int attr) {
		TypedArray array = context.obtainStyledAttributes(new int[] {attr});

		try {
			// The colour is black when the theme leaves the attribute unset, and the TypedArray is
			// recycled in finally, so it must not be read afterwards.
			return array.getColor(0, Color.BLACK);
		} finally {
			array.recycle();
		}
	}

	static int getPrimaryTextColor(Context context) {
		return resolveColorAttribute(context, android.R.attr.textColorPrimary);
	}

	/**
	 * The theme's secondary text colour, or the primary one at half strength when the theme has
	 * none.
	 */
	static int getSecondaryTextColor(Context context, int primaryColor) {
		TypedArray array = context.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});

		try {
			// Keeps the primary colour's red, green and blue and sets its alpha to 0x80, so
			// 0xFF202020 becomes 0x80202020.
			return array.getColor(0, (primaryColor & 0x00ffffff) | 0x80000000);
		} finally {
			array.recycle();
		}
	}
}
