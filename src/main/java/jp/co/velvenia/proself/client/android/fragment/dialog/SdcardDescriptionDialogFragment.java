/*
 * Shows a fixed dialog explaining SD card access, with a title, a message and an illustration, and
 * reports only whether the user answered yes.
 */
package jp.co.velvenia.proself.client.android.fragment.dialog;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.fragment.dialog.base.AbstDialogFragment;

public class SdcardDescriptionDialogFragment extends AbstDialogFragment<Boolean> {

    public static SdcardDescriptionDialogFragment newInstance() {
        SdcardDescriptionDialogFragment f = new SdcardDescriptionDialogFragment();
        // The title and message ids also go into the base arguments, yet initTitle and initMessage
        // set the same ids directly, so both appear even when no bundle is given.
        f.setArguments(R.string.sdcard_description_title, R.string.sdcard_description_message,
                R.layout.view_fragment_dialog_sdcard_description);
        return f;
    }

    @Override
    protected void initTitle(AlertDialog.Builder builder, Bundle savedInstanceState) {
        builder.setTitle(R.string.sdcard_description_title);
    }

    @Override
    protected void initMessage(AlertDialog.Builder builder, Bundle savedInstanceState) {
        builder.setMessage(R.string.sdcard_description_message);
    }

    @Override
    protected void initView(View layout, Bundle savedInstanceState, LayoutInflater inflater) {
        ((ImageView) layout.findViewById(R.id.description_image)).setImageResource(R.drawable.access);
    }

    @Override
    protected Boolean getResult(boolean yes) {
        // Autoboxes the answer: true for yes, false otherwise.
        return yes;
    }

}
