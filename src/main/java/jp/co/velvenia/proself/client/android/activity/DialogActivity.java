/*
 * Dialog-style activity laid out with activity_dialog. Under the NO_LOCK action it sets RESULT_OK
 * and reads title and message from the intent. Only when there is no intent at all does it read
 * them from saved state.
 */
package jp.co.velvenia.proself.client.android.activity;

import android.content.Intent;
import android.os.Bundle;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.base.AbstActivity;

/**
 * ダイアログを表示するアクティビティ
 *
 */
public class DialogActivity extends AbstActivity {
    private String title;
    private String message;
	/*
	 * (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if(intent != null){
			String action = intent.getAction();
			if( "jp.co.velvenia.proself.client.android.action.NO_LOCK".equals(action)){
		    	setResult(RESULT_OK);
			    title = intent.getStringExtra(this.title);
                message = intent.getStringExtra(this.message);
			}
		}else if(savedInstanceState !=null) {
            title = savedInstanceState.getString(this.title);
            message = savedInstanceState.getString(this.message);
        }
	}

	@Override
	public int getLayoutId() {
		return R.layout.activity_dialog;


	}
}
