/*
 * Prompts for a new folder name and returns the entered text on a positive answer, or null
 * otherwise. newInstance stores the title, message and layout ids plus an initial name in the
 * arguments. initView puts a "name" entry from the bundle it receives into the name field.
 */
package jp.co.velvenia.proself.client.android.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.fragment.dialog.base.AbstDialogFragment;

/**
 * フォルダ名入力ダイアログフラグメントクラス.
 */
public class NewFolderNameInputDialogFragment extends AbstDialogFragment<String> {
	/**
	 * インスタンスの取得.
	 * @param name 名前
	 * @return インスタンス
	 */
	public static NewFolderNameInputDialogFragment newInstance(final String name) {
		final NewFolderNameInputDialogFragment instance = new NewFolderNameInputDialogFragment();
		instance.setArguments(R.string.create_new_folder, R.string.input_new_folder_name, R.layout.view_fragment_dialog_new_folder_name_input, name);
		return instance;
	}

	/**
	 * 引数のセット.
	 * 
	 * @param title タイトル文字列ID
	 * @param message メッセージ文字列ID
	 * @param viewId ViewID
	 * @param name 名前
	 */
	public void setArguments(final int title, final int message, final int viewId, final String name) {
		// Same "title_id", "message_id" and "view_id" keys as the other dialogs here, with "name"
		// added; the bundle is handed to the Bundle overload of setArguments.
		final Bundle arguments = new Bundle();
		arguments.putInt("title_id", title);
		arguments.putInt("message_id", message);
		arguments.putInt("view_id", viewId);
		arguments.putString("name", name);
		setArguments(arguments);
	}

	@Override
	protected void initView(final View view, final Bundle savedInstanceState, final LayoutInflater inflater) {
		// The bundle passed in must be non-null, because containsKey is called on it directly; the
		// field is filled only when that bundle holds "name".
		if (savedInstanceState.containsKey("name")) {
			EditText editText = (EditText)view.findViewById(R.id.name);
			editText.setText(savedInstanceState.getString("name"));
		}
	}

	@Override
	protected String getResult(final boolean isPositive) {
		// The result is the field's raw text; an empty field yields an empty string rather than
		// null.
		return isPositive ? getStringFromEditText(R.id.name) : null;
	}
}
