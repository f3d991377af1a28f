/*
 * Takes content shared from other apps, turns each shared item into a local file path, converts
 * that to a resource path with PathUtils, and hands it to the SelectManageFragment in
 * R.id.contents as a SELECT_SEND_URI event. onCreate only records the incoming URIs and registers
 * a local broadcast receiver that finishes the activity. The fragment setup and the dispatch
 * happen in onResume when no passcode is stored, or in onInputPasscode once a passcode has been
 * entered. Shared text, and content that has no file path, are written under the external cache's
 * .filestorage directory, which is pruned as it fills. Passcode prompts and configuration changes
 * walk a fixed chain of nested fragments found by tag.
 */
package jp.co.velvenia.proself.client.android.select.activity;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.select.activity.base.AbstSelectActivity;
import jp.co.velvenia.proself.client.android.select.fragment.SelectManageFragment;
import jp.co.velvenia.proself.client.android.select.fragment.SelectSingleSignOnFragment;
import jp.co.velvenia.proself.client.android.select.fragment.UploadSelectTopFragment;
import jp.co.velvenia.proself.client.android.select.fragment.base.AbstSelectFragment;
import jp.co.velvenia.proself.client.android.select.fragment.base.AbstSelectResourceListFragment;
import jp.co.velvenia.proself.client.android.select.fragment.event.SelectFragmentEvent;
import jp.co.velvenia.proself.client.android.util.FileUtils;
import jp.co.velvenia.proself.client.android.util.PathUtils;

public class SelectActivity extends AbstSelectActivity {

	private boolean initFlag=false;
	private Uri uri;
    /**
     * Stream list from ACTION_SEND_MULTIPLE; it stays null for any other action, and then
     * startMultiUpload does nothing.
     */
    private ArrayList<Uri> multiUri;

	BroadcastReceiver mReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Intent.ACTION_SEND.equals(this.getIntent().getAction())) {
			if(this.getIntent().hasExtra(Intent.EXTRA_STREAM)){
				uri = (Uri)this.getIntent().getExtras().get(Intent.EXTRA_STREAM);
			}else if(this.getIntent().hasExtra(Intent.EXTRA_TEXT)||this.getIntent().hasExtra(Intent.EXTRA_HTML_TEXT)){
				if(this.getIntent().hasExtra(Intent.EXTRA_SUBJECT)){
					uri= Uri.parse("clipboard:///"+ Uri.encode(this.getIntent().getStringExtra(Intent.EXTRA_SUBJECT)+".txt"));
				}else if(this.getIntent().hasExtra(Intent.EXTRA_TITLE)){
					uri= Uri.parse("clipboard:///"+ Uri.encode(this.getIntent().getStringExtra(Intent.EXTRA_TITLE)+".txt"));
				}else{
					uri = Uri.parse("clipboard:///newtext.txt");
				}
			}
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(this.getIntent().getAction())) {
		  multiUri = this.getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		}


		final IntentFilter filter = new IntentFilter();
		filter.addAction("jp.co.velvenia.proself.client.android.action.SELECT_FINISH");
		mReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				// The receiver removes itself before finishing, so the finish broadcast closes
				// this activity only once.
				LocalBroadcastManager.getInstance(SelectActivity.this).unregisterReceiver(mReceiver);
				finish();
	        }
		};
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mReceiver, filter);

		// Before API 21, CookieSyncManager has to be created before cookies can be synced.
		if (Build.VERSION.SDK_INT < 21) CookieSyncManager.createInstance(this);
	}



	@Override
	public void onResume() {
		super.onResume();

		// This runs on every resume, so the fragment is started and the pending URIs are
		// dispatched again each time the activity returns with no passcode stored.
		if(!isPasscodeInputNeeded(this)) {
			initFlag=true;
			this.initFragment();
			this.startUpload();
			startMultiUpload();
		}
	}


	@Override
	public void startPasscodeInputFragment() {
		// The passcode screen is shown only when a passcode is stored, and any dialogs already
		// open are dismissed so they do not stay above it.
		if(isPasscodeInputNeeded(this)){
			super.startPasscodeInputFragment();
			this.dismissAllDialog();
		}
	}

	/**
	 * Walks contents, then the SelectManageFragment, then the top fragment
	 * ("select_top_container_tag"), then the resource list ("select_container_tag"), then single
	 * sign-on ("select_sso_container_tag"), dismissing the innermost first. The SSO fragment may
	 * hang off the list or directly off the top fragment. A missing fragment is null and fails
	 * instanceof, which ends the walk.
	 */
	private void dismissAllDialog(){
		Fragment fr = (AbstSelectFragment) this.findFragmentById(R.id.contents);

		if (fr instanceof SelectManageFragment) {
			Fragment fr2=(AbstSelectFragment) ((SelectManageFragment) fr).findFragmentByTag("select_top_container_tag");
			if (fr2 instanceof UploadSelectTopFragment) {
				Fragment fr3 =(AbstSelectFragment) ((UploadSelectTopFragment) fr2).findFragmentByTag("select_container_tag");
				if (fr3 instanceof AbstSelectResourceListFragment) {
					Fragment fr4 = (AbstSelectFragment) ((AbstSelectResourceListFragment) fr3).findFragmentByTag("select_sso_container_tag");
					if (fr4 instanceof SelectSingleSignOnFragment) {
						((SelectSingleSignOnFragment) fr4).dismiss();
					}
					((AbstSelectResourceListFragment) fr3).dismiss();
				}else{
					Fragment fr4=(AbstSelectFragment) ((UploadSelectTopFragment) fr2).findFragmentByTag("select_sso_container_tag");
					if (fr4 instanceof SelectSingleSignOnFragment) {
						((SelectSingleSignOnFragment) fr4).dismiss();
					}
				}
				((UploadSelectTopFragment) fr2).dismiss();
			}
		}
	}

	@Override
	protected void onInputPasscode() {
		// After a correct passcode, this runs the same setup and dispatch steps as onResume.
		super.onInputPasscode();
		this.initFragment();
		this.startUpload();
		startMultiUpload();
	}


	@Override
	public boolean isPasscodeInputNeeded(Context context) {
		// The answer depends only on whether a passcode is stored.
		if(AppPreferences.getPasscode(context)!=null){
			return true;
		}
		return false;
	}


    /**
     * Fills three arrays indexed in step with multiUri. Only the resource paths and names are
     * sent, under "paths" and "resource_names"; the local paths stay here.
     */
    public void startMultiUpload(){
        if(multiUri!=null) {
            String[] paths = new String[multiUri.size()];
            String[] twebfs_paths = new String[multiUri.size()];
            String[] resource_names = new String[multiUri.size()];

            for (int i = 0; i < multiUri.size(); i++) {
                Uri u = multiUri.get(i);

                if (u.toString().startsWith("file://")) {
                    paths[i] = u.getPath();
                    twebfs_paths[i] = PathUtils.getResourcePath(paths[i]);
                    resource_names[i] = PathUtils.getResourceName(paths[i]);
                } else if (u.toString().startsWith("/")) {
                    paths[i] = u.getPath();
                    twebfs_paths[i] = PathUtils.getResourcePath(paths[i]);
                    resource_names[i] = PathUtils.getResourceName(paths[i]);
                } else if (u.toString().startsWith("content://")) {
                    ContentResolver cr = getContentResolver();
                    String[] projection = {MediaStore.Images.Media.DATA};
                    // Reads the MediaStore DATA column. Any RuntimeException while reading the row
                    // marks this item as unresolved.
                    Cursor c = cr.query(u, projection, null, null, null);
                    try {
                        c.moveToFirst();
                        int idx = c.getColumnIndex(projection[0]);
                        paths[i] = c.getString(idx);
                        twebfs_paths[i] = PathUtils.getResourcePath(paths[i]);
                        resource_names[i] = PathUtils.getResourceName(paths[i]);
                    } catch (RuntimeException e) {
                        paths[i] = null;
                    } finally {
                        c.close();
                    }

                    // One unresolved content item abandons the whole batch: a toast is shown, the
                    // activity finishes, and nothing is sent.
                    if (paths[i] == null) {
                        //The path is not found
                        String msg = getApplicationContext().getString(R.string.upload_failure_dialog);
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }
                } else {
                    // Other schemes are resolved through FileUtils.getPath.
                    paths[i] = FileUtils.getPath(getApplicationContext(), u);
                    twebfs_paths[i] = PathUtils.getResourcePath(paths[i]);
                    resource_names[i] = PathUtils.getResourceName(paths[i]);
                }
            }

            Intent intent = new Intent();
            intent.putExtra("paths", twebfs_paths);
            intent.putExtra("resource_names", resource_names);

            Fragment fr = this.findFragmentById(R.id.contents);
            // The event has no source fragment. If contents does not hold a SelectManageFragment,
            // the event is dropped.
            SelectFragmentEvent fe = new SelectFragmentEvent((AbstSelectFragment) null, SelectFragmentEvent.SELECT_SEND_URI, intent);
            if (fr instanceof SelectManageFragment) {
                ((SelectManageFragment) fr).onFragmentEvent(fe);
            }
        }

    }


	public void startUpload(){
		if (uri!=null&&!uri.equals("")) {
			String path =null;
			String twebfs_path=null;
			// For shared text, the text is written into a file in the cache directory, and that
			// file is what gets uploaded.
			if("clipboard".equals(uri.getScheme())){


				// This is the target file name without its leading "/". It spares a cached file of
				// the same name from eviction.
				String tmpst = this.uri.getPath().substring(1);
				String filestorage =getApplicationContext().getExternalCacheDir().getAbsolutePath();
				File f =new File(filestorage+"/.filestorage");
				if(!f.exists()){
					f.mkdirs();
				}
				// keep at most 5 cached files: drop the oldest one
				File[] files = f.listFiles();
				// Files are scanned in listFiles order, tracking the oldest lastModified; ties go
				// to the later file because of >=. The scan stops at the file being rewritten, so
				// only files listed before it can be deleted. For example, A(t=10), B(t=5),
				// Notes.txt, C(t=1) deletes B. At most one file is removed per call.
				if(files.length>=5){
					long oldert=Long.MAX_VALUE;
					File oldfile=null;
					for(int i=0;i<files.length;i++){
						File ff = files[i];
						long d=ff.lastModified();
						if(ff.getName().equals(tmpst)){
							break;
						}else{
							if(oldert>=d){
								oldert=d;
								oldfile=ff;
							}
						}
					}
					if(oldfile!=null){
						oldfile.delete();
					}
				}
				path = f.getAbsolutePath()+this.uri.getPath();
				// Canonical resolution rejects names that leave the directory, such as
				// "/../x.txt". The upload is abandoned in that case.
				if(!isInsideDirectory(f, new File(path))){
					String msg = getApplicationContext().getString(R.string.upload_failure_dialog);
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
					finish();
					return;
				}
				twebfs_path = PathUtils.getResourcePath(path);

				FileWriter fw =null;
				// FileWriter replaces any existing content. EXTRA_TEXT wins over EXTRA_HTML_TEXT.
				// A write error is swallowed, so the upload still proceeds with whatever the file
				// holds.
				try {
					fw = new FileWriter(path);
					if(this.getIntent().hasExtra(Intent.EXTRA_TEXT)){
						fw.write(this.getIntent().getStringExtra(Intent.EXTRA_TEXT));
					}else if(this.getIntent().hasExtra(Intent.EXTRA_HTML_TEXT)){
						fw.write(this.getIntent().getStringExtra(Intent.EXTRA_HTML_TEXT));
					}
				}  catch (IOException e1) {
					//ignore
				}finally{
					if(fw!=null){
						try {
							fw.close();
						} catch (IOException e) {
							//ignore
						}
					}
				}
			}else if (uri.toString().startsWith("file://")) {
				path = uri.getPath();
				twebfs_path = PathUtils.getResourcePath(path);
			}  else if (uri.toString().startsWith("/")) {
				path = uri.getPath();
				twebfs_path=PathUtils.getResourcePath(path);

			} else if (uri.toString().startsWith("content://")) {
				ContentResolver cr = getContentResolver();
                // DISPLAY_NAME is requested because it names the cached copy when the DATA column
                // is absent (index -1) or holds null.
                String[] projection = { MediaStore.Images.Media.DISPLAY_NAME,MediaStore.Images.Media.DATA };
                Cursor cursor = cr.query(uri, projection, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if(columnIndex>-1) {
                    path = cursor.getString(columnIndex);
                }
                if (path == null) {
                    // no file path available: copy the content into the cache directory
					String display_name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                    String filestorage =getApplicationContext().getExternalCacheDir().getAbsolutePath();
                    File f =new File(filestorage+"/.filestorage");
                    if(!f.exists()){
                        f.mkdirs();
                    }
                    path=f.getAbsolutePath()+"/"+display_name;
                    // A rejected display name clears path. Eviction below still runs, but the copy
                    // is skipped, and the null path later triggers the failure toast.
                    if(!isInsideDirectory(f, new File(path))){
                        path=null;
                    }
                    File[] files = f.listFiles();
                    if(files.length>=5){
                        long oldert=Long.MAX_VALUE;
                        File oldfile=null;
                        for(int i=0;i<files.length;i++){
                            File ff = files[i];
                            long d=ff.lastModified();
                            if(ff.getName().equals(display_name)){
                                break;
                            }else{
                                if(oldert>=d){
                                    oldert=d;
                                    oldfile=ff;
                                }
                            }
                        }
                        if(oldfile!=null){
                            oldfile.delete();
                        }
                    }

					if (path != null) {
						// Copies the stream in 8192-byte chunks until read returns -1 (or 0). An
						// IOException clears path, which is reported as a failure below.
						byte[] buf = new byte[8192];
						int len;
						InputStream in=null;
						OutputStream out=null;
						try {
							in = cr.openInputStream(uri);
							out = new FileOutputStream(path);
							while ((len = in.read(buf, 0, buf.length)) > 0) {
								out.write(buf, 0, len);
							}
						} catch (IOException e) {
							path=null;
						}finally {
							if (out != null) {
								try {
									out.close();
								} catch (IOException e) {
									//ignore
								}
							}
							if (in != null) {
								try {
									in.close();
								} catch (IOException e) {
									//ignore
								}
							}
						}
					}

                }
				twebfs_path=PathUtils.getResourcePath(path);
				cursor.close();

				// A content URI that yields no path, from the column or from a copy, shows the
				// failure toast and ends the activity.
				if (path == null) {
					String msg = getApplicationContext().getString(R.string.upload_failure_dialog);
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
					finish();
					return;
                }
			}else{
				path = FileUtils.getPath(getApplicationContext(), uri);
				twebfs_path=PathUtils.getResourcePath(path);
            }

			Intent intent = new Intent();
			// The single-item event uses the extra key "path", while the batch uses "paths". With
			// no resource path, nothing is sent and the activity stays open.
			if(twebfs_path!=null) {
                String resource_name = PathUtils.getResourceName(path);
                intent.putExtra("path",twebfs_path);
                intent.putExtra("resource_names",new String[]{resource_name});
                Fragment fr = this.findFragmentById(R.id.contents);
				SelectFragmentEvent fe = new SelectFragmentEvent((AbstSelectFragment)null, SelectFragmentEvent.SELECT_SEND_URI,intent );
				if(fr instanceof SelectManageFragment){
					((SelectManageFragment) fr).onFragmentEvent(fe);
				}
			}
		}
	}


	/**
	 * Canonical paths resolve ".." and symlinks. Appending the separator keeps "/a/bc" from
	 * matching the base "/a/b", and means the directory itself does not count as inside it. If a
	 * path cannot be resolved, the file is treated as outside.
	 */
	private static boolean isInsideDirectory(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Brodcastを解除する
		if(mReceiver != null){
			// This covers the case where the finish broadcast never arrived, so the receiver does
			// not stay registered after the activity is gone.
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReceiver);
		}
		super.onDestroy();
	}



	/**
	 * Every branch starts the same SelectManageFragment in R.id.contents, so screen size and
	 * platform version do not change the result. It is called on each resume and after passcode
	 * entry.
	 */
	public void initFragment(){
		Configuration cfg = getApplicationContext().getResources().getConfiguration();
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			if ((cfg.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE) {
				startFragment(SelectManageFragment.newInstance(R.id.contents), R.id.contents);
			} else {
				startFragment(SelectManageFragment.newInstance(R.id.contents), R.id.contents);
			}
		}else{
			if (cfg.smallestScreenWidthDp < 600) {
				startFragment(SelectManageFragment.newInstance(R.id.contents), R.id.contents);
			}else{
				startFragment(SelectManageFragment.newInstance(R.id.contents), R.id.contents);
			}
		}
	}

	@Override
	public boolean onFragmentEvent(SelectFragmentEvent event) {
		boolean propagation = false;
		int evtype = event.getEventType();
		event.getEventData();

		// These four event types are forwarded to the manage fragment and marked handled, even
		// when contents holds no SelectManageFragment. Every other type falls through to the base
		// class.
		switch (evtype){
		case SelectFragmentEvent.SELECT_SERVER:
		case SelectFragmentEvent.SELECT_FOLDER:
        case SelectFragmentEvent.SELECT_SEND_AUTH_INFO:
        case SelectFragmentEvent.SELECT_SEND_PROXY_AUTH_INFO:
			propagation=true;
			Fragment fr = this.findFragmentById(R.id.contents);
			if(fr instanceof SelectManageFragment){
				((SelectManageFragment) fr).onFragmentEvent(event);
			}
			break;
		default:
			break;
		}
		if(!propagation){
			propagation = super.onFragmentEvent(event);
		}
		return propagation;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Follows the same fragment chain as dismissAllDialog, but resizes from the outermost
		// fragment inward, so each parent is sized before its children.
		Fragment fr = (AbstSelectFragment) this.findFragmentById(R.id.contents);
		if(fr instanceof SelectManageFragment){
			Fragment fr2=(AbstSelectFragment) ((SelectManageFragment) fr).findFragmentByTag("select_top_container_tag");
			if(fr2 instanceof UploadSelectTopFragment){
				((UploadSelectTopFragment) fr2).initViewSize();
				Fragment fr3 =(AbstSelectFragment) ((UploadSelectTopFragment) fr2).findFragmentByTag("select_container_tag");
				if(fr3 instanceof AbstSelectResourceListFragment){
					((AbstSelectResourceListFragment) fr3).initViewSize();
					Fragment fr4=(AbstSelectFragment) ((AbstSelectResourceListFragment) fr3).findFragmentByTag("select_sso_container_tag");
					if(fr4 instanceof SelectSingleSignOnFragment){
						((SelectSingleSignOnFragment) fr4).initViewSize();
					}
				}else{
					Fragment fr4=(AbstSelectFragment) ((UploadSelectTopFragment) fr2).findFragmentByTag("select_sso_container_tag");
					if(fr4 instanceof SelectSingleSignOnFragment){
						((SelectSingleSignOnFragment) fr4).initViewSize();
					}
				}
			}
		}

	}

	@Override
	public int getLayoutId() {
		// The layout must contain R.id.contents, the container that every fragment lookup in this
		// class uses.
		return R.layout.activity_select;
	}


}
