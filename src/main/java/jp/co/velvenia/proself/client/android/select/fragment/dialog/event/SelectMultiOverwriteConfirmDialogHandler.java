/*
 * Walks a list of transfer entries one at a time and asks the user about each entry whose exists()
 * is true. It then hands the remaining list to a service through the intent and finishes the
 * activity. showDialog scans from position and stops to show a confirmation dialog; the dialog
 * callbacks record the answer on the entry, advance or trim the list, and call showDialog again.
 * Control alternates between the two until the scan runs off the end. position and size are shared
 * state that every callback must keep in step with fileList.
 */
package jp.co.velvenia.proself.client.android.select.fragment.dialog.event;

import android.content.Intent;

import java.util.ArrayList;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.fragment.dialog.OneOverwriteConfirmDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.OverwriteConfirmDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.base.AbstDialogFragment;
import jp.co.velvenia.proself.client.android.select.fragment.UploadSelectTopFragment;
import jp.co.velvenia.proself.client.android.select.fragment.base.AbstSelectTaskFragment;
import jp.co.velvenia.proself.client.android.select.fragment.dialog.event.base.AbstSelectDialogHandler;
import jp.co.velvenia.proself.client.android.service.TransferFile;
import jp.co.velvenia.proself.client.android.util.PathUtils;

/**
 * コンテンツが既に存在する場合に上書きの確認ダイアログを表示する
 */
public class SelectMultiOverwriteConfirmDialogHandler extends AbstSelectDialogHandler implements AbstDialogFragment.DialogListener<Integer> {
    /** ファイルリスト */
    private final ArrayList<TransferFile> fileList;

    /** 送信Intent */
    private final Intent intent;
    
    /** Sd Cardルートパス */
    private final String basePath;

    /** ダウンロードの場合trueとする */
    private final boolean download;

    /**
     * Index of the next entry showDialog examines; every entry before it has been decided, either
     * skipped because it does not exist or answered by the user.
     */
    private int position = 0;
    
    /** 確認ダイアログを起動した場合trueとする */
    private boolean confirmFlag = false;
    
    /** ファイル数 */
    private int size;
    
    /**
     * コンストラクター<br>
     * @param fragment フラグメント
     * @param fileList ファイルリスト
     * @param intent intent
     * @param basePath ベースパス
     * @param download ダウンロードの場合true
     */
    public SelectMultiOverwriteConfirmDialogHandler(AbstSelectTaskFragment fragment,
            ArrayList<TransferFile> fileList, Intent intent, String basePath, boolean download) {
        super(fragment);
        
        this.fileList = fileList;
        // size caches fileList.size() and is reassigned after removals, so the loop bounds in
        // showDialog and in the callbacks match the list.
        this.size = fileList.size();
        this.intent = intent;
        this.basePath = basePath;
        this.download = download;
    }
    
    /**
     * ダイアログ起動する
     */
    public void showDialog() {
        
        // An empty list starts no service and only finishes the activity; this also happens when
        // cancel removes every entry from position 0.
        if (size < 1) {
            this.fragment.getActivity().finish();
            return;
        }
        
        // i and position rise together, because each pass that does not break increments position
        // once. The bound size + 1 allows one pass when position already equals size. Example with
        // size 3 and no existing entries: i=0 and i=1 skip and continue, then i=2 skips the last
        // entry and reaches the service start. After a callback leaves position at 3, the single
        // pass i=3 goes straight to the service start.
        for(int i = this.position;i < size + 1;i++) {
           // Entries other than the last get OverwriteConfirmDialogFragment; the entry at size - 1
           // gets OneOverwriteConfirmDialogFragment instead.
           if (this.position < size - 1)
           {
                TransferFile file = fileList.get(this.position);
                if (file.exists()) {
                    String displayName = PathUtils.getResourceName(
                            getFileName(file));

                    OverwriteConfirmDialogFragment confirmDialogFragment;
                    if (file.isCollection()) {
                        confirmDialogFragment = OverwriteConfirmDialogFragment.newInstance(
                                fragment.getString(R.string.do_you_want_to_integrate, displayName));
                    } else {
                        confirmDialogFragment = OverwriteConfirmDialogFragment.newInstance(
                                fragment.getString(R.string.do_you_want_to_overwrite, displayName));
                    }
                    confirmDialogFragment.setDialogListener(this);
                    // The progress dialog is dismissed before the question is shown. The break
                    // leaves the loop, and the rest of the scan waits for a callback to call
                    // showDialog again.
                    fragment.dismissProgressDialog();
             
                    confirmFlag = true;
                    fragment.showDialog(confirmDialogFragment, "overwrite_confirm_dialog");
                    break;
                } else {
                    this.position++;
                }
            }
           else if(this.position == size - 1)
           {
               TransferFile file = fileList.get(this.position);
               if (file.exists()) {
                   String displayName = PathUtils.getResourceName(
                           getFileName(file));

                   OneOverwriteConfirmDialogFragment confirmDialogFragment;
                   if (file.isCollection()) {
                       confirmDialogFragment = OneOverwriteConfirmDialogFragment.newInstance(
                               fragment.getString(R.string.do_you_want_to_integrate, displayName));
                   } else {
                       confirmDialogFragment = OneOverwriteConfirmDialogFragment.newInstance(
                               fragment.getString(R.string.do_you_want_to_overwrite, displayName));
                   }
                   confirmDialogFragment.setDialogListener(this);
                   fragment.dismissProgressDialog();
        
                   this.confirmFlag = true;
                   fragment.showDialog(confirmDialogFragment, "overwrite_confirm_dialog");
                   break;
               }
               else {
                   this.position++;
               }
           }
           
           // The loop keeps scanning until the last index has been examined without a break, or
           // until it starts at size; only then does control fall through to starting the service.
           if (i < size - 1) {
                continue;
           }
        
            fragment.dismissProgressDialog();
            // The whole list goes to the service under the key "data", including declined entries
            // with overwrite disabled. Only the children of a declined entry are removed.
            intent.putExtra("data", fileList);
            this.fragment.getActivity().startService(intent);
            this.fragment.getActivity().finish();
            break;
        }
    }
    
    /**
     * ファイルパスを取得する
     * @param file ファイル
     * @return ファイルパス
     */
    protected String getFileName(TransferFile file) {
        // Download paths concatenate basePath, local path and name with no separator added. Upload
        // paths add exactly one slash, so "/share" or "/share/" with "a.txt" both give
        // "/share/a.txt".
        if (download) {
            return basePath + file.getLocalPath() + file.getName();
        } else {
            if (file.getServerPath().endsWith("/")) {
                return file.getServerPath() + file.getName();
            } else {
                return file.getServerPath() + "/" + file.getName();
            }
        }
    }
    
    /**
     * 上書き確認ダイアログ「はい」ボタンのイベント処理
     */
    @Override
    public void onPositiveClick(Integer result) {
        // 「はい」ボタン
        if (result == R.id.yes) {
            // Confirms the entry at position and moves past it; the showDialog call at the end
            // resumes the scan from the next index.
            fileList.get(position).setAllowOverwrite(true);
            position++;
        // 「いいえ」ボタン
        } else if (result == R.id.no) {
            TransferFile file = fileList.get(position);
            file.setAllowOverwrite(false);
            // Builds the prefix, ending in "/", that marks everything inside the declined entry:
            // local path, "/" and name for uploads, or server path and name otherwise. For local
            // path "/a" and name "docs" the prefix is "/a/docs/".
            String path = file.getLocalPath() + "/" + file.getName() + "/";
            // Upload versus download is decided by the fragment's type, not by the download field
            // passed to the constructor.
            boolean isUpload = (fragment instanceof UploadSelectTopFragment);
            if (!isUpload) {
                path = file.getServerPath() + file.getName() + "/";
            }
            
            // position is advanced before trimming, so the declined entry itself stays in the list
            // with overwrite disabled.
            position++;
            
            for (int i = position; i < size; i++) {
                // Reads index position rather than i because each removal shifts the next entry
                // into that slot. The scan stops at the first entry outside the prefix, so only
                // children placed directly after the declined entry are dropped. With prefix
                // "/a/docs/", "/a/docs/x.txt" is removed and "/a/other.txt" ends the loop.
                TransferFile nextFile = fileList.get(position);
                String nextPath = nextFile.getLocalPath() + "/" + nextFile.getName();
                if (!isUpload) {
                    nextPath = nextFile.getServerPath() + nextFile.getName();
                }
                if (nextPath.startsWith(path)) {
                    fileList.remove(position);
                } else {
                    break;
                }
            }
            size = fileList.size();
        // 「すべてのファイルを上書き」ボタン
        } else if (result == R.id.overwrite_all) {
            // Marks every remaining entry for overwrite and leaves position equal to size, so the
            // following showDialog goes straight to starting the service.
            for(int i = position;i < size;i++)
            {
                fileList.get(position).setAllowOverwrite(true);
                position++;
            }
        // 「キャンセル」ボタン
        } else if (result == R.id.cancel) {
            // Removes every entry from position to the end and keeps only those already decided,
            // refreshing size after each removal. If position is 0 the list empties and showDialog
            // finishes without starting the service.
            for(int i = size - 1;i >= position ;i--)
            {
                fileList.remove(i);
                size = fileList.size();
            }
        }
        
        showDialog();
    }

    /**
     * 上書き確認ダイアログ「いいえ」ボタンのイベント処理
     */
    @Override
    public void onNegativeClick(Integer result) {
        // Same handling as the "no" branch of onPositiveClick; any other result only resumes the
        // scan.
        if (result == R.id.no) {
            TransferFile file = fileList.get(position);
            file.setAllowOverwrite(false);
            String path = file.getLocalPath() + "/" + file.getName() + "/";
            boolean isUpload = (this.fragment instanceof UploadSelectTopFragment);
            if (!isUpload) {
                path = file.getServerPath() + file.getName() + "/";
            }

            position++;

            for (int i = position; i < size; i++) {
                TransferFile nextFile = fileList.get(position);
                String nextPath = nextFile.getLocalPath() + "/" + nextFile.getName();
                if (!isUpload) {
                    nextPath = nextFile.getServerPath() + nextFile.getName();
                }
                if (nextPath.startsWith(path)) {
                    fileList.remove(position);
                } else {
                    break;
                }
            }
            size = fileList.size();
        }
        
        showDialog();
    }
    
    /**
     * 上書き確認ダイアログのキャンセルボタンイベント処理
     */
    @Override
    public void onCancel() {
        // Dismissing the dialog is handled as the cancel button, so all undecided entries are
        // dropped.
        onPositiveClick(R.id.cancel);
    }
}
