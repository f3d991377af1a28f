/*
 * Keeps each repository's connection settings in its own private SharedPreferences file, chosen by
 * an integer slot index that is formatted into a zero-padded file name. The save overloads write
 * every field at once and encrypt the passwords through Encryptor. The getters read them back and
 * fall back to the older plain-text keys when an encrypted key is empty. getPropertyMap turns a
 * slot's stored values into the hiqzen.* property map, deriving protocol, host, port, domain and
 * path from the stored URL, and it may write the domain back into the file. deletePrefs removes
 * one slot's file, copies every later slot down by one index, and keeps the auto-login list and
 * the stored repository count in step.
 */
package jp.co.velvenia.proself.client.android.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;

import jp.co.velvenia.proself.client.android.ProselfApp;
import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.data.PropertyMap;
import jp.co.velvenia.proself.client.android.data.RepositoryListItemContent;
import jp.co.velvenia.proself.client.android.lib.AutoLoginServerInfo;
import jp.co.velvenia.proself.client.android.pref.base.AbstPreferences;
import jp.co.velvenia.proself.client.android.util.CertificateUtils;
import jp.co.velvenia.proself.client.android.util.PathUtils;
import jp.co.velvenia.proself.client.android.util.consts.AppConstants;
import jp.co.velvenia.proself.client.android.util.encryptor.Encryptor;
import jp.co.velvenia.proself.synctool.util.AbstPropertyMap;

public class RepositoryPreferences extends AbstPreferences implements AppConstants {
  /**
   * Private mode limits the preference files to this app's own user id.
   */
  private static final int MODE = Context.MODE_PRIVATE;

  private final Context context;
  private final int index;

  private RepositoryPreferences(Context context, int index) {
    // Keeping the application context means an instance never holds on to a shorter-lived context
    // such as an Activity.
    this.context = context.getApplicationContext();
    this.index = index;
  }

  public static RepositoryPreferences newInstance(Context context, int index) {
    return new RepositoryPreferences(context, index);
  }

  /**
   * Delegates to the static reader with the context and slot fixed at construction.
   */
  public RepositoryListItemContent getRepositoryListItemContent() {
    return getRepositoryListItemContent(this.context, this.index);
  }

  public static String getPrefsName(int index) {
    // The index is zero-padded to ten digits, so slot 7 becomes "repo_0000000007". The fixed
    // locale keeps the digits independent of the device's default locale.
    return String.format(Locale.JAPAN, "repo_%1$010d", index);
  }

  public static String getKeyStoreName(int index) {
    // Uses the same ten-digit padding as the preference name, with a "ks_" prefix.
    return String.format(Locale.JAPAN, "ks_%1$010d", index);
  }

  public static String getTrustStoreName(int index) {
    // Uses the same ten-digit padding as the preference name, with a "ts_" prefix.
    return String.format(Locale.JAPAN, "ts_%1$010d", index);
  }

  public static SharedPreferences getPrefs(Context context, int index) {
    // Every per-slot accessor below goes through this method, so all of them share one file per
    // index.
    return getPreferences(context, getPrefsName(index), MODE);
  }

  /**
   * When no preferences object comes back, the caller still gets a non-null content object with
   * unset fields. Missing keys become empty strings.
   */
  public static RepositoryListItemContent getRepositoryListItemContent(Context context, int index) {
    RepositoryListItemContent rlic = new RepositoryListItemContent();
    SharedPreferences prefs = getPrefs(context, index);
    if (prefs != null) {
      String name = prefs.getString("name", "");
      String url = prefs.getString("url", "");
      rlic.setName(name);
      rlic.setUrl(url);
    }
    return rlic;
  }

  /**
   * The proxy user and password come from the caller rather than from the file; they are put into
   * the map exactly as given. Every other listed key is copied from the slot, with "" for keys
   * that are absent.
   */
  public static AbstPropertyMap getPropertyMap(
      Context context, int index, String noEncruptedProxyUser, String noEncruptedProxyPassword) {
    PropertyMap pm = new PropertyMap();
    HashMap<String, String> map = new HashMap<String, String>();
    SharedPreferences prefs = getPrefs(context, index);
    // Order matters here: initProxyInfo may set the protocol to "https", and initUrlInfo then
    // overwrites it whenever the stored URL contains "://". This call may also write "domain" into
    // the file.
    initProxyInfo(map, prefs, noEncruptedProxyUser, noEncruptedProxyPassword);
    initUrlInfo(map, prefs);
    initProperty(map, prefs, "hiqzen.primary.delimiter");
    initProperty(map, prefs, "hiqzen.primary.position");
    initProperty(map, prefs, "hiqzen.default.home");
    initProperty(map, prefs, "hiqzen.default.home.current");
    initProperty(map, prefs, "hiqzen.sendmail.mode");
    initProperty(map, prefs, "hiqzen.public.host");
    initProperty(map, prefs, "hiqzen.limitsize.warning");
    initProperty(map, prefs, "hiqzen.thumbnail.pixel");
    initProperty(map, prefs, "hiqzen.thumbnail.noimage.path");
    initProperty(map, prefs, "hiqzen.thumbnail.noimage.contenttype");
    initProperty(map, prefs, "hiqzen.thumbnail.visible");
    initProperty(map, prefs, "hiqzen.primary.userdelimiter");
    initProperty(map, prefs, "hiqzen.server.index");

    initProperty(map, prefs, "hiqzen.ldap.enable");
    initProperty(map, prefs, "hiqzen.ldap.userfullname");
    initProperty(map, prefs, "hiqzen.ldap.mailaddress");
    initProperty(map, prefs, "hiqzen.ldap.comment");
    initProperty(map, prefs, "hiqzen.ldap.primary");
    //ldap permissions
    initProperty(map, prefs, "hiqzen.ldap.userenable");
    initProperty(map, prefs, "hiqzen.ldap.webpublic");
    initProperty(map, prefs, "hiqzen.ldap.sendmail");
    initProperty(map, prefs, "hiqzen.ldap.readonly");
    initProperty(map, prefs, "hiqzen.ldap.nofileexpire");
    initProperty(map, prefs, "hiqzen.ldap.group.member");
    initProperty(map, prefs, "hiqzen.ldap.user.delete");
    initProperty(map, prefs, "hiqzen.ldap.group.delete");
    initProperty(map, prefs, "hiqzen.user.capacity");
    initProperty(map, prefs, "hiqzen.user.submailaddress.capacity");
    initProperty(map, prefs, "hiqzen.mail.popbeforesmtp.waitbeforesmtp");
    initProperty(map, prefs, "hiqzen.download.resume");
    pm.setPropertyMap(map);
    return pm;
  }

  /**
   * Adds nothing unless "setting_proxy" is true. The port defaults to "0" when it was never
   * stored.
   */
  private static void initProxyInfo(HashMap<String, String> map,
      SharedPreferences prefs, String bypassedProxyUser, String bypassedProxyPassword) {
    if (prefs.getBoolean("setting_proxy", false)) {
      map.put("hiqzen.client.proxy.host", prefs.getString("proxy_host", ""));
      map.put("hiqzen.client.proxy.port", prefs.getString("proxy_port", "0"));
      if (prefs.getBoolean("proxy_https", false)) {
        map.put("hiqzen.server.protocol", "https");
      }
      map.put("hiqzen.client.proxy.user", bypassedProxyUser);
      map.put("hiqzen.client.proxy.password", bypassedProxyPassword);
    }
  }

  /**
   * Splits the stored URL by hand: the scheme before "://", the host part up to the first "/", and
   * an optional ":port" after the host. Without an explicit port, https gets "443" and every other
   * scheme gets "80". For example, a URL with scheme http, host srv and no port yields protocol
   * http, host srv and port 80.
   */
  private static void initUrlInfo(HashMap<String, String> map,
      SharedPreferences prefs) {
    String url = prefs.getString("url", "");
    // The limit of 2 splits only at the first "://", so any later occurrence stays in the
    // remainder.
    String[] splitUrl = url.split("://", 2);
    // A URL with no "://" (including the empty default) leaves the map without server entries and
    // leaves the stored domain untouched.
    if (splitUrl.length <= 1) {
      return;
    }
    map.put("hiqzen.server.protocol", splitUrl[0]);
    String[] splitHost = splitUrl[1].split("/", 2);
    // Only the first colon separates host from port; everything after it becomes the port string
    // unchanged.
    String[] splitHostPort = splitHost[0].split(":", 2);
    if (splitHostPort.length > 1) {
      map.put("hiqzen.server.host", splitHostPort[0]);
      map.put("hiqzen.server.port", splitHostPort[1]);
    } else {
      map.put("hiqzen.server.host", splitHost[0]);
      if ("https".equals(splitUrl[0])) {
        map.put("hiqzen.server.port", "443");
      } else {
        map.put("hiqzen.server.port", "80");
      }
    }
    // A null domain means none has been stored yet, while "" counts as stored. isDomainInitialized
    // depends on that difference.
    String domain = prefs.getString("domain", null);
    if (splitHost.length > 1) {
      String path = PathUtils.getNormalizedPath(splitHost[1]);
      // Once a domain is stored, it is reported as-is and the path is the normalized URL path with
      // that domain removed by PathUtils.
      if (domain != null) {
        map.put("hiqzen.server.domain", domain);
        map.put("hiqzen.server.path",
            PathUtils.removeDomain(domain, path));
      } else if (path != null && !"".equals(path)) {
        saveDomain(prefs, path);
        map.put("hiqzen.server.domain", path);
        map.put("hiqzen.server.path", "/");
      } else {
        // With no usable path, "" is persisted, so later calls take the stored-domain branch
        // instead of deriving a domain again.
        saveDomain(prefs, "");
        map.put("hiqzen.server.domain", "");
        map.put("hiqzen.server.path", "");
      }
    } else {
      saveDomain(prefs, "");
      map.put("hiqzen.server.domain", "");
      map.put("hiqzen.server.path", "");
    }
  }

  /**
   * Becomes true after any domain, even "", has been written, either through save with a non-null
   * domain, through saveDomain, or as a side effect of getPropertyMap or getPath reaching the
   * domain step.
   */
  public static boolean isDomainInitialized(Context context, int index) {
    String domain = getDomain(context, index);
    return (domain != null);
  }

  public static String getDomain(Context context, int index) {
    String domain = null;
    SharedPreferences prefs = getPrefs(context, index);
    if (prefs != null) {
      domain = prefs.getString("domain", null);
    }
    return domain;
  }

  public static String getUrl(Context context, int index) {
    String url = null;
    SharedPreferences prefs = getPrefs(context, index);
    if (prefs != null) {
      url = prefs.getString("url", null);
    }
    return url;
  }

  public static boolean saveDomain(Context context, int index, String domain) {
    SharedPreferences prefs = getPrefs(context, index);
    return saveDomain(prefs, domain);
  }

  /**
   * commit writes synchronously and returns whether the write reached storage.
   */
  public static boolean saveDomain(SharedPreferences prefs, String domain) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString("domain", domain);
    return editor.commit();
  }

  /**
   * If encryption throws, the exception is printed and "crypted_password" is left unchanged, but
   * commit still runs and its own result is returned.
   */
  public static boolean savePassword(SharedPreferences prefs, String password) {
    SharedPreferences.Editor editor = prefs.edit();
    try {
      editor.putString("crypted_password", Encryptor.encrypt(password, "YOUR_ENCRYPTION_KEY"));
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    } catch (GeneralSecurityException e) {
      e.printStackTrace();
    }
    return editor.commit();
  }

  /**
   * Below API 14, the certificate file is opened with a password read from the preferences,
   * preferring the encrypted key over the plain one and passing the value through
   * Encryptor.decrypt. If decryption fails, an empty password is used. From API 14 on, only the
   * context and the file name are passed to CertificateUtils.
   */
  public static KeyStore getKeyStore(Context context, int index) {
    SharedPreferences prefs = getPrefs(context, index);
    String fileName = prefs.getString("certificate_name", null);
    KeyStore keyStore = null;
    String password = null;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      password = prefs.getString("crypted_certificate_password", "");
      if(password.length()==0) {
        password = prefs.getString("certificate_password", "");
      }
      String patternClear = "";
      try {
        patternClear = Encryptor.decrypt(password, "YOUR_ENCRYPTION_KEY");
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      } catch (GeneralSecurityException e) {
        e.printStackTrace();
      }
      keyStore = CertificateUtils.getKeyStore(fileName, patternClear);
    } else {
      keyStore = CertificateUtils.getKeyStore(context, fileName);
    }
    return keyStore;
  }

  /**
   * This reads the same "certificate_name" and password as getKeyStore, with the same API 14 split.
   */
  public static KeyStore getTrustStore(Context context, int index) {
    SharedPreferences prefs = getPrefs(context, index);
    String fileName = prefs.getString("certificate_name", null);
    KeyStore trustStore = null;
    String password = null;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      password = prefs.getString("crypted_certificate_password", "");
      if(password.length()==0) {
        password = prefs.getString("certificate_password", "");
      }
      String patternClear = "";
      try {
        patternClear = Encryptor.decrypt(password, "YOUR_ENCRYPTION_KEY");
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      } catch (GeneralSecurityException e) {
        e.printStackTrace();
      }
      trustStore = CertificateUtils.getTrustStore(fileName, patternClear);
    } else {
      // From API 14 on, the password is not read at all, which matches getKeyStore.
      trustStore = CertificateUtils.getTrustStore(context, fileName);
    }
    return trustStore;
  }

  public static void initProperty(HashMap<String, String> map, SharedPreferences prefs, String key) {
    initProperty(map, prefs, key, "");
  }

  /**
   * A null preferences object still gets the key into the map, holding the default value.
   */
  public static void initProperty(HashMap<String, String> map, SharedPreferences prefs, String key, String defaultVal) {
    if (prefs != null) {
      map.put(key, prefs.getString(key, defaultVal));
    } else {
      map.put(key, defaultVal);
    }
  }

  /*
   * Preferenceへの保存
   */
  public static boolean save(Context context, int index,
      String name, String url, boolean singleSignOn, boolean saveAuthInfo,
      String user, String password, boolean settingProxy, String proxyHost,
      String proxyPort, boolean proxyHttps, boolean saveProxyAuthInfo,
      String proxyUser, String proxyPassword, String certificateName,
      String certificatePassword) {
    // Passes a null domain. On an Android editor, putString with null removes the key, so the
    // slot's domain reverts to uninitialized and the next getPropertyMap derives it again.
    return save(context, index, name,
        url, singleSignOn, saveAuthInfo,
        user, password, settingProxy, proxyHost,
        proxyPort, proxyHttps, saveProxyAuthInfo,
        proxyUser, proxyPassword, certificateName,
        certificatePassword, null);
  }

  public static boolean save(Context context, int index,
      String name, String url, boolean singleSignOn, boolean saveAuthInfo,
      String user, String password, boolean settingProxy, String proxyHost,
      String proxyPort, boolean proxyHttps, boolean saveProxyAuthInfo,
      String proxyUser, String proxyPassword, String certificateName,
      String certificatePassword, String domain) {
    // The result reflects only whether an exception was thrown, for example from encryption or a
    // missing preferences object. The boolean returned by commit is not checked.
    boolean result = true;
    try {
      SharedPreferences.Editor edit = getPrefs(context, index).edit();
      edit.putString("name", name);
      edit.putString("url", url);
      edit.putBoolean("single_sign_on", singleSignOn);
      edit.putBoolean("save_auth_info", saveAuthInfo);
      edit.putString("user", user);
      // Each password is stored encrypted, and its plain-text key is blanked in the same edit.
      // This way the getters' fallback to the plain key only applies to slots never saved through
      // this method.
      edit.putString("crypted_password", Encryptor.encrypt(password, "YOUR_ENCRYPTION_KEY"));
      edit.putString("password", "");
      edit.putBoolean("setting_proxy", settingProxy);
      edit.putString("proxy_host", proxyHost);
      edit.putString("proxy_port", proxyPort);
      edit.putBoolean("proxy_https", proxyHttps);
      edit.putBoolean("save_proxy_auth_info", saveProxyAuthInfo);
      edit.putString("proxy_user", proxyUser);
      edit.putString("crypted_proxy_password", Encryptor.encrypt(proxyPassword, "YOUR_ENCRYPTION_KEY"));
      edit.putString("proxy_password", "");
      edit.putString("certificate_name", certificateName);
      edit.putString("crypted_certificate_password", Encryptor.encrypt(certificatePassword, "YOUR_ENCRYPTION_KEY"));
      edit.putString("certificate_password", "");
      edit.putString("domain", domain);
      edit.commit();
    } catch (Exception e) {
      result = false;
      android.util.Log.w(RepositoryPreferences.class.getCanonicalName(),
          e.getClass().getSimpleName() + ":" + e.getMessage());
    }
    return result;
  }

  /**
   * Resets only the display name, to the localized default, and the URL. Every other key in the
   * slot keeps its value.
   */
  public static boolean init(Context context, int index) {
    boolean result = true;
    try {
      SharedPreferences.Editor edit = getPrefs(context, index).edit();
      edit.putString("name", context.getString(R.string.default_server_name));
      edit.putString("url", "");
      edit.commit();
    } catch (Exception e) {
      result = false;
      android.util.Log.w(RepositoryPreferences.class.getCanonicalName(),
          e.getClass().getSimpleName() + ":" + e.getMessage());
    }
    return result;
  }

  public static boolean isSaveAuthInfo(Context context, int index) {
    return getPrefs(context, index).getBoolean("save_auth_info", false);
  }

  public static boolean isSaveProxyAuthInfo(Context context, int index) {
    return getPrefs(context, index).getBoolean("save_proxy_auth_info", false);
  }

  /**
   * Element 0 is the user name and element 1 is the decrypted password; either is "" when absent.
   */
  public static String[] getAuthInfo(Context context, int index) {
    String[] authInfo = {"", ""};
    authInfo[0] = getPrefs(context, index).getString("user", "");
    authInfo[1] = getPassword(context, index);
    return authInfo;
  }

  public static String getUser(Context context, int index) {
    return getPrefs(context, index).getString("user", "");
  }

  /**
   * Reads the encrypted key first and returns the plain "password" key only when the encrypted one
   * is empty. If decryption throws, the result is "".
   */
  public static String getPassword(Context context, int index) {
    String decryptedPassword = "";
    SharedPreferences prefs = getPrefs(context, index);
    String password = prefs.getString("crypted_password", "");
    if (password.length() == 0) {
      return prefs.getString("password", "");
    } else {
      try {
        decryptedPassword = Encryptor.decrypt(password, "YOUR_ENCRYPTION_KEY");
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      } catch (GeneralSecurityException e) {
        e.printStackTrace();
      }
    }
    return decryptedPassword;
  }

  public static String getProxyUser(Context context, int index) {
    return getPrefs(context, index).getString("proxy_user", "");
  }

  /**
   * Follows the same encrypted-first, plain-fallback rule as getPassword, but for the proxy keys.
   */
  public static String getProxyPassword(Context context, int index) {
    String decryptedPassword = "";
    SharedPreferences prefs = getPrefs(context, index);
    String password = prefs.getString("crypted_proxy_password", "");
    if (password.length() == 0) {
      return prefs.getString("proxy_password", "");
    } else {
      try {
        decryptedPassword = Encryptor.decrypt(password, "YOUR_ENCRYPTION_KEY");
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      } catch (GeneralSecurityException e) {
        e.printStackTrace();
      }
    }
    return decryptedPassword;
  }

  /**
   * Runs the full URL parsing into a scratch map, so it can persist the domain as a side effect.
   * It returns null when the stored URL lacks "://".
   */
  public static String getPath(Context context, int index) {
    SharedPreferences prefs = getPrefs(context, index);
    HashMap<String, String> map = new HashMap<String, String>();
    initUrlInfo(map, prefs);
    return map.get("hiqzen.server.path");
  }

  public static void setAutoLoginTime(Context context, int index, long time) {
    SharedPreferences.Editor editor = getPrefs(context, index).edit();
    editor.putLong("auto_login_time", time);
    editor.commit();
  }

  public static long getAutoLoginTime(Context context, int index) {
    // Long.MAX_VALUE stands for "no time stored"; deletePrefs writes that same value before
    // removing a slot.
    return getPrefs(context, index).getLong("auto_login_time", Long.MAX_VALUE);
  }

  /**
   * Deletes the slot's file and then moves each later slot down by one. For example, with a stored
   * count of 3 and index 1, it copies slot 2 into 1 and slot 3 into 2, blanks slot 2 through
   * deleteLastPrefs, and stores a count of 2. If the file cannot be deleted, nothing else happens.
   */
  public static void deletePrefs(Context context, int index) {
    int count = AppPreferences.getRepositoryCount(context);
    String prefsName = RepositoryPreferences.getPrefsName(index);
    RepositoryPreferences.setAutoLoginTime(context, index, Long.MAX_VALUE);
    if (deletePrefs(context, prefsName)) {
      int listIndex =
          ProselfApp.autoLoginServerInfos.getArrayListIndex(index);
      // getArrayListIndex returns -1 when no auto-login entry exists for this slot, and then there
      // is nothing to remove.
      if (listIndex != -1) {
        ProselfApp.autoLoginServerInfos.remove(listIndex);
      }
      // Shift every following repository down by one slot
      while (++index <= count) {
        RepositoryPreferences.getPrefsName(index);
        int newIndex = index - 1;
        // If a move fails, the method returns at once, so the stored count and the last slot are
        // left as they were.
        if (!movePrefs(context, index, newIndex)) {
          return;
        }
        // The auto-login entry follows its settings to the new slot number.
        AutoLoginServerInfo info = ProselfApp.autoLoginServerInfos.
            getServerInfoOfIndex(index);
        if (info != null) {
          info.index = newIndex;
        }
      }
      // The count is lowered only after every move succeeded. The slot at the new count is then
      // overwritten with blank values.
      count--;
      deleteLastPrefs(context, count);
      AppPreferences.setRepositoryCount(context, count);
    }
  }

  public static String getPrefsPath(Context context, String prefsName) {
    // Builds dataDir/shared_prefs/<name>.xml, the location where Android keeps SharedPreferences
    // files.
    return context.getApplicationContext().getApplicationInfo().dataDir
        + File.separator + "shared_prefs" + File.separator
        + prefsName + ".xml";
  }

  public static boolean deletePrefs(Context context, String prefsName) {
    boolean result = false;
    try {
      String path = getPrefsPath(context, prefsName);
      File prefsFile = new File(path);
      // Reports success only when delete returned true and the file is really gone; File.length
      // returns 0 for a missing file.
      if (prefsFile.delete()) {
        if (!prefsFile.exists() && prefsFile.length() <= 0) {
          result = true;
        }
      }
    } catch (Exception e) {
      android.util.Log.w(RepositoryPreferences.class.getCanonicalName(),
          e.getClass().getSimpleName() + ":" + e.getMessage());
    }
    return result;
  }

  private static void deleteLastPrefs(Context context, int index) {
    // Writes empty strings and false everywhere, and nulls for the certificate name, certificate
    // password and domain, which removes those keys. It goes through save, so the outcome is
    // whatever save reports.
    save(context, index, "","",false,false,"","",false,
        "","",false,false,"","",null,null,null);
  }

  /**
   * Copies a slot through save so that every password is encrypted again under the new index. The
   * certificate password is decrypted first because save encrypts it again, while the user and
   * proxy passwords come through their getters, which already handle the plain-text fallback.
   */
  private static boolean movePrefs(Context context, int oldIndex, int newIndex) {
    boolean result = false;
    try {
      SharedPreferences prefs = getPrefs(context, oldIndex);
      String password = prefs.getString("crypted_certificate_password", null);
      if (password == null || password.length() == 0) {
        password = prefs.getString("certificate_password", null);
      }
      // Only a non-empty value is decrypted. A decryption exception lands in the outer catch, and
      // the move then reports failure.
      if (password != null && password.length() > 0) {
        password = Encryptor.decrypt(password, "YOUR_ENCRYPTION_KEY");
      }
      if (!save(context, newIndex,
          prefs.getString("name", ""),
          prefs.getString("url", ""),
          prefs.getBoolean("single_sign_on", false),
          prefs.getBoolean("save_auth_info", false),
          prefs.getString("user", ""),
          getPassword(context, oldIndex),
          prefs.getBoolean("setting_proxy", false),
          prefs.getString("proxy_host", ""),
          prefs.getString("proxy_port", ""),
          prefs.getBoolean("proxy_https", false),
          prefs.getBoolean("save_proxy_auth_info", false),
          prefs.getString("proxy_user", ""),
          getProxyPassword(context, oldIndex),
          prefs.getString("certificate_name", null),
          password,
          prefs.getString("domain", null))) {
        return result;
      }
      // After a successful copy, the old slot gets only its name and URL reset by init; its other
      // keys stay until a later move or delete overwrites them.
      init(context, oldIndex);
      result = true;
    } catch (Exception e) {
      android.util.Log.w(RepositoryPreferences.class.getCanonicalName(),
          e.getClass().getSimpleName() + ":" + e.getMessage());
    }
    return result;
  }

  /**
   * Walks from the highest slot down to 0. Each slot is first reset by init and then removed
   * through deletePrefs, which also copies later slots down and lowers the stored count.
   */
  public static void deleteAllPrefs(Context context) {
    int count = AppPreferences.getRepositoryCount(context);
    for (int i = count - 1; i >= 0; i--) {
      RepositoryPreferences.init(context, i);
      deletePrefs(context, i);
    }
  }

}
