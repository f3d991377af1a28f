/*
 * Shows a swipeable introductory tour and, on each resume, starts any auto-login tasks that are
 * due. initView binds a six-page adapter to the ViewPager, but the last page is not counted in the
 * title. Landing on that page calls the activity's back handling, so swiping past the fifth page
 * leaves the tour. The page-change listener and the fragment menu drive the same before and next
 * items. The menu buttons change pages only while the host activity is a TourActivity.
 */
package jp.co.velvenia.proself.client.android.fragment.tour;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.velvenia.proself.client.android.ProselfApp;
import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.TourActivity;
import jp.co.velvenia.proself.client.android.fragment.base.AbstTaskFragment;
import jp.co.velvenia.proself.client.android.lib.AutoLoginServerInfo;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.pref.RepositoryPreferences;
import jp.co.velvenia.proself.client.android.task.AutoLoginTask;
import jp.co.velvenia.proself.client.android.task.event.AutoLoginTaskHandler;
import jp.co.velvenia.proself.client.android.widget.layout.FragmentMenu;

/**
 * Fragment for tour.
 */
public class TourFragment extends AbstTaskFragment {
	/**
	 * Get a new instance.
	 */
	public static TourFragment newInstance() {
		TourFragment f = new TourFragment();
		return f;
	}

	@Override
	public void onResume() {
		super.onResume();

		// initView builds a new adapter and page listener on every resume, before the menu colour
		// is set and before auto-login starts.
		initView();

		findViewById(R.id.menu).setBackgroundColor(Color.BLACK);
		execAutoLogin();
	}

	/**
	 * Execute automatic login.
	 */
	public void execAutoLogin() {
		// Auto login
		int repositoryCount = AppPreferences.getRepositoryCount(context);
		for (int index=0;index<repositoryCount;index++) {
			// A cached entry for the index is preferred; without one, stored credentials are used.
			// In both cases a login starts only when the recorded time is earlier than the current
			// time.
			AutoLoginServerInfo autoLoginServerInfo = ProselfApp.autoLoginServerInfos.getServerInfoOfIndex(index);
			if (autoLoginServerInfo == null) {
				if (RepositoryPreferences.getAutoLoginTime(context, index) < System.currentTimeMillis()) {
					// Get user infomation
					String user = RepositoryPreferences.getUser(context, index);
					String password = RepositoryPreferences.getPassword(context, index);
					String proxyUser = RepositoryPreferences.getProxyUser(context, index);
					String proxyPassword = RepositoryPreferences.getProxyPassword(context, index);

					// Proself login
					String[] params = {String.valueOf(index), user, password, proxyUser, proxyPassword, "false"};
					AutoLoginTaskHandler handler = new AutoLoginTaskHandler(this);
					startAutoLoginTask(new AutoLoginTask(),
									handler,
									params);
				}
			}
			else {
				if (autoLoginServerInfo.autoLoginTime < System.currentTimeMillis()) {
					int postIndex = autoLoginServerInfo.index;
					String postUser = autoLoginServerInfo.user;
					String postPassword = autoLoginServerInfo.password;
					String postProxyUser = autoLoginServerInfo.proxyUser;
					String postProxyPassword = autoLoginServerInfo.proxyPassword;
					String postSsoToken = autoLoginServerInfo.ssotoken;

					// Log in
					String[] params = {String.valueOf(postIndex), postUser, postPassword, postProxyUser, postProxyPassword, "true", postSsoToken};
					AutoLoginTaskHandler handler = new AutoLoginTaskHandler(this);
					startAutoLoginTask(new AutoLoginTask(), handler, params);
				}
			}
		}
	}

	/**
	 * Adapter for pager.
	 */
	private class MyPagerAdapter extends PagerAdapter {

		Context context;

		/**
		 * Constructor.
		 * @param context Context
		 */
		public MyPagerAdapter(Context context) {
			this.context = context;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// position selects the layout, so it must stay within 0..5; getCount returning 6 keeps
			// the pager inside this array.
			int[] mResources = {
					R.layout.tour_page1,
					R.layout.tour_page2,
					R.layout.tour_page3,
					R.layout.tour_page4,
					R.layout.tour_page5,
					R.layout.tour_page6,
		    };
			// The page is inflated with no parent and then added to the container by hand. The
			// view itself is returned as the page key that isViewFromObject compares against.
			View view = inflater.inflate(mResources[position], null);

			((ViewPager) container).addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public int getCount() {
			// Six pages, one more than the five counted in the title; the extra page exists to
			// trigger the exit in onPageSelected.
			return 6;
		}
	}

	/**
	 * Initialize view.
	 */
	public void initView() {
		final ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
		final MyPagerAdapter mPagerAdapter = new MyPagerAdapter(context);
		pager.setAdapter(mPagerAdapter);
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Pages 0..4 show their 1-based number out of getCount()-1, so position 2 shows 3
				// of 5. Position 5, which can be reached only by swiping, ends the tour through
				// the activity's back handling.
				if (position < 5) {
					setFragmentMenuTitle(
							context.getString(
									R.string.tour_title,
									position+1,
									mPagerAdapter.getCount()-1)
							);
				}
				else if (position == 5) {
					// Back
					getActivity().onBackPressed();
				}
				
				// Page 0 disables before and page 4 disables next, so the buttons stay within the
				// five titled pages. Position 5 falls into the final branch after back has already
				// been requested.
				if (position == 0) {
					setMenuItem(R.id.action_next, true, R.string.tour_next);
					setMenuItem(R.id.action_before, false, R.string.tour_before);
				}
				else if (position == 4) {
					setMenuItem(R.id.action_before, true, R.string.tour_before);
					setMenuItem(R.id.action_next, false, R.string.tour_next);
				}
				else {
					setMenuItem(R.id.action_before, true, R.string.tour_before);
					setMenuItem(R.id.action_next, true, R.string.tour_next);
				}
			}
		});

		// The listener is not called for the initial page, so the title for page 1 is set here
		// directly.
		setFragmentMenuTitle(
				context.getString(
						R.string.tour_title,
						1,
						mPagerAdapter.getCount()-1)
				);
	}

	@Override
	public int getLayoutId() {
		return R.layout.view_fragment_tourpager;
	}

	@Override
	public void initFragmentMenu() {
		super.initFragmentMenu();

		Activity activity = getActivity();
		// The initial menu matches page 0: next is enabled, plus a back item to leave the tour.
		// The before item is not touched here.
		if (activity instanceof TourActivity) {
			setMenuItem(R.id.action_next, true, R.string.tour_next);
			setMenuItem(R.id.action_go_parent, true, R.string.back);
		}
	}

	@Override
	public boolean onFragmentMenuItemSelected(FragmentMenu menu, View view) {
		// Only the back action inside a TourActivity reports the click as consumed; before and
		// next change the page but return false.
		requestFocus();

		boolean consumed = false;
		Activity activity = getActivity();
		if (view.getId() == R.id.action_go_parent) {
			if (activity instanceof TourActivity) {
				getActivity().onBackPressed();
				return true;
			}
		}
		else if (view.getId() == R.id.action_before) {
			if (activity instanceof TourActivity) {
				final ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
				int page = pager.getCurrentItem();
				if (page > 0) {
					pager.setCurrentItem(page - 1, true);
				}
			}
		}
		else if (view.getId() == R.id.action_next) {
			if (activity instanceof TourActivity) {
				final ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
				int page = pager.getCurrentItem();
				// Next stops at page 4, so the exit page 5 is never reached by button, only by
				// swiping.
				if (page < 4) {
					pager.setCurrentItem(page + 1, true);
				}
			}
		}
		return consumed;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		savePreferences();
	}

	/**
	 * Save preferences
	 */
	public void savePreferences() {
	}
}
