/*
 * Acts as a container that hosts a stack of child fragments in R.id.fragment_container. On view
 * creation it starts the subclass's first fragment, with this container as its event listener and
 * its parent container id passed on. Edit mode, menu selection, back presses, canDestroy and menu
 * setup are delegated to whichever fragment the container currently shows. Drop and resource-name
 * events are forwarded to that child when it is a resource or repository list. viewCreated ensures
 * that initFragmentMenu acts only while the view exists.
 */
package jp.co.velvenia.proself.client.android.fragment.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.fragment.event.FragmentEvent;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryResourceListFragment;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.util.consts.AppConstants;
import jp.co.velvenia.proself.client.android.widget.layout.FragmentMenu;

// フラグメント管理のためのスーパークラス
public abstract class AbstManageFragment extends AbstEditModeFragment implements AppConstants{
	/**
	 * True from onCreateView until onDestroyView; initFragmentMenu does nothing outside that span.
	 */
	private boolean viewCreated = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		AbstFragment firstFragment = createFirstFragment();
		startFragment(firstFragment);
		viewCreated = true;
		// The menu is set up directly on the fragment just started, after viewCreated becomes
		// true.
		firstFragment.initFragmentMenu();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public int getLayoutId() {
		return R.layout.view_fragment_manage;
	}

	@Override
	public void onDestroyView() {
		viewCreated = false;
		super.onDestroyView();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Never consumes a key event.
		return false;
	}

	public abstract boolean isDroppable();

	@Override
	protected int getEditMenuItemId() {
		return 0;
	}

	@Override
	public boolean isEditMode() {
		// Returns false when the current child does not support edit mode.
		Fragment fragment = findFragmentById(R.id.fragment_container);
		if(fragment instanceof AbstEditModeFragment) {
			return ((AbstEditModeFragment) fragment).isEditMode();
		}
		return false;
	}

	@Override
	public void toggleEditMode() {
		Fragment fragment = findFragmentById(R.id.fragment_container);
		if(fragment instanceof AbstEditModeFragment) {
			((AbstEditModeFragment) fragment).toggleEditMode();
		}
	}

	@Override
	public boolean isEditMenuVisible() {
		return findFragmentById(R.id.fragment_container) instanceof AbstEditModeFragment;
	}

	@Override
	public boolean onFragmentEvent(FragmentEvent event) {
		Object source = event.getSource();
		int eventType = event.getEventType();
		Object eventData = event.getEventData();

		boolean handled = false;
		switch(eventType) {
		case FragmentEvent.FIRST_ITEM_DROPPED:
		case FragmentEvent.SECOND_ITEM_DROPPED:
		case FragmentEvent.FIRST_REPOSITORY_RESOURCE_NAMES_SENT:
		case FragmentEvent.SECOND_REPOSITORY_RESOURCE_NAMES_SENT:
		case FragmentEvent.FIRST_LOCAL_RESOURCE_NAMES_SENT:
		case FragmentEvent.SECOND_LOCAL_RESOURCE_NAMES_SENT:
			// These events are counted as handled even when notifyChild finds no list child to
			// receive them.
			notifyChild(event);
			handled = true;
			break;
		case FragmentEvent.INTENT_LOCAL_RESOURCE_NAMES_SENT:
			notifyChild(event);
			handled = true;
			break;
		}
		if(!handled) {
			handled = super.onFragmentEvent(event);
		}
		return handled;
	}

	@Override
    public void startFragment(AbstFragment fragment) {
		// Every child reports its events back to this container and uses the same parent container
		// id.
		fragment.setFragmentEventListener(this);
		fragment.setParentContainerId(getParentContainerId());
		super.startFragment(fragment);
	}

	/**
	 * Only resource-list and repository-list children receive forwarded events; the event is
	 * dropped for any other child.
	 */
	private void notifyChild(FragmentEvent event) {
		Fragment fragment = findFragmentById(R.id.fragment_container);
		if(fragment instanceof AbstResourceListFragment) {
			((AbstResourceListFragment) fragment).onFragmentEvent(event);
		} else if(fragment instanceof AbstRepositoryListFragment) {
			((AbstRepositoryListFragment) fragment).onFragmentEvent(event);
		}
	}

	public abstract AbstFragment createFirstFragment();


	@Override
	public boolean canDestroy() {
		// Destroyable only when the back stack is empty and the current child agrees.
		if (!hasBackStack()) {
			Fragment fragment = findFragmentById(R.id.fragment_container);
			if (fragment instanceof AbstFragment) {
				return ((AbstFragment)fragment).canDestroy();
			}
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		Fragment fragment = findFragmentById(R.id.fragment_container);
		if (fragment instanceof AbstFragment) {
			AbstFragment child =(AbstFragment) fragment;
			if(child instanceof RepositoryResourceListFragment) {
				// At the top of a repository resource list, the last selected repository index is
				// reset to -1 and the stack is always popped.
				if(((RepositoryResourceListFragment) child).isTop()) {
					// ルートなので前回の選択状態をクリアする
					AppPreferences.setLastSelectedRepositoryIndex(context, -1);
					popBackStack();
				} else {
					// Otherwise the child either allows the pop or handles the back press itself.
					if(child.canDestroy()) {
						popBackStack();
					} else {
						child.onBackPressed();
					}
				}
			} else {
				if(child.canDestroy()) {
					popBackStack();
				} else {
					child.onBackPressed();
				}
			}
		} else {
			// A child that is not an AbstFragment is popped directly.
			popBackStack();
		}
	}
	@Override
	public boolean onFragmentMenuItemSelected(FragmentMenu fragmentMenu, View vew) {

		Fragment child = findFragmentById(R.id.fragment_container);
		boolean handled = false;
		if(child instanceof AbstFragment) {
			AbstFragment fragment = (AbstFragment) child;
			if(!handled) {
				// The child is asked first, and the superclass handles the item only if the child
				// did not.
				handled = fragment.onFragmentMenuItemSelected(fragmentMenu, vew);
			}
		}

		if(!handled) {
			handled = super.onFragmentMenuItemSelected(fragmentMenu, vew);
		}

		return handled;
	}

	public int getCheckCount() {
		return checkCount;
	}


	public void setCheckCount(int checkCount) {
		this.checkCount = checkCount;
	}

	/**
	 * Target back-stack depth for popBackStackForCheckCount, starting at -1.
	 */
	private int checkCount = -1;
	public void popBackStackForCheckCount() {
		int count = getBackStackCount();
		// Pops until the count reaches checkCount; for example, a count of 4 with checkCount 2
		// pops twice.
		while(checkCount < count) {
			popBackStack();
			count--;
		}
	}

	@Override
	public void initFragmentMenu() {

		if(!viewCreated) return;

		Fragment fragment = findFragmentById(R.id.fragment_container);
		if (fragment instanceof AbstFragment) {
			AbstFragment child =(AbstFragment) fragment;
			child.initFragmentMenu();
		}
	}
}
