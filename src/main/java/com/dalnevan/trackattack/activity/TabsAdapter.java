/*
 * Keeps an action bar's tabs and a view pager in step through one list of tab entries. The
 * constructor makes this object the pager's adapter and page listener. addTab tags each tab with
 * its entry and makes this the tab's listener, so a tab's position equals its entry's list index.
 * getItem builds the fragment from the entry's class name and arguments when the pager asks for
 * that page.
 */
package com.dalnevan.trackattack.activity;

import java.util.ArrayList;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Pager adapter behind MainActivity's action bar tabs. Each tab holds the fragment class of its
 * page; selecting a tab moves the pager and swiping the pager selects the tab.
 */
public class TabsAdapter extends FragmentPagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener {

	private final Context mContext;
	private final ActionBar mActionBar;
	private final ViewPager mViewPager;
	private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

	/**
	 * One page's fragment class and arguments; getItem passes both to Fragment.instantiate as
	 * given.
	 */
	static final class TabInfo {
		private final Class<?> clss;
		private final Bundle args;

		TabInfo(Class<?> _class, Bundle _args) {
			clss = _class;
			args = _args;
		}
	}

	public TabsAdapter(SherlockFragmentActivity activity, ViewPager pager) {
		super(activity.getSupportFragmentManager());
		mContext = activity;
		mActionBar = activity.getSupportActionBar();
		mViewPager = pager;
		mViewPager.setAdapter(this);
		mViewPager.setOnPageChangeListener(this);
	}

	public void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args) {
		TabInfo info = new TabInfo(clss, args);
		tab.setTag(info);
		tab.setTabListener(this);
		// Appending the entry and the tab in the same call keeps list index and tab position
		// equal, which getItem and onTabSelected rely on.
		mTabs.add(info);
		mActionBar.addTab(tab);
		// Tells the pager that getCount has grown, so it can show the new page.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mTabs.size();
	}

	@Override
	public Fragment getItem(int position) {
		TabInfo info = mTabs.get(position);
		return Fragment.instantiate(mContext, info.clss.getName(), info.args);
	}

	public int getCurrentPosition() {
		return mViewPager.getCurrentItem();
	}

	/**
	 * Shows the tab and page at the position. A position this build has no tab for (Upgrade
	 * outside production builds) is ignored.
	 */
	public void selectFragment(int position) {
		// With three tabs, valid positions are 0 to 2, so 3 or -1 returns here.
		if (position < 0 || position >= getCount())
			return;
		mActionBar.setSelectedNavigationItem(position);
		mViewPager.setCurrentItem(position);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		mActionBar.setSelectedNavigationItem(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// The tab position doubles as the page index because addTab adds tabs and entries in the
		// same order.
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
