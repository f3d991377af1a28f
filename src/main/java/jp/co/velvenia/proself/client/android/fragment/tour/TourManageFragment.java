/*
 * Hosts the tour as the first screen of a managed fragment stack and handles the events its child
 * fragments raise. onFragmentEvent opens configuration selection fragments, pops the stack after a
 * preference choice and drives a passcode input flow. Events it does not recognise go to the base
 * class. The passcode flow keeps its state in two fields between events: PRESS_PASSCODE sets them
 * up and later INPUT_PASSCODE events read and update them.
 */
package jp.co.velvenia.proself.client.android.fragment.tour;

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

/**
 * Fragment for tour.
 */
public class TourManageFragment extends AbstManageFragment {
	@Override
	public int getLayoutId() {
		return R.layout.view_fragment_manage;
	}

	@Override
	public AbstFragment createFirstFragment() {
		return TourFragment.newInstance();
	}

	/**
	 * Get a new fragment.
	 * @return a new fragment
	 */
	public static TourManageFragment newInstance() {
		TourManageFragment f = new TourManageFragment();
		return f;
	}

	/**
	 * Passcode used within the process.
	 */
	String passcode;

	/**
	 * Passcode confirm used within the process.
	 */
	String passcodeConfirm;

	/**
	 * Initialize passcode.
	 */
	protected void initPasscode() {
		passcode = null;
		passcodeConfirm = null;
	}

	@Override
	public boolean onFragmentEvent(FragmentEvent event) {
		int eventType = event.getEventType();
		Intent intent = event.getEventData();
		boolean consumed = true;
		switch(eventType) {
		case FragmentEvent.PRESS_PASSCODE:
			onPressPasscode();
			break;
		case FragmentEvent.PRESS_INFO_DELETION:
			onPressInfoDeletion();
			break;
		case FragmentEvent.PRESS_ON_FILE_TAP_SERVER:
			onPressOnServerFileTap();
			break;
		case FragmentEvent.PRESS_PORTRAIT_LAYOUT:
			onPressPortraitLayout();
			break;
		case FragmentEvent.PRESS_LANDSCAPE_LAYOUT:
			onPressLandscapeLayout();
			break;
		case FragmentEvent.PRESS_ON_FILE_TAP_LOCAL:
			onPressOnLocalFileTap();
			break;
		case FragmentEvent.INPUT_PASSCODE:
			// INPUT_PASSCODE reads the "passcode" extra from the event data, so that event must
			// carry an Intent.
			onInputPasscode(intent.getStringExtra("passcode"));
			break;
		case FragmentEvent.CANCEL_INPUT_PASSCODE:
			onCancelInputPasscode();
			break;
		case FragmentEvent.SELECT_PREFERENCE_ITEM:
			// A preference selection closes the top fragment of the stack.
			popBackStack();
			break;
		default:
			consumed = false;
			break;
		}
		if (!consumed) {
			consumed = super.onFragmentEvent(event);
		}
		return consumed;
	}

	/**
	 * Act on passcode button pressed.
	 */
	public void onPressPasscode() {
		initPasscode();
		// Loading the stored passcode into the field also decides the role of the next input. When
		// a passcode is stored, the first input is compared against it directly.
		passcode = AppPreferences.getPasscode(context);
		if (passcode == null) {
			startFragment(PasscodeInputFragment.newInstance(PasscodeInputFragment.MODE_ACTIVATE));
		}
		else {
			startFragment(PasscodeInputFragment.newInstance(PasscodeInputFragment.MODE_RELEASE));
		}
	}

	/**
	 * Act on passcode input.
	 * @param inputPasscode Input passcode
	 */
	public void onInputPasscode(String inputPasscode) {
		// Currently locking up, authorization
		if (AppPreferences.isPasscodeInputNeeded(context)) {
			// In lock mode this branch only clears the lock flag and closes the input screen. The
			// passcode fields are left as they are.
			AppPreferences.setLocking(context, false);
			popBackStack();
		}
		else {
			if (passcode == null) {
				// Activation, first entry: "1234", for example, is kept here, and a confirm screen
				// replaces the input screen.
				this.passcode = inputPasscode;
				popBackStack();
				// Push passcode confirm fragment.
				startFragment(PasscodeInputFragment.newInstance(PasscodeInputFragment.MODE_ACTIVATE_CONFIRM));
			}
			else {
				this.passcodeConfirm = inputPasscode;
				// Activation: a confirm of "1234" matches the kept "1234" and, because nothing is
				// stored yet, is saved. Release: the field holds the stored passcode, so a
				// matching entry clears the stored value to null.
				if (passcode.equals(passcodeConfirm)) {
					if (AppPreferences.getPasscode(context) == null) {
						AppPreferences.setPasscode(context, passcode);
					}
					else {
						AppPreferences.setPasscode(context, null);
					}

					popBackStack();
				}
				else {
					// A mismatch clears both fields, so the next input is treated as a new first
					// entry.
					initPasscode();

					popBackStack();

					// Only activation offers a retry screen; a failed release just closes the
					// input screen.
					if (AppPreferences.getPasscode(context) == null) {
						// Push retry passcode confirm fragment.
						startFragment(PasscodeInputFragment.newInstance(PasscodeInputFragment.MODE_ACTIVATE_MISMATCH));
					}
				}
			}
		}
	}

	/**
	 * Act on passcode input canceled.
	 */
	private void onCancelInputPasscode() {
		popBackStack();
	}

	/**
	 * Act on info deletion button pressed.
	 */
	private void onPressInfoDeletion() {
		SelectInfoDeletionFragment f = SelectInfoDeletionFragment.newInstance(context);
		startFragment(f);
	}

	/**
	 * Act on on server file tap button pressed.
	 */
	private void onPressOnServerFileTap() {
		SelectOnServerFileTapFragment f = SelectOnServerFileTapFragment.newInstance(context);
		startFragment(f);
	}

	/**
	 * Act on on local file tap button pressed.
	 */
	private void onPressOnLocalFileTap() {
		SelectOnLocalFileTapFragment f = SelectOnLocalFileTapFragment.newInstance(context);
		startFragment(f);
	}

	/**
	 * Act on press portrait layout pressed.
	 */
	private void onPressPortraitLayout() {
		SelectPortraitLayoutFragment f = SelectPortraitLayoutFragment.newInstance(context);
		startFragment(f);
	}
	
	/**
	 * Act on press landscape layout pressed.
	 */
	private void onPressLandscapeLayout() {
		SelectLandscapeLayoutFragment f = SelectLandscapeLayoutFragment.newInstance(context);
		startFragment(f);
	}

	@Override
	public boolean isDroppable() {
		return false;
	}
}
