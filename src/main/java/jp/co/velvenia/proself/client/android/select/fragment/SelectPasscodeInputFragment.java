/*
 * Shows a four-digit passcode keypad and acts on the code according to a mode: set, confirm, turn
 * off or authenticate. NumberInputHandler feeds digits into the passcode array, and the fourth
 * digit triggers onPasscodeInput. In the set and confirm modes it sends the code upward as an
 * INPUT_PASSCODE event. In the auth and release modes it first checks the code against
 * AppPreferences and counts failures. Past the failure limit, and with info deletion enabled, it
 * broadcasts a finish action, clears cookies, local files and stored preferences, then shows a
 * dialog whose every outcome ends the activity.
 */
package jp.co.velvenia.proself.client.android.select.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.ScrollActivity;
import jp.co.velvenia.proself.client.android.adapter.row.IRowItem;
import jp.co.velvenia.proself.client.android.data.LocalResource;
import jp.co.velvenia.proself.client.android.data.base.IResource;
import jp.co.velvenia.proself.client.android.fragment.dialog.SimpleDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.base.AbstDialogFragment;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.pref.RepositoryPreferences;
import jp.co.velvenia.proself.client.android.select.fragment.base.AbstSelectFragment;
import jp.co.velvenia.proself.client.android.select.fragment.event.SelectFragmentEvent;
import jp.co.velvenia.proself.client.android.util.FileUtils;
import jp.co.velvenia.proself.client.android.util.PathUtils;
import jp.co.velvenia.proself.client.android.util.SDCardUtils;

public class SelectPasscodeInputFragment extends AbstSelectFragment {

	/**
	 * These static flags are shared by all instances. isPasscodeShown is cleared on a successful
	 * check or on forced deletion, and deleteAllFlag is set once deletion has run.
	 */
	public static boolean isPasscodeShown = false;
	public static boolean deleteAllFlag = false;

	public static final int MODE_ACTIVATE = 1; // Insert a New Passcode
	public static final int MODE_ACTIVATE_CONFIRM = 2; // Verify Your Passcode
	public static final int MODE_RELEASE = 4; // Disable Passcode
	public static final int MODE_AUTH = 8; // authentication
	public static final int MODE_ACTIVATE_MISMATCH = 16; // Passcodes did not match

	/**
	 * A value of 0 is the same as Activity.RESULT_CANCELED.
	 */
	private static final int RESULT_EXIT_APP = 0;

	/**
	 * 暗証番号入力ボタンリソースID
	 */
	private final static int[] dialViewResIds = { R.id.number0, R.id.number1,
		R.id.number2, R.id.number3, R.id.number4, R.id.number5, R.id.number6,
		R.id.number7, R.id.number8, R.id.number9, R.id.backspace };

	/**
	 * 暗証番号表示用リソースID
	 */
	private final static int[] dispViewResIds = {
		R.id.passcode_number1, R.id.passcode_number2, R.id.passcode_number3,
		R.id.passcode_number4 };

	/**
	 * 暗証番号表示モード(MODE_ACTIVATE:設定モード/MODE_AUTH:認証モード)
	 */
	private int mode;

	private static final String KEY_VISIBLE = "visible";

	private boolean actionBarVisible;

	/**
	 * 入力した暗証番号の桁
	 */
	private int index = 0;

	/**
	 * A value of -1 means no resource; initView skips setting the title or message when the value
	 * is negative.
	 */
	private int titleId = -1;
	private int messageId = -1;

	/**
	 * 暗証番号
	 */
	private int[] passcode = { -1, -1, -1, -1 };

	private static final String TAG_CONFIRM_DELETE_INFO_DIALOG = null;
	protected static final String TAG_SUCCESS_TO_DELETE_DIALOG = null;
	private static final String TAG_FORCE_DELEETE_INFO_DIALOG = null;

	/**
	 * Counts wrong entries in the auth and release modes. It is restored from saved state even
	 * when arguments exist.
	 */
	private int failedCount = 0;

	public SelectPasscodeInputFragment() {

	}

	/**
	 * Maps a mode to its display defaults. For example, MODE_ACTIVATE_CONFIRM keeps the
	 * enable_passcode title but asks to re-enter, while MODE_AUTH hides the action bar and uses
	 * title -1 so no title is set. Unknown modes keep the defaults.
	 */
	public static SelectPasscodeInputFragment newInstance(int mode) {
		boolean visible = true;
		int titleId = R.string.enable_passcode;
		int messageId = R.string.enter_your_passcode;

		switch (mode) {
			case SelectPasscodeInputFragment.MODE_ACTIVATE:
				break;
			case SelectPasscodeInputFragment.MODE_ACTIVATE_CONFIRM:
				messageId = R.string.re_enter_your_passcode;
				break;
			case SelectPasscodeInputFragment.MODE_ACTIVATE_MISMATCH:
				break;
			case SelectPasscodeInputFragment.MODE_RELEASE:
				titleId = R.string.turn_off_passcode;
				break;
			case SelectPasscodeInputFragment.MODE_AUTH:
				visible = false;
				titleId = -1;
				break;
		}

		return SelectPasscodeInputFragment.newInstance(mode, visible, titleId, messageId);
	}

	protected static SelectPasscodeInputFragment newInstance(int mode, boolean visible, int titleId, int messageId) {
		SelectPasscodeInputFragment instance = new SelectPasscodeInputFragment();
		Bundle args = new Bundle();
		args.putInt("mode", mode);
		args.putBoolean(KEY_VISIBLE, visible);
		args.putInt("title_id", titleId);
		args.putInt("message_id", messageId);
		instance.setArguments(args);
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = this.getArguments();
		// Arguments take precedence. Because both factories set arguments, the saved digits and
		// index are restored only for an instance created without arguments.
		if(args != null) {
			this.mode = args.getInt("mode");
			this.actionBarVisible = args.getBoolean(KEY_VISIBLE);
			this.titleId = args.getInt("title_id");
			this.messageId = args.getInt("message_id");
		} else if (savedInstanceState != null) {
			this.index = savedInstanceState.getInt("index");
			this.passcode = savedInstanceState.getIntArray("passcode");
			this.mode = savedInstanceState.getInt("mode");
			this.actionBarVisible = savedInstanceState.getBoolean(KEY_VISIBLE);
			this.titleId = savedInstanceState.getInt("title_id");
			this.messageId = savedInstanceState.getInt("message_id");
		}

		if (savedInstanceState != null) {
			this.failedCount = savedInstanceState.getInt("failed_count", 0);
		}

		// Registers the fragment as its own event listener, which is what sendStrFragmentEvent
		// dispatches through.
		setFragmentEventListener(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("index", index);
		outState.putIntArray("passcode", passcode);
		outState.putInt("mode", mode);
		outState.putBoolean(KEY_VISIBLE, actionBarVisible);
		outState.putInt("title_id", titleId);
		outState.putInt("message_id", messageId);
		outState.putInt("failed_count", failedCount);
	}

	@Override
	public void onResume() {
		super.onResume();
		// initView runs on every resume, so the labels and click listeners are reapplied each time
		// before the menu view is hidden.
		initView();
		View menu = this.findViewById(R.id.menu);
		menu.setBackgroundColor(Color.BLACK);
		menu.setVisibility(View.GONE);
	}

	/**
	 * 表示を初期化する
	 */
	public void initView() {
		// actionbarの表示・非表示を設定する
		this.setFragmentMenuVisible(this.actionBarVisible);

		if (this.titleId >= 0) {
			this.setFragmentMenuTitle(this.titleId);
		}

		if (this.messageId >= 0) {
			TextView message = (TextView) findViewById(R.id.message);
			message.setText(messageId);
		}

		// Only the mismatch mode shows the "did not match" notice above the keypad.
		if (this.mode == MODE_ACTIVATE_MISMATCH) {
			View v = findViewById(R.id.passcode_mismatch);
			v.setVisibility(View.VISIBLE);
		}

		// A single listener serves eleven buttons: the ten digits and backspace.
		for (int i = 0; i < dialViewResIds.length; i++) {
			findViewById(dialViewResIds[i]).setOnClickListener(listener);
		}
	}

	/**
	 * 数字入力時の処理
	 *
	 * @param number 入力された数字(0-9)
	 */
	protected void onNumberInput(int number) {
		// Presses after the fourth digit are ignored. Trace: with index 3, pressing 7 sets
		// passcode[3]=7, draws a circle in slot 3 and makes index 4, which calls onPasscodeInput.
		if (this.index < passcode.length) {
			passcode[this.index] = number;
			this.setDispViewText(index, R.string.circle);
			this.index++;

			if (this.index > passcode.length - 1) {
				onPasscodeInput();
			}
		}
	}

	/**
	 * 戻るボタン押下時の処理
	 */
	protected void onBackspacePressed() {
		// Backspace does nothing once all four digits are in. At index 0 it clears slot 0 without
		// moving. Trace: with index 2, index becomes 1, passcode[1] becomes -1 and slot 1 shows a
		// hyphen.
		if (this.index < passcode.length) {
			// index 0-3
			if (this.index > 0) {
				this.index--;
			}
			this.passcode[this.index] = -1;
			this.setDispViewText(index, R.string.hyphen);
		}
	}

	/**
	 * 受理されたパスコードを処理する
	 */
	protected void onPasscodeInput() {
		// In the three activate modes the code is sent unchecked, and this fragment does not
		// compare the first and second entries itself.
		switch (this.mode) {
			case SelectPasscodeInputFragment.MODE_ACTIVATE:
			case SelectPasscodeInputFragment.MODE_ACTIVATE_MISMATCH:
				sendStrFragmentEvent(SelectFragmentEvent.INPUT_PASSCODE, "passcode", this.getPasscodeStr());
				break;
			case SelectPasscodeInputFragment.MODE_ACTIVATE_CONFIRM:
				sendStrFragmentEvent(SelectFragmentEvent.INPUT_PASSCODE, "passcode", this.getPasscodeStr());
				break;
			case SelectPasscodeInputFragment.MODE_AUTH:
			case SelectPasscodeInputFragment.MODE_RELEASE:
				// The auth and release modes check the code against the stored passcode, and only
				// a match sends the event.
				if (AppPreferences.isValidPasscode(context,
						this.getPasscodeStr())) {
					isPasscodeShown = false;
					sendStrFragmentEvent(SelectFragmentEvent.INPUT_PASSCODE, "passcode", this.getPasscodeStr());
				} else {
					this.onFailed();
				}
				break;
		}
	}

	/**
	 * Concatenates the digits, so {1,0,2,9} gives "1029". It is called only after all four slots
	 * are filled, so no -1 is appended.
	 */
	protected String getPasscodeStr() {
		StringBuilder stb = new StringBuilder();
		for (int i = 0; i < passcode.length; i++) {
			stb.append(passcode[i]);
		}
		return stb.toString();
	}

	/**
	 * パスコード照合に失敗した場合の処理 失敗回数を1加算する 表示をリセットする 失敗回数が上限に達している場合、情報削除処理を行う
	 */
	private void onFailed() {
		this.failedCount++;

		TextView error = (TextView) findViewById(R.id.passcode_error);
		// The first failure uses the singular message, and later ones format the count into the
		// plural message, e.g. 3 gives the attempts text with 3.
		if (failedCount == 1) {
			error.setText(context.getString(R.string.passcode_failed_attempt));
		} else {
			error.setText(context.getString(R.string.passcode_failed_attempts, failedCount));
		}
		error.setVisibility(View.VISIBLE);

		// When the limit is reached, the display and index are not reset. index stays at 4, so
		// further digits are ignored.
		if (AppPreferences.isOverAuthLimit(context, this.failedCount)) {
			onOverAuthLimit();
		} else {
			// Resets all four slots to hyphens and index to 0. The old digits remain in the array
			// but are overwritten as new ones are typed.
			this.setDispViewText(0, R.string.hyphen);
			this.setDispViewText(1, R.string.hyphen);
			this.setDispViewText(2, R.string.hyphen);
			this.setDispViewText(3, R.string.hyphen);
			index = 0;
		}
	}

	/**
	 * 暗証番号の表示を更新する
	 *
	 * @param index 暗証番号の桁(0-3)
	 * @param resId 表示する文字
	 */
	public void setDispViewText(int index, int resId) {
		// The index must be 0 to 3 to fall inside dispViewResIds.
		TextView tv = (TextView) findViewById(dispViewResIds[index]);
		tv.setText(resId);
	}

	/**
	 * パスコードの認証限度を超えた場合の処理
	 */
	private void onOverAuthLimit() {
		// If info deletion is off, nothing more happens here and the keypad keeps its full index.
		if(AppPreferences.isInfoDeletionActive(context)){
			isPasscodeShown = false;
			CookieManager.getInstance().removeAllCookie();
			SelectPasscodeInputFragment.this.deleteAllInfo();
			this.showForceDeleteInfoDialog();
		}
	}

	/**
	 * ローカルファイルの削除・アプリの情報削除
	 */
	private void deleteAllInfo() {
		// The finish broadcast is sent first, through LocalBroadcastManager, so it stays within
		// this app's process.
		Intent exitFolderSelecterIntent = new Intent();
		exitFolderSelecterIntent
				.setAction("jp.co.velvenia.proself.client.android.action.ALL_FINISH");
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
				exitFolderSelecterIntent);

		// ローカルのファイルを削除
		deleteAllLocalFiles();

		// プリファレンス削除
		RepositoryPreferences.deleteAllPrefs(context);

		// パスコード、アカウント情報削除
		AppPreferences.deleteAllInfo(context);

		// The flag is set only after the files and both preference stores have been processed.
		deleteAllFlag = true;
	}

	private void deleteAllLocalFiles() {
		ArrayList<IRowItem> localResList = new ArrayList<IRowItem>();
		// The root is a folder named ".File Storage" directly under the external storage
		// directory.
		String rootPath = PathUtils.getNormalizedPath(Environment
				.getExternalStorageDirectory().getPath()
				+ "/.File Storage");
		String[] fileList = SDCardUtils.getLocalResourceList(rootPath);
		for (int i = 0; i < fileList.length; i++) {
			// The "." and ".." entries are skipped so that only real children are deleted.
			if (!".".equals(fileList[i]) && !"..".equals(fileList[i])) {
				localResList.add(new LocalResource(fileList[i]));
			}
		}

		// Each deletion has its own try, so a failing deletion does not stop the rest. The failure
		// is only logged as a warning.
		for (IRowItem item : localResList) {
			try {
				IResource res = (IResource) item;
				FileUtils.deleteRecursive(new File(res.getPath()));
			} catch (Exception e) {
				Log.w(getClass().getCanonicalName(),
						e.getClass().getSimpleName() + ":" + e.getMessage());
			}
		}
	}

	public void exitApp() {
		// Sets ScrollActivity's static flag before finishing, then returns result 0 with the extra
		// "exit_prosess"=1.
		ScrollActivity.deleteAllInfoFlag = true;
		Intent intent = new Intent();
		intent.putExtra("exit_prosess", 1);
		Activity activity = SelectPasscodeInputFragment.this.getActivity();
		activity.setResult(RESULT_EXIT_APP, intent);
		activity.finish();
	}

	private void showForceDeleteInfoDialog() {
		// The dialog has only an OK button, but ExitAppHandler exits on OK, negative and cancel
		// alike.
		SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(R.string.unlock_failed, R.string.exceeded_the_limit_of_number_of_failed_unlock_of_keycode_delete_all_information_of_this_application);
		dialog.setButtonOk();
		dialog.setDialogListener(new ExitAppHandler());
		this.showDialog(dialog, TAG_FORCE_DELEETE_INFO_DIALOG);
	}

	/**
	 * Executes action on dialog
	 */
	public class ExitAppHandler implements AbstDialogFragment.DialogListener<Void>{
		/**
		 * Every callback calls exitApp, so the user cannot dismiss the dialog and keep using the
		 * app.
		 */
		@Override
		public void onPositiveClick(Void dummy) {
			exitApp();
		}
		@Override
		public void onNegativeClick(Void dummy) {
			exitApp();
		}
		@Override
		public void onCancel() {
			exitApp();
		}
	}

	@Override
	public int getLayoutId() {
		return R.layout.view_fragment_passcode_input;
	}
	/**
	 * 暗証番号入力処理を行う
	 */
	private final View.OnClickListener listener = new NumberInputHandler();

	/**
	 * 0-9，backspace のクリックイベント処理
	 */
	public class NumberInputHandler implements View.OnClickListener {
		/**
		 * Maps the clicked view id to a digit or to backspace. Other ids are ignored.
		 */
		@Override
		public void onClick(View v) {
			int id = v.getId();

			if (id == R.id.number0) {
				SelectPasscodeInputFragment.this.onNumberInput(0);
			} else if (id == R.id.number1) {
				SelectPasscodeInputFragment.this.onNumberInput(1);
			} else if (id == R.id.number2) {
				SelectPasscodeInputFragment.this.onNumberInput(2);
			} else if (id == R.id.number3) {
				SelectPasscodeInputFragment.this.onNumberInput(3);
			} else if (id == R.id.number4) {
				SelectPasscodeInputFragment.this.onNumberInput(4);
			} else if (id == R.id.number5) {
				SelectPasscodeInputFragment.this.onNumberInput(5);
			} else if (id == R.id.number6) {
				SelectPasscodeInputFragment.this.onNumberInput(6);
			} else if (id == R.id.number7) {
				SelectPasscodeInputFragment.this.onNumberInput(7);
			} else if (id == R.id.number8) {
				SelectPasscodeInputFragment.this.onNumberInput(8);
			} else if (id == R.id.number9) {
				SelectPasscodeInputFragment.this.onNumberInput(9);
			} else if (id == R.id.backspace) {
				SelectPasscodeInputFragment.this.onBackspacePressed();
			}
		}
	}
}
