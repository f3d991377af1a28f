/*
 * Builds and returns a plain Dialog offering three choices for adding a server to the given
 * RepositoryListFragment. "New" sends CREATE_REPOSITORY_PREFERENCE to that fragment. "Copy"
 * toggles its edit mode and sets its server-copy flag. Cancel only closes the dialog. Each click
 * handler catches and logs any exception, so a failing action skips the dismiss and leaves the
 * dialog open.
 */
package jp.co.velvenia.proself.client.android.fragment.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.View;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.fragment.event.FragmentEvent;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryListFragment;

/**
 * 新規追加ダイアログクラス.
 */
public class NewCreateServerDialogFragment extends DialogFragment {
	/**
	 * インスタンスの取得.
	 *
	 * @param context     	コンテキスト
	 * @param fragment     	親フラグメント
	 */
	public static Dialog newInstance(final Context context, final RepositoryListFragment fragment) {
		// Resources come from the parent fragment, while the Dialog itself is built on the passed
		// context.
		Resources res = fragment.getResources();
		final Dialog dialog = new Dialog(context);
		// The content view must be set before the findViewById calls below, or they would find no
		// buttons.
		dialog.setContentView(R.layout.view_fragment_new_server_dialog);

		// White is applied on every API level; on SDK 17 and above, the line drawable then
		// replaces it as the background.
		dialog.findViewById(R.id.create_new_button).setBackgroundColor(Color.WHITE);
		if ( Build.VERSION.SDK_INT >= 17){
			dialog.findViewById(R.id.create_new_button).setBackground(res.getDrawable(R.drawable.dialog_line_drawable));
		}
		// Padding is set after the background because setting a background drawable can reset a
		// view's padding.
		dialog.findViewById(R.id.create_new_button).setPadding(10, 20, 10, 20);

		dialog.findViewById(R.id.create_copy_button).setBackgroundColor(Color.WHITE);
		if ( Build.VERSION.SDK_INT >= 17){
			dialog.findViewById(R.id.create_copy_button).setBackground(res.getDrawable(R.drawable.dialog_line_drawable));
		}
		dialog.findViewById(R.id.create_copy_button).setPadding(10, 20, 10, 20);

		dialog.findViewById(R.id.cancel_button).setBackgroundColor(Color.WHITE);
		if ( Build.VERSION.SDK_INT >= 17){
			dialog.findViewById(R.id.cancel_button).setBackground(res.getDrawable(R.drawable.dialog_line_drawable));
		}
		dialog.findViewById(R.id.cancel_button).setPadding(10, 20, 10, 20);

		// The title is read from resources, so it follows the app's locale.
		dialog.setTitle(res.getString(R.string.new_create_server_dialog_message));
		//新規を追加
		dialog.findViewById(R.id.create_new_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// If sending the event throws, dismiss is never reached and only a warning is
					// logged.
					fragment.sendFragmentEvent(FragmentEvent.CREATE_REPOSITORY_PREFERENCE);
					dialog.dismiss();
				} catch (Exception e) {
					Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
				}
			}
		});

		//コピーして追加
		dialog.findViewById(R.id.create_copy_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// Both calls on the parent fragment run before dismiss; an exception from
					// either leaves the dialog showing.
					fragment.toggleEditMode();
					fragment.setServerCopyFlag(true);
					dialog.dismiss();
				} catch (Exception e) {
					Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
				}
			}
		});

		//キャンセル
		dialog.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// Cancel changes nothing on the parent fragment; it only closes the dialog.
					dialog.dismiss();
				} catch (Exception e) {
					Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
				}
			}
		});
		return dialog;
	}

}
