/*
 * Hosts the settings screens as a back stack of child fragments, starting with the settings
 * fragment, and turns their FragmentEvents into navigation and preference writes. Row presses open
 * the matching picker or passcode-input fragment, and a picker selection pops it again. Passcode
 * setup runs as a small state machine across events: the passcode and passcodeConfirm fields hold
 * the entries, and the static firstPasscodeFlag and mismatchPasscodeFlag record which extra
 * screens are stacked and must be popped on success or cancel. Event types not handled here go to
 * the superclass.
 */
package jp.co.velvenia.proself.client.android.fragment.config;

import android.content.Intent;
import android.os.Bundle;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.fragment.PasscodeInputFragment;
import jp.co.velvenia.proself.client.android.fragment.base.AbstFragment;
import jp.co.velvenia.proself.client.android.fragment.base.AbstManageFragment;
import jp.co.velvenia.proself.client.android.fragment.event.FragmentEvent;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;

public class AppPreferenceManageFragment extends AbstManageFragment {
    /**
     * Auth limit restored when a passcode is removed.
     */
    private static final int DEFAULT_AUTH_LIMIT = 10;
    /**
     * First entry of a new passcode; null means the next input counts as the first entry.
     */
    String passcode;
    String passcodeConfirm;
    /**
     * True while a confirmation screen sits above the first-entry screen, so a cancel must pop one
     * extra screen.
     */
    public static boolean firstPasscodeFlag = false;
    /**
     * True while a mismatch retry screen is on the stack, adding one more screen to pop on success
     * or cancel.
     */
    public static boolean mismatchPasscodeFlag = false;

    @Override
    public AbstFragment createFirstFragment() {
        return AppPreferenceFragment.newInstance();
    }
    public static AppPreferenceManageFragment newInstance() {
        AppPreferenceManageFragment fragment = new AppPreferenceManageFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    protected void initPasscode(){
        passcode = null;
        passcodeConfirm = null;
    }

    @Override
    public boolean onFragmentEvent(FragmentEvent event){
        boolean result = true;
        event.getSource();
        int eventType = event.getEventType();
        Intent extra = event.getEventData();
        switch(eventType) {
            case FragmentEvent.SELECT_PREFERENCE_ITEM:
                popBackStack();
                break;
            case FragmentEvent.INPUT_PASSCODE:
                // The input fragment delivers the entered code in the "passcode" extra.
                String passcode = extra.getStringExtra("passcode");
                onInputPasscode(passcode);
                break;
            case FragmentEvent.PRESS_PASSCODE:
                onPressPasscode();
                break;
            case FragmentEvent.PRESS_INFO_DELETION:
                onPressInfoDeletion();
                break;
            case FragmentEvent.PRESS_ON_FILE_TAP_SERVER:
                onPressOnServerFileTap();
                break;
            case FragmentEvent.PRESS_ON_FILE_TAP_LOCAL:
                onPressOnLocalFileTap();
                break;
            case FragmentEvent.PRESS_PORTRAIT_LAYOUT:
                onPressPortraitLayout();
                break;
            case FragmentEvent.PRESS_LANDSCAPE_LAYOUT:
                onPressLandscapeLayout();
                break;
            case FragmentEvent.CANCEL_INPUT_PASSCODE:
                onCancelInputPasscode();
                break;
            default:
                result = false;
                break;
        }
        if (!result) {
            result = super.onFragmentEvent(event);
        }
        return result;
    }

    /**
     * Clears both entries, then loads the stored passcode into the field. Null opens the input
     * screen in activate mode, so the next input counts as a first entry; otherwise it opens
     * release mode.
     */
    public void onPressPasscode(){
        initPasscode();
        passcode = AppPreferences.getPasscode(context);
        if(passcode == null){
            AbstFragment fragment = PasscodeInputFragment.newInstance(PasscodeInputFragment.MODE_ACTIVATE);
            startFragment(fragment);
        }
        else{
            AbstFragment fragment = PasscodeInputFragment.newInstance(PasscodeInputFragment.MODE_RELEASE);
            startFragment(fragment);
        }
    }

    public void onInputPasscode(String mPasscode){
        String currentPasscode = AppPreferences.getPasscode(context);
        // While a passcode is stored or input is flagged as needed, any input removes it: locking
        // is turned off, info deletion is deactivated, the auth limit goes back to 10, and the
        // input screen is popped.
        if (AppPreferences.isPasscodeInputNeeded(context) || currentPasscode != null) {
            // 設定済みのパスコードを解除
            AppPreferences.setLocking(context, false);
            AppPreferences.setPasscode(context, null);
            AppPreferences.setInfoDeletion(context, INFO_DELETION_DISACTIVE);
            AppPreferences.setAuthLimit(context, DEFAULT_AUTH_LIMIT);
            popBackStack();
        }
        else{
            // 新しいパスコードの入力と確認
            if(passcode == null) {
                passcode = mPasscode;
                AbstFragment fragment = PasscodeInputFragment.newInstance(PasscodeInputFragment.MODE_ACTIVATE_CONFIRM);
                firstPasscodeFlag = true;
                startFragment(fragment);
                return;
            }
            else{
                passcodeConfirm = mPasscode;
                // On a match the passcode is stored and both the confirmation and first-entry
                // screens are popped, plus the mismatch screen if one is stacked. Trace: A, then B
                // (mismatch, stack becomes first plus mismatch), then C and C pop confirmation,
                // mismatch and first in turn.
                if (passcode.equals(passcodeConfirm)) {
                    if (AppPreferences.getPasscode(context) == null) {
                        AppPreferences.setPasscode(context, passcode);
                    } else {
                        AppPreferences.setPasscode(context, passcode);
                    }
                    popBackStack();
                    popBackStack();
                    firstPasscodeFlag = false;
                    if (mismatchPasscodeFlag) {
                        mismatchPasscodeFlag = false;
                        popBackStack();
                    }
                } else {
                    // On a mismatch the entries are cleared and the confirmation is popped, along
                    // with any earlier mismatch screen, so at most one retry screen stays stacked.
                    // A fresh mismatch screen is then pushed to restart entry.
                    initPasscode();
                    popBackStack();
                    if (mismatchPasscodeFlag) {
                        popBackStack();
                    }
                    if (AppPreferences.getPasscode(context) == null) {
                        firstPasscodeFlag = false;
                        mismatchPasscodeFlag = true;
                        AbstFragment fragment = PasscodeInputFragment.newInstance(PasscodeInputFragment.MODE_ACTIVATE_MISMATCH);
                        startFragment(fragment);
                    }
                }
            }
        }
    }
    /**
     * Pops the current input screen and then one more for each flag set. Example: cancelling the
     * confirmation after a retry pops confirmation, mismatch and first-entry screens.
     */
    private void onCancelInputPasscode(){
        popBackStack();
        if(firstPasscodeFlag){
            firstPasscodeFlag = false;
            popBackStack();
        }
        if(mismatchPasscodeFlag){
            mismatchPasscodeFlag = false;
            popBackStack();
        }
    }
    private void onPressInfoDeletion(){
        // Each picker is built from the current stored value when pressed, so it opens with that
        // option checked.
        AbstFragment fragment = SelectInfoDeletionFragment.newInstance(context);
        startFragment(fragment);
    }
    private void onPressOnServerFileTap(){
        AbstFragment fragment = SelectOnServerFileTapFragment.newInstance(context);
        startFragment(fragment);
    }
    private void onPressOnLocalFileTap(){
        AbstFragment fragment = SelectOnLocalFileTapFragment.newInstance(context);
        startFragment(fragment);
    }
    private void onPressPortraitLayout(){
        AbstFragment fragment = SelectPortraitLayoutFragment.newInstance(context);
        startFragment(fragment);
    }
    private void onPressLandscapeLayout(){
        AbstFragment fragment = SelectLandscapeLayoutFragment.newInstance(context);
        startFragment(fragment);
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_fragment_manage;
    }

    @Override
    public boolean isDroppable() {
        return false;
    }
}
