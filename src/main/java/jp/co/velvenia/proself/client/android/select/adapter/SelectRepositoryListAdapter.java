/*
 * Repository list adapter for selection screens. Each row shows the repository name and URL on
 * single lines, truncated at the end, and the delete icon is hidden so repositories cannot be
 * removed from this list.
 */
package jp.co.velvenia.proself.client.android.select.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.adapter.RepositoryListAdapter;
import jp.co.velvenia.proself.client.android.adapter.row.IRowItem;
import jp.co.velvenia.proself.client.android.data.RepositoryListItemContent;

public class SelectRepositoryListAdapter extends RepositoryListAdapter {

    /**
     * インスタンス生成
     *
     * @param context
     * @param itemList
     */
    public SelectRepositoryListAdapter(Context context, ArrayList<IRowItem> itemList) {
        super(context, itemList);
    }

    @Override
    protected View getContentView(int position, View convertView, ViewGroup parent,
                                  IRowItem item) {
        final View parentView;
        // convertViewの調査
        if (convertView == null
                || convertView.findViewById(R.id.mod_time) == null) {
            // A recycled view is reused only if it has mod_time; otherwise the selection row
            // layout is inflated.
            parentView = inflater.inflate(R.layout.view_repository_select_item_content, parent,
                    false);
        } else {
            parentView = convertView;
        }
        // Every content item given to this adapter has to be a RepositoryListItemContent, or this
        // cast throws.
        final RepositoryListItemContent content = (RepositoryListItemContent) item;
        final View deleteIcon = parentView.findViewById(R.id.delete_icon);
        // Set on every bind, so a recycled view never shows the delete icon.
        deleteIcon.setVisibility(View.GONE);
        final TextView name = (TextView) parentView.findViewById(R.id.name);
        final TextView url = (TextView) parentView.findViewById(R.id.url);
        name.setText(content.getName());
        url.setText(content.getUrl());
        // Applied on every bind too, so long names and URLs stay on one line and end in an
        // ellipsis.
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setSingleLine(true);
        url.setEllipsize(TextUtils.TruncateAt.END);
        url.setSingleLine(true);
        return parentView;
    }
}
