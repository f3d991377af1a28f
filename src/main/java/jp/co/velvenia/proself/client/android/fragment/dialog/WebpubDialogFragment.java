/*
 * Builds a plain Dialog, not a DialogFragment instance, that shows a message about a published
 * address. Its four buttons copy the address, open it in a browser, share it through a mail
 * chooser, or close the dialog. The listeners capture the factory's parameters, and every button
 * calls finishFragment(true) on the given task fragment; the copy button does so only after a
 * successful copy. The last dialog built and its address are kept in static fields.
 */
package jp.co.velvenia.proself.client.android.fragment.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.fragment.base.AbstTaskFragment;

public class WebpubDialogFragment extends DialogFragment{

	public static AbstTaskFragment abstTaskFragment;
	public static String publicAddress;
	/**
	 * Assigned at the end of newInstance together with publicAddress, so each call replaces the
	 * previous dialog's values.
	 */
	public static Dialog rootDialog;

	/**
	 * Sets a white background on one child view, replaced by the line drawable on API 17 and
	 * above. It then gives the message 15-pixel padding and every other view 10. It returns the
	 * same dialog it was given, so the chained reassignments in newInstance keep one object.
	 */
	private static Dialog initDialog(Dialog dialog,int view_id,final Context context){
		final Resources resources = context.getResources();
		dialog.findViewById(view_id).setBackgroundColor(Color.WHITE);
		if(Build.VERSION.SDK_INT >= 17)
			dialog.findViewById(view_id).setBackground(resources.getDrawable(R.drawable.dialog_line_drawable));
		if(view_id == R.id.message){
			dialog.findViewById(view_id).setPadding(15,15,15,15);
		}else{
			dialog.findViewById(view_id).setPadding(10,10,10,10);
		}
		return dialog;
	}

	public static Dialog newInstance(final Context context,final AbstTaskFragment abstTaskFragment,final String publicAddress,String message){

		final Resources resources = context.getResources();
		Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.view_fragment_webpub_dialog);
		dialog.setTitle(resources.getString(R.string.web_publication));
		dialog = initDialog(dialog, R.id.message, context);
		dialog = initDialog(dialog, R.id.clipboard_button, context);
		dialog = initDialog(dialog, R.id.browser_button, context);
		dialog = initDialog(dialog, R.id.mail_button, context);
		dialog = initDialog(dialog, R.id.OK_button, context);
    	((TextView)dialog.findViewById(R.id.message)).setText(message);

		dialog.findViewById(R.id.clipboard_button).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				try{
					ClipData.Item item = new ClipData.Item(publicAddress);
					String[] mimeType = new String[1];
					mimeType[0] = ClipDescription.MIMETYPE_TEXT_PLAIN;
					// The clip is labeled text_data and carries one plain-text item holding the
					// address.
					ClipData cd = new ClipData("text_data", mimeType, item);
					ClipboardManager cm = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
					cm.setPrimaryClip(cd);
					Toast.makeText(context, R.string.copy_was_successfull, Toast.LENGTH_LONG).show();
					// When an exception is thrown, finishFragment is skipped, a short error toast
					// is shown and the exception is logged.
					abstTaskFragment.finishFragment(true);
				}catch (Exception e) {
					Toast.makeText(context,R.string.copy_error,Toast.LENGTH_SHORT).show();
					Log.w(getClass().getCanonicalName(),e.getClass().getSimpleName()+":"+e.getMessage());
				}

			}

		});

		dialog.findViewById(R.id.browser_button).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				try{
					// Here the fragment is finished before the view intent starts, so a failure to
					// start the activity only logs a warning.
					abstTaskFragment.finishFragment(true);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData( Uri.parse( publicAddress ) );
					context.startActivity(intent);
				}catch (Exception e) {
					Log.w(getClass().getCanonicalName(),e.getClass().getSimpleName()+":"+e.getMessage());
				}
			}

		});

		dialog.findViewById(R.id.mail_button).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				try{
					abstTaskFragment.finishFragment(true);
					Intent intent = new Intent( Intent.ACTION_SENDTO );
					// ACTION_SENDTO with a bare mailto URI targets mail handlers. The address
					// travels as EXTRA_TEXT in the body, and the chooser title is empty.
					intent.setData( Uri.parse( "mailto:" ) );
					intent.putExtra( Intent.EXTRA_TEXT,publicAddress);
					context.startActivity( Intent.createChooser( intent, "" ) );
				}catch (Exception e) {
					Log.w(getClass().getCanonicalName(),e.getClass().getSimpleName()+":"+e.getMessage());
				}
			}

		});

		dialog.findViewById(R.id.OK_button).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				abstTaskFragment.finishFragment(true);
			}
		});

		WebpubDialogFragment.rootDialog = dialog;
		WebpubDialogFragment.publicAddress = publicAddress;
		return dialog;
	}
}
