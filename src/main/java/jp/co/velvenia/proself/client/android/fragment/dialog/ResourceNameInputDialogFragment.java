/*
 * Collects a resource name in a dialog with three uses: creating a folder, renaming a file and
 * renaming a folder. A static factory stores the mode, the layout id and the starting name in the
 * argument bundle. The base class's hooks then read the mode back to choose the title, the message
 * and the hint of the name field. On a positive answer the typed name is the String result;
 * otherwise the result is null.
 */
package jp.co.velvenia.proself.client.android.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.fragment.dialog.base.AbstDialogFragment;

public class ResourceNameInputDialogFragment extends AbstDialogFragment<String> {

    /**
     * Mode values are distinct powers of two, but each is only ever compared for equality, never
     * combined.
     */
    public static final int MODE_CREATE_FOLDER = 1;
    public static final int MODE_RENAME_FILE = 2;
    public static final int MODE_RENAME_FOLDER = 4;

    /**
     * Set from the bundle in initView; the title and message hooks read the mode into local
     * variables instead of using this field.
     */
    protected int mode;

    public static ResourceNameInputDialogFragment newCreateFolderInstance(String name) {
        return newInstance(name, MODE_CREATE_FOLDER);
    }

    public static ResourceNameInputDialogFragment newRenameFileInstance(String name) {
        return newInstance(name, MODE_RENAME_FILE);
    }

    public static ResourceNameInputDialogFragment newRenameFolderInstance(String name) {
        return newInstance(name, MODE_RENAME_FOLDER);
    }

    /**
     * All three branches write the same arguments, and a mode other than the three constants
     * leaves the fragment with no arguments at all.
     */
    protected static ResourceNameInputDialogFragment newInstance(String name, int mode) {
        ResourceNameInputDialogFragment f = new ResourceNameInputDialogFragment();
        if (mode == MODE_CREATE_FOLDER)
            f.setArguments(mode, name);
        else if (mode == MODE_RENAME_FILE)
            f.setArguments(mode, name);
        else if (mode == MODE_RENAME_FOLDER)
            f.setArguments(mode, name);
        return f;
    }

    /**
     * The keys written here (rename_mode, view_id and name) are the ones that initTitle,
     * initMessage and initView look up.
     */
    public void setArguments(int mode, String name) {
        Bundle bundle = new Bundle();
        bundle.putInt("rename_mode", mode);
        bundle.putInt("view_id", R.layout.view_fragment_dialog_resource_name_input);
        bundle.putString("name", name);
        setArguments(bundle);
    }

    @Override
    protected void initTitle(AlertDialog.Builder builder, Bundle savedInstanceState) {
        // With no bundle, or with a mode outside the three constants, no title is set. The file
        // and folder rename titles share one format string, filled with the localized item word.
        if (savedInstanceState != null) {
            int mode = savedInstanceState.getInt("rename_mode");
            if (mode == MODE_CREATE_FOLDER)
                builder.setTitle(R.string.create_new_folder);
            else if (mode == MODE_RENAME_FILE) {
                Activity a = getActivity();
                builder.setTitle(a.getString(R.string.rename_item, a.getString(R.string.file)));
            }
            else if (mode == MODE_RENAME_FOLDER) {
                Activity a = getActivity();
                builder.setTitle(a.getString(R.string.rename_item, a.getString(R.string.folder)));
            }
        }
    }

    @Override
    protected void initMessage(AlertDialog.Builder builder, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            int mode = savedInstanceState.getInt("rename_mode");
            if (mode == MODE_CREATE_FOLDER)
                builder.setMessage(R.string.input_new_folder_name);
            else if (mode == MODE_RENAME_FILE) {
                Activity a = getActivity();
                builder.setMessage(a.getString(R.string.input_new_item_name, a.getString(R.string.file)));
            }
            else if (mode == MODE_RENAME_FOLDER) {
                Activity a = getActivity();
                builder.setMessage(a.getString(R.string.input_new_item_name, a.getString(R.string.folder)));
            }
        }
    }

    @Override
    protected void initView(View layout, Bundle savedInstanceState, LayoutInflater inflater) {
        // The field is filled only when the name key is present, so a missing bundle leaves the
        // EditText blank and without a hint.
        if (savedInstanceState != null && savedInstanceState.containsKey("name")) {
            EditText et = (EditText) layout.findViewById(R.id.name);
            et.setText(savedInstanceState.getString("name"));
            mode = savedInstanceState.getInt("rename_mode");
            if (mode == MODE_CREATE_FOLDER)
                et.setHint(getActivity().getString(R.string.foldername));
            else if (mode == MODE_RENAME_FILE)
                et.setHint(getActivity().getString(R.string.filename));
            else if (mode == MODE_RENAME_FOLDER)
                et.setHint(getActivity().getString(R.string.foldername));
        }
    }


    @Override
    protected String getResult(boolean yes) {
        // Reads the EditText with id name at answer time, so the user's edited text is returned,
        // not the starting name.
        return yes ? getStringFromEditText(R.id.name) : null;
    }

}
