/*
 * Asks for a new password for the server entry at a list position and submits it through
 * PasswordExpiredTask. onCreate takes the old password and position from the arguments, and
 * onCreateDialog builds a non-cancelable AlertDialog around a custom layout. onStart then replaces
 * the positive button's listener with this fragment's onClick, which checks the two new-password
 * fields and starts the task only when all checks pass. updateServerInfoForNewPassword,
 * backToRepositoryResourceListFragment and showErrorMessage are public and are not called within
 * this class. A "dismiss_auth_info_input_dialog" broadcast closes the dialog.
 */
package jp.co.velvenia.proself.client.android.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;

import jp.co.velvenia.proself.client.android.ProselfApp;
import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.ScrollActivity;
import jp.co.velvenia.proself.client.android.fragment.base.AbstFragment;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryManageFragment;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryResourceListFragment;
import jp.co.velvenia.proself.client.android.pref.RepositoryPreferences;
import jp.co.velvenia.proself.client.android.receiver.ProgressReceiver;
import jp.co.velvenia.proself.client.android.receiver.event.BroadcastListener;
import jp.co.velvenia.proself.client.android.select.fragment.base.AbstSelectTaskFragment;
import jp.co.velvenia.proself.client.android.task.PasswordExpiredTask;
import jp.co.velvenia.proself.client.android.task.event.PasswordExpiredTaskHandler;
import jp.co.velvenia.proself.client.android.util.InputCheckUtils;

/**
 * A task fragment that presents itself only through onCreateDialog; it is its own click listener
 * for the positive button.
 */
public class PasswordResetDialogFragment extends  AbstSelectTaskFragment implements View.OnClickListener, BroadcastListener {
    /**
     * List position of the server entry; it keys every RepositoryPreferences lookup and becomes
     * the first task value.
     */
    private int index;

    public static boolean passcodeHideFlag = false;
    /**
     * Old password from the arguments; it is sent twice in the task values.
     */
    private String oldPassword;
    /**
     * Set only after validation passes; the preference save and the list refresh both read it.
     */
    private String newPassword;
    /**
     * Loaded from preferences in initView and sent as the second task value.
     */
    private String user;
    /**
     * Guards the one-time size adjustment in the global layout listener.
     */
    private boolean callGlobal;

    /**
     * Only "password" and "position" are copied from the caller's bundle; a missing position
     * becomes 0 through getInt's default.
     */
    public  static PasswordResetDialogFragment newInstance(Bundle arguments) {
        PasswordResetDialogFragment instance = new PasswordResetDialogFragment();
        Bundle args = new Bundle();
        args.putString("password", arguments.getString("password"));
        args.putInt("position",arguments.getInt("position"));
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Arguments take precedence, and saved state is consulted only when the fragment has no
        // arguments at all.
        if (bundle != null){
            this.oldPassword = bundle.getString("password");
            this.index = bundle.getInt("position");
        }
        else if (savedInstanceState != null){
            this.oldPassword = savedInstanceState.getString("password");
            this.index = savedInstanceState.getInt("position");
        }
        // Registered here and removed in onDestroy, so broadcasts reach the fragment only while it
        // exists.
        ProgressReceiver.addBroadcastListener(getActivity(), this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ProgressReceiver.removeBroadcastListener(getActivity(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // The fragment supplies no content view; all of its UI comes from onCreateDialog.
        return null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(getLayoutId(),  null, false);
        // initContext must run before initView, which passes context to RepositoryPreferences.
        initContext();
        manager = getChildFragmentManager();
        // rootView is set before initView and the listeners, because the keyboard hiding and the
        // checkbox lookup read it later.
        PasswordResetDialogFragment.this.rootView = view;
        this.rootView.setOnTouchListener(this);
        initView();
        //ＯＫボタンの準備
        dialog.setTitle(R.string.password_reset_title);
        // The empty listener still creates the button; onStart then replaces it, because
        // AlertDialog's own handling would close the dialog on every click.
        dialog.setPositiveButton(R.string.password_reset_positive_button,new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which )
            {
                //押下時の処理はonStartで設定したリスナーで行う
            }
        });
        //Ｃａｎｃｅｌボタンの準備
        dialog.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which )
            {
                // 選択された
                InputMethodManager inputMethodManager =
                        (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The soft keyboard is hidden before leaving, using the root view's window token.
                inputMethodManager.hideSoftInputFromWindow(
                        PasswordResetDialogFragment.this.rootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                // The manage fragment is returned to the server list and dismiss is called only
                // when hosted in a ScrollActivity.
                if (getActivity() instanceof ScrollActivity) {

                    AbstFragment firstContent = (AbstFragment) ((ScrollActivity) getActivity()).findFragmentById(R.id.first_content);
                    if (firstContent instanceof RepositoryManageFragment) {
                        ((RepositoryManageFragment) firstContent).backToServerList();
                    }
                    dismiss();
                }
            }
        });

        // Reset on each dialog creation, so a recreated dialog resizes again.
        this.callGlobal = false;
        // Global layout fires repeatedly and the listener is never removed; the flag limits
        // initViewSize to the first pass, when widths are already measured.
        view.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    // 何度も呼ばれるため初回のみ処理する
                    @Override
                    public void onGlobalLayout() {
                        if (!PasswordResetDialogFragment.this.callGlobal) {
                            PasswordResetDialogFragment.this.callGlobal = true;
                            initViewSize();
                        }
                    }
                }
        );
        dialog.setView(view);
        // The back key and outside touches cannot close it; only the buttons or the broadcast can.
        setCancelable(false);
        return dialog.create();
    }

    /**
     * Slots: [0] the index as a decimal string (for example, position 2 becomes "2"), [1] user,
     * [2] old password, [3] to [5] empty strings, [6] old password again, [7] the new password.
     */
    private void startPasswordExpiredTask(String passcode) {
        int r = 0;
        String[] dialogValues = new String[8];
        dialogValues[r++] = Integer.toString(this.index);
        dialogValues[r++] = this.user;
        dialogValues[r++] = this.oldPassword;
        dialogValues[r++] = "";
        dialogValues[r++] = "";
        dialogValues[r++] = "";
        dialogValues[r++] = PasswordResetDialogFragment.this.oldPassword;
        dialogValues[r++] = passcode;
        PasswordExpiredTaskHandler handler = new PasswordExpiredTaskHandler(this);
        startTask(new PasswordExpiredTask(), handler, dialogValues);
    }

    /**
     * The new password is saved to this index's preferences only when the update checkbox is
     * checked; newPassword is set in onClick before the task starts.
     */
    public void updateServerInfoForNewPassword() {
        CheckBox updateServerCheckBox = (CheckBox) this.rootView.findViewById(R.id.update_server_checkbox);
        if (updateServerCheckBox.isChecked()) {
            RepositoryPreferences.savePassword(RepositoryPreferences.getPrefs(context, index), newPassword);
        }
    }

    public void backToRepositoryResourceListFragment() {
        // Closes the dialog first, then refreshes the resource list behind it if one is showing.
        dismiss();

        if (getActivity() instanceof ScrollActivity) {

            AbstFragment firstContent = (AbstFragment) ((ScrollActivity) getActivity()).findFragmentById(R.id.first_content);
            if (firstContent instanceof RepositoryManageFragment) {
                AbstFragment resourceFragment = (AbstFragment)firstContent.findFragmentById(R.id.fragment_container);
                if (resourceFragment instanceof RepositoryResourceListFragment) {
                    // The login map is replaced with an empty map before the list gets the new
                    // password and reloads.
                    ProselfApp.setRepositoryLoginMap(new HashMap<>());
                    RepositoryResourceListFragment repositoryResourceListFragment = (RepositoryResourceListFragment) resourceFragment;
                    repositoryResourceListFragment.setPassword(newPassword);
                    repositoryResourceListFragment.updateList();
                }
            }
        }
    }

    public void showErrorMessage(String msg) {
        // Uses the same caution view as the validation messages in onClick.
        TextView cautionTextView = (TextView) getDialog().findViewById(R.id.caution);
        cautionTextView.setText(msg);
        cautionTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Of the values read here, only the user name is kept in a field.
     */
    private void initView(){
        RepositoryPreferences.getPrefs(context, this.index);
        this.user = RepositoryPreferences.getUser(context, this.index);
        CheckBox updateServerCheckBox = (CheckBox) this.rootView.findViewById(R.id.update_server_checkbox);

        RepositoryPreferences.getPassword(context, this.index);
    }

    private void initViewSize(){
        // Copies the measured width of the confirm view onto the password view so that both line
        // up; getWidth is 0 before layout, which is why this runs from the layout listener.
        TextView textView = (TextView) getDialog().findViewById(R.id.password_input_view);
        int width = ((TextView) getDialog().findViewById(R.id.password_input_confirm_view)).getWidth();
        textView.setWidth(width);
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_fragment_password_reset_dialog;
    }

    @Override
    public void initReloadButton() {
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // super.onStart shows the dialog, so after it the AlertDialog's buttons exist and
        // getButton can return them.
        AlertDialog dialog = (AlertDialog)getDialog();
        if (dialog != null)
        {
            Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
            // A listener set on the button itself bypasses AlertDialog's automatic dismiss, so a
            // failed check leaves the dialog open.
            positiveButton.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        //PASSWORD-CONFIRMを取得
        TextView weaknessTextView = (TextView) getDialog().findViewById(R.id.caution);
        String password = ((EditText) getDialog().findViewById(R.id.new_password)).getText().toString();
        String passwordConfirm = ((EditText) getDialog().findViewById(R.id.re_new_password)).getText().toString();
        EditText passwordEditText = ((EditText) getDialog().findViewById(R.id.new_password));
        EditText passwordConfirmEditText = ((EditText) getDialog().findViewById(R.id.re_new_password));
        // Checks run in order (empty new password, empty confirmation, mismatch, the
        // InputCheckUtils rule), and the first failure shows its message; for example, "abc1" and
        // "abc2" give the mismatch message. Every failure clears both fields.
        if(password.equals("")) {
            weaknessTextView.setText(R.string.password_reset_failed_for_check_not_input_password);
            weaknessTextView.setVisibility(View.VISIBLE);
            passwordEditText.setText("");
            passwordConfirmEditText.setText("");
        }
        else if (passwordConfirm.equals("")) {
            weaknessTextView.setText(R.string.password_reset_failed_for_check_not_input_password_confirm);
            weaknessTextView.setVisibility(View.VISIBLE);
            passwordEditText.setText("");
            passwordConfirmEditText.setText("");
        }
        else if (!password.equals(passwordConfirm)) {
            weaknessTextView.setText(R.string.password_reset_failed_for_check_not_match);
            weaknessTextView.setVisibility(View.VISIBLE);
            passwordEditText.setText("");
            passwordConfirmEditText.setText("");
        }
        else if (!InputCheckUtils.CheckResetPasswordInputString(password)) {
            weaknessTextView.setText(R.string.password_reset_failed_for_not_alphanumeric);
            weaknessTextView.setVisibility(View.VISIBLE);
            passwordEditText.setText("");
            passwordConfirmEditText.setText("");
        }
        else {
            // On success the keyboard is hidden, the password is stored, both fields are cleared,
            // and then the task starts.
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(PasswordResetDialogFragment.this.rootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            this.newPassword = password;
            passwordEditText.setText("");
            passwordConfirmEditText.setText("");
            startPasswordExpiredTask(this.newPassword);
        }
        // Focus returns to the new-password field whether or not validation passed.
        passwordEditText.requestFocus();
    }

    @Override
    public void onBroadcast(Intent intent, String event) {
        // This is the same event the credential dialogs listen for, so one broadcast closes all of
        // them.
        if (event.equals("dismiss_auth_info_input_dialog")) {
            dismiss();
        }
    }

}
