/*
 * Routes the fragment events of one container through a stack of child fragments used to pick an
 * upload destination or browse local resources. It starts from a SwitchListFragment and pushes
 * repository-list, destination-select or local-list fragments as events arrive. The first
 * SELECT_REPOSITORY of a flow records the back stack depth as the check count.
 * END_SELECT_DESTINATION stores the chosen path in the application under this container id, pops
 * back by that count and resets it to -1. Events not handled here go to AbstManageFragment.
 */
package jp.co.velvenia.proself.client.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import jp.co.velvenia.proself.client.android.ProselfApp;
import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.fragment.base.AbstFragment;
import jp.co.velvenia.proself.client.android.fragment.base.AbstManageFragment;
import jp.co.velvenia.proself.client.android.fragment.event.FragmentEvent;
import jp.co.velvenia.proself.client.android.fragment.local.LocalResourceListFragment;
import jp.co.velvenia.proself.client.android.fragment.local.UploadRepositoryListFragment;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryDestinationSelectFragment;

public class SwitchManageFragment extends AbstManageFragment {
    @Override
    public AbstFragment createFirstFragment() {
        // The root child gets this manager's parent container id, the same id the upload calls
        // below use as their key.
        AbstFragment frag = SwitchListFragment.newInstance();
        frag.setParentContainerId(getParentContainerId());
        return  frag;
    }

    public static SwitchManageFragment newInstance(int parentContainerId) {
        SwitchManageFragment fragment = new SwitchManageFragment();
        fragment.setParentContainerId(parentContainerId);
        // The arguments Bundle stays empty; the container id is passed only through the setter.
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // 共通機能
    public int getLayoutId() {
        return R.layout.view_fragment_manage;
    }

    // フラグメントイベント
    public boolean onFragmentEvent(FragmentEvent event){
        int type = event.getEventType();
        Intent data = event.getEventData();
        boolean res = true;
        switch(type) {
            case FragmentEvent.SELECT_REPOSITORY:
                // 一覧リクエスト時
                if(getCheckCount() < 0){
                    setCheckCount(getBackStackCount());
                }
                startRepositoryListFragment();
                break;
            
            case FragmentEvent.SELECT_DESTINATION:
                // 選択・使用決定リクエスト時
                startDestinationSelectFragment(data.getStringExtra("path"), data.getStringExtra("src_path"), 4);
                break;
            
            case FragmentEvent.GET_REPOSITORY_RESOURCE_LIST:
                // サービス接続リクエスト時
                startDestinationSelectFragment(data.getStringExtra("path"), data.getIntExtra("index",-1));
                break;
            
            case FragmentEvent.END_SELECT_DESTINATION:
                // アップロード選択決定時
                String pathLocal = data.getStringExtra("path");
                // With a null path, the stored upload path is kept, but the stack is still popped
                // and the count reset.
                if(pathLocal != null){
                    ((ProselfApp)getActivity().getApplication()).setUploadPath(getParentContainerId(),pathLocal);
                }
                popBackStackForCheckCount();
                setCheckCount(-1);
                break;

            case FragmentEvent.GET_LOCAL_RESOURCE_LIST:
                // アップロード選択時
                startUploadResourceListFragment(data.getStringExtra("path"));
                break;

            default:
                res = false;
        }
        // Only the default branch clears res, so only unhandled event types reach the superclass.
        return !res?super.onFragmentEvent(event):res;
    }

    private void startRepositoryListFragment(){
        startFragment(UploadRepositoryListFragment.newInstance());
    }
    
    private void startDestinationSelectFragment(String type, int index){
        // Only when no path is given and the index is valid is this container's upload info
        // cleared and the new index stored. Both calls are keyed by this manager's container id.
        if (type == null && index >= 0) {
            ((ProselfApp) getActivity().getApplication()).clearUploadInfo(getParentContainerId());
            ((ProselfApp) getActivity().getApplication()).setUploadIndex(getParentContainerId(), index);
        }
        // This always passes an empty rname and mode 4.
        startDestinationSelectFragment(type, "", 4);
    }
    
    protected void startDestinationSelectFragment(String type, String rname, int mode) {
        startFragment(RepositoryDestinationSelectFragment.newInstance(type, rname, mode));
    }

    private void startUploadResourceListFragment(String path) {
        startFragment(LocalResourceListFragment.newInstance(path));
    }

	@Override
	public boolean isEditMenuVisible() {
		return false;
	}

	@Override
	public void toggleEditMode() {

	}

    @Override
    public boolean isDroppable() {
        // Dropping is allowed only when the fragment now in fragment_container is a
        // LocalResourceListFragment that reports itself writable. An empty container or any other
        // fragment gives false.
        Fragment fragment = findFragmentById(R.id.fragment_container);
        if(fragment instanceof LocalResourceListFragment){
            return ((LocalResourceListFragment)fragment).isWritable();
        }
        return false;
    }
}
