/*
 * Displays a file in a WebViewFragment. The path comes either from a "path" extra under the
 * NO_LOCK action or from the data URI of an ACTION_VIEW intent, and a saved state overrides both.
 * The activity turns no-lock on at every resume and finishes on every pause, so it does not
 * outlive leaving the screen. While a passcode is needed, the web view container is hidden.
 */
package jp.co.velvenia.proself.client.android.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.base.AbstActivity;
import jp.co.velvenia.proself.client.android.fragment.WebViewFragment;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;

/**
 * WebViewを使いファイルを表示するためのActivity
 *
 */

public class BrowseActivity extends AbstActivity {
    private int index = -1;
    private String user = null;
    private String password = null;
    private String proxyUser = null;
    private String proxyPassword = null;
    private String path = null;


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
		    	// NO_LOCK launches report RESULT_OK to the caller and copy the index and
		    	// credential extras into fields.
		    	setResult(RESULT_OK);
			    index = intent.getIntExtra("index", -1);
			    user = intent.getStringExtra("user");
			    password = intent.getStringExtra("password");
			    proxyUser = intent.getStringExtra("proxy_user");
			    proxyPassword = intent.getStringExtra("proxy_password");
				path = intent.getStringExtra("path");
			}else if(Intent.ACTION_VIEW.equals(action)){
				// For ACTION_VIEW, the whole data URI string is used as the path.
				path = intent.getDataString();
			}
		}
        // The saved path replaces whatever the intent supplied.
        if(savedInstanceState !=null){
            path = savedInstanceState.getString("path");
        }
	}

	/*
	 * (非 Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
        // No-lock is turned on at every resume, whereas the detail screens reset it to false.
        setNoLock(true);
    	super.onResume();

        synchronized(this) {
            // The fragment is created only when the container is empty, so a restored
            // WebViewFragment is kept.
            if(findFragmentById(R.id.fragment_container) == null) {
            	startFragment(WebViewFragment.newInstance(path), false);
            }
        }
	}

    /*
     * Activity#onPause
     *
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
    	super.onPause();
        // The activity finishes on every pause, so switching away closes the viewer instead of
        // keeping it in the background.
        finish();
    }

    @Override
   protected void onSaveInstanceState(Bundle outState) {
       super.onSaveInstanceState(outState);
       outState.putString("path", path);
   }

    @Override
    public void onConfigurationChanged(Configuration newconfig){
        super.onConfigurationChanged(newconfig);
    }

    /* (非 Javadoc)
     * @see jp.co.velvenia.proself.client.android.activity.base.AbstActivity#startPasscodeInputFragment()
     */
    @Override
    public void startPasscodeInputFragment() {
        // Only the preference is checked here; there is no pause flag as on the other screens.
        if(AppPreferences.isPasscodeInputNeeded(this)) {
            View view = findViewById(R.id.fragment_container);
            if(view != null) {
                view.setVisibility(View.INVISIBLE);
            }
            super.startPasscodeInputFragment();
        }
    }

    /* (非 Javadoc)
     * @see jp.co.velvenia.proself.client.android.activity.base.AbstActivity#onInputPasscode()
     */
    @Override
    protected void onInputPasscode() {
        super.onInputPasscode();
        if(!AppPreferences.isPasscodeInputNeeded(this)) {
            View view = findViewById(R.id.fragment_container);
            if(view != null) {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }

	@Override
	public int getLayoutId() {
		return R.layout.activity_browse;
	}

}
