package com.dv.pv.activity;

import com.gs.saveitplus.R;

/**
 * The themes the app offers, indexed by the "theme" preference, with the action bar background of
 * each.
 */
public class ThemeSelector {
	public static final int[] themeIds = {R.style.Theme_Green};
	public static final int[] actionBarBackgrounds = {R.drawable.actionbar_bg_green};
}
