/*
 * Routes selection events inside a fragment container. The first child shown is an
 * UploadSelectTopFragment that takes this manager's container id. onFragmentEvent passes server,
 * folder, send-URI, auth-info and proxy-auth-info events to the fragment tagged
 * "select_top_container_tag". Server selection also stores the chosen name, url and position in
 * fields. Event types it does not handle go to the parent class handler.
 */
package jp.co.velvenia.proself.client.android.select.fragment;

import android.content.Intent;
import android.os.Bundle;

import jp.co.velvenia.proself.client.android.select.fragment.base.AbstManageSelectFragment;
import jp.co.velvenia.proself.client.android.select.fragment.base.AbstSelectFragment;
import jp.co.velvenia.proself.client.android.select.fragment.event.SelectFragmentEvent;

public class SelectManageFragment extends AbstManageSelectFragment{
	private String name;
	private String url;
	private int position;

	/**
	 * Setting an empty Bundle as arguments means getArguments() returns a non-null Bundle for this
	 * instance.
	 */
	public static SelectManageFragment newInstance(int parentContainerId) {
		SelectManageFragment fragment = new SelectManageFragment();
		fragment.setParentContainerId(parentContainerId);
		fragment.setArguments(new Bundle());
		return fragment;
	}

	@Override
	public AbstSelectFragment createFirstFragment() {
		// The top fragment reuses this manager's parent container id, so it is placed in the same
		// container.
		AbstSelectFragment fragment = UploadSelectTopFragment.newInstance();
		fragment.setParentContainerId(this.getParentContainerId());
		return fragment;
	}

	@Override
	public boolean onFragmentEvent(SelectFragmentEvent event) {
		boolean retval = true;
		AbstSelectFragment fragment = null;
		switch (event.getEventType()) {
		case SelectFragmentEvent.SELECT_SERVER:
			Intent info = event.getEventData();
			name = info.getStringExtra("name");
			url = info.getStringExtra("url");
			// The position is -1 when the intent has no "position" extra.
			position = info.getIntExtra("position", -1);
			fragment = (AbstSelectFragment)findFragmentByTag("select_top_container_tag");
			// If no fragment has the tag, or it is of another type, the event is dropped. retval
			// stays true, so the parent handler is still skipped.
			if(fragment instanceof UploadSelectTopFragment){
				((UploadSelectTopFragment)fragment).sendFragmentEvent(SelectFragmentEvent.SELECT_SERVER, info);
			}
			break;
		case SelectFragmentEvent.SELECT_FOLDER:
			fragment = (AbstSelectFragment)findFragmentByTag("select_top_container_tag");
			if(fragment instanceof UploadSelectTopFragment){
				((UploadSelectTopFragment)fragment).sendFragmentEvent(SelectFragmentEvent.SELECT_FOLDER, event.getEventData());
			}
			break;
		case SelectFragmentEvent.SELECT_SEND_URI:
			fragment = (AbstSelectFragment)findFragmentByTag("select_top_container_tag");
			if(fragment instanceof UploadSelectTopFragment){
				((UploadSelectTopFragment)fragment).sendFragmentEvent(SelectFragmentEvent.SELECT_SEND_URI, event.getEventData());
			}
			break;
		case SelectFragmentEvent.SELECT_SEND_AUTH_INFO:
			fragment = (AbstSelectFragment)findFragmentByTag("select_top_container_tag");
			if(fragment instanceof UploadSelectTopFragment){
				((UploadSelectTopFragment)fragment).sendFragmentEvent(SelectFragmentEvent.SELECT_SEND_AUTH_INFO, event.getEventData());
			}
			break;
		case SelectFragmentEvent.SELECT_SEND_PROXY_AUTH_INFO:
			fragment = (AbstSelectFragment)findFragmentByTag("select_top_container_tag");
			if(fragment instanceof UploadSelectTopFragment){
				((UploadSelectTopFragment)fragment).sendFragmentEvent(SelectFragmentEvent.SELECT_SEND_PROXY_AUTH_INFO, event.getEventData());
			}
			break;

		// Only unmatched event types reach super.onFragmentEvent, and its result becomes the
		// return value.
		default:
			retval = false;
			break;
		}

		if (!retval) {
			retval = super.onFragmentEvent(event);
		}
		return retval;
	}

}
