/*
 * List adapter for choosing a local destination folder. It enables a row only when it is a
 * directory whose canonical path differs from srcPath; all other rows are shown disabled. Before
 * comparing, both paths are resolved to canonical form, normalized, and rewritten so that a "0"
 * third segment reads "legacy". Resources whose names end in ".part" are left out of the list.
 */
package jp.co.velvenia.proself.client.android.select.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.adapter.row.IRowItem;
import jp.co.velvenia.proself.client.android.data.base.IResource;
import jp.co.velvenia.proself.client.android.select.adapter.base.AbstSelectResourceListAdapter;
import jp.co.velvenia.proself.client.android.util.PathUtils;

public class SelectLocalResourceListAdapter extends AbstSelectResourceListAdapter {

    /**
     * Path the rows are compared against; it must be set before rows are drawn, because
     * getContentView builds a File from it.
     */
    private String srcPath;
    public String getSrcPath() {
        return srcPath;
    }
    public void setSrcPath(String srcPath) {
        this.srcPath = srcPath;
    }

    public SelectLocalResourceListAdapter(Context context) {
        super(context);
    }

    /**
     * Rewrites a third path segment of "0" as "legacy" so two spellings of one storage path
     * compare equal. For example, "/storage/emulated/0/Download" splits into [storage, emulated,
     * 0, Download] and is rebuilt as "/storage/emulated/legacy/Download". Paths with fewer than
     * three segments, or another third segment, come back unchanged.
     */
    private String convertPathToCanonicalPath(String path) {
        String canonicalPath = path;
        String work = path;
        if (work.startsWith("/")) {
            work = work.substring(1, work.length());
        }
        String[] workDirs = work.split("/");
        if (workDirs.length >= 3 && workDirs[2].equals("0")) {
            // 0を検出
            workDirs[2] = "legacy";
            StringBuilder sb = new StringBuilder("");
            for (int i = 0; i < workDirs.length; i++) {
                // Every segment is rebuilt with a leading "/", so a converted path always starts
                // with "/" even if the input did not.
                sb.append("/" + workDirs[i]);
            }
            canonicalPath = sb.toString();
        }
        return canonicalPath;
    }

    /*
    * (非 Javadoc)
    * @see jp.co.velvenia.proself.client.android.adapter.base.AbstResourceListAdapter#getContentView()
    */
    @Override
    protected View getContentView(int position, View convertView, ViewGroup parent,
                                  IRowItem item) {
        try {
            View parentView = super.getContentView(position, convertView, parent, item);

            // 現在表示しているリソースのCanonicalPathを取得
            IResource res = (IResource) item;
            File file = new File(res.getPath());
            File srcPathFile = new File(srcPath);
            String localPath = PathUtils.getNormalizedPath(file.getCanonicalPath());
            // This local shadows the srcPath field from here on; it holds the canonical,
            // normalized form.
            String srcPath = PathUtils.getNormalizedPath(srcPathFile.getCanonicalPath());
            // Both sides go through the same conversion so that the equality check below compares
            // like with like.
            localPath = convertPathToCanonicalPath(localPath);
            srcPath = convertPathToCanonicalPath(srcPath);

            View menuIcon = parentView.findViewById(R.id.menu_icon);
            View rowLayout = parentView.findViewById(R.id.row);
            setViewBackground(menuIcon, R.drawable.ic_action_next_item);
            // This rule keeps the source folder itself, and every plain file, from being chosen as
            // the destination.
            if (res.isDirectory() && !localPath.equals(srcPath)) {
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
        } catch (Exception e) {
            return null;
        }

    }
	
	/*
	 * (非 Javadoc)
	 * @see jp.co.velvenia.proself.client.android.adapter.base.AbstResourceListAdapter#composeList()
	 */
	@Override
	public void composeList() {
		itemList.clear();
		for (final IResource resource : resourceList) {
			// 転送中ファイルを一覧に登録しない
			if (resource.getName().endsWith(".part")) continue;
			itemList.add(resource);
		}
		// Refreshes the list view after the item list has been rebuilt.
		notifyDataSetChanged();
	}
}
