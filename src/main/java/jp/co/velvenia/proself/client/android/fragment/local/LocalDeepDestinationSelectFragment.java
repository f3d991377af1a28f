/*
 * Creates a local-storage folder-picker fragment, either from explicit path arguments or by
 * copying selected keys from an existing Bundle into the fragment arguments. A "top" flag is
 * derived from whether the normalized path is empty. While visible, the fragment keeps the area
 * below the title bar black, and it returns 0 as its edit menu item id.
 */
package jp.co.velvenia.proself.client.android.fragment.local;

import android.graphics.Color;
import android.os.Bundle;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.fragment.base.AbstLocalDeepDestinationSelectFragment;
import jp.co.velvenia.proself.client.android.util.PathUtils;

public class LocalDeepDestinationSelectFragment extends AbstLocalDeepDestinationSelectFragment {

	public LocalDeepDestinationSelectFragment() {
	}

	public static LocalDeepDestinationSelectFragment newInstance(String xPath, int mode) {
		// The single-path form uses the target path as the source path too.
		return newInstance(xPath, xPath, mode);
	}

	public static LocalDeepDestinationSelectFragment newInstance(String xPath, String xSrcPath, int mode) {
		LocalDeepDestinationSelectFragment fragment = new LocalDeepDestinationSelectFragment();
		Bundle args = new Bundle();
		args.putString("path", xPath);
		args.putString("src_path", xSrcPath);
		// "top" is true only when the normalized path is the empty string.
		args.putBoolean("top", "".equals(PathUtils.getNormalizedPath(xPath)));
		args.putInt("mode", mode);
		fragment.setArguments(args);
		return fragment;
	}
	public static LocalDeepDestinationSelectFragment uploadNewInstance(Bundle bundle) {
		LocalDeepDestinationSelectFragment fragment = new LocalDeepDestinationSelectFragment();
		Bundle args = new Bundle();
		args.putString("path", bundle.getString("path"));
		args.putString("src_path", bundle.getString("src_path"));
		args.putBoolean("top", "".equals(PathUtils.getNormalizedPath(bundle.getString("path"))));
		// Bundle.getInt falls back to 0 when "mode" is missing.
		args.putInt("mode", bundle.getInt("mode"));
		// The upload form also forwards "resource_names" and "back_path", which the plain factory
		// never sets.
		args.putStringArray("resource_names", bundle.getStringArray("resource_names"));
		args.putString("back_path", bundle.getString("back_path"));
		fragment.setArguments(args);
		return fragment;
	}
	
    /**
     * 保存フォルダ選択画面はタイトルバーレイアウトの下側も黒で表示するようにする
     */
	@Override
	public void onResume(){
		super.onResume();
		findViewById(R.id.menu).setBackgroundColor(Color.BLACK);
	}
	
	/**
	 * このfragment private領域の編集ぼたんは押せないようにする。
	 */
	@Override
	protected int getEditMenuItemId() {
		return 0;
	}
}
