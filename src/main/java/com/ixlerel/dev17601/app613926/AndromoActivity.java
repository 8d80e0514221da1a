/*
 * Runs each screen's start-up in a fixed order. onCreate sets the layout through the subclass
 * hook, configures the action bar, works out a swatch and posts the ad load, and onPostCreate then
 * reports the swatch. The swatch fields carry the colours from onCreate to onPostCreate. handler
 * and delayedAdLoad carry the ad load from onCreate to either onDelayedAdLoad or its cancellation
 * in onDestroy. isParentReachable is checked in both onCreate and onOptionsItemSelected, so the Up
 * arrow and its handling stay in step.
 */
package com.ixlerel.dev17601.app613926;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;

/**
 * Base of the player screens: lays out the screen through the no-arg setContentView() hook, sets
 * up the action bar (title, Up), hands the theme's toolbar colours to onToolbarSwatchReady once
 * the subclass has built its views, and loads the ad a moment after start-up.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Decides whether Up leads somewhere. With the "material" theme the Up arrow lives in the
	 * action bar, so an action bar is required; in any theme a parent is one of the classes named by
	 * getParentClassNamesArray(), other than the activity itself, that can be loaded.
	 */
	public static class ParentHelper {
		public ParentHelper() {
		}

		/**
		 * Example: with theme "material", an action bar and names {null, this class, a loadable
		 * class}, the first two are skipped and true is returned; if that class cannot be loaded,
		 * false is returned.
		 */
		public boolean isReachable(Activity activity, String theme) {
			if (!(activity instanceof AndromoActivity)) {
				return false;
			}
			AndromoActivity andromoActivity = (AndromoActivity) activity;
			if ("material".equals(theme) && andromoActivity.getSupportActionBar() == null) {
				return false;
			}
			for (String className : andromoActivity.getParentClassNamesArray()) {
				if (className == null || className.equals(activity.getClass().getName())) {
					continue;
				}
				try {
					// Passing false loads the class without initialising it, so no static
					// initialiser of the parent runs just to test reachability.
					Class.forName(className, false, activity.getClassLoader());
					return true;
				} catch (ClassNotFoundException e) {
					// not part of this app; try the next name
				}
			}
			return false;
		}
	}

	private static final long AD_LOAD_DELAY_MS = 500L;

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, so the
	 * delayed ad load runs on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * A single Runnable instance, so removeCallbacks in onDestroy cancels exactly the post made in
	 * onCreate.
	 */
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};
	/**
	 * Stays -1 until onCreate finds a non-zero theme colour; passed to onToolbarSwatchReady
	 * unchanged.
	 */
	private int swatchColor = -1;
	private int swatchTitleColor = -1;

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/** Sets the screen's layout; called from onCreate before the action bar is set up. */
	protected abstract void setContentView();

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isParentReachable() {
		return false;
	}

	/** When true, the status bar takes the theme's colorPrimaryDark. */
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	/**
	 * colorPrimaryDark is the swatch colour (-1: none) and titleColor the text colour readable on
	 * it (-1: take it from the theme).
	 */
	protected void onToolbarSwatchReady(int colorPrimaryDark, int titleColor) {
		// Window.setStatusBarColor exists only from Lollipop on, hence the version check.
		if (getHandleCustomWindowColor() && colorPrimaryDark != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(colorPrimaryDark);
		}
	}

	/** Loads the ad into the screen's ad container once the screen is up. */
	public void onDelayedAdLoad() {
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/** Finishes the menu the subclass inflated; a hidden menu is not displayed. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hidden) {
		return !hidden;
	}

	protected void setToolbarTitle(int titleRes) {
		setTitle(titleRes);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NetworkUtil.init(this);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				actionBar.setDisplayShowTitleEnabled(true);
				// onOptionsItemSelected checks the same condition before treating Home as Up.
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
		// colorPrimaryDark, or colorPrimary when the theme has no dark variant.
		int color = ThemeUtils.getColor(this, R.attr.colorPrimaryDark);
		if (color == 0) {
			color = ThemeUtils.getColor(this, R.attr.colorPrimary);
		}
		// When both attributes give 0, the swatch fields stay -1.
		if (color != 0) {
			swatchColor = color;
			// Luminance above 0.5 gets black text, else white: #303F9F (about 0.07) gives white,
			// #FFEB3B (about 0.81) gives black.
			swatchTitleColor = ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE;
		}
		// Posted last, so the ad load starts 500 ms after onCreate, once the layout and action bar
		// are in place.
		handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
	}

	/** The swatch is handed over here, after the subclass's onCreate has built its views. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(swatchColor, swatchTitleColor);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up just finishes this screen, returning to whatever lies below it in the task rather
		// than starting a parent.
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// Drops a load that is still pending, so onDelayedAdLoad never runs on a destroyed
		// activity.
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}
}
