/*
 * Declares a transfer-cancel dialog with a String result on the shared dialog base. As written,
 * newInstance returns null, setDialogListener keeps nothing, initView adds no content and
 * getResult yields null for either answer.
 */
package jp.co.velvenia.proself.client.android.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import jp.co.velvenia.proself.client.android.fragment.dialog.base.AbstDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.event.TransferCancelDialogHandler;

/**
 * 転送キャンセルダイアログ
 */
public class TransferCancelDialogFragment extends AbstDialogFragment<String> {

	public static TransferCancelDialogFragment newInstance(String fileName) {
		return null;
	}
	
	public void setDialogListener(TransferCancelDialogHandler listener){
		
	}

    @Override
    protected void initView(View layout, Bundle savedInstanceState, LayoutInflater inflater) {
    }

    @Override
    protected String getResult(boolean yes) {
        return null;
    }
}
