/*
 * Adapter for the top level of local browsing. It lists one header row for each storage location
 * reported by StorageUtils, then a single application header row. Storage headers fill their own
 * inflated view through initView, and the application header uses a fixed layout. Content rows get
 * an empty layout with nothing bound to it.
 */
package jp.co.velvenia.proself.client.android.select.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.adapter.row.IRowItem;
import jp.co.velvenia.proself.client.android.adapter.row.ShowLocalApplicationTopHeader;
import jp.co.velvenia.proself.client.android.adapter.row.ShowLocalStorageTopHeader;
import jp.co.velvenia.proself.client.android.select.adapter.base.AbstSelectResourceListAdapter;
import jp.co.velvenia.proself.client.android.util.StorageUtils;

public class SelectLocalTopResourceListAdapter extends AbstSelectResourceListAdapter {

    public SelectLocalTopResourceListAdapter(Context context) {
        super(context);
    }

    @Override
    public void composeList() {
        // Rebuilt from scratch on each call, so the storage list reflects the time of the call;
        // the application header always comes last.
        itemList.clear();
        for (final StorageUtils.LocalStorage storage : StorageUtils.getStorageLists()) {
            itemList.add(new ShowLocalStorageTopHeader(storage));
        }
        itemList.add(new ShowLocalApplicationTopHeader());
        notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected View getHeaderView(int position, View convertView, ViewGroup parent,
                                 IRowItem item) {
        if (item instanceof ShowLocalStorageTopHeader) {
            final View parentView = inflater.inflate(R.layout.view_local_storagetop_item_content, parent, false);
            ((ShowLocalStorageTopHeader)item).initView(parentView);
            return parentView;
        } else if (item instanceof ShowLocalApplicationTopHeader) {
            final View parentView = inflater.inflate(R.layout.view_local_applicationtop_item_content, parent, false);
            return parentView;
        }
        // Any other header type gets no view.
        return null;
    }

    @Override
    protected View getContentView(int position, View convertView, ViewGroup parent,
                                  IRowItem item) {
        final View parentView;
        // convertViewの調査
        if (convertView == null
                || convertView.findViewById(R.id.mod_time) == null) {
            // A recycled view is reused only if it contains mod_time, which shows it came from
            // this content layout; otherwise a fresh one is inflated.
            parentView = inflater.inflate(R.layout.view_localtop_item_content, parent, false);
        } else {
            parentView = convertView;
        }
        // No item data is bound here; the row shows only what the layout itself contains.
        return parentView;
    }
}
