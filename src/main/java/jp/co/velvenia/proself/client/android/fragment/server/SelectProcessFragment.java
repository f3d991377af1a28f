/*
 * Offers three actions for a resource's public address: copy it to the clipboard, open it in a
 * browser, or send it by email. newInstance builds one PreferenceContent per action, using the
 * PROCESS_ constants as values, and stores the title, entries and address in the arguments.
 * onCreate reads the address back, or from saved state when there are no arguments. initAdapter
 * lists the entries under a header, and sendFragmentEvent switches on the chosen entry's value,
 * runs the action, then passes the entry to the superclass.
 */
package jp.co.velvenia.proself.client.android.fragment.server;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.ScrollActivity;
import jp.co.velvenia.proself.client.android.adapter.SelectProcessListAdapter;
import jp.co.velvenia.proself.client.android.data.PreferenceContent;
import jp.co.velvenia.proself.client.android.data.PreferenceHeader;
import jp.co.velvenia.proself.client.android.fragment.base.AbstSelectPreferenceFragment;
import jp.co.velvenia.proself.client.android.widget.layout.FragmentMenu;
import jp.co.velvenia.proself.client.android.widget.layout.ScrollLayout;

public class SelectProcessFragment extends AbstSelectPreferenceFragment{

    /**
     * These values are stored in the list entries and matched in sendFragmentEvent, so each must
     * stay distinct.
     */
    private static final int PROCESS_COPY_TO_CLIPBOAD = 0;
    private static final int PROCESS_OPEN_IN_BROWSER = 1;
    private static final int PROCESS_SEND_BY_EMAIL = 2;

    /**
     * Used by all three actions. It is saved under the same "public_address" key that the
     * arguments use, so either source can restore it.
     */
    protected String publicAddress = null;

    public String getPublicAddress() {
        return publicAddress;
    }

    public void setPublicAddress(String publicAddress) {
        this.publicAddress = publicAddress;
    }

    public static SelectProcessFragment newInstance(Context context, String publicAddress) {
        SelectProcessFragment f = new SelectProcessFragment();
        PreferenceContent[] contents = new PreferenceContent[3];
        String copyToClipboard = context.getString(R.string.copy_to_clip_board);
        String openInBrowser = context.getString(R.string.open_in_browser);
        String sendByEmail = context.getString(R.string.send_by_email);
        contents[0] = new PreferenceContent(copyToClipboard, PROCESS_COPY_TO_CLIPBOAD, false);
        contents[1] = new PreferenceContent(openInBrowser, PROCESS_OPEN_IN_BROWSER, false);
        contents[2] = new PreferenceContent(sendByEmail, PROCESS_SEND_BY_EMAIL, false);
        // The title is the public address string resource.
        f.setArguments(R.string.public_address, contents, publicAddress);

        return f;
    }

    /**
     * Writes the title id, the entry array and the address under "title_id", "data" and
     * "public_address", replacing any earlier arguments.
     */
    public void setArguments(int titleid, PreferenceContent[] contents, String publicAddress){
        Bundle args = new Bundle();
        args.putInt("title_id", titleid);
        args.putParcelableArray("data", contents);
        args.putString("public_address", publicAddress);
        setArguments(args);
    }

    @Override
    public void initFragmentMenu(){
        super.initFragmentMenu();

        setMenuItemVisible(R.id.action_go_parent, true);
        setMenuItemText(R.id.action_go_parent, R.string.back);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments win over saved state. newInstance always sets arguments, so the saved-state
        // branch only applies to a fragment built another way without them.
        Bundle args = getArguments();
        if(args != null) {
            this.publicAddress = args.getString("public_address");
        } else if(savedInstanceState != null) {
            // フラグメント再生成時
            this.publicAddress = savedInstanceState.getString("public_address");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        View preferenceFragment = findViewById(R.id.menu);
        preferenceFragment.setBackgroundColor(Color.BLACK);
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // PublicAddress
        outState.putString("public_address", publicAddress);
    }
    @Override
    protected void initAdapter(){
        // adapter
        releaseAdapter();
        adapter = new SelectProcessListAdapter(context);

        String selectProcess = getString(R.string.select_process);

        adapter.addItem(new PreferenceHeader(selectProcess));
        for (int i = 0; i < contents.length; i++) {
            PreferenceContent content = contents[i];

            adapter.addItem(content);
        }

        setListAdapter(adapter);
    }
    @Override
    public boolean onFragmentMenuItemSelected(FragmentMenu menu, View actionView){
        boolean consumed = false;
        requestFocus();
        int id = actionView.getId();
        // Back goes through the activity's back handling instead of finishing the fragment
        // directly.
        if (id == R.id.action_go_parent) {
            Activity activity = getActivity();
            if(activity != null) {
                activity.onBackPressed();
            }
            consumed = true;
        }else if (id == R.id.action_up_separator) {
            if(getActivity() instanceof ScrollActivity){
                ScrollActivity activity = (ScrollActivity) getActivity();
                if(activity.getLastPage() == ScrollLayout.PAGE_SERVER_LOCAL){
                    activity.getScrollLayout().setCurrentItem(ScrollLayout.PAGE_LOCAL);
                }else if(activity.getLastPage() == ScrollLayout.PAGE_SERVER){
                    activity.getScrollLayout().setCurrentItem(ScrollLayout.PAGE_SERVER_LOCAL);
                }
            }
            consumed = true;
        }else if (id == R.id.action_down_separator) {
            if(getActivity() instanceof ScrollActivity){
                ScrollActivity activity = (ScrollActivity) getActivity();
                if(activity.getLastPage() == ScrollLayout.PAGE_SERVER_LOCAL){
                    activity.getScrollLayout().setCurrentItem(ScrollLayout.PAGE_SERVER);
                }else if(activity.getLastPage() == ScrollLayout.PAGE_LOCAL){
                    activity.getScrollLayout().setCurrentItem(ScrollLayout.PAGE_SERVER_LOCAL);
                }
            }
            consumed = true;
        }
        if(!consumed){
            return super.onFragmentMenuItemSelected(menu, actionView);
        }else{
            return consumed;
        }
    }
    @Override
    public void sendFragmentEvent(PreferenceContent content) {
        // Unknown values fall to the default branch, which does nothing, but the superclass is
        // still called below.
        switch (content.getValue()) {
            case PROCESS_COPY_TO_CLIPBOAD:
                try {
                    // Builds a single-item plain-text clip labelled "text_data". Any exception
                    // shows a short error toast and a log line instead of the success toast.
                    ClipData.Item item = new ClipData.Item(publicAddress);

                    String[] clipDescription = new String[1];
                    clipDescription[0] = ClipDescription.MIMETYPE_TEXT_PLAIN;

                    ClipData cd = new ClipData(new ClipDescription("text_data", clipDescription), item);

                    ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setPrimaryClip(cd);

                    Toast.makeText(context, R.string.copy_was_successfull, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(context, R.string.copy_error, Toast.LENGTH_SHORT).show();
                    Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
                }
                break;
            case PROCESS_OPEN_IN_BROWSER:
                try {
                    // Any failure, such as no app handling the address, is only logged; the user
                    // sees no message.
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setData(Uri.parse(getPublicAddress()));
                    startActivity(intent);
                } catch (Exception e) {
                    Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
                }
                break;
            case PROCESS_SEND_BY_EMAIL:
                try {
                    // A mailto: URI with SENDTO limits the targets to mail apps. The address goes
                    // in the message body, and the chooser is shown with an empty title.
                    Intent intent = new Intent("android.intent.action.SENDTO");
                    intent.setData(Uri.parse("mailto:"));
                    intent.putExtra(Intent.EXTRA_TEXT, getPublicAddress());
                    startActivity(Intent.createChooser(intent, ""));
                } catch (Exception e) {
                    Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
                }
                break;
            default:
                break;
        }

        // Runs after the action for every selection, whether the action succeeded or failed.
        super.sendFragmentEvent(content);
    }
}
