/*
 * Walks a list of TransferFile entries, asking whether each existing target may be overwritten
 * (or, for a collection, integrated), then hands the list to the service in the supplied Intent.
 * showDialog scans forward from position and skips entries whose exists() is false. It stops at
 * the first existing entry and shows a dialog with this object as listener. The click callbacks
 * record the answer, advance position or prune the list, and call showDialog again, so position,
 * size and the list carry state between dialogs.
 */
package jp.co.velvenia.proself.client.android.fragment.dialog.event;

import android.content.Intent;

import java.util.ArrayList;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.fragment.base.AbstTaskFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.OneOverwriteConfirmDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.OverwriteConfirmDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.base.AbstDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.event.base.AbstDialogHandler;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryResourceListFragment;
import jp.co.velvenia.proself.client.android.service.TransferFile;
import jp.co.velvenia.proself.client.android.util.PathUtils;

public class OverwriteConfirmDialogHandler extends AbstDialogHandler implements AbstDialogFragment.DialogListener<Integer> {
    /**
     * Index of the entry under question; it only grows, and reaching size means every entry is
     * decided.
     */
    private int position = 0;
    private int size;
    private final ArrayList<TransferFile> fileList;
    private final Intent intent;
    private final String basePath;
    /**
     * Set once any confirmation dialog has been shown; if the list later ends up empty, it
     * suppresses the error dialog.
     */
    private boolean confirmFlag = false;
    private final boolean download;

    /**
     * The list is kept by reference: the handler removes entries and sets flags on it, and the
     * same object is later put into the Intent.
     */
    public OverwriteConfirmDialogHandler(AbstTaskFragment fragment,
                                         ArrayList<TransferFile> fileList,
                                         Intent intent,
                                         String basePath,
                                         boolean download) {
        super(fragment);
        this.fileList = fileList;
        this.size = fileList.size();
        this.intent = intent;
        this.basePath = basePath;
        this.download = download;
    }

    public void showDialog() {
        // With no prior dialog, an empty list shows the download or upload error dialog; otherwise
        // the flow just ends.
        if (size < 1) {
            fragment.dismissProgressDialog();

            if(!confirmFlag){
                if(download){
                    showDownloadErrorDialog();
                }else{
                    showUploadErrorDialog();
                }
            }

            return;
        }

        // position advances together with i when an entry is skipped, so get(position) reads the
        // i-th entry; running to i == size lets a fully decided list fall through to the service
        // start.
        for (int i = position; i < size + 1; i++) {
            // Entries before the last get OverwriteConfirmDialogFragment, and the last entry gets
            // OneOverwriteConfirmDialogFragment.
            if(i < size - 1){
                TransferFile file = fileList.get(position);
                if (file.exists()) {
                    String fileName = PathUtils.getResourceName(getFileName(file));
                    OverwriteConfirmDialogFragment dialogFragment;
                    if (file.isCollection()) {
                        dialogFragment = OverwriteConfirmDialogFragment
                                .newInstance(fragment.getString(R.string.do_you_want_to_integrate, fileName));
                    } else {
                        dialogFragment = OverwriteConfirmDialogFragment
                                .newInstance(fragment.getString(R.string.do_you_want_to_overwrite, fileName));
                    }
                    dialogFragment.setDialogListener(this);
                    fragment.dismissProgressDialog();
                    confirmFlag = true;
                    fragment.showDialog(dialogFragment, "overwrite_confirm_dialog");
                    // The dialog's callback resumes the scan by calling showDialog again.
                    return;
                } else {
                    position++;
                }
            }else if(i == size -1){
                TransferFile file = fileList.get(position);
                if (file.exists()) {
                    String fileName = PathUtils.getResourceName(getFileName(file));
                    OneOverwriteConfirmDialogFragment dialogFragment;
                    if (file.isCollection()) {
                        dialogFragment = OneOverwriteConfirmDialogFragment
                                .newInstance(fragment.getString(R.string.do_you_want_to_integrate, fileName));
                    } else {
                        dialogFragment = OneOverwriteConfirmDialogFragment
                                .newInstance(fragment.getString(R.string.do_you_want_to_overwrite, fileName));
                    }
                    dialogFragment.setDialogListener(this);
                    fragment.dismissProgressDialog();
                    confirmFlag = true;
                    fragment.showDialog(dialogFragment, "overwrite_confirm_dialog");
                    return;
                } else {
                    position++;
                }
            }

            // Reached when the last entry is skipped or every entry is decided (e.g. size 3,
            // position 3): the flagged list goes to the service as extra "data".
            if(i >= size - 1){
                fragment.dismissProgressDialog();
                intent.putExtra("data", fileList);
                fragment.getActivity().startService(intent);
                return;
            }
        }
    }

    /**
     * Download paths are basePath + localPath + name; upload paths join serverPath and name with
     * one slash, so "/docs" and "a.txt" give "/docs/a.txt".
     */
    protected String getFileName(TransferFile file){
        if(download){
            return basePath + file.getLocalPath() + file.getName();
        }else {
            if (file.getServerPath().endsWith("/")) {
                return file.getServerPath() + file.getName();
            } else {
                return file.getServerPath() + "/" + file.getName();
            }
        }
    }

    @Override
    public void onPositiveClick(Integer id) {
        if (id == R.id.yes) {
            //はい
            fileList.get(position).setAllowOverwrite(true);
            position++;
        } else if (id == R.id.no) {
            //いいえ
            TransferFile file = fileList.get(position);
            file.setAllowOverwrite(false);
            // Declining keeps the entry but drops its contents: parentPath is the declined path
            // plus a slash, built from localPath for a RepositoryResourceListFragment and from
            // serverPath otherwise.
            String parentPath;
            if(fragment instanceof RepositoryResourceListFragment){
                parentPath = file.getLocalPath() + "/" + file.getName() + "/";
            }else{
                parentPath = file.getServerPath() + file.getName() + "/";
            }

            position++;
            // Following entries whose path starts with parentPath are removed until the first that
            // does not; e.g. serverPath "/a/" and name "b" give "/a/b/", so "/a/b/" + "c" goes.
            for(int i = position; i < size; i++){
                String path;
                // Reads index position each time, because each removal shifts the next entry into
                // that slot.
                TransferFile childFile = fileList.get(position);
                if(fragment instanceof RepositoryResourceListFragment){
                    path = childFile.getLocalPath() + "/" + childFile.getName();
                }else{
                    path = childFile.getServerPath() + childFile.getName();
                }
                if(path.startsWith(parentPath)){
                    fileList.remove(position);
                }else{
                    break;
                }
            }
            size = fileList.size();
        } else if (id == R.id.overwrite_all) {
            //すべて上書き
            for (int i = position; i < size; i++) {
                // Every remaining entry is allowed and position ends at size, so the following
                // showDialog starts the service.
                fileList.get(i).setAllowOverwrite(true);
                position++;
            }
        } else if (id == R.id.cancel) {
            //キャンセル
            for(int i = size - 1; i >= position; i--){
                // Removes the current and all later entries. For example, size 5 at position 2
                // leaves two entries to transfer; at position 0 nothing is left, and showDialog
                // ends with no transfer.
                fileList.remove(i);
                size = fileList.size();
            }
        }
        showDialog();
    }

    @Override
    public void onNegativeClick(Integer id) {
        // Only "no" changes state, pruning as in onPositiveClick; any other id leaves position
        // unchanged, so the same entry is asked again.
        if (id == R.id.no) {
            //いいえ
            TransferFile file = fileList.get(position);
            file.setAllowOverwrite(false);
            String parentPath;
            if(fragment instanceof RepositoryResourceListFragment){
                parentPath = file.getLocalPath() + "/" + file.getName() + "/";
            }else{
                parentPath = file.getServerPath() + file.getName() + "/";
            }

            position++;
            for(int i = position; i < size; i++){
                String path;
                TransferFile childFile = fileList.get(position);
                if(fragment instanceof RepositoryResourceListFragment){
                    path = childFile.getLocalPath() + "/" + childFile.getName();
                }else{
                    path = childFile.getServerPath() + childFile.getName();
                }
                if(path.startsWith(parentPath)){
                    fileList.remove(position);
                }else{
                    break;
                }
            }
            size = fileList.size();
        }

        showDialog();
    }

    @Override
    public void onCancel() {
        // Dismissing the dialog counts as cancelling every remaining entry.
        onPositiveClick(R.id.cancel);
    }
}
