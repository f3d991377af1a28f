/*
 * Base activity for the app's screens. It inflates the subclass layout and routes menu items, key
 * events and back presses to the fragment in fragment_container. It also runs the passcode lock:
 * on the first onResume after a stop it marks the app as locking unless noLock was set, then calls
 * startPasscodeInputFragment. That call either shows a PasscodeInputFragment in
 * passcode_fragment_container or calls onInputPasscode to unlock. Fragments report back through
 * onFragmentEvent, whose INPUT_PASSCODE event removes the passcode screen, and static flags on
 * other classes carry state between activities.
 */
package jp.co.velvenia.proself.client.android.activity.base;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.ScrollActivity;
import jp.co.velvenia.proself.client.android.activity.SingleSignOnActivity;
import jp.co.velvenia.proself.client.android.fragment.PasscodeInputFragment;
import jp.co.velvenia.proself.client.android.fragment.base.AbstFragment;
import jp.co.velvenia.proself.client.android.fragment.base.AbstTaskFragment;
import jp.co.velvenia.proself.client.android.fragment.event.FragmentEvent;
import jp.co.velvenia.proself.client.android.fragment.event.FragmentEventListener;
import jp.co.velvenia.proself.client.android.fragment.event.OptionsItemListener;
import jp.co.velvenia.proself.client.android.fragment.local.LocalManageFragment;
import jp.co.velvenia.proself.client.android.fragment.local.LocalResourceListFragment;
import jp.co.velvenia.proself.client.android.fragment.local.LocalTopResourceListFragment;
import jp.co.velvenia.proself.client.android.fragment.server.SelectProcessFragment;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.select.fragment.SelectPasscodeInputFragment;
import jp.co.velvenia.proself.client.android.util.consts.AppConstants;
import jp.co.velvenia.proself.client.android.widget.layout.FragmentMenu;

public abstract class AbstActivity extends FragmentActivity implements AppConstants, FragmentEventListener,
OptionsItemListener{
	
	// ---------------------------------------------------------------------------------------------
	// members/
	// ---------------------------------------------------------------------------------------------
	
	// ---------------------------- variables/
	protected boolean noLock = false;
	/**
	 * Set by onCreateOptionsMenu and cleared in onDestroy; findMenuItem returns null while it is
	 * null, so setMenuItem calls made then do nothing.
	 */
	protected Menu menu;
    /**
     * True from the first onResume until the next onStop, so the lock block in onResume runs once
     * per stop-start cycle even when onResume repeats after a pause.
     */
    protected boolean resumeFlg = false;

	// ---------------------------- ref/setter methods/
	public void setResumeFlg(boolean resumeFlg) {
        this.resumeFlg = resumeFlg;
    }

    public boolean isNoLock() {
		return noLock;
	}
	
	public void setNoLock(boolean noLock) {
		this.noLock = noLock;
	}
	
	/**
	 * Reads and clears noLock in one step, so one no-lock request covers a single check.
	 */
	public boolean consumeNoLock(){
		boolean islock = this.isNoLock();
		this.setNoLock(false);
		return islock;
	}

	// ---------------------------------------------------------------------------------------------
	// methods/
	// ---------------------------------------------------------------------------------------------
	
	// ---------------------------- system event methods/
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The subclass layout is in place before any fragment lookup or transaction runs.
		setContentView(getLayoutId());
	}
	
	// インスタンスの保存
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		menu = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		this.menu = menu;
		return true;
	}

    @Override
    protected void onResume() {
        super.onResume();
        /*2回も onResumr で処理しないように 呼出フラグをつける*/
        if(!resumeFlg){
            // Marks the app as locking unless noLock was requested. It consumes noLock for every
            // activity except SingleSignOnActivity and ScrollActivity, which keep the flag set,
            // and then asks for the passcode.
            resumeFlg = true;
            if(!this.isNoLock()){
                AppPreferences.setLocking(getApplicationContext(), true);
            }
            if(!(this instanceof SingleSignOnActivity) && !(this instanceof ScrollActivity)){
                consumeNoLock();
            }
            this.startPasscodeInputFragment();
        }
        // deleteAllFlag is static and cleared by the first activity that resumes after it is set;
        // that activity finishes unless it is ScrollActivity.
        if(SelectPasscodeInputFragment.deleteAllFlag){
            SelectPasscodeInputFragment.deleteAllFlag = false;
            if(this instanceof ScrollActivity){
            }else{
                finish();
            }
        }
    }

	@Override
	protected void onStop() {
        // Resetting the flag here makes the next onResume after a stop run the lock block again.
        resumeFlg = false;
		super.onStop();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// 戻るキーが押された時
		case KeyEvent.KEYCODE_BACK:
			// Marks the coming pause as a back navigation, which the subclasses' onPause reads to
			// skip the passcode. For a ScrollActivity whose focused LocalManageFragment holds a
			// resource list at its top level, localDeepFlag is also cleared.
			AbstTaskFragment.finishFragmentFlag = true;
			if(this instanceof ScrollActivity){
				ScrollActivity mActivity = (ScrollActivity)this;
				Fragment fragment = mActivity.findFragmentById(mActivity.getFocusedResId());
				if(fragment instanceof LocalManageFragment){
					LocalManageFragment lmfg = (LocalManageFragment) fragment;
					fragment = lmfg.findFragmentById(R.id.fragment_container);
					if(fragment instanceof LocalResourceListFragment){
						LocalResourceListFragment lfg = (LocalResourceListFragment)fragment;
						if(lfg.isTop()){
							LocalTopResourceListFragment.localDeepFlag = false;
						}
					}
				}
			}
		// The back key case has no break and falls through here, so the key always reaches the
		// superclass too.
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		// A disabled item returns false without reaching any fragment.
		if(item.isEnabled()){
			switch(item.getItemId()){
			case R.id.action_go_parent:
			case R.id.action_reload:case R.id.action_menu:
			case R.id.action_edit_right:
            case R.id.action_exec:
			case R.id.action_back:
			case R.id.action_clear:
			case R.id.action_cancel:
            case R.id.action_publish:
				// These action ids go to the fragment in fragment_container; the result stays
				// false when no AbstFragment is there.
				Fragment fg = findFragmentById(R.id.fragment_container);
				if(fg instanceof AbstFragment){
					ret = ((AbstFragment)fg).onOptionsItemSelected(item);
				}
				break;
			default:
				ret = super.onOptionsItemSelected(item);
				break;
			}
		}
		return ret;
	}
	
	// ---------------------------- widget event methods/
	@Override
	public boolean onFragmentMenuItemSelected(FragmentMenu menu, View v) {
		// Returns false, so no fragment menu selection is consumed here.
		return false;
	}

	@Override
	public boolean onFragmentEvent(FragmentEvent ev) {
		AbstFragment sourceFragment = ev.getSource();
		int eventType = ev.getEventType();
		Intent eventData = ev.getEventData();
		// Only INPUT_PASSCODE and PRESS_PUBLIC_ADDRESS are consumed; any other event type returns
		// false.
		switch (eventType) {
		case FragmentEvent.INPUT_PASSCODE:
            onInputPasscode();
			break;
		case FragmentEvent.PRESS_PUBLIC_ADDRESS:
			// The public_address extra is used as the project name for a new
			// SelectProcessFragment.
			String projectName = eventData.getStringExtra("public_address");
            startSelectProcessFragment(projectName);
			break;
		default:
			return false;
		}
		return true;
	}

    protected void onInputPasscode() {
        // Clears locking and any pending no-lock request, removes the passcode fragment and hides
        // its container. The transaction is committed even when there is nothing to remove.
        AppPreferences.setLocking(this, false);
        consumeNoLock();

		FragmentTransaction trans = beginTrans();
		Fragment fg = findFragmentById(R.id.passcode_fragment_container);
		if (fg != null) {
			trans.remove(fg);
		}
		trans.commit();
        setPasscodeFragmentContainerVisible(false);
    } 

	public FragmentManager getManager() {
		return getSupportFragmentManager();
	}
	
	public FragmentTransaction beginTrans(){
		return getManager().beginTransaction();
	}
	
	public Fragment findFragmentById(int id){
		return getManager().findFragmentById(id);
	}
	
	public void startFragment(AbstFragment fragment){
		startFragment(fragment, R.id.fragment_container, true);
	}
	public void startFragment(AbstFragment fragment, boolean isAdd){
		startFragment(fragment, R.id.fragment_container, isAdd);
	}
	public void startFragment(AbstFragment fragment, int id){
		startFragment(fragment, id, true);
	}
	
	/**
	 * Sets this activity as the fragment's event listener. The fragment is added to an empty
	 * container whatever isAdd says; otherwise it replaces the current one. On a replace with
	 * isAdd, the transaction gets an open animation and a back stack entry named by the current
	 * count, e.g. "2" when two entries exist. executePendingTransactions makes the new fragment
	 * visible to findFragmentById as soon as this returns.
	 */
	public void startFragment(AbstFragment fragment, int id, boolean isAdd){
		FragmentTransaction trans = beginTrans();
		fragment.setFragmentEventListener(this);
		
		if (findFragmentById(id) == null) {
			trans.add(id, fragment);
			trans.commit();
			getManager().executePendingTransactions();
		} else {
			trans.replace(id, fragment);
			if(isAdd){
				//アニメーションを設定する
				trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				// backStack に追加
				int cnt = getBackStackCount();
				trans.addToBackStack(Integer.toString(cnt));
			}
			trans.commit();
			getManager().executePendingTransactions();
		}
	}

	public int getBackStackCount(){
		return getManager().getBackStackEntryCount();
	}
	
	public void popBackStack(){
		// Pops synchronously, so the previous fragment is back in place when this returns.
		getManager().popBackStackImmediate();
	}
	
	/**
	 * Find a fragment with followed tag
	 * @param tag Tag of an opened fragment
	 * @return A found fragment
	 */
	public Fragment findFragmentByTag(String tag) {
		return getManager().findFragmentByTag(tag);
	}
	
	public void showDialog(DialogFragment dialog, String tag) {
		// A fragment with the same tag is removed in the same transaction that shows the new
		// dialog, so repeated calls with one tag do not stack dialogs.
		FragmentTransaction transaction = beginTrans();
		Fragment fg = findFragmentByTag(tag);
		if (fg != null) {
			transaction.remove(fg);
		}
		
		dialog.show(transaction, tag);
	}
	
	/**
	 * dispatchKeyEventメソッド
	 * 表示中のフラグメントにキーイベントを渡す
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event){
		// The fragment gets the key first, and the superclass sees it only when the fragment did
		// not handle it. The superclass result is discarded, so this returns true only when the
		// fragment consumed the event.
		boolean ret = false;
		Fragment fg = findFragmentById(R.id.fragment_container);
		if(fg instanceof AbstFragment){
			ret = ((AbstFragment) fg).dispatchKeyEvent(event);
		}
		
		if(!ret){
			super.dispatchKeyEvent(event);
		}
		return ret;
	}

	public ActionBar getBar() {
		return getActionBar();
	}
	
	@Override
	public void onBackPressed() {
		// Back is ignored while a passcode fragment is present, so it cannot close the passcode
		// screen.
		if (getManager().findFragmentById(R.id.passcode_fragment_container) != null) {
			return;
		}
		Fragment fragment = getManager().findFragmentById(
				R.id.fragment_container);
		if (fragment instanceof AbstFragment) {
			// A fragment that reports canDestroy lets the default back handling run; otherwise the
			// fragment handles back itself.
			if (((AbstFragment) fragment).canDestroy()) {
				super.onBackPressed();
			} else {
				((AbstFragment) fragment).onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	protected MenuItem findMenuItem(int id){
		return menu != null ?  menu.findItem(id) : null;
	}
	/**
	 * The int overloads use -1 for "no text or icon" and a null Boolean for "leave as is", and all
	 * of them end in the five-argument setMenuItem. E.g. setMenuItemVisible(id, false) arrives
	 * there as (id, false, null, null, null).
	 */
	public void setMenuItemVisible(int id, boolean isVisible){
		setMenuItem(id, isVisible, -1, -1);
	}
	public void setMenuItemEnabled(int id, boolean isEnabled){
		setMenuItem(id, null, isEnabled, -1, -1);
	}
	public void setMenuItemText(int id, int textResId){
		setMenuItem(id, null, textResId, -1);
	}
	public void setMenuItemIcon(int id, int iconResId){
		setMenuItem(id, null, -1, iconResId);
	}
	public void setMenuItem(int id, Boolean isVisible, int textResId){
		setMenuItem(id, isVisible, getString(textResId), null);
	}
	public void setMenuItem(int id, Boolean isVisible, int textResId, int iconResId){
		setMenuItem(id, isVisible, null, textResId, iconResId);
	}
	public void setMenuItem(int id, Boolean isVisible, Boolean isEnabled, int textResId, int iconResId){
		// A resource id below zero becomes null, so the final method leaves that title or icon
		// unchanged.
		setMenuItem(id, isVisible, isEnabled, (textResId >= 0) ? getString(textResId) : null, (iconResId >= 0) ? getResources().getDrawable(iconResId) : null);
	}
	public void setMenuItem(int id, Boolean isVisible, CharSequence title, Drawable icon){
		setMenuItem(id, isVisible, null, title, icon);
	}
	/**
	 * Does nothing when the menu has not been created yet or lacks the id; each null argument
	 * leaves that property unchanged.
	 */
	public void setMenuItem(int id, Boolean isVisible, Boolean isEnabled, CharSequence title, Drawable icon){
		MenuItem item = findMenuItem(id);
		if(item != null){
			if(isVisible != null){
				item.setVisible(isVisible);
			}
			if(isEnabled != null){
				item.setEnabled(isEnabled);
			}
			if(title != null){
				item.setTitle(title);
			}
			if(icon != null){
				item.setIcon(icon);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A child result carrying the exit_prosess extra is passed to this activity's own caller
		// with the same result code, and this activity finishes, so the exit travels up through
		// calling AbstActivity instances in turn.
		if(data != null && data.hasExtra("exit_prosess")){
			setResult(resultCode, data);
			finish();
		};
	}

	// ---------------------------- ui methods/
	public abstract int getLayoutId();

	/**
	 * GONE rather than INVISIBLE, so the hidden container takes no layout space.
	 */
	public void setPasscodeFragmentContainerVisible(boolean isVisible){
        View container = findViewById(R.id.passcode_fragment_container);
		if(container != null){
			if(isVisible){
				container.setVisibility(View.VISIBLE);
			}else{
				container.setVisibility(View.GONE);
			}
		}
	}

	public void setPasswordExpiredContainerVisible(boolean isVisible){
		View container = findViewById(R.id.password_expired_fragment_container);
		if(container != null){
			if(isVisible){
				container.setVisibility(View.VISIBLE);
			}else{
				container.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * When a passcode is needed and noLock is not set, the static isPasscodeShown flag is raised
	 * and the container shown. A new auth-mode PasscodeInputFragment is added only if none is
	 * there yet. Otherwise onInputPasscode unlocks at once.
	 */
	public void startPasscodeInputFragment() {
        // パスコード要否判定
        if (AppPreferences.isPasscodeInputNeeded(this) && !isNoLock()) {
            // パスコード有り
            PasscodeInputFragment.isPasscodeShown = true;
            // パスコード画面表示
            setPasscodeFragmentContainerVisible(true);
            if (findFragmentById(R.id.passcode_fragment_container) == null) {
                startFragment(PasscodeInputFragment.newInstance(PasscodeInputFragment.MODE_AUTH), R.id.passcode_fragment_container);
            }
        } else {
            // パスコード無し
            onInputPasscode();
        }
	}

	private void startSelectProcessFragment(String projectName) {
        // The application context is passed to the new fragment, which goes into
        // fragment_container with a back stack entry when it replaces an existing fragment.
        startFragment(SelectProcessFragment.newInstance(getApplicationContext(), projectName));
    }

}
