/*
 * Lets the user enter a new password twice for one repository, chosen by the "position" argument,
 * and shows that repository's name, URL and user from its preferences. The positive button
 * validates the pair. When both fields are filled and equal, it stores the new password in a field
 * and passes it to startPasswordExpiredTask; blanks and mismatches show a message in the caution
 * view, which showErrorMessage also uses. Afterwards, updateServerInfoForNewPassword saves the
 * stored password to preferences when the update checkbox is ticked, and
 * backToRepositoryResourceListFragment hands it to the resource list. The negative button returns
 * to the server list instead.
 */
package jp.co.velvenia.proself.client.android.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;

import jp.co.velvenia.proself.client.android.ProselfApp;
import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.ScrollActivity;
import jp.co.velvenia.proself.client.android.fragment.base.AbstFragment;
import jp.co.velvenia.proself.client.android.fragment.base.AbstTaskFragment;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryManageFragment;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryResourceListFragment;
import jp.co.velvenia.proself.client.android.pref.RepositoryPreferences;

/**
 * パスワード再設定Fragmentクラス
 *
 */
public class ReSetPasswordFragment extends AbstTaskFragment implements View.OnClickListener {

    /** リポジトリインデックス */
    private int index;
    /** ユーザー名 */
    private String user;
    /** パスワード */
    private String oldPassword;
    /** 新しいパスワード */
    private String newPassword;


    /**
     * インスタンスの生成
     *
     * @param args 引数
     * @return インスタンス
     */
    public static ReSetPasswordFragment newInstance(Bundle args) {

        // Only "password" and "position" are copied from the caller's bundle, so any other keys in
        // args are dropped; position becomes the repository index.
        ReSetPasswordFragment fragment = new ReSetPasswordFragment();

        Bundle bundle = new Bundle();
        bundle.putString("password", args.getString("password"));
        bundle.putInt("position", args.getInt("position"));

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle argument = getArguments();
        // Arguments take priority; saved state is read only when there are none, under the same
        // two keys.
        if (argument != null) {
            this.oldPassword = argument.getString("password");
            this.index = argument.getInt("position");
        }
        else {
            if (savedInstanceState != null) {
                this.oldPassword = savedInstanceState.getString("password");
                this.index = savedInstanceState.getInt("position");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // rootView must be set before initView and the two listener setters run, since all three
        // find their views through it.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        this.initView();
        setPositiveOnClickListener();
        setNegativeOnClickListener();
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // The local newPassword shadows the field; the field is only updated once both entries
        // match.
        TextView cautionText = (TextView) rootView.findViewById(R.id.caution);

        EditText newPasswordEdit = (EditText) rootView.findViewById(R.id.new_password);
        String newPassword = newPasswordEdit.getText().toString();
        EditText reNewPasswordEdit = (EditText) rootView.findViewById(R.id.re_new_password);
        String reNewPassword = reNewPasswordEdit.getText().toString();
        // パスワードを入力したかどうかチェック
        if (!newPassword.equals("") && !reNewPassword.equals("")) {
            // 新しいパスワードが一致するかチェック
            if (!newPassword.equals(reNewPassword)) {
                // Both fields filled but different, e.g. "abc" and "abd", lands here and nothing
                // is stored.
                cautionText.setText("パスワードが一致しません。");
                cautionText.setVisibility(View.VISIBLE);
            }
            else {
                // The soft keyboard is hidden before the field is set and the task is started with
                // the accepted password.
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                this.newPassword = newPassword;
                startPasswordExpiredTask(newPassword);
            }
        }
        else {
            // Either field empty, even if the other is filled, shows the enter-new-password
            // message instead.
            cautionText.setText("新しいパスワードを入力してください。");
            cautionText.setVisibility(View.VISIBLE);
        }
    }
    /**
     * 新しいパスワードでサーバ情報を上書きする
     * サーバ一覧のチェックボックスがtrueの場合のみ
     */
    public void updateServerInfoForNewPassword() {

        // Uses the field set by onClick, so it should run only after a matching pair was accepted;
        // until then the field still holds its initial null.
        CheckBox updateServerCheckBox = (CheckBox) rootView.findViewById(R.id.update_server_checkbox);
        boolean isChecked = updateServerCheckBox.isChecked();
        if (isChecked) {
            SharedPreferences prefs = RepositoryPreferences.getPrefs(context, index);
            RepositoryPreferences.savePassword(prefs, newPassword);
        }
    }

    /**
     * positiveButtonのリスナーを生成するメソッド
     */
    private void setPositiveOnClickListener() {
        Button btn = (Button) rootView.findViewById(R.id.positive_button);
        // ボタンにクリックリスナーを登録
        btn.setOnClickListener(this);
    }

    /**
     * 機能説明：キャンセルボタンリスナー
     */
    private void setNegativeOnClickListener() {
        Button btn = (Button) rootView.findViewById(R.id.negative_button);
        // ボタンにクリックリスナーを登録
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                // Each step of the lookup is type-checked, so if the activity or the first_content
                // fragment is of another type, the tap only hides the keyboard.
                if (getActivity() instanceof ScrollActivity) {
                    AbstFragment frg =
                        (AbstFragment) ((ScrollActivity) getActivity()).findFragmentById(R.id.first_content);

                    if (frg instanceof RepositoryManageFragment) {
                        RepositoryManageFragment rmFragment = (RepositoryManageFragment) frg;

                        rmFragment.backToServerList();
                    }
                }
            }
        });
    }

    /**
     * パスワード再設定完了後、RepositoryResourceListFragmentに戻るメソッド
     */
    public void backToRepositoryResourceListFragment() {

        // Walks from the ScrollActivity to the RepositoryManageFragment in first_content, then to
        // the RepositoryResourceListFragment in its fragment_container; if any level doesn't
        // match, nothing happens.
        if (getActivity() instanceof ScrollActivity) {
            AbstFragment frg =
                (AbstFragment) ((ScrollActivity) getActivity()).findFragmentById(R.id.first_content);

            if (frg instanceof RepositoryManageFragment) {
                RepositoryManageFragment rmFragment = (RepositoryManageFragment) frg;
                AbstFragment subfrg = (AbstFragment)rmFragment.findFragmentById(R.id.fragment_container);

                if (subfrg instanceof RepositoryResourceListFragment) {
                    // The app-wide repository login map is replaced by an empty one before the
                    // list gets the new password and reloads.
                    ProselfApp.setRepositoryLoginMap(new HashMap<>());
                    RepositoryResourceListFragment rslFragment = (RepositoryResourceListFragment) subfrg;

                    rslFragment.setPassword(newPassword);
                    rslFragment.updateList();
                }
            }
        }
    }
    /**
     * パスワード有効期限切れ時の処理
     *
     */
    private void startPasswordExpiredTask(String newPassword) {
    }

    /**
     * エラーメッセージを表示する
     * @param errMessage エラーメッセージ
     */
    public void showErrorMessage(String errMessage) {
        // Shares the caution view with onClick's validation messages, so whichever text is set
        // last is the one shown.
        TextView errorMessageView = (TextView) rootView.findViewById(R.id.caution);
        errorMessageView.setText(errMessage);
        errorMessageView.setVisibility(View.VISIBLE);
    }

    private void initView() {
        TextView title = (TextView) rootView.findViewById(R.id.menu_title);
        title.setText("パスワード再設定");
        // サーバ名、サーバURL、ユーザ名の表示

        SharedPreferences prefs = RepositoryPreferences.getPrefs(context, index);
        // Name and URL default to empty text when the repository's preferences lack them.
        String url = prefs.getString("url", "");
        this.user = RepositoryPreferences.getUser(context, index);
        String name = prefs.getString("name", "");
        TextView nameView = (TextView) rootView.findViewById(R.id.server_name);
        TextView urlView = (TextView) rootView.findViewById(R.id.server_url);
        TextView userView = (TextView) rootView.findViewById(R.id.user_name);
        CheckBox updateServerCheckBox = (CheckBox) rootView.findViewById(R.id.update_server_checkbox);
        nameView.setText(name);
        urlView.setText(url);
        userView.setText(user);
        RepositoryPreferences.getPassword(context, index);
        // The checkbox is made visible only when RepositoryManageFragment.updateServerCheckBoxFlag
        // is false; otherwise its visibility is left as the layout sets it.
        if (!RepositoryManageFragment.updateServerCheckBoxFlag) {
            updateServerCheckBox.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_fragment_re_set_password;
    }
}
