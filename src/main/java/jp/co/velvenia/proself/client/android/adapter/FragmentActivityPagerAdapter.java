/*
 * Holds an ordered list of fragments for a ViewPager, with an optional two-up layout. setTwoPage
 * makes each page half the pager's width and tells the pager to relayout. addItem appends a
 * fragment but does not notify the pager. After onDestroy, itemList is null, so any later getCount
 * or getItem call throws NullPointerException.
 */
package jp.co.velvenia.proself.client.android.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class FragmentActivityPagerAdapter extends FragmentPagerAdapter
{
	protected boolean twoPage = false;
	protected Context context;
	protected ArrayList<Fragment> itemList;

	public FragmentActivityPagerAdapter(FragmentManager fm, Context context) {
		super(fm);
		// Keeps the application context rather than the passed context, so the adapter does not
		// hold on to a short-lived one.
		this.context = context.getApplicationContext();
		itemList = new ArrayList<Fragment>();
	}

	public boolean isTwoPage() {
		return twoPage;
	}

	public void setTwoPage(boolean twoPage) {
		this.twoPage = twoPage;
		notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {
		// A position past the end returns null instead of throwing, but a negative position still
		// throws.
		return itemList.size() > position ? itemList.get(position) : null;
	}

	@Override
	public int getCount() {
		return itemList.size();
	}

	@Override
	public float getPageWidth(int position) {
		if (isTwoPage()) {
			// Two pages of width 0.5 together fill the pager, so the pages sit side by side.
			return 0.5f;
		} else {
			return 1f;
		}
	}

	public void addItem(Fragment fragment) {
		// No notifyDataSetChanged here; the caller must notify once it has added all its
		// fragments.
		itemList.add(fragment);
	}

	public void onDestroy() {
		itemList.clear();
		itemList = null;
		context = null;
	}
}
