/*
 * Manages the settings screen stack: it starts with SeparatorFragment and turns fragment events
 * into child screens for the passcode, info deletion, file-tap actions and portrait and landscape
 * layouts. The passcode flow spans several calls that share two fields. onPressPasscode loads the
 * stored passcode and opens the input screen in activate or release mode. Each INPUT_PASSCODE
 * event then reaches onInputPasscode, which either records a first entry and asks for
 * confirmation, or compares and then saves, clears or restarts. Cancel and item-selection events
 * just pop the top screen.
 */
package jp.co.velvenia.proself.client.android.fragment.separator;

import android.content.Intent;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.fragment.PasscodeInputFragment;
import jp.co.velvenia.proself.client.android.fragment.base.AbstFragment;
import jp.co.velvenia.proself.client.android.fragment.base.AbstManageFragment;
import jp.co.velvenia.proself.client.android.fragment.config.SelectInfoDeletionFragment;
import jp.co.velvenia.proself.client.android.fragment.config.SelectLandscapeLayoutFragment;
import jp.co.velvenia.proself.client.android.fragment.config.SelectOnLocalFileTapFragment;
import jp.co.velvenia.proself.client.android.fragment.config.SelectOnServerFileTapFragment;
import jp.co.velvenia.proself.client.android.fragment.config.SelectPortraitLayoutFragment;
import jp.co.velvenia.proself.client.android.fragment.event.FragmentEvent;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;

public class SeparatorManageFragment extends AbstManageFragment {
		
    /**
     * Hold the first passcode entry (or, in release mode, the stored passcode) and the second
     * entry across separate onInputPasscode calls; initPasscode resets both to null.
     */
    String passcode = null;
    String passcodeConfirm = null;

	@Override
	public AbstFragment createFirstFragment(){
		return SeparatorFragment.newInstance();
	}
	
	//---- NEW
	public static SeparatorManageFragment newInstance() {
        SeparatorManageFragment fragment = new SeparatorManageFragment();
        return fragment;
    }
	
	protected void initPasscode() {
        passcode = null;
        passcodeConfirm = null;
	}
	
	@Override
	public boolean onFragmentEvent(FragmentEvent fe) {
		// isProcessed turns false only for event types not listed below, which are then passed to
		// the superclass and its result returned; handled events always return true.
		boolean isProcessed = true;
		int eventType = fe.getEventType();
		boolean returnFlag = true;
		Intent intent = fe.getEventData();
		
		switch(eventType){		
		case FragmentEvent.PRESS_PASSCODE:
			this.onPressPasscode();
			break;
		case FragmentEvent.PRESS_INFO_DELETION:
			this.onPressInfoDeletion();
			break;
		case FragmentEvent.PRESS_ON_FILE_TAP_SERVER:
			this.onPressOnServerFileTap();
			break;
		case FragmentEvent.PRESS_ON_FILE_TAP_LOCAL:
			this.onPressOnLocalFileTap();
			break;
		case FragmentEvent.PRESS_PORTRAIT_LAYOUT:
			this.onPressPortraitLayout();
			break;
		case FragmentEvent.PRESS_LANDSCAPE_LAYOUT:
			this.onPressLandscapeLayout();
			break;
		case FragmentEvent.INPUT_PASSCODE:
			this.onInputPasscode(intent.getStringExtra("passcode"));
			break;
		case FragmentEvent.CANCEL_INPUT_PASSCODE:
			this.onCancelInputPasscode();
			break;
		case FragmentEvent.SELECT_PREFERENCE_ITEM:
			// A SELECT_PREFERENCE_ITEM event pops the top fragment off this manager's back stack.
			this.popBackStack();
			break;
		default:
			isProcessed = false;
		}
		
		if(!isProcessed) {
			returnFlag = super.onFragmentEvent(fe);
		}
		
		return returnFlag;
	}
	
     /**
     * Passcode
     */
    public void onPressPasscode() {
    	this.initPasscode();
    	//---- If a passcode has already been set
        passcode = AppPreferences.getPasscode(context);
        if (passcode == null) {
        	//---- nothing passcode yet
            startFragment(PasscodeInputFragment.newInstance(PasscodeInputFragment.MODE_ACTIVATE));
        } else {
        	//---- be set the passcode, so request to input
            startFragment(PasscodeInputFragment.newInstance(PasscodeInputFragment.MODE_RELEASE));
        }
    }
    
    public void onInputPasscode(String input_passcode) {
        // When this reports that input is needed, the entry only clears the lock and closes the
        // input screen; the passcode fields are left untouched.
        if (AppPreferences.isPasscodeInputNeeded(context)) {
            AppPreferences.setLocking(context, false);
            this.popBackStack();
            return;
        }

        // Example of setting 1234: passcode is null, so the first entry stores 1234 and opens the
        // confirm screen; a second 1234 matches, nothing is stored yet, so 1234 is saved.
        // Releasing: passcode was preloaded as 1234, so one 1234 entry matches and the stored
        // value is cleared.
        if (passcode == null) {
        	//---- passcode input, first
        	passcode = input_passcode;
        	this.popBackStack();
        	//---- Change the display to prompt for matching input
        	startFragment(PasscodeInputFragment.newInstance(PasscodeInputFragment.MODE_ACTIVATE_CONFIRM));
        } else {
        	//---- second input
        	passcodeConfirm = input_passcode;
            // Whether passcode and confirmation passcode match
            if (passcode.equals(passcodeConfirm)) {
            	//---- input and confirmation match
                if (AppPreferences.getPasscode(context) == null) {
                	//---- Not yet included
                	AppPreferences.setPasscode(context, passcode);
                } else {
                	//---- has already been included, so release it
                	AppPreferences.setPasscode(context, null);
                }

                this.popBackStack();
            } else {
                // mismatch
                this.initPasscode();
                this.popBackStack();
                // After a mismatch both fields are cleared; only when no passcode is stored is a
                // mismatch screen opened to restart setup, while a failed release just pops the
                // input screen.
                if (AppPreferences.getPasscode(context) == null) {
                	//---- Not yet included
                    startFragment(PasscodeInputFragment.newInstance(PasscodeInputFragment.MODE_ACTIVATE_MISMATCH));
                }
            }
        }
    }
    
    private void onCancelInputPasscode() {
    	this.popBackStack();
        return;
    }

    /**
	 * Screen to select the deletion of display data
	 */
	private void onPressInfoDeletion() {
        startFragment(SelectInfoDeletionFragment.newInstance(context));
		return;
	}

	/**
	 * Menu when selecting a repository/linked file
	 */
	private void onPressOnServerFileTap() {
        startFragment(SelectOnServerFileTapFragment.newInstance(context));
		return;
	}

	/**
	 * Menu when selecting a local/temporary file
	 */
	private void onPressOnLocalFileTap() {
        startFragment(SelectOnLocalFileTapFragment.newInstance(context));
		return;
	}

	/**
	 * Set the operation of the portrait layout
	 */
	private void onPressPortraitLayout() {
        startFragment(SelectPortraitLayoutFragment.newInstance(context));
		return;
	}

	/**
	 * Set the operation of the landscape layout
	 */
	private void onPressLandscapeLayout() {
        startFragment(SelectLandscapeLayoutFragment.newInstance(context));
		return;
	}


	//---- OVERRIDE
	@Override
	public int getLayoutId() {
		return R.layout.view_fragment_manage;
	}

	@Override
	public boolean isDroppable() {
		return false;
	}

	
}
