/*
 * A preference row with an edit box and a button that fills the box with an email address picked
 * from the device contacts. On click, the button checks READ_CONTACTS. Without the permission, the
 * request is handed to the attached fragment only when it is an AbstWebpubPreferenceFragment. With
 * the permission, selectFromContact reads the contacts and shows a selection dialog. A tapped item
 * is written through setValue, using the addressItems array saved when the dialog was built.
 */
package jp.co.velvenia.proself.client.android.widget.view;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.content.PermissionChecker;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.fragment.base.AbstWebpubPreferenceFragment;
import jp.co.velvenia.proself.client.android.widget.view.base.AbstPreferenceView;

/**
 * タイトル、説明、編集ボックスを表示する共通ビュー
 * ダイアログ用に、ボタンを表示し、アドレス帳からから設定
 */
public class PreferenceInputAddressView extends AbstPreferenceView {

    EditText rowValue;
    /**
     * This fragment receives the permission request; if it is null or of any other type, a click
     * without permission does nothing.
     */
    Fragment webpubPrefFragment;
    public Fragment getWebpubPrefFragment() {
        return webpubPrefFragment;
    }
    public void setWebpubPrefFragment(Fragment prefFragment) {
        this.webpubPrefFragment = prefFragment;
    }

    public PreferenceInputAddressView(Context context){
        super(context);
    }

    public PreferenceInputAddressView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public PreferenceInputAddressView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        // Any exception while wiring the views, such as a missing button failing at
        // setOnClickListener, is only logged, and the row is left without a working button.
        try {
            // This stays null if the layout lacks the view, so every accessor below checks it
            // first.
            rowValue = (EditText)findViewById(R.id.row_value_address);
            Button button = (Button) findViewById(R.id.row_button);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    //パーミッションがすでに与えられているか確認
                    if (PermissionChecker.checkSelfPermission(getContext(), android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
                        //パーミッションが与えられていない場合
                        if (webpubPrefFragment instanceof AbstWebpubPreferenceFragment) {
                            // パーミッションの取得は、Fragmentから
                            ((AbstWebpubPreferenceFragment)webpubPrefFragment).requestPermission(PreferenceInputAddressView.this);
                        }
                    } else {
                        //アドレス帳の選択
                        selectFromContact();
                    }
                }
            });
        } catch (Exception e) {
            Log.w(this.getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
        }
    }


    // アドレス帳のe-mailアドレス一覧を作成
    String[] addressItems;
    /**
     * The method makes two passes over ContactsContract.Data: the first collects the lookup key of
     * every data row, and the second reads only email rows, keeping each address whose lookup key
     * appeared in the first pass. It returns without showing a dialog if either query gives no
     * cursor.
     */
    public void selectFromContact() {
        // アドレス帳の読み込み
        ContentResolver cr = getContext().getContentResolver();
        Cursor cc=cr.query(ContactsContract.Data.CONTENT_URI, null, null, null, null);
        if(cc == null) return;
        ArrayList<String> lookups = new ArrayList<>();
        while(cc.moveToNext()){
            final String LOOKUP_KEY = cc.getString(cc.getColumnIndex(ContactsContract.Data.LOOKUP_KEY));
            Log.d(this.getClass().getCanonicalName(), "LOOKUP_KEY:"+cc.getString(cc.getColumnIndex(ContactsContract.Data.LOOKUP_KEY)));
            lookups.add(LOOKUP_KEY);
        }
        cc.close();
        cc=cr.query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.MIMETYPE + " = ?", new String[]{ ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE }, null);
        if(cc == null) return;
        ArrayList<String> addresses = new ArrayList<>();
        while(cc.moveToNext()){
            final String DATA = cc.getString(cc.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
            Log.d(this.getClass().getCanonicalName(), "EmailAdress_DATA1:"+cc.getString(cc.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1)));
            String lookupKey = cc.getString(cc.getColumnIndex(ContactsContract.Data.LOOKUP_KEY));
            // A contact's lookup key repeats once per data row, but contains only tests
            // membership, so the repeats do not change which addresses are kept.
            if(lookups.contains(lookupKey)) {
                addresses.add(DATA);
            }
        }
        cc.close();

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // When no email rows match, the dialog shows only a not-found title and has no items to
        // pick.
        if(addresses.size() == 0){
            // アドレスが見つからない場合は候補なしのダイアログを表示
            builder.setTitle(getContext().getString(R.string.addressbook_not_found));
            builder.create().show();
        } else {
            // The array is kept in a field so that mItemListener can map the tapped index back to
            // its address; each new dialog replaces it.
            addressItems = addresses.toArray(new String[0]);
            builder.setTitle(getContext().getString(R.string.addressbook_select));
            builder.setItems(addressItems, mItemListener);
            builder.create().show();
        }
    }
    // アドレスブックを選択して設定するためのアイテムリスナー
    DialogInterface.OnClickListener mItemListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which is the index into the array passed to setItems; for example, tapping the
            // second row gives 1 and writes addressItems[1].
            setValue(addressItems[which]);
        }
    };

    /**
     * 編集ボックス内容取得
     * @return　編集ボックスの内容
     */
    public String getValue() {
        // This returns null, not an empty string, when the edit box view was not found.
        return (rowValue!=null) ? rowValue.getEditableText().toString() : null;
    }

    /**
     * 編集ボックス内容設定
     * @param value　編集ボックスに表示するリソースID
     */
    public void setValue(int value) {
        if(rowValue!=null) {
            // The int overload passes the value to setText(int), which treats it as a string
            // resource ID, not as a number to display.
            rowValue.setText(value);
        }
    }

    /**
     * 編集ボックス内容設定
     * @param value　編集ボックスに表示する文字列
     */
    public void setValue(String value) {
        if(rowValue!=null) {
            rowValue.setText(value);
        }
    }

    /**
     * 編集ボックス有効/無効制御
     * @param enable　true=有効、false=無効
     */
    public void setInputEnabled(boolean enable) {
        if(rowValue!=null) {
            rowValue.setEnabled(enable);
        }
    }

    @Override
    protected int getLayoutId() {
        // This layout must contain row_value_address and row_button for init to wire the edit box
        // and the contacts button.
        return R.layout.view_preference_input_address;
    }
}
