/*
 * Shows and edits one numbered server configuration. onCreateView reads the index and copy flag
 * from the fragment arguments and lets a saved-state bundle override the form fields. initViews
 * then fills any fields still unset from the SharedPreferences for that index and binds every
 * preference widget. The fields are the shared buffer between those steps, and a null name is what
 * tells initViews to reload from storage. A certificate can be picked either through a content
 * picker followed by a password dialog or through the KeyChain alias callback, and both paths end
 * in a delayed refresh of the certificate row. savePreferences, run from canDestroy, reads the
 * widgets back, blanks values hidden by unchecked toggles, checks the address and writes either
 * the same index or a new slot at the end.
 */
package jp.co.velvenia.proself.client.android.fragment.server;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.security.KeyChainAliasCallback;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import jp.co.velvenia.proself.client.android.ProselfApp;
import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.fragment.base.AbstFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.CertificatePasswordInputDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.SimpleDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.event.CertificatePasswordInputDialogHandler;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.pref.RepositoryPreferences;
import jp.co.velvenia.proself.client.android.util.CertificateUtils;
import jp.co.velvenia.proself.client.android.util.InputCheckUtils;
import jp.co.velvenia.proself.client.android.util.encryptor.Encryptor;
import jp.co.velvenia.proself.client.android.widget.layout.FragmentMenu;
import jp.co.velvenia.proself.client.android.widget.view.PreferenceInputCheckView;
import jp.co.velvenia.proself.client.android.widget.view.PreferenceInputTextView;
import jp.co.velvenia.proself.client.android.widget.view.PreferenceTextView;
import jp.co.velvenia.proself.synctool.util.EncodeUtil;

import org.apache.commons.codec.DecoderException;

/**
 * 「名前」「アドレス」等、サーバの設定情報を表示するFragment
 *
 */
public class RepositoryPreferenceFragment extends AbstFragment
        implements KeyChainAliasCallback {

    /**
     * Position of the configuration in the repository preference store. A value of -1 means none
     * has been chosen yet, and onCreateView then skips initViews until init supplies an index.
     */
    private int index = -1;
    /**
     * When true, savePreferences appends the form as a new slot after the last one instead of
     * overwriting the entry at index, so the source entry stays unchanged.
     */
    private boolean serverCopyFlag = false;
    public boolean isServerCopyFlag() {
        return serverCopyFlag;
    }
    /**
     * Form values taken from storage or from saved state. While name is null, initViews reloads
     * every field from name through certificateName out of SharedPreferences and overwrites
     * whatever they held.
     */
    private String name = null;
    private String url = null;
    private boolean saveAuthInfo = false;
    private boolean isUseSSO;
    private String user = null;
    private String password = null;
    private boolean settingProxy = false;
    private String proxyHost = null;
    /**
     * The default of "0" matches the fallback initViews uses when proxy_port is missing from
     * storage.
     */
    private String proxyPort = "0";
    private boolean proxyHttps = false;
    private boolean saveProxyAuthInfo = false;
    private String proxyUser = null;
    private String proxyPassword = null;
    private String certificateName = null;
    /**
     * Set only from saved state in onCreateView or from onInputPassword. initViews never loads it,
     * so it stays null until one of those runs.
     */
    private String certificatePassword = null;

    /**
     * Built at the end of initViews from the index, the loaded credentials and the address, then
     * passed to ProselfApp.removeRepositoryLogin at the start of savePreferences. It stays null if
     * initViews never ran while a view existed.
     */
    private String startkey = null;

    public RepositoryPreferenceFragment() {
        super();
    }

    /**
     * 初期化処理。
     *
     * @param index 表示したい設定の配列番号
     * @param serverCopyFlag サーバの設定複製の場合true
     * @return 初期化処理された{@link RepositoryPreferenceFragment} インスタンス
     */
    public static RepositoryPreferenceFragment newInstance(int index, boolean serverCopyFlag) {
        // Arguments are kept across fragment re-creation, which is why onCreateView reads index
        // and server_copy_flag back from them on every call.
        RepositoryPreferenceFragment fragment = new RepositoryPreferenceFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        args.putBoolean("server_copy_flag", serverCopyFlag);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Captures the live widget values rather than the fields, so edits not yet saved survive
     * re-creation. Only index is written when no view exists. The certificate password is taken
     * from the field because no widget on screen holds it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("index", index);
        if (rootView != null) {
            // Clearing the name, address, user and password fields after saving them makes name
            // null, which is the signal for initViews to reload everything from SharedPreferences
            // unless onCreateView restores the values from this bundle first.
            outState.putString("name", ((PreferenceInputTextView) findViewById(R.id.name_preference)).getValue());
            name = null;
            outState.putString("url", ((PreferenceInputTextView) findViewById(R.id.server_preference)).getValue());
            url = null;
            outState.putBoolean("save_auth_info",
                    ((PreferenceInputCheckView) findViewById(R.id.save_auth_info_preference)).getValue());
            outState.putString("user", ((PreferenceInputTextView) findViewById(R.id.user_preference)).getValue());
            user = null;
            outState.putString("password", ((PreferenceInputTextView) findViewById(R.id.password_preference)).getValue());
            password = null;
            outState.putBoolean("single_sign_on",
                    ((PreferenceInputCheckView) findViewById(R.id.is_use_single_signon)).getValue());
            outState.putBoolean("setting_proxy",
                    ((PreferenceInputCheckView) findViewById(R.id.setting_proxy_preference)).getValue());
            outState.putString("proxy_host", ((PreferenceInputTextView) findViewById(R.id.proxy_host_preference)).getValue());
            outState.putString("proxy_port", ((PreferenceInputTextView) findViewById(R.id.proxy_port_preference)).getValue());
            outState.putBoolean("proxy_https",
                    ((PreferenceInputCheckView) findViewById(R.id.proxy_https_preference)).getValue());
            outState.putBoolean("save_proxy_auth_info",
                    ((PreferenceInputCheckView) findViewById(R.id.save_proxy_auth_info_preference)).getValue());
            outState.putString("proxy_user", ((PreferenceInputTextView) findViewById(R.id.proxy_user_preference)).getValue());
            outState.putString("proxy_password", ((PreferenceInputTextView) findViewById(R.id.proxy_password_preference)).getValue());
            outState.putString("certificate_name", ((PreferenceTextView) findViewById(R.id.certificate_preference)).getValue());
            outState.putString("certificate_password", certificatePassword);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_fragment_repository_preference;
    }

    /**
     * The order of steps matters. The arguments set index first, and a saved index other than -1
     * then overrides it. Saved strings replace fields only when present, so a missing key does not
     * erase a field that already has a value.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            index = args.getInt("index");
            serverCopyFlag = args.getBoolean("server_copy_flag");
        }
        if (savedInstanceState != null) {
            int tmpIndex = savedInstanceState.getInt("index", -1);
            if (tmpIndex != -1) {
                index = tmpIndex;
            }
            // A non-null saved name stops initViews from reloading storage, which keeps edits made
            // before re-creation.
            String name = savedInstanceState.getString("name");
            if (name != null) {
                this.name = name;
            }
            String url = savedInstanceState.getString("url");
            if (url != null) {
                this.url = url;
            }
            // Most booleans and proxy strings fall back to the current field value when their key
            // is missing. save_auth_info is the exception and falls back to false.
            saveAuthInfo = savedInstanceState.getBoolean("save_auth_info");
            isUseSSO = savedInstanceState.getBoolean("single_sign_on", isUseSSO);
            settingProxy = savedInstanceState.getBoolean("setting_proxy", settingProxy);
            proxyHost = savedInstanceState.getString("proxy_host", proxyHost);
            proxyPort = savedInstanceState.getString("proxy_port", proxyPort);
            proxyHttps = savedInstanceState.getBoolean("proxy_https", proxyHttps);
            saveProxyAuthInfo = savedInstanceState.getBoolean("save_proxy_auth_info", saveProxyAuthInfo);
            proxyUser = savedInstanceState.getString("proxy_user", proxyUser);
            proxyPassword = savedInstanceState.getString("proxy_password", proxyPassword);
            String user = savedInstanceState.getString("user");
            if (user != null) {
                this.user = user;
            }
            String password = savedInstanceState.getString("password");
            if (password != null) {
                this.password = password;
            }
            String certificateName = savedInstanceState.getString("certificate_name");
            if (certificateName != null) {
                this.certificateName = certificateName;
            }
            // The empty-string default means that when no encrypted entry exists, the value is
            // read from the certificate_password key instead. A decryption failure yields an empty
            // string rather than null, so it still replaces the field.
            String cryptedCertificatePassword = savedInstanceState.getString("crypted_certificate_password", "");
            String certificatePassword;
            if (cryptedCertificatePassword.length() == 0) {
                certificatePassword = savedInstanceState.getString("certificate_password");
            } else {
                try {
                certificatePassword = Encryptor.decrypt(cryptedCertificatePassword, "YOUR_ENCRYPTION_KEY");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    certificatePassword = "";
                } catch (GeneralSecurityException e) {
                    e.printStackTrace();
                    certificatePassword = "";
                }
            }
            if (certificatePassword != null) {
                this.certificatePassword = certificatePassword;
            }
        }
        // While index is still -1 the views stay unbound until init(index) is called.
        if (index != -1) initViews();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title and the black menu background are applied again on every resume.
        setFragmentMenuTitle(R.string.server_settings);
        findViewById(R.id.menu).setBackgroundColor(Color.BLACK);
    }

    @Override
    public void initFragmentMenu() {
        super.initFragmentMenu();
        // Shows the complete action, which onFragmentMenuItemSelected turns into a back press.
        setMenuItemVisible(R.id.action_complete_select, true);
    }

    @Override
    public boolean onFragmentMenuItemSelected(FragmentMenu menu, View view) {
        boolean ret = false;
        requestFocus();

        switch (view.getId()) {
        case R.id.action_complete_select:
            ret = true;
            getActivity().onBackPressed();
            break;
        }

        // Ids not handled by the switch fall through to the superclass handler.
        if (!(ret)) ret = super.onFragmentMenuItemSelected(menu, view);
        return ret;
    }

    /**
     * A missing id is ignored, so a layout without that row does not throw.
     */
    protected void setPreferenceVisibility(int resource, boolean visible) {
        View view = findViewById(resource);
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Overloads without bgType use background type 3. Overloads that take a resource id resolve it
     * with getString before reaching the four-argument string form, which does the actual binding.
     */
    protected PreferenceTextView setPreferenceText(int resource, int title, String value) {
        return setPreferenceText(resource, 3, title, value);
    }

    protected PreferenceTextView setPreferenceText(
            int resource, int bgType, int title, String value) {
        return setPreferenceText(resource, bgType, getString(title), value);
    }

    protected PreferenceTextView setPreferenceText(int resource, String title, String value) {
        return setPreferenceText(resource, 3, title, value);
    }

    /**
     * Returns null when the id is absent. Callers that dereference the result, such as initViews
     * with the certificate row, need that row to exist in the layout.
     */
    protected PreferenceTextView setPreferenceText(int resource, int bgType, String title, String value) {
        PreferenceTextView view = (PreferenceTextView)findViewById(resource);
        if (view != null) {
            view.setTitle(title);
            view.setValue(value);
            view.setContentBg(bgType);
        }
        return view;
    }

    protected PreferenceInputTextView setPreferenceInputText(int resource, int title, String value) {
        return setPreferenceInputText(resource, 3, title, value);
    }

    protected PreferenceInputTextView setPreferenceInputText(
            int resource, int bgType, int title, String value) {
        return setPreferenceInputText(resource, bgType, getString(title), value);
    }

    protected PreferenceInputTextView setPreferenceInputText(int resource, String title, String value) {
        return setPreferenceInputText(resource, 3, title, value);
    }

    /**
     * Same binding as setPreferenceText, but for editable rows, whose values savePreferences and
     * onSaveInstanceState later read back through getValue.
     */
    protected PreferenceInputTextView setPreferenceInputText(int resource, int bgType, String title, String value) {
        PreferenceInputTextView view = (PreferenceInputTextView)findViewById(resource);
        if (view != null) {
            view.setTitle(title);
            view.setValue(value);
            view.setContentBg(bgType);
        }
        return view;
    }

    protected PreferenceInputCheckView setPreferenceCheck(int resource, int bgType, int title, boolean value) {
        return setPreferenceCheck(resource, bgType, getString(title), value);
    }

    /**
     * Binds a checkbox row. initViews keeps the returned view when it must attach a toggle target
     * or background pair afterwards.
     */
    protected PreferenceInputCheckView setPreferenceCheck(int resource, int bgType, String title, boolean value) {
        PreferenceInputCheckView view = (PreferenceInputCheckView)findViewById(resource);
        if (view != null) {
            view.setTitle(title);
            view.setValue(value);
            view.setContentBg(bgType);
        }
        return view;
    }

    /**
     * 表示したい設定を指定する。
     *
     * @param index 表示したい設定の配列番号
     */
    public void init(int index) {
        // initViews reloads from storage only while name is null. Otherwise it shows the current
        // field values again, and only startkey is rebuilt with the new index.
        this.index = index;
        initViews();
    }

    private void initViews() {
        if (rootView != null) {
            // getPrefs selects the store for this index. A null name triggers the full reload,
            // either on first load or after onSaveInstanceState cleared it and no bundle restored
            // it.
            SharedPreferences prefs = RepositoryPreferences.getPrefs(getActivity(), index);
            if (name == null) {
                name = prefs.getString("name", "");
                url = prefs.getString("url",
                        context.getString(R.string.default_server_url));
                saveAuthInfo = prefs.getBoolean("save_auth_info", false);
                isUseSSO = prefs.getBoolean("single_sign_on", false);
                user = prefs.getString("user", "");
                // An encrypted entry takes precedence, and the plain password key is read only
                // when crypted_password is missing or empty. If decryption throws, password keeps
                // whatever it held before.
                String cryptedPassword = prefs.getString("crypted_password", "");
                if (cryptedPassword.length() == 0) {
                    password = prefs.getString("password", "");
                } else {
                    try {
                        password = Encryptor.decrypt(cryptedPassword, "YOUR_ENCRYPTION_KEY");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (GeneralSecurityException e) {
                        e.printStackTrace();
                    }
                }
                settingProxy = prefs.getBoolean("setting_proxy", false);
                proxyHost = prefs.getString("proxy_host", "");
                proxyPort = prefs.getString("proxy_port", "0");
                proxyHttps = prefs.getBoolean("proxy_https", false);
                saveProxyAuthInfo = prefs.getBoolean("save_proxy_auth_info", false);
                proxyUser = prefs.getString("proxy_user", "");
                // Same precedence as the account password: crypted_proxy_password first, the plain
                // proxy_password key only when that is empty, and the previous field value if
                // decryption throws.
                String cryptedProxyPassword = prefs.getString("crypted_proxy_password", "");
                if (cryptedProxyPassword.length() == 0) {
                    proxyPassword = prefs.getString("proxy_password", "");
                } else {
                    try {
                        proxyPassword = Encryptor.decrypt(cryptedProxyPassword, "YOUR_ENCRYPTION_KEY");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (GeneralSecurityException e) {
                        e.printStackTrace();
                    }
                }
                certificateName = prefs.getString("certificate_name", null);

                // 既定のサーバ名の場合は名前とアドレスを表示しない。
                if (name.equals(getString(R.string.default_server_name))) {
                    // For example, an entry still named with the default server name loads with
                    // both name and url empty, so the address row below falls through to its
                    // placeholder branch.
                    name = "";
                    url = "";
                }
            }

            setPreferenceInputText(R.id.name_preference,
                    1,
                    R.string.server_setting_name, name);

            // アドレスが未設定の場合は初期値を表示
            if ((!this.url.equals("")) && this.url != null) {
                // In the placeholder case the url field itself stays empty. startkey at the end of
                // this method is therefore built from the empty address, not from the text shown
                // on screen.
                setPreferenceInputText(R.id.server_preference,
                        2,
                        R.string.server_setting_url, url);
            } else {
                setPreferenceInputText(R.id.server_preference,
                        2,
                        R.string.server_setting_url, "https://storage.example");
            }

            PreferenceInputCheckView isUseSign_preference = setPreferenceCheck(R.id.is_use_single_signon,
                    2,
                    R.string.single_signon, isUseSSO);

            PreferenceInputCheckView save_auth_info_preference
                = setPreferenceCheck(R.id.save_auth_info_preference,
                    4,
                    R.string.server_setting_save_authorization, saveAuthInfo);

            setPreferenceInputText(R.id.user_preference,
                    3,
                    R.string.server_setting_auth_username, user);

            setPreferenceInputText(R.id.password_preference,
                    4,
                    R.string.server_setting_auth_password, password);

            PreferenceInputCheckView setting_proxy_preference
                = setPreferenceCheck(R.id.setting_proxy_preference,
                    1,
                    R.string.server_setting_proxy_manual_setting, settingProxy);

            setPreferenceInputText(R.id.proxy_host_preference,
                    3,
                    R.string.server_setting_proxy_host, proxyHost);

            setPreferenceInputText(R.id.proxy_port_preference,
                    3,
                    R.string.server_setting_proxy_port, proxyPort);

            setPreferenceCheck(R.id.proxy_https_preference,
                    3,
                    R.string.server_setting_proxy_https, proxyHttps);

            PreferenceInputCheckView save_proxy_auth_info_preference
                = setPreferenceCheck(R.id.save_proxy_auth_info_preference,
                    4,
                    R.string.server_setting_save_authorization, saveProxyAuthInfo);

            setPreferenceInputText(R.id.proxy_user_preference,
                    3,
                    R.string.server_setting_auth_username, proxyUser);

            setPreferenceInputText(R.id.proxy_password_preference,
                    4,
                    R.string.server_setting_auth_password, proxyPassword);

            PreferenceTextView certificate_preference = setPreferenceText(R.id.certificate_preference,
                    1,
                    R.string.server_setting_client_cert,
                    (certificateName == null ? getString(R.string.server_setting_not_use) : certificateName));

            // Each toggle controls the visibility of its target group and switches its own
            // background between the checked and unchecked types. onCheckedChanged is called
            // directly with the loaded value so that the group and background match the stored
            // state before the user touches anything.
            save_auth_info_preference.setToggleTarget(findViewById(R.id.user_and_password));
            save_auth_info_preference.setCheckedBgType(3);
            save_auth_info_preference.setUncheckedBgType(4);
            save_auth_info_preference.onCheckedChanged(null, saveAuthInfo);

            isUseSign_preference.setToggleTarget(findViewById(R.id.save_auth_all_item));
            isUseSign_preference.setCheckedBgType(1);
            isUseSign_preference.setUncheckedBgType(2);
            // Passing false here is the only step that differs from the setup of the other three
            // toggles.
            isUseSign_preference.setCheckedChangedVisibleFlag(false);
            isUseSign_preference.onCheckedChanged(null, isUseSSO);

            setting_proxy_preference.setToggleTarget(findViewById(R.id.proxy_area));
            setting_proxy_preference.setCheckedBgType(2);
            setting_proxy_preference.setUncheckedBgType(1);
            setting_proxy_preference.onCheckedChanged(null, settingProxy);

            save_proxy_auth_info_preference.setToggleTarget(findViewById(R.id.proxy_user_and_password));
            save_proxy_auth_info_preference.setCheckedBgType(3);
            save_proxy_auth_info_preference.setUncheckedBgType(4);
            save_proxy_auth_info_preference.onCheckedChanged(null, saveProxyAuthInfo);

            certificate_preference.setCheckIcon(R.drawable.ic_action_next_item);
            // The certificate row is hidden, together with the certificate header further down,
            // but its click listener still leads to startGetCertActivity.
            certificate_preference.setVisibility(View.GONE);
            certificate_preference.setCheckVisible(true);

            certificate_preference.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startGetCertActivity();
                        }
                    }
            );
            //URLのリセット
            TextView reset_address = (TextView)findViewById(R.id.reset_address);
            reset_address.setTextColor(Color.rgb(0,0,255));
            reset_address.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            setPreferenceInputText(R.id.server_preference,
                                    2,
                                    R.string.server_setting_url, "https://");
                        }
                    }
            );

            View certificate_header = findViewById(R.id.certificate_header);
            certificate_header.setVisibility(View.GONE);

            // ProselfAppにログインキーを保存するためのキーを生成
            startkey = ProselfApp.createKeyString(index, user, password, proxyUser, proxyPassword, url);
        }
    }

    /**
     * Below API level 14, a generic content picker with the given type returns a file whose path
     * is resolved in onActivityResult. From 14 on, CertificateUtils receives this fragment as the
     * KeyChainAliasCallback, so the chosen alias arrives in alias().
     */
    private void startGetCertActivity() {
        if (Build.VERSION.SDK_INT < 14) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("file/*.p12");
            startActivityForResult(intent, REQUEST_GET_CERTIFICATE);
        } else  {
            // android4.0以上は標準の証明書のインストールを使う
            CertificateUtils.getCertificateAlias(getActivity(), this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_GET_CERTIFICATE && resultCode == Activity.RESULT_OK) {
            String uriPath = data.getDataString();

            // 証明書の実体のパスを取得
            if (uriPath.startsWith("content://")) {
                Cursor cursor = context.getContentResolver().query(data.getData(), null, null, null, null);
                cursor.moveToFirst();
                certificateName = cursor.getString(cursor.getColumnIndex("_data"));
            } else if (uriPath.startsWith("file://")){
                try {
                    certificateName = EncodeUtil.decodePath(uriPath.substring(7));
                } catch (DecoderException e) {
                    Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
                }
            }

            // 取得したURIからファイル名が取得できた場合は、証明書パスワードの入力ダイヤログを表示
            if (certificateName != null) {
                // Posting to the handler shows the dialog after onActivityResult has returned, not
                // inside it.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        showCertificatePasswordInputDialog();
                    }
                });

            }
        }
    }

    /**
     * 証明書のパスワード入力を促すダイアログを表示
     */
    public void showCertificatePasswordInputDialog() {
        // The dialog handler receives this fragment and the certificate name resolved from the
        // picker.
        CertificatePasswordInputDialogFragment dialog = CertificatePasswordInputDialogFragment.newInstance();
        dialog.setDialogListener(new CertificatePasswordInputDialogHandler(this, certificateName));
        showDialog(dialog, "certificate_password_input_dialog");
    }

    private void updateCertificateName() {
        // The row is refreshed 500 ms later on the handler, and focus is requested again
        // afterwards. alias and onInputPassword both refresh through here, and a null
        // certificateName shows the not-use label.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
            PreferenceTextView certificate_preference = ((PreferenceTextView)findViewById(R.id.certificate_preference));
            setPreferenceText(R.id.certificate_preference,
                    1,
                    R.string.server_setting_client_cert,
                    (certificateName == null ? getString(R.string.server_setting_not_use) : certificateName));
            requestFocus();
            }
        },500);
    }

    /**
     * 画面の内容を該当の端末設定領域に保存する
     *
     * @return 保存成功の場合true
     */
    public boolean savePreferences() {
        // Returns false when no view exists or when the address check fails. Otherwise it returns
        // whatever RepositoryPreferences.save reports.
        boolean result = false;
        if (rootView != null) {
            // 保存するまえに、ProselfAppから設定の削除
            ProselfApp.removeRepositoryLogin(startkey);

            PreferenceInputTextView name_preference = (PreferenceInputTextView)findViewById(R.id.name_preference);
            PreferenceInputTextView server_preference = (PreferenceInputTextView)findViewById(R.id.server_preference);
            PreferenceInputCheckView is_use_single_signon = (PreferenceInputCheckView)findViewById(R.id.is_use_single_signon);
            PreferenceInputCheckView save_auth_info_preference = (PreferenceInputCheckView)findViewById(R.id.save_auth_info_preference);
            PreferenceInputTextView user_preference = (PreferenceInputTextView)findViewById(R.id.user_preference);
            PreferenceInputTextView password_preference = (PreferenceInputTextView)findViewById(R.id.password_preference);
            PreferenceInputCheckView setting_proxy_preference = (PreferenceInputCheckView)findViewById(R.id.setting_proxy_preference);
            PreferenceInputTextView proxy_host_preference = (PreferenceInputTextView)findViewById(R.id.proxy_host_preference);
            PreferenceInputTextView proxy_port_preference = (PreferenceInputTextView)findViewById(R.id.proxy_port_preference);
            PreferenceInputCheckView proxy_https_preference = (PreferenceInputCheckView)findViewById(R.id.proxy_https_preference);
            PreferenceInputCheckView save_proxy_auth_info_preference = (PreferenceInputCheckView)findViewById(R.id.save_proxy_auth_info_preference);
            PreferenceInputTextView proxy_user_preference = (PreferenceInputTextView)findViewById(R.id.proxy_user_preference);
            PreferenceInputTextView proxy_password_preference = (PreferenceInputTextView)findViewById(R.id.proxy_password_preference);

            String name = name_preference.getValue();
            String url = server_preference.getValue();
            while (url.endsWith("/")) {
                url = url.substring(0, url.length() - 1);
            }
            boolean isUseSso = is_use_single_signon.getValue();
            boolean saveAuthInfo = save_auth_info_preference.getValue();
            // Credentials count only while their toggle is on, and an unchecked box writes them as
            // empty. An unchecked proxy setting also forces saveProxyAuthInfo to false, which in
            // turn blanks the proxy user and password.
            String user = (saveAuthInfo ? user_preference.getValue() : "");
            String password = (saveAuthInfo ? password_preference.getValue() : "");
            boolean settingProxy = setting_proxy_preference.getValue();
            String proxyHost = (settingProxy ? proxy_host_preference.getValue() : "");
            String proxyPort = (settingProxy ? proxy_port_preference.getValue() : "");
            boolean proxyHttps = (settingProxy ? proxy_https_preference.getValue() : false);
            boolean saveProxyAuthInfo = (settingProxy ? save_proxy_auth_info_preference.getValue() : false);
            String proxyUser = (saveProxyAuthInfo ? proxy_user_preference.getValue() : "");
            String proxyPassword = (saveProxyAuthInfo ? proxy_password_preference.getValue() : "");

            String certificateName = this.certificateName;
            String certificatePassword = this.certificatePassword;
            // Single sign-on overrides the save-auth choice, so even a checked box with typed
            // credentials is written as false with an empty user and password.
            if (isUseSso) {
                user = "";
                password = "";
                saveAuthInfo = false;
            }

            // Any nonzero code from validate shows the invalid-address toast and returns before
            // anything is written or counted.
            if (validate(name, url, saveAuthInfo, user, password,
                    settingProxy, proxyHost, proxyPort, proxyHttps,
                    saveProxyAuthInfo, proxyUser, proxyPassword,
                    certificateName, certificatePassword) != 0) {
                Toast.makeText(context, R.string.server_setting_url_invalid, Toast.LENGTH_LONG).show();
                return false;
            }

            Activity activity = getActivity();
            int count = AppPreferences.getRepositoryCount(context);

            // Copy mode raises the stored count first and writes to the new last slot, count - 1.
            // For example, with 3 entries the copy goes to slot 3 and the count becomes 4.
            if (serverCopyFlag) {
                AppPreferences.setRepositoryCount(context, ++count);
                result = RepositoryPreferences.save(activity.getApplicationContext(), count - 1,
                        name, url, isUseSso, saveAuthInfo, user, password,
                        settingProxy, proxyHost, proxyPort, proxyHttps,
                        saveProxyAuthInfo, proxyUser, proxyPassword,
                        certificateName, certificatePassword);
            } else {
                // An index at or beyond the count is treated as a new entry, and the count grows
                // by one. For example, index 3 with a count of 3 makes the count 4. An index
                // further past the end still raises the count by only one.
                if (index >= count) {
                    AppPreferences.setRepositoryCount(context, ++count);
                }
                result = RepositoryPreferences.save(activity.getApplicationContext(), index,
                        name, url, isUseSso, saveAuthInfo, user, password,
                        settingProxy, proxyHost, proxyPort, proxyHttps,
                        saveProxyAuthInfo, proxyUser, proxyPassword,
                        certificateName, certificatePassword);
            }
        }
        return result;
    }

    /**
     * The result is the code from InputCheckUtils.CheckServerPath for the address. savePreferences
     * treats zero as accepted and any other value as rejected.
     */
    private int validate(
            String name, String url, boolean saveAuthInfo, String user,
            String password, boolean settingProxy, String proxyHost,
            String proxyPort, boolean proxyHttps, boolean saveProxyAuthInfo,
            String proxyUser, String proxyPassword,
            String certificateName, String certificatePassword) {
        return InputCheckUtils.CheckServerPath(url);
    }

    @Override
    public boolean canDestroy() {
        // Leaving the screen stores the current form unless its address is refused, and the
        // complete button only triggers back navigation, so closing the screen is what saves the
        // settings.
        savePreferences();
        return super.canDestroy();
    }

    /**
     * 証明書のアリアスを受け取る
     *
     * @param alias 証明書の別名
     */
    @Override
    public void alias(String alias) {
        // A null alias, which KeyChain reports when the chooser is dismissed, resets the row to
        // the not-use label after the delayed refresh.
        certificateName = alias;
        updateCertificateName();
    }

    public void onInputPassword(String password) {
        // Stores the password that savePreferences will pass on, shows a success dialog, and then
        // refreshes the certificate row after the delay.
        certificatePassword = password;

        SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(-1, R.string.import_succeed);
        dialog.setButtonOk();
        this.showDialog(dialog, "success_dialog");

        updateCertificateName();
    }

}
