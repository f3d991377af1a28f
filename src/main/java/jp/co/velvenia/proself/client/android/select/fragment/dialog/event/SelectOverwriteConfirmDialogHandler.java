/*
 * Runs the same scan-and-confirm cycle as the multi-file handler. showDialog walks fileList from
 * position and stops at each entry whose exists() is true to show a confirmation dialog. The
 * callbacks record the answer, trim the list and call showDialog again until the remaining list is
 * sent to the service and the activity finishes. It differs in three places: the question for
 * entries other than the last names uploadNames[0]; a "no" answer removes the declined entry
 * itself along with the entries after it under its path; and cancel sets size to position
 * directly.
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
public class SelectOverwriteConfirmDialogHandler extends AbstSelectDialogHandler implements AbstDialogFragment.DialogListener<Integer> {
    /** ファイルリスト */
    private ArrayList<TransferFile> fileList;

    /** 送信Intent */
    private Intent intent;
    
    /** Sd Cardルートパス */
    private String basePath;

    /** ダウンロードの場合trueとする */
    private boolean download;
    
    /** アップロードするコンテンツパスリスト */
    private String[] uploadNames;
    
    /**
     * Index of the next entry to examine; entries before it are decided. After a "no" answer it is
     * left unchanged, because the declined entry is removed from under it.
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
     * @param uploadNames アップロードするコンテンツパスリスト
     */
    public SelectOverwriteConfirmDialogHandler(AbstSelectTaskFragment fragment,
            ArrayList<TransferFile> fileList, Intent intent, String basePath, boolean download, String[] uploadNames) {
        super(fragment);
        
        this.fileList = fileList;
        // Kept equal to fileList.size() after removals, so the loops in showDialog and the
        // callbacks stay within the list.
        this.size = fileList.size();
        this.intent = intent;
        this.basePath = basePath;
        this.download = download;
        this.uploadNames = uploadNames;
    }
    
    /**
     * ダイアログ起動する
     */
    public void showDialog() {
        
        // With no entries, no service is started and the activity is only finished.
        if (size < 1) {
            this.fragment.getActivity().finish();
            return;
        }
        
        // i and position advance together, since every pass without a break increments position
        // once. The extra pass allowed by size + 1 covers a call where position already equals
        // size, which goes straight to the final block. For size 2 with nothing existing: i=0
        // skips and continues, then i=1 skips the last entry and starts the service.
        for(int i = this.position;i < size + 1;i++) {
           if (this.position < size - 1)
           {
                TransferFile file = fileList.get(this.position);
                if (file.exists()) {
                    String displayName = PathUtils.getResourceName(
                            getFileName(file));

                    OverwriteConfirmDialogFragment confirmDialogFragment;
                    if (file.isCollection()) {
                        // The message uses uploadNames[0] whichever entry is at position, so the
                        // array needs at least one element whenever an entry other than the last
                        // exists.
                        confirmDialogFragment = OverwriteConfirmDialogFragment.newInstance(
                                fragment.getString(R.string.do_you_want_to_integrate, uploadNames[0]));
                    } else {
                        confirmDialogFragment = OverwriteConfirmDialogFragment.newInstance(
                                fragment.getString(R.string.do_you_want_to_overwrite, uploadNames[0]));
                    }
                    confirmDialogFragment.setDialogListener(this);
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

                   // The entry at size - 1 uses OneOverwriteConfirmDialogFragment, and its message
                   // names that entry's own resource name.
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
           
           // Scanning continues until the last index has been checked without a break; only then,
           // or when entered with position equal to size, does the list go to the service.
           if (i < size - 1) {
                continue;
           }
        
            fragment.dismissProgressDialog();
            // Every entry still in the list goes to the service under "data", including entries
            // that needed no question.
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
        // Download paths join basePath, local path and name without adding separators. Upload
        // paths insert one "/" only when the server path lacks a trailing slash, so "/share" or
        // "/share/" with "a.txt" both give "/share/a.txt".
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
            // Accepts the current entry and moves past it; showDialog then resumes at the next
            // index.
            fileList.get(position).setAllowOverwrite(true);
            position++;
        // 「いいえ」ボタン
        } else if (result == R.id.no) {
            TransferFile file = fileList.get(position);
            file.setAllowOverwrite(false);
            // Builds the prefix, ending in "/", for the declined entry: local path, "/" and name
            // for uploads, or server path and name for downloads. For local path "/a" and name
            // "docs" it is "/a/docs/".
            String path = file.getLocalPath() + "/" + file.getName() + "/";
            // Upload is detected from the fragment's type, not from the download field.
            boolean isUpload = (this.fragment instanceof UploadSelectTopFragment);
            if (!isUpload) {
                path = file.getServerPath() + file.getName() + "/";
            }
            
            // position is not advanced first, so the first entry tested is the declined one. Once
            // its trailing slash is added, its path equals the prefix and it is removed, followed
            // by any children after it. Example: "/a/docs/" goes, "/a/docs/x.txt/" goes, and
            // "/a/b.txt/" ends the loop.
            for (int i = position; i < size; i++) {
                // Always reads index position because each removal shifts the next entry into that
                // slot; i only limits how many passes run.
                TransferFile nextFile = fileList.get(position);
                String nextPath;
                // アップロードの場合
                if(isUpload){
                    nextPath = nextFile.getLocalPath() + "/" + nextFile.getName();
                }
                // ダウロードの場合
                else{
                    nextPath = nextFile.getServerPath() + nextFile.getName();
                }
                // Appending the slash is what lets the declined entry match its own prefix.
                if (!nextPath.endsWith("/")) {
                    nextPath += "/";
                }
                if (nextPath.startsWith(path)) {
                    fileList.remove(position);
                } else {
                    break;
                }
            }
            // Refreshed once after trimming; position now indexes the entry that followed the
            // removed ones.
            size = fileList.size();
        // 「すべてのファイルを上書き」ボタン
        } else if (result == R.id.overwrite_all) {
            // Marks every remaining entry for overwrite and leaves position at size, so the next
            // showDialog starts the service at once.
            for(int i = position;i < size;i++)
            {
                fileList.get(position).setAllowOverwrite(true);
                position++;
            }
        // 「キャンセル」ボタン
        } else if (result == R.id.cancel) {
            // Drops every undecided entry from the end back to position; setting size to position
            // matches the list length once the loop ends. From position 0 the list empties and
            // showDialog finishes without starting the service.
            for(int i = size - 1;i >= position ;i--)
            {
                fileList.remove(i);
                size = position;
            }
        }
        
        showDialog();
    }

    /**
     * 上書き確認ダイアログ「いいえ」ボタンのイベント処理
     */
    @Override
    public void onNegativeClick(Integer result) {
        // Mirrors the "no" branch of onPositiveClick, removing the declined entry and the children
        // that follow it; any other result simply resumes the scan.
        if (result == R.id.no) {
            TransferFile file = fileList.get(position);
            file.setAllowOverwrite(false);
            String path = file.getLocalPath() + "/" + file.getName() + "/";
            boolean isUpload = (this.fragment instanceof UploadSelectTopFragment);
            if (!isUpload) {
                path = file.getServerPath() + file.getName() + "/";
            }

            for (int i = position; i < size; i++) {
                TransferFile nextFile = fileList.get(position);
                String nextPath;
                // アップロードの場合
                if(isUpload){
                    nextPath = nextFile.getLocalPath() + "/" + nextFile.getName();
                }
                // ダウロードの場合
                else{
                    nextPath = nextFile.getServerPath() + nextFile.getName();
                }
                if (!nextPath.endsWith("/")) {
                    nextPath += "/";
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
        // Dismissing the dialog is handled as cancel, so all undecided entries are dropped.
        onPositiveClick(R.id.cancel);
    }
}
