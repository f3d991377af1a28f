/*
 * Builds an AlertDialog inside a support DialogFragment and reports button presses to a
 * DialogListener, while subclasses supply the custom view and the result value. Before the dialog
 * is shown, callers set title, message and view through a setArguments overload and choose buttons
 * and modality through bit flags in option. onCreateDialog reads both to build the dialog. A
 * button press asks getResult for a value, passes it to the listener and dismisses, and onDismiss
 * drops the listener. With no button flags the dialog closes itself after three seconds.
 */
package jp.co.velvenia.proself.client.android.fragment.dialog.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.pref.RepositoryPreferences;
import jp.co.velvenia.proself.client.android.util.consts.AppConstants;

public abstract class AbstDialogFragment<T>
extends DialogFragment
implements AppConstants {

	/**
	 * Button flags sit in bits 0, 1, 4 and 5 and mode flags in bits 8 and 9, so each group can be
	 * cleared without touching the other; OK plus Cancel is 1 | 16 = 17.
	 */
	public static int BUTTON_OK_CANCEL  = 1 | 1 << 4;
	public static int BUTTON_YES_NO     = 1 << 1 | 1 << 5;
	public static int BUTTON_OK         = 1;
	public static int BUTTON_CANCEL     = 1 << 4;
	public static int BUTTON_YES        = 1 << 1;
	public static int BUTTON_NO         = 1 << 5;
	public static int MODE_MODELESS     = 1 << 8;
	public static int MODE_MODAL        = 1 << 9;
	/**
	 * POSITIVE_BUTTON is 1 | 2 = 3, NEGATIVE_BUTTON is 16 | 32 = 48, ALL_BUTTON is 51 and ALL_MODE
	 * is 256 | 512 = 768. These are the masks that onCreateDialog tests and the setters clear; the
	 * fields are not final, so reassigning one changes the masks for every instance.
	 */
	public static int POSITIVE_BUTTON  = BUTTON_OK     | BUTTON_YES;
	public static int NEGATIVE_BUTTON  = BUTTON_CANCEL | BUTTON_NO;
	public static int ALL_BUTTON       = POSITIVE_BUTTON | NEGATIVE_BUTTON;
	public static int ALL_MODE         = MODE_MODELESS   | MODE_MODAL;

	//ダイアログ表示時間
	private static final long DIALOG_DISP_TIME = 3000L;

	/**
	 * Repository slot passed to RepositoryPreferences.getPrefs by the EditText helpers, so
	 * setIndex must be called before they run.
	 */
	protected int index;

	/**
	 * Defaults to 17 | 512 = 529, meaning OK and Cancel buttons in a modal dialog.
	 */
	protected int option = BUTTON_OK_CANCEL | MODE_MODAL;

	protected DialogListener<T> listener;
	protected View rootView;

	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * Each overload stores either a resource ID or a literal string under different keys;
	 * initTitle and initMessage prefer the ID key, and a negative view ID means no custom view.
	 */
	public void setArguments(int titleId, int messageId, int viewId) {
		final Bundle args = new Bundle();
		args.putInt("title_id",   titleId);
		args.putInt("message_id", messageId);
		args.putInt("view_id",    viewId);
		setArguments(args);
	}

	public void setArguments(String title, String message, int viewId) {
		final Bundle args = new Bundle();
		args.putString("title",   title);
		args.putString("message", message);
		args.putInt("view_id",    viewId);
		setArguments(args);
	}

	public void setArguments(String title, int messageId, int viewId) {
		final Bundle args = new Bundle();
		args.putString("title",      title);
		args.putInt("message_id",    messageId);
		args.putInt("view_id",       viewId);
		setArguments(args);
	}

	public void setArguments(int titleId, String message, int viewId) {
		final Bundle args = new Bundle();
		args.putInt("title_id", titleId);
		args.putString("message", message);
		args.putInt("view_id",    viewId);
		setArguments(args);
	}

	public void setButtonNone() {
		removeOption(ALL_BUTTON);
	}

	/**
	 * Each button setter first clears all button bits so presets never mix; setButtonYesNo on the
	 * default 529 gives 529 & ~51 | 34 = 546.
	 */
	public void setButtonOkCancel() {
		removeOption(ALL_BUTTON);
		addOption(BUTTON_OK_CANCEL);
	}

	public void setButtonYesNo() {
		removeOption(ALL_BUTTON);
		addOption(BUTTON_YES_NO);
	}

	public void setButtonOk() {
		removeOption(ALL_BUTTON);
		addOption(BUTTON_OK);
	}

	public void setButtonYes() {
		removeOption(ALL_BUTTON);
		addOption(BUTTON_YES);
	}

	public void setModal() {
		removeOption(ALL_MODE);
		addOption(MODE_MODAL);
	}

	public void setModeless() {
		removeOption(ALL_MODE);
		addOption(MODE_MODELESS);
	}

	public void setOption(int option) {
		this.option = option;
	}

	public void addOption(int option) {
		this.option |= option;
	}

	public void removeOption(int option) {
		this.option &= ~option;
	}

	@Override
	public void dismiss() {
		// An IllegalStateException from the base dismiss is logged as a warning and not rethrown,
		// so a late call from the auto-close timer or a click handler does not propagate it.
		try {
			super.dismiss();
		} catch (IllegalStateException e) {
			Log.w(getClass().getCanonicalName(),
					e.getClass().getSimpleName() + ":" + e.getMessage());
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// After this, a later button or cancel callback finds no listener and does nothing.
		listener = null;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// When getArguments returns null the whole block below is skipped, so the dialog gets no
		// title, message, buttons, view or auto-close timer; only the modal setting still applies.
		final Bundle args = getArguments();
		final LayoutInflater inflater = getActivity().getLayoutInflater();
		final AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());

		//出力するコンテンツを作成
		if (args != null) {

			initTitle(bld, args);

			initMessage(bld, args);

			// A button is added when any bit of its group is set; which label it gets depends on
			// the specific bit inside setPositiveButton and setNegativeButton.
			if ((option&POSITIVE_BUTTON) != 0) {
				setPositiveButton(bld);
			}

			if ((option&NEGATIVE_BUTTON) != 0) {
				setNegativeButton(bld);
			}

			// With no button bits set, a Handler on the creating thread dismisses the dialog after
			// DIALOG_DISP_TIME, 3000 ms, provided it is still visible then.
			if ((option&ALL_BUTTON) == 0) {
				//ボタンがない場合は自動で閉じる
				new Handler().postDelayed(new Runnable() {
					public void run() {
						if (AbstDialogFragment.this != null && isVisible()) {
							dismiss();
						}
					}
				}, DIALOG_DISP_TIME);
			}

			if (args.containsKey("view_id")) {
				final int viewId = args.getInt("view_id");
				// The inflated view is kept in rootView so that subclasses and the EditText
				// helpers can read its fields until onDestroyView clears it; initView runs before
				// setView.
				if (viewId >= 0) {
					rootView = inflater.inflate(viewId, null, false);
					initView(rootView, args, inflater);
					bld.setView(rootView);
				}
			}
		}
		Dialog dialog = bld.create();
		//モーダルであればダイアログ外選択不可
		if ((option&MODE_MODAL) != 0) {
			dialog.setCanceledOnTouchOutside(false);
		}
		return dialog;
	}

	protected void initTitle(AlertDialog.Builder bld, Bundle args) {
		// The ID key wins: if title_id is present but negative, no title is set even when a title
		// string is also present. initMessage follows the same rule.
		if (args.containsKey("title_id")) {
			final int titleId = args.getInt("title_id");
			if (titleId >= 0) {
				bld.setTitle(titleId);
			}
		} else if (args.containsKey("title")) {
			final String title = args.getString("title");
			if (title != null) {
				bld.setTitle(title);
			}
		}
	}

	protected void initMessage(AlertDialog.Builder bld, Bundle args) {
		if (args.containsKey("message_id")) {
			final int messageId = args.getInt("message_id");
			if (messageId >= 0) {
				bld.setMessage(messageId);
			}
		} else if (args.containsKey("message")) {
			final String message = args.getString("message");
			if (message != null) {
				bld.setMessage(message);
			}
		}
	}

	abstract protected T getResult(boolean boPositive);

	abstract protected void initView(View v, Bundle args, LayoutInflater inflater);

	private void setPositiveButton(AlertDialog.Builder bld) {
		// If both the OK and YES bits are set the label is OK; the negative button likewise
		// prefers Cancel over No.
		bld.setPositiveButton(((option&BUTTON_OK) != 0 ? R.string.ok : R.string.yes)
				, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Without a listener the click skips both getResult and the explicit dismiss.
				if (listener != null) {
					listener.onPositiveClick(getResult(true));
					dismiss();
				}
			}
		}
		);
	}

	private void setNegativeButton(AlertDialog.Builder bld) {
		bld.setNegativeButton(((option&BUTTON_CANCEL) != 0 ? R.string.cancel : R.string.no)
				, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null) {
					listener.onNegativeClick(getResult(false));
					dismiss();
				}
			}
		}
		);
	}

	@Override
	public void onDestroyView() {
		// Once the reference is cleared here, getStringFromEditText returns null instead of
		// reading a destroyed view.
		rootView = null;
		super.onDestroyView();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (listener != null) {
			listener.onCancel();
		}
	}

	public void setDialogListener(DialogListener<T> listener) {
		this.listener = listener;
	}

	/**
	 * Returns null when rootView is gone or holds no EditText with resId; otherwise returns the
	 * current text, which may be empty.
	 */
	protected String getStringFromEditText(int resId) {
		String str = null;
		if (rootView != null) {
			final EditText editText = (EditText) rootView.findViewById(resId);
			if (editText != null) {
				str = editText.getEditableText().toString();
			}
		}
		return str;
	}

	protected void setStringToEditText(int resId) {
		// Prefills the user name saved for slot index and moves focus to the R.id.password field;
		// an empty or missing saved name leaves the view untouched.
		final SharedPreferences prefs = RepositoryPreferences.getPrefs(getActivity(), index);

		if (rootView != null) {
			String user = prefs.getString("user", "");
			if (user != null && !user.equals("")) {
				EditText editText = (EditText) rootView.findViewById(resId);
				if (editText != null) {
					editText.setText(user);
					editText = (EditText) rootView.findViewById(R.id.password);
					editText.requestFocus();
				}
			}
		}
	}

	/**
	 * Same as setStringToEditText, but reads the proxy_user key.
	 */
	protected void setProxyStringToEditText(int resId) {
		final SharedPreferences prefs = RepositoryPreferences.getPrefs(getActivity(), index);

		if (rootView != null) {
			String user = prefs.getString("proxy_user", "");
			if (user != null && !user.equals("")) {
				EditText editText = (EditText) rootView.findViewById(resId);
				if (editText != null) {
					editText.setText(user);
					editText = (EditText) rootView.findViewById(R.id.password);
					editText.requestFocus();
				}
			}
		}
	}

	/**
	 * Called from the button and cancel handlers above; the value passed in is what getResult
	 * returns for true or false.
	 */
	public interface DialogListener<T> {

		public void onPositiveClick(T ret);

		public void onCancel();

		public void onNegativeClick(T ret);
	}

}
