/*
 * Abstract list adapter for choosing resources: it holds a list of resources, keeps it sorted by a
 * stored sort order, copies it into the inherited item list and draws each row with name,
 * modification time, size and type icon. setResourceList and sort both end in composeList, which
 * refills the rows and notifies the view. A resource list must be set before sort or composeList
 * runs, and onDestroy drops both the list and the order.
 */
package jp.co.velvenia.proself.client.android.select.adapter.base;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.adapter.base.AbstListAdapter;
import jp.co.velvenia.proself.client.android.adapter.row.IRowItem;
import jp.co.velvenia.proself.client.android.data.RepositoryResource;
import jp.co.velvenia.proself.client.android.data.base.IResource;
import jp.co.velvenia.proself.client.android.util.StringUtils;
import jp.co.velvenia.proself.client.android.util.sort.SortUtils;

public abstract class AbstSelectResourceListAdapter extends AbstListAdapter implements View.OnClickListener {
    protected ArrayList<IResource> resourceList;
    /**
     * Name ascending is the default, and setResourceList keeps applying it until sort stores
     * another order.
     */
    protected SortUtils.SortOrder sortOrder = SortUtils.SortOrder.SORT_BY_NAME_ASC;

    public AbstSelectResourceListAdapter(Context context) {
        super(context);
    }

    @Override
    public void onDestroy() {
        sortOrder = null;
        if (resourceList != null) {
            resourceList.clear();
            resourceList = null;
        }
        super.onDestroy();
    }


    @Override
    protected View getContentView(int position, View convertView, ViewGroup parent, IRowItem item) {
        View v;

        // Reuse the row only if it already has the resource item layout
        if ((convertView == null) || (convertView.findViewById(R.id.mod_time) == null)) {
            v = inflater.inflate(R.layout.view_resource_item_content, parent, false);


        } else {
            v = convertView;
        }
        // Reused rows are set back to transparent so every row starts from the same background.
        v.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        final IResource resource = (IResource) item;

        TextView nameView = (TextView) v.findViewById(R.id.name);
        TextView modTime = (TextView) v.findViewById(R.id.mod_time);
        TextView size = (TextView) v.findViewById(R.id.size);
        View typeIcon = v.findViewById(R.id.type_icon);
        View menuIcon = v.findViewById(R.id.menu_icon);

        menuIcon.setVisibility(View.GONE);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        nameView.setSingleLine(true);

        if (resource instanceof RepositoryResource) {
            RepositoryResource res = (RepositoryResource) resource;
            // A shared folder owned by someone else shows its owner after the name, using the
            // owner's full name if present, else the owner value; e.g. name "docs", empty full
            // name, owner "u1" gives "docs(u1)".
            if (res.isShareFolder() && !res.isOwner()) {
                String realName = res.getShareOwnerFullName();
                if ((realName == null) || (realName.length() == 0)) {
                    realName = res.getShareOwner();
                }
                nameView.setText(res.getName() + "(" + realName + ")");
            } else {
                nameView.setText(res.getName());
            }
        } else {
            nameView.setText(resource.getName());
        }
        // A modification time of zero leaves the time text untouched.
        if (resource.getModTime() != 0) {
            modTime.setText(StringUtils.dateFormat(resource.getModTime()));
        }
        // Only files show a size; for directories the field is emptied and hidden.
        if (!resource.isDirectory()) {
            size.setText(StringUtils.sizeFormat(resource.getSize()));
            size.setVisibility(View.VISIBLE);
        } else {
            size.setText("");
            size.setVisibility(View.GONE);
        }
        // The icon is shown only for a positive icon id; otherwise its visibility is left as it
        // was.
        if (resource.getIconId() > 0) {
            typeIcon.setVisibility(View.VISIBLE);
            setViewBackground(typeIcon, resource.getIconId());
        }
        return v;
    }

    @Override
    public void onClick(View v) {
    }

    public ArrayList<IResource> getResourceList() {
        return resourceList;
    }

    /**
     * Builds a new list of names in the current sorted order, empty when no resource list is set.
     */
    public ArrayList<String> getResourceNameList() {
        ArrayList<String> ret = new ArrayList<String>();
        ArrayList<IResource> list = getResourceList();
        if (list != null) {
            for (IResource res : list) {
                ret.add(res.getName());
            }
        }
        return ret;
    }

    public void setResourceList(ArrayList<IResource> resourceList) {
        this.resourceList = resourceList;
        // Sorting with the stored order also rebuilds the rows, so new data appears sorted at
        // once.
        sort(sortOrder);
    }

    /**
     * リソースをソートする
     */
    public void sort(SortUtils.SortOrder sortOrder) {
        // The order is stored first so that a later setResourceList sorts the same way.
        this.sortOrder = sortOrder;
        SortUtils.sortResourceArray(resourceList, sortOrder);
        composeList();
    }

    public void composeList() {
        // Rows are cleared and refilled with every resource so that the item list matches the
        // sorted list exactly.
        itemList.clear();
        for (IResource res : resourceList) {
            itemList.add(res);
        }
        notifyDataSetChanged();
    }

}
