/*
 * Adapter for choosing a destination folder in a repository. It enables a row only when the
 * resource is a directory whose normalized path differs from srcPath. Unlike the local adapter, it
 * compares the normalized paths directly, with no canonical-path lookup or segment rewrite. Files
 * and the source folder are shown disabled.
 */
package jp.co.velvenia.proself.client.android.select.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.adapter.row.IRowItem;
import jp.co.velvenia.proself.client.android.data.base.IResource;
import jp.co.velvenia.proself.client.android.select.adapter.base.AbstSelectResourceListAdapter;
import jp.co.velvenia.proself.client.android.util.PathUtils;

public class SelectRepositoryResourceListAdapter extends AbstSelectResourceListAdapter {

	/**
	 * Path rows are compared against; getContentView normalizes it each time a row is drawn.
	 */
	private String srcPath;
	public String getSrcPath() {
		return srcPath;
	}
	public void setSrcPath(String srcPath) {
		this.srcPath = srcPath;
	}

    public SelectRepositoryResourceListAdapter(Context context) {
        super(context);
    }

    @Override
	protected View getContentView(int position, View convertView, ViewGroup parent, IRowItem item) {

        View parentView = super.getContentView(position, convertView, parent, item);

        // 現在表示しているリソースのPath
        IResource res = (IResource) item;
        String resPath = PathUtils.getNormalizedPath(res.getPath());
        // This local shadows the field and holds the normalized form used for the comparison.
        String srcPath = PathUtils.getNormalizedPath(getSrcPath());
        View menuIcon = parentView.findViewById(R.id.menu_icon);
        View rowLayout = parentView.findViewById(R.id.row);
        setViewBackground(menuIcon, R.drawable.ic_action_next_item);
        // A folder is selectable only if it is not the source folder, and files are never
        // selectable.
        if (res.isDirectory() && !resPath.equals(srcPath)) {
            parentView.setEnabled(true);
            parentView.setActivated(true);
            setViewBackground(rowLayout, R.drawable.list_row_bg);
        } else {
            parentView.setEnabled(false);
            parentView.setActivated(false);
            setViewBackground(rowLayout, R.drawable.list_row_bg_disable);
        }
        if (menuIcon != null) menuIcon.setOnClickListener(null);  // listenerにnullを設定すると有効なまま
        return parentView;
    }
}
