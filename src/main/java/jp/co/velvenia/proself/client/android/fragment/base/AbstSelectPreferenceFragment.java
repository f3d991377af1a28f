/*
 * Shows a titled list of `PreferenceContent` entries and reports the tapped entry's title as a
 * `SELECT_PREFERENCE_ITEM` event. The title id and entries come from the arguments bundle, or from
 * saved state when there are no arguments, and they are written back on save. Each resume sets the
 * title and rebuilds the adapter from `contents`, and the adapter is released when the view is
 * destroyed.
 */
package jp.co.velvenia.proself.client.android.fragment.base;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.adapter.SelectPreferenceListAdapter;
import jp.co.velvenia.proself.client.android.data.PreferenceContent;
import jp.co.velvenia.proself.client.android.fragment.event.FragmentEvent;
import jp.co.velvenia.proself.client.android.widget.layout.FragmentMenu;

public class AbstSelectPreferenceFragment extends AbstTaskFragment {
    protected SelectPreferenceListAdapter adapter;
    /**
     * Starts empty, so `initAdapter` can loop safely before any data is read.
     */
    protected PreferenceContent[] contents = new PreferenceContent[0];
    protected int titleId;

    /**
     * Package-private instance method that builds a separate fragment; it does not configure the
     * instance it is called on.
     */
    AbstSelectPreferenceFragment newInstance(int titleId, PreferenceContent[] contents) {
        AbstSelectPreferenceFragment fragment = new AbstSelectPreferenceFragment();
        fragment.setArguments(titleId, contents);
        return fragment;
    }

    public void setArguments(int titleId, PreferenceContent[] contents) {
        Bundle args = new Bundle();
        args.putInt("title_id", titleId);
        args.putParcelableArray("data", contents);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // Arguments take priority over saved state, because both are written under the same
        // "title_id" and "data" keys.
        if (args != null) {
            titleId = args.getInt("title_id");
            contents = (PreferenceContent[]) args.getParcelableArray("data");
        } else if (savedInstanceState != null) {
            titleId = savedInstanceState.getInt("title_id");
            contents = (PreferenceContent[]) savedInstanceState.getParcelableArray("data");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("title_id", titleId);
        outState.putParcelableArray("data", contents);
    }

    @Override
    public void onResume() {
        super.onResume();
        initView();
    }

    @Override
    public void onDestroyView() {
        releaseAdapter();
        super.onDestroyView();
    }

    protected void releaseAdapter() {
        if (adapter != null) {
            adapter.onDestroy();
        }
        adapter = null;
    }

    protected void initAdapter() {
        // The previous adapter is released before a new one is built, because this runs on every
        // resume.
        releaseAdapter();
        adapter = new SelectPreferenceListAdapter(context);
        for (int i = 0; i < contents.length; i++) {
            PreferenceContent content = contents[i];
            adapter.addItem(content);
        }
        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Object item = adapter.getItem(position);

        if (item instanceof PreferenceContent) {
            sendFragmentEvent((PreferenceContent) item);
        }
    }

    public void sendFragmentEvent(PreferenceContent content) {
        sendStrFragmentEvent(FragmentEvent.SELECT_PREFERENCE_ITEM, "data", content.getTitle());
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_fragment_preference_list;
    }

    public void initView() {
        // A title id of 0 or below means the title shown before is kept.
        if (titleId > 0) {
            setFragmentMenuTitle(titleId);
        }
        setFragmentMenuVisible(true);
        initAdapter();
    }

    @Override
    public boolean onFragmentMenuItemSelected(FragmentMenu menu, View v) {
        requestFocus();
        return super.onFragmentMenuItemSelected(menu, v);
    }
}
