/*
 * Narrows the drawer menu for local files. It reuses the flags of the parent class but replaces
 * checkDisp with simpler rules: local actions depend only on the writable and multiSelected flags.
 * Server-side actions such as read-only, lock, publishing and delivery are always hidden. UPLOAD
 * is offered when the hosting ScrollActivity can write to the server and the server is reachable.
 */
package jp.co.velvenia.proself.client.android.adapter;

import android.content.Context;

import jp.co.velvenia.proself.client.android.activity.ScrollActivity;
import jp.co.velvenia.proself.client.android.data.DrawerMenuType;

public class LocalDrawerMenuAdapter extends DrawerMenuAdapter {
    /**
     * The parent constructor runs initMenuList before this field is assigned, so during that first
     * build it is still null and UPLOAD is hidden until the list is rebuilt.
     */
    protected ScrollActivity scrollActivity;
    public LocalDrawerMenuAdapter(Context context) {
        super(context);
        if(context instanceof ScrollActivity) {
            scrollActivity = (ScrollActivity)context;
        }
    }

    protected boolean isUploadable() {
        // All three must hold; for example, a writable server that is currently unreachable still
        // hides UPLOAD.
        return scrollActivity != null
                && scrollActivity.checkWritableServer()
                && this.connectableServer;
    }


    @Override
    protected boolean checkDisp(DrawerMenuType menu) {
        boolean enabled = false;
        // Select and new folder are always offered locally; gallery upload and settings are forced
        // off, and the server entries fall through to false.
        if (isMenu()) { // 選択・新しいフォルダを作成
            switch (menu) {
            case SELECT: // 選択
            case CREATE_NEW_FOLDER: // 新しいフォルダを作成
                enabled = true;
                break;
            case GALLERY_UPLOAD: // アップロード
                enabled = false;
                break;
            case SETTINGS: // 設定
                enabled = false;
                break;
            }
        } else {
            switch (menu) {
            case DOWNLOAD: // ダウンロード
            case READONLY: // 上書き禁止に設定
            case LOCK: // ロック
            case CANCEL_READONLY: // 上書き禁止を解除
            case UNLOCK: // ロック解除
            case WEBPUB: // WEBで公開
            case DELIVERY: // 配送
            case CANCEL_WEBPUB: // WEB非公開
            case CANCEL_DELIVERY: // 配送解除
                // These operations apply only to server-side items, so they never appear for local
                // files.
                enabled = false;
                break;
            case DETAIL: // 情報
                enabled = !this.multiSelected;
                break;
            case DELETE: // 削除
                // Unlike the server rules, delete here ignores the read-only, locked and shared
                // flags.
                enabled = this.writable;
                break;
            case COPY: // コピー
                enabled = this.writable && !multiSelected;
                break;
            case RENAME: // 名前変更
                enabled = this.writable && !multiSelected;
                break;
            case MOVE: // 移動
                enabled = this.writable && !multiSelected;
                break;
            case UPLOAD: // アップロード
                // Upload is the one local action that depends on the server being writable and
                // reachable.
                enabled = isUploadable();
                break;
            case EXPORT: // 外部アプリにエクスポート
                // Export needs a single file; unlike the server version, it does not check the
                // server connection.
                enabled = !this.multiSelected && !itemDirectory;
                break;
            }
        }
        return enabled;
    }
}
