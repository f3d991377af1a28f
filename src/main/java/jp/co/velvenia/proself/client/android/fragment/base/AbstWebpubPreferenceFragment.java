/*
 * Drives a publication settings form for one server path: it loads server defaults, lays out the
 * option rows, checks the user's choices and starts the publishing task. onCreateView either
 * rebuilds the form from a saved Bundle through restoreViews, or hides the contents and starts
 * GetWebpubDefaultTask. onTaskFinished(HashMap) then stores the returned properties map and calls
 * initViews, which makes the contents visible. The publish menu item runs startWebpubTask, which
 * collects widget values, checks them with validate, and then either shows getMessage text or
 * starts WebpubTask. Subclasses supply the public mode, string resources, error dialog and result
 * handler, and every step reads the shared properties map.
 */
package jp.co.velvenia.proself.client.android.fragment.base;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import jp.co.velvenia.proself.client.android.ProselfApp;
import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.ScrollActivity;
import jp.co.velvenia.proself.client.android.fragment.dialog.WebpubDialogFragment;
import jp.co.velvenia.proself.client.android.pref.RepositoryPreferences;
import jp.co.velvenia.proself.client.android.task.GetWebpubDefaultTask;
import jp.co.velvenia.proself.client.android.task.WebpubTask;
import jp.co.velvenia.proself.client.android.task.event.GetWebpubDefaultTaskHandler;
import jp.co.velvenia.proself.client.android.task.event.base.AbstWebpubTaskHandler;
import jp.co.velvenia.proself.client.android.util.PathUtils;
import jp.co.velvenia.proself.client.android.util.RegExpUtils;
import jp.co.velvenia.proself.client.android.util.StringUtils;
import jp.co.velvenia.proself.client.android.util.consts.AppConstants;
import jp.co.velvenia.proself.client.android.widget.layout.FragmentMenu;
import jp.co.velvenia.proself.client.android.widget.layout.ScrollLayout;
import jp.co.velvenia.proself.client.android.widget.view.PreferenceInputAddressView;
import jp.co.velvenia.proself.client.android.widget.view.PreferenceInputCheckView;
import jp.co.velvenia.proself.client.android.widget.view.PreferenceInputPasswordView;
import jp.co.velvenia.proself.client.android.widget.view.PreferenceInputTextView;
import jp.co.velvenia.proself.client.android.widget.view.PreferenceLeftInputTextView;
import jp.co.velvenia.proself.client.android.widget.view.PreferenceTextView;

/**
 * Webpubの共通設定クラス
 */
public abstract class AbstWebpubPreferenceFragment extends AbstTaskFragment implements AppConstants {

	/**
	 * Success dialog last opened by showSuccessDialog. onPause dismisses it when it is showing,
	 * and onResume opens a new one while successFlg is still true.
	 */
	public Dialog webpubDialog;
	/**
	 * String resource passed to showSuccessDialog and used as the first format argument of the
	 * success message. It is saved to and restored from the Bundle together with publicAddress and
	 * successFlg.
	 */
	public int resId;

	/**
	 * Mode string. "upload" selects the delivery-file keys, "um" and the "u" public type for the
	 * defaults task, and any other value takes the other branch. initViews and restoreViews also
	 * test this value against null on its own: null selects the "wxu", "wx" and "wxa" keys, and
	 * every non-null value selects "uxu", "ux" and "uxa".
	 */
	protected abstract String getPublicMode();
	/**
	 * String resource inserted as the format argument into the count-limit, expiry and
	 * send-mail-after titles, and into the count-related error messages built by getMessage.
	 */
	protected abstract int getLimitPrefix();
	/**
	 * String resource inserted into the title of the display check row.
	 */
	protected abstract int getInvisiblePrefix();
	protected abstract int getPublicationTitle();
	/**
	 * Resource set as the fragment menu title on every onResume.
	 */
	protected abstract int getTitle();
	/**
	 * Receives the text that getMessage builds when validate returns a non-zero code.
	 */
	protected abstract void showErrorDialog(String message);
	/**
	 * Supplies the handler that startWebpubTask passes to startTask together with each new
	 * WebpubTask.
	 */
	protected abstract AbstWebpubTaskHandler getWebpubTaskHandler();

	/** 期限切れ日付ピッカーダイアログ */
	private DatePickerDialog datePickerDialog;

	/**
	 * Number of address rows currently revealed, starting at 1 for the first row. Each tap on the
	 * add view increments it and shows the row with that number, and at 10 the add view is hidden.
	 * restoreVisibilityMailAuthItems raises it to the highest saved row that had text.
	 */
	protected int addMailaddressCount = 1;
	/**
	 * Raw map of server defaults and flags, with keys such as "system_publicexpire" and values
	 * cast to String where they are read. Most flags count as set only when equal to "1". The map
	 * is null until onTaskFinished(HashMap) or a restored Bundle fills it, and initViews and
	 * restoreViews skip all view setup while it is null.
	 */
	protected HashMap properties;

	/**
	 * When true, onResume reopens the success dialog with publicAddress and resId. The flag is
	 * saved in the Bundle, so a recreated fragment shows the dialog again.
	 */
	public boolean successFlg = false;
	public String publicAddress;
	/** 初期化フラグ */
	public boolean isTaskFinished = false;

	/** 連絡先権限のリクエスト結果を待っている入力ビュー */
	protected PreferenceInputAddressView permissionWaitingView = null;

	/**
	 * Saves the properties map as two string lists, plus every form value, so onCreateView can
	 * rebuild the form without asking the server again. The map is written only when it is
	 * non-null. The findViewById results are used without null checks, so this method expects the
	 * layout to be inflated.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (properties != null) {
			// Each key and its value are appended in the same loop pass, so index i in the name
			// list matches index i in the value list. onCreateView relies on that pairing to
			// rebuild the map.
			Set keySet = properties.keySet();
			ArrayList<String> keys = new ArrayList<String>();
			ArrayList<String> values = new ArrayList<String>();
			for (Object obj: keySet) {
				String key = (String)obj;
				String value = (String)properties.get(key);
				keys.add(key);
				values.add(value);
			}
			outState.putStringArrayList("property_name_list", keys);
			outState.putStringArrayList("property_value_list", values);
		}
		// On restore, default_task_finished decides whether this Bundle is reused or the defaults
		// are fetched again. It is false until onTaskFinished(HashMap) has run or a restore has
		// completed.
		outState.putBoolean("webpub_success_flg", successFlg);
		outState.putBoolean("default_task_finished", isTaskFinished);
		outState.putString("publicaddress", publicAddress);
		outState.putInt("webpub_resid", resId);
		PreferenceInputCheckView countLimitRowCheck = (PreferenceInputCheckView)findViewById(R.id.count_limit_check_preference);
		PreferenceLeftInputTextView countLimitRow = (PreferenceLeftInputTextView)findViewById(R.id.count_limit_preference);
		PreferenceInputCheckView daysLimitRowCheck = (PreferenceInputCheckView)findViewById(R.id.days_limit_check_preference);
		PreferenceLeftInputTextView daysLimitRowView = (PreferenceLeftInputTextView)findViewById(R.id.days_limit_preference);
		PreferenceInputCheckView passwordRowCheck = (PreferenceInputCheckView)findViewById(R.id.password_check_preference);
		PreferenceInputPasswordView passwordRow = (PreferenceInputPasswordView)findViewById(R.id.password_preference);
		PreferenceInputCheckView invisibleRowCheck = (PreferenceInputCheckView)findViewById(R.id.display_check_preference);
		PreferenceInputTextView commentRow = (PreferenceInputTextView)findViewById(R.id.comment_preference);
		PreferenceInputCheckView SendMailAfterCheckRowCheck = (PreferenceInputCheckView)findViewById(R.id.send_mail_after_check_preference);
		PreferenceInputAddressView address = (PreferenceInputAddressView)findViewById(R.id.address_preference);
		PreferenceInputAddressView address02 = (PreferenceInputAddressView)findViewById(R.id.address_preference02);
		PreferenceInputAddressView address03 = (PreferenceInputAddressView)findViewById(R.id.address_preference03);
		PreferenceInputAddressView address04 = (PreferenceInputAddressView)findViewById(R.id.address_preference04);
		PreferenceInputAddressView address05 = (PreferenceInputAddressView)findViewById(R.id.address_preference05);
		PreferenceInputAddressView address06 = (PreferenceInputAddressView)findViewById(R.id.address_preference06);
		PreferenceInputAddressView address07 = (PreferenceInputAddressView)findViewById(R.id.address_preference07);
		PreferenceInputAddressView address08 = (PreferenceInputAddressView)findViewById(R.id.address_preference08);
		PreferenceInputAddressView address09 = (PreferenceInputAddressView)findViewById(R.id.address_preference09);
		PreferenceInputAddressView address10 = (PreferenceInputAddressView)findViewById(R.id.address_preference10);
		PreferenceInputCheckView sendELimitCheckView = (PreferenceInputCheckView)findViewById(R.id.send_e_mail_address_limit_check_preference);
		PreferenceInputCheckView mailAuthRowCheck = (PreferenceInputCheckView)findViewById(R.id.mail_auth_check_preference);

		// The texts of addresses 02 to 10 are later read by restoreVisibilityMailAuthItems. It
		// checks which ones are non-empty to work out addMailaddressCount.
		outState.putBoolean("saved_count_limit_check", countLimitRowCheck.getValue());
		outState.putString("saved_count_limit", countLimitRow.getValue());
		outState.putBoolean("saved_days_limit_check", daysLimitRowCheck.getValue());
		outState.putString("saved_days_limit", daysLimitRowView.getValue());
		outState.putBoolean("saved_password_check", passwordRowCheck.getValue());
		outState.putString("saved_password", passwordRow.getValue());
		outState.putString("saved_comment", commentRow.getValue());
		outState.putBoolean("saved_send_mail_after_check", SendMailAfterCheckRowCheck.getValue());
		outState.putString("saved_address", address.getValue());
		outState.putBoolean("saved_send_e_mail_address_limit_check", sendELimitCheckView.getValue());
		outState.putBoolean("saved_mail_auth_check", mailAuthRowCheck.getValue());
		outState.putBoolean("saved_display_check", invisibleRowCheck.getValue());
		outState.putString("saved_address02", address02.getValue());
		outState.putString("saved_address03", address03.getValue());
		outState.putString("saved_address04", address04.getValue());
		outState.putString("saved_address05", address05.getValue());
		outState.putString("saved_address06", address06.getValue());
		outState.putString("saved_address07", address07.getValue());
		outState.putString("saved_address08", address08.getValue());
		outState.putString("saved_address09", address09.getValue());
		outState.putString("saved_address10", address10.getValue());
		super.onSaveInstanceState(outState);
	}

	/**
	 * Reopens the success dialog, because onPause dismissed it, then sets the menu title from the
	 * subclass.
	 */
	@Override
	public void onResume(){
		super.onResume();
		if(successFlg) showSuccessDialog(publicAddress, resId);
		setFragmentMenuTitle(getTitle());
	}

	/**
	 * Closes the success dialog. successFlg is left unchanged, so onResume shows a fresh dialog.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (webpubDialog != null && webpubDialog.isShowing()) {
			webpubDialog.dismiss();
		}
	}

	/**
	 * Fills the connection fields from one of two sources. When single sign-on is on in the
	 * repository preferences for the argument index, the user and SSO token come from the fragment
	 * arguments. Otherwise the index, user, password and proxy credentials come from the
	 * application object, keyed by the parent container id, and that index replaces the one from
	 * the arguments.
	 */
	private void initParams(Activity activity){
		Bundle arguments = getArguments();
		// The index has to be set first, because it selects which repository preferences are read
		// for the single-sign-on flag.
		setIndex(arguments.getInt("index"));
		boolean single_sign_on = RepositoryPreferences.getPrefs(getActivity(),getIndex()).getBoolean("single_sign_on", false);
		if(single_sign_on){
			setUser(arguments.getString("user"));
			setSsotoken(arguments.getString("sso_token"));
		}else {
			ProselfApp application = (ProselfApp)activity.getApplication();
			setIndex(application.getRepositoryIndex(getParentContainerId()));
			setUser(application.getRepositoryUser(getParentContainerId()));
			setPassword(application.getRepositoryPassword(getParentContainerId()));
			setProxyUser(application.getRepositoryProxyUser(getParentContainerId()));
			setProxyPassword(application.getRepositoryProxyPassword(getParentContainerId()));
		}
	}

	/**
	 * Stores the credentials the user entered on the application for this container, then retries
	 * publishing with them.
	 */
	@Override
	public void onAuthInfoInput() {
		ProselfApp application = (ProselfApp)getActivity().getApplication();
		application.setRepositoryUser(getParentContainerId(), getUser());
		application.setRepositoryPassword(getParentContainerId(), getPassword());
		startWebpubTask();
	}

	/**
	 * Proxy counterpart of onAuthInfoInput. Both retry startWebpubTask, not the defaults request.
	 */
	@Override
	public void onProxyAuthInfoInput() {
		ProselfApp application = (ProselfApp)getActivity().getApplication();
		application.setRepositoryProxyUser(getParentContainerId(), getProxyUser());
		application.setRepositoryProxyPassword(getParentContainerId(), getProxyPassword());
		startWebpubTask();
	}

	/**
	 * Without an activity the fragment finishes itself and returns no view. A Bundle is reused
	 * only when its default_task_finished flag is true. Otherwise, for example when the state was
	 * saved while the defaults were still loading, the defaults are fetched again and the contents
	 * stay hidden until they arrive.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		final Activity activity = getActivity();
		if(activity != null){
			// The application context is kept, not the activity, and the focus listeners use it
			// for their input-method lookups.
			context = activity.getApplicationContext();
		} else {
			finishFragment(false);
			return null;
		}
		initParams(activity);
		if(savedInstanceState != null && savedInstanceState.getBoolean("default_task_finished", false)) {
			ArrayList<String> keys = savedInstanceState.getStringArrayList("property_name_list");
			ArrayList<String> values = savedInstanceState.getStringArrayList("property_value_list");
			successFlg = savedInstanceState.getBoolean("webpub_success_flg");
			publicAddress = savedInstanceState.getString("publicaddress");
			resId = savedInstanceState.getInt("webpub_resid");
			// The map has to be rebuilt before restoreViews runs, since restoreViews does nothing
			// while properties is null.
			properties = new HashMap();
			for(int i = 0; i < keys.size(); i++) {
				String key = keys.get(i);
				String value = values.get(i);
				properties.put(key, value);
			}
			restoreViews(savedInstanceState);
			isTaskFinished = true;
		} else {
			// init hides the contents, so the form is not seen until initViews makes it visible
			// after the defaults arrive.
			startGetWebpubDefaultTask();
			init();
		}
		return rootView;
	}

	@Override
	public int getLayoutId() {
		return R.layout.view_fragment_webpub_preference;
	}

	/**
	 * 初期化
	 */
	public void init() {
		// Hides the form until initViews or restoreViews sets it visible. initFragmentMenu enables
		// the publish item based on this same visibility.
		if (rootView != null) findViewById(R.id.contents).setVisibility(View.INVISIBLE);
	}

	/**
	 * Parameter order is index, user, password, proxy user, proxy password, path, with no slot for
	 * the SSO token, unlike startWebpubTask. The public type is "u" for the "upload" mode and "w"
	 * for any other mode, null included.
	 */
	private void startGetWebpubDefaultTask(){
		String params[] = new String[6];
		params[0] = Integer.toString(getIndex());
		params[1] = getUser();
		params[2] = getPassword();
		params[3] = getProxyUser();
		params[4] = getProxyPassword();
		params[5] = getPath();
		GetWebpubDefaultTaskHandler taskHandler = new GetWebpubDefaultTaskHandler(this);
		GetWebpubDefaultTask task = new GetWebpubDefaultTask();
		task.setPublicType("upload".equals(getPublicMode()) ? "u" : "w");
		startTask(task, taskHandler, params);
	}

	/**
	 * Builds the form from fresh server defaults. For each option, a "system_default_..." key sets
	 * the starting check state, and a "system_..." key equal to "1" forces the check on and locks
	 * it. The value row is hidden when neither key is set. Setup needs both the inflated view and
	 * properties, and the method always ends by refreshing the menu.
	 */
	private void initViews() {
		if (rootView != null && properties != null) {
			PreferenceTextView nameRow = (PreferenceTextView)findViewById(R.id.name_preference);
			PreferenceInputCheckView countLimitRowCheck = (PreferenceInputCheckView)findViewById(R.id.count_limit_check_preference);
			PreferenceLeftInputTextView countLimitRow = (PreferenceLeftInputTextView)findViewById(R.id.count_limit_preference);
			PreferenceInputCheckView daysLimitRowCheck = (PreferenceInputCheckView)findViewById(R.id.days_limit_check_preference);
			PreferenceLeftInputTextView daysLimitRowView = (PreferenceLeftInputTextView)findViewById(R.id.days_limit_preference);
			PreferenceInputCheckView passwordRowCheck = (PreferenceInputCheckView)findViewById(R.id.password_check_preference);
			PreferenceInputPasswordView passwordRow = (PreferenceInputPasswordView)findViewById(R.id.password_preference);
			PreferenceInputCheckView invisibleRowCheck = (PreferenceInputCheckView)findViewById(R.id.display_check_preference);
			PreferenceInputTextView commentRow = (PreferenceInputTextView)findViewById(R.id.comment_preference);
			PreferenceInputCheckView SendMailAfterCheckRowCheck = (PreferenceInputCheckView)findViewById(R.id.send_mail_after_check_preference);
			PreferenceInputAddressView address02 = (PreferenceInputAddressView)findViewById(R.id.address_preference02);
			PreferenceInputAddressView address03 = (PreferenceInputAddressView)findViewById(R.id.address_preference03);
			PreferenceInputAddressView address04 = (PreferenceInputAddressView)findViewById(R.id.address_preference04);
			PreferenceInputAddressView address05 = (PreferenceInputAddressView)findViewById(R.id.address_preference05);
			PreferenceInputAddressView address06 = (PreferenceInputAddressView)findViewById(R.id.address_preference06);
			PreferenceInputAddressView address07 = (PreferenceInputAddressView)findViewById(R.id.address_preference07);
			PreferenceInputAddressView address08 = (PreferenceInputAddressView)findViewById(R.id.address_preference08);
			PreferenceInputAddressView address09 = (PreferenceInputAddressView)findViewById(R.id.address_preference09);
			PreferenceInputAddressView address10 = (PreferenceInputAddressView)findViewById(R.id.address_preference10);
			PreferenceInputAddressView address = (PreferenceInputAddressView)findViewById(R.id.address_preference);
			PreferenceInputCheckView sendELimitCheckView = (PreferenceInputCheckView)findViewById(R.id.send_e_mail_address_limit_check_preference);
			PreferenceInputCheckView mailAuthRowCheck = (PreferenceInputCheckView)findViewById(R.id.mail_auth_check_preference);

			// Each check row hides the soft keyboard when it gains focus, so a keyboard opened for
			// a text row is closed once focus moves to a check row.
			countLimitRowCheck.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus) {
						InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			});
			daysLimitRowCheck.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus) {
						InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			});
			passwordRowCheck.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus) {
						InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			});
			invisibleRowCheck.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus) {
						InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			});
			SendMailAfterCheckRowCheck.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus) {
						InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			});
			sendELimitCheckView.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus) {
						InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			});
			mailAuthRowCheck.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus) {
						InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			});

			nameRow.setTitle(R.string.name);
			// Shows the name that PathUtils derives from the current path.
			nameRow.setValue(PathUtils.getResourceName(getPath()));
			countLimitRowCheck.setTitle(getString(R.string.count_limit, getString(getLimitPrefix())));
			countLimitRowCheck.setContentBgTop();
			countLimitRowCheck.setToggleTarget(countLimitRow);
			countLimitRow.setTitle(R.string.times);
			countLimitRow.setContentBgMiddle();
			// Example: with the default flag "0" and the forced flag "1", the box ends checked and
			// locked, and the value row stays visible, because the hide test needs both flags to
			// be unset.
			if("1".equals(properties.get("system_default_deleteafterdownloadflg")))
				countLimitRowCheck.setValue(true);
			if("1".equals(properties.get("system_deleteafterdownload"))) {
				countLimitRowCheck.setValue(true);
				countLimitRowCheck.setCheckEnabled(false);
			}
			if(!"1".equals(properties.get("system_default_deleteafterdownloadflg"))
					&& !"1".equals(properties.get("system_deleteafterdownload"))) {
				countLimitRow.setVisibility(View.GONE);
			}
			// The default count is copied into the value row only when the default flag is "1". A
			// forced-only setting leaves the row's text unchanged.
			if(properties.containsKey("system_default_deleteafterdownload")) {
				if("1".equals(properties.get("system_default_deleteafterdownloadflg")))
					countLimitRow.setValue((String)properties.get("system_default_deleteafterdownload"));
			}
			daysLimitRowCheck.setTitle(getString(R.string.expire_days, getString(getLimitPrefix())));
			daysLimitRowCheck.setContentBgMiddle();
			daysLimitRowCheck.setToggleTarget(daysLimitRowView);
			daysLimitRowView.setContentBgMiddle();
			// The nested lookup reaches the EditText inside the days row. Because it is not
			// focusable in touch mode, not long-clickable and not selectable, a tap reaches the
			// click listener below instead of opening the keyboard or a text menu.
			final EditText daysLimitViewRow = (EditText)daysLimitRowView.findViewById(R.id.days_limit_preference).findViewById(R.id.row_value);
			daysLimitViewRow.setFocusableInTouchMode(false);
			daysLimitViewRow.setLongClickable(false);
			daysLimitViewRow.setTextIsSelectable(false);
			//日付の反映はOKボタン側で行う
			OnDateSetListener  TimeSetListener = new OnDateSetListener()   {
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)   {
				}
			};
			daysLimitViewRow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// The picker starts at tomorrow, or at the row's current text when that text
					// splits on "/" into exactly three parts. The middle part is turned into
					// Calendar's zero-based month, so a middle part of 3 gives month index 2.
					Calendar now = Calendar.getInstance();
					int year = now.get(Calendar.YEAR);
					int month = now.get(Calendar.MONTH);
					int day = now.get(Calendar.DAY_OF_MONTH) + 1;
					String value = daysLimitRowView.getValue();
					if(value != null && !value.equals("")) {
						//年月日をセットするためにパースする
						String[] dates = value.split("/");
						if(dates.length == 3) {
							year = Integer.parseInt(dates[0]);
							month = Integer.parseInt(dates[1]) - 1;
							day = Integer.parseInt(dates[2]);
						}
					}
					// A new dialog is built on every tap and stored in datePickerDialog, so the OK
					// handler can read that dialog's picker.
					datePickerDialog=new DatePickerDialog(getActivity(), TimeSetListener, year, month, day);
					// Replaces the positive button so the chosen date is written as
					// year/month/day. The month is shifted back from the picker's zero-based
					// index, so picker month 0 is written as "1", and no zero padding is added.
					datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE,"OK", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
							DatePicker picker = datePickerDialog.getDatePicker();
							int year  = picker.getYear();
							int month = picker.getMonth();
							int day   = picker.getDayOfMonth();
							String value = String.valueOf(year) + "/" + String.valueOf(month + 1) + "/" + String.valueOf(day);
							//期間をセット
							daysLimitRowView.setValue(value);
							dialog.dismiss();
						}
					});

					DatePicker picker = datePickerDialog.getDatePicker();
					//表示可能期間を指定
					if(picker != null) {
						// The range runs from 1000 ms before now to 9999 days ahead, where
						// 86400000 ms is one day. A date in that range converts to a day count of
						// at most four digits, which is the length limit validate applies.
						picker.setMaxDate(System.currentTimeMillis() + 9999L * 86400000);
						picker.setMinDate(System.currentTimeMillis() - 1000);
					}
					datePickerDialog.setOnShowListener(new OnShowListener() {
						public void onShow(DialogInterface arg0) {
							// This is the picker captured from the enclosing click handler, the
							// same one the OK button reads from datePickerDialog. Both setDate
							// calls pass animate false and center true.
							android.widget.DatePicker mDatePicker = picker;
							{
								{
									//直前の選択状態を保存
									long defaultDate = mDatePicker.getCalendarView().getDate();
									//翌日を一度表示してから直前の選択状態を再設定する
									long date = defaultDate + 86400000;
									if(date < mDatePicker.getMaxDate()) {
										mDatePicker.getCalendarView().setDate(date, false, true);
									}
									mDatePicker.getCalendarView().setDate(defaultDate, false, true);
								}
							}
						}
					});
					datePickerDialog.show();
				}
			});
			// Same default-then-forced pattern as the count limit, using the expire flag keys.
			if("1".equals(properties.get("system_default_webpubexpireflg")))
				daysLimitRowCheck.setValue(true);
			if("1".equals(properties.get("system_publicexpire"))) {
				daysLimitRowCheck.setValue(true);
				daysLimitRowCheck.setCheckEnabled(false);
			}
			if(!"1".equals(properties.get("system_default_webpubexpireflg"))
					&& !"1".equals(properties.get("system_publicexpire"))) {
				daysLimitRowView.setVisibility(View.GONE);
			}
			// Fills the row with the date expiredays minus one days after now, so a default of 1
			// gives today and 7 gives the date six days ahead. The month is shifted up from
			// Calendar's zero-based value to match the text the picker writes.
			if(properties.containsKey("system_default_webpubexpiredays")) {
				if("1".equals(properties.get("system_default_webpubexpireflg"))) {
					String expiredays_s = (String) properties.get("system_default_webpubexpiredays");
					int expiredays = Integer.parseInt(expiredays_s);

					long nowDate = System.currentTimeMillis();
					Calendar cal = Calendar.getInstance();
					nowDate += ((long)86400000 * (expiredays - 1));
					cal.setTimeInMillis(nowDate);
					int month = cal.get(Calendar.MONTH) + 1;
					int day = cal.get(Calendar.DATE);

					daysLimitRowView.setValue(String.valueOf(cal.get(Calendar.YEAR)) + "/" +
							String.valueOf(month) + "/" +
							String.valueOf(day));
				}
			}
			passwordRowCheck.setTitle(R.string.password);
			passwordRowCheck.setContentBgMiddle();
			passwordRowCheck.setToggleTarget(passwordRow);
			passwordRow.setContentBgMiddle();

			// The password row is hidden whenever the default flag is off, even when the forced
			// flag then checks the box. The hidden flag removes both the check and the value row
			// whatever the other flags say.
			if("1".equals(properties.get("system_default_usewebpubpassword"))) {
				passwordRowCheck.setValue(true);
			} else {
				passwordRow.setVisibility(View.GONE);

			}
			if("1".equals(properties.get("system_usewebpubpassword"))) {
				passwordRowCheck.setValue(true);
				passwordRowCheck.setCheckEnabled(false);
			}
			if("1".equals(properties.get("system_webpubpassword_hidden"))) {
				passwordRowCheck.setVisibility(View.GONE);
				passwordRow.setVisibility(View.GONE);

			}
			invisibleRowCheck.setTitle(getString(R.string.invisible, getString(getInvisiblePrefix())));
			invisibleRowCheck.setContentBgMiddle();
			commentRow.setTitle(R.string.webpub_comment);
			SendMailAfterCheckRowCheck.setTitle(getString(R.string.send_mail_after, getString(getLimitPrefix())));
			address.setTitle(R.string.address);
			address.setContentBgMiddle();
			// Each address row receives this fragment. requestPermission takes one of these rows,
			// and onRequestPermissionsResult later calls back into it.
			address.setWebpubPrefFragment(this);
			address02.setWebpubPrefFragment(this);
			address03.setWebpubPrefFragment(this);
			address04.setWebpubPrefFragment(this);
			address05.setWebpubPrefFragment(this);
			address06.setWebpubPrefFragment(this);
			address07.setWebpubPrefFragment(this);
			address08.setWebpubPrefFragment(this);
			address09.setWebpubPrefFragment(this);
			address10.setWebpubPrefFragment(this);
			// bottom chooses whether the send-mail-after row is drawn as a middle or a bottom
			// segment, and it is cleared when the mail-auth section is hidden. addressEnable
			// starts true and is cleared whenever a row below the comment is shown or the
			// send-mail default is on, which turns the comment row into a middle segment.
			boolean bottom = true;
			boolean addressEnable = true;
			// The send-mail-after row appears only when "X-NG-Sendmail-Enable" maps to any
			// non-null value and the mode key ("um" or "wm") is present.
			if("upload".equals(getPublicMode())){
				if("1".equals(properties.get("system_default_deliveryfilenotvisible")))
					invisibleRowCheck.setValue(true);
				if("1".equals(properties.get("system_deliveryfilenotvisible"))) {
					invisibleRowCheck.setValue(true);
					invisibleRowCheck.setCheckEnabled(false);
				}
				Object system_sendmail = properties.get("X-NG-Sendmail-Enable");
				if(system_sendmail != null && properties.containsKey("um")){
					SendMailAfterCheckRowCheck.setVisibility(View.VISIBLE);
					addressEnable = false;
				}else{
					SendMailAfterCheckRowCheck.setVisibility(View.GONE);
				}
			}else {
				// Here the test is inverted: any value other than "0", including a missing key,
				// checks the box. For the forced key it also locks the box.
				if(!"0".equals(properties.get("system_default_webpubsubfoldernotvisible")))
					invisibleRowCheck.setValue(true);
				if(!"0".equals(properties.get("system_webpubsubfoldernotvisible"))) {
					invisibleRowCheck.setValue(true);
					invisibleRowCheck.setCheckEnabled(false);
				}
				Object system_sendmail = properties.get("X-NG-Sendmail-Enable");
				if(system_sendmail != null && properties.containsKey("wm")){
					SendMailAfterCheckRowCheck.setVisibility(View.VISIBLE);
					addressEnable = false;
				}else{
					SendMailAfterCheckRowCheck.setVisibility(View.GONE);
				}
			}

			// This branch tests for null, not for "upload". A null mode reads "wxu", "wx" and
			// "wxa", and every non-null mode reads "uxu", "ux" and "uxa".
			if(getPublicMode() == null){
				// Without "wxu" the whole mail-auth section is hidden and both checks are cleared.
				// startWebpubTask then sends mail auth off and anonymous on, and validate checks
				// no addresses.
				if(!properties.containsKey("wxu")){
					setVisibilityMailAuthItems(View.GONE);
					mailAuthRowCheck.setValue(false);
					sendELimitCheckView.setValue(false);
					bottom = false;
				}else{
					setVisibilityMailAuthItems(View.VISIBLE);
					if("1".equals(properties.get("system_default_public_mailauth_webpub_use"))){
						mailAuthRowCheck.setValue(true);
						mailAuthRowCheck.onCheckedChanged(null, true);
					}else{
						mailAuthRowCheck.setValue(false);
						mailAuthRowCheck.onCheckedChanged(null, false);
					}
					// When "wx" is present, mail auth is forced on and locked, overriding the
					// default applied just above.
					if(properties.containsKey("wx")){
						mailAuthRowCheck.setValue(true);
						mailAuthRowCheck.setCheckEnabled(false);
					}
					// With "wxa" the address-limit check is usable and starts from its default.
					// Without it, the check is hidden but set to true, which startWebpubTask turns
					// into mailauthAnonymous false.
					if(properties.containsKey("wxa")){
						sendELimitCheckView.setClickable(true);
						sendELimitCheckView.setEnabled(true);
						if("1".equals(properties.get("system_default_public_mailauth_webpub_onymous"))){
							sendELimitCheckView.setValue(true);
							sendELimitCheckView.onCheckedChanged(null, true);
						}else{
							sendELimitCheckView.setValue(false);
							sendELimitCheckView.onCheckedChanged(null, false);
						}
					}else{
						sendELimitCheckView.setValue(true);
						sendELimitCheckView.setVisibility(View.GONE);
					}
					// The mail-auth rows sit below the comment, so the comment is drawn as a
					// middle segment.
					addressEnable = false;
				}
			}else{
				// Mirror of the null-mode branch, using the "uxu", "ux" and "uxa" keys.
				if(!properties.containsKey("uxu")){
					setVisibilityMailAuthItems(View.GONE);
					mailAuthRowCheck.setValue(false);
					sendELimitCheckView.setValue(false);
					bottom = false;
				}else{
					setVisibilityMailAuthItems(View.VISIBLE);
					if("1".equals(properties.get("system_default_public_mailauth_webpub_use"))){
						mailAuthRowCheck.setValue(true);
						mailAuthRowCheck.onCheckedChanged(null, true);
					}else{
						mailAuthRowCheck.setValue(false);
						mailAuthRowCheck.onCheckedChanged(null, false);
					}
					if(properties.containsKey("ux")){
						mailAuthRowCheck.setValue(true);
						mailAuthRowCheck.setCheckEnabled(false);
					}
					if(properties.containsKey("uxa")){
						sendELimitCheckView.setClickable(true);
						sendELimitCheckView.setEnabled(true);
						if("1".equals(properties.get("system_default_public_mailauth_webpub_onymous"))){
							sendELimitCheckView.setValue(true);
							sendELimitCheckView.onCheckedChanged(null, true);
						}else{
							sendELimitCheckView.setValue(false);
							sendELimitCheckView.onCheckedChanged(null, false);
						}
					}else{
						sendELimitCheckView.setValue(true);
						sendELimitCheckView.setVisibility(View.GONE);
					}
					addressEnable = false;
				}
			}
			if(bottom){
				SendMailAfterCheckRowCheck.setContentBgMiddle();
			}else{
				SendMailAfterCheckRowCheck.setContentBgBottom();
			}

			// The send-mail default both checks the row and stops the comment from being the last
			// segment. The forced key only locks the check; it does not set it.
			if("1".equals(properties.get("system_default_sendmailafterdownload"))) {
				SendMailAfterCheckRowCheck.setValue(true);
				addressEnable = false;
			}
			if("1".equals(properties.get("system_sendmailafterdownload")))
				SendMailAfterCheckRowCheck.setCheckEnabled(false);

			if(addressEnable){
				commentRow.setContentBgBottom();
			}else{
				commentRow.setContentBgMiddle();
			}

			// A path that does not end in "/" hides the display check, but startWebpubTask still
			// reads and sends that check's value.
			if(!getPath().endsWith("/")) invisibleRowCheck.setVisibility(View.GONE);
			// Making the contents visible here is what lets initFragmentMenu enable the publish
			// item right after.
			findViewById(R.id.contents).setVisibility(View.VISIBLE);
		}
		// This runs even when the view or properties is missing. In that case publish stays
		// disabled unless the contents are already visible.
		initFragmentMenu();
	}

	/**
	 * Rebuilds the form after recreation. Layout, titles and listeners match initViews, but check
	 * states come from the saved Bundle instead of the "system_default_..." keys, while forced
	 * "system_..." keys still check and lock their boxes. Of the texts, only expiry and password
	 * are written back here.
	 */
	private void restoreViews(Bundle savedInstanceState) {
		if (rootView != null && properties != null) {
			PreferenceTextView nameRow = (PreferenceTextView)findViewById(R.id.name_preference);
			PreferenceInputCheckView countLimitRowCheck = (PreferenceInputCheckView)findViewById(R.id.count_limit_check_preference);
			PreferenceLeftInputTextView countLimitRow = (PreferenceLeftInputTextView)findViewById(R.id.count_limit_preference);
			PreferenceInputCheckView daysLimitRowCheck = (PreferenceInputCheckView)findViewById(R.id.days_limit_check_preference);
			PreferenceLeftInputTextView daysLimitRowView = (PreferenceLeftInputTextView)findViewById(R.id.days_limit_preference);
			final EditText daysLimitViewRow = (EditText)daysLimitRowView.findViewById(R.id.row_value);
			PreferenceInputCheckView passwordRowCheck = (PreferenceInputCheckView)findViewById(R.id.password_check_preference);
			PreferenceInputPasswordView passwordRow = (PreferenceInputPasswordView)findViewById(R.id.password_preference);
			PreferenceInputCheckView invisibleRowCheck = (PreferenceInputCheckView)findViewById(R.id.display_check_preference);
			PreferenceInputTextView commentRow = (PreferenceInputTextView)findViewById(R.id.comment_preference);
			PreferenceInputCheckView SendMailAfterCheckRowCheck = (PreferenceInputCheckView)findViewById(R.id.send_mail_after_check_preference);
			PreferenceInputAddressView address = (PreferenceInputAddressView)findViewById(R.id.address_preference);
			PreferenceInputCheckView sendELimitCheckView = (PreferenceInputCheckView)findViewById(R.id.send_e_mail_address_limit_check_preference);
			PreferenceInputCheckView mailAuthRowCheck = (PreferenceInputCheckView)findViewById(R.id.mail_auth_check_preference);

			countLimitRowCheck.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus) {
						InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			});
			daysLimitRowCheck.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus) {
						InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			});
			passwordRowCheck.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus) {
						InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			});
			invisibleRowCheck.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus) {
						InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			});
			SendMailAfterCheckRowCheck.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus) {
						InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			});
			sendELimitCheckView.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus) {
						InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			});
			mailAuthRowCheck.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus) {
						InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			});

			nameRow.setTitle(R.string.name);
			nameRow.setValue(PathUtils.getResourceName(getPath()));
			countLimitRowCheck.setTitle(getString(R.string.count_limit, getString(getLimitPrefix())));
			countLimitRowCheck.setContentBgTop();
			countLimitRowCheck.setToggleTarget(countLimitRow);
			countLimitRow.setTitle(R.string.times);
			countLimitRow.setContentBgMiddle();
			// The saved check state replaces the default flag, so a box the user unchecked stays
			// unchecked. The forced key still wins.
			boolean countLimitRowCheckValue = savedInstanceState.getBoolean("saved_count_limit_check");
			if(countLimitRowCheckValue){
				countLimitRowCheck.setValue(true);
			}
			if("1".equals(properties.get("system_deleteafterdownload"))){
				countLimitRowCheck.setValue(true);
				countLimitRowCheck.setCheckEnabled(false);
			}
			if(!countLimitRowCheckValue
					&& !"1".equals(properties.get("system_deleteafterdownload"))){
				countLimitRow.setVisibility(View.GONE);
			}
			daysLimitRowCheck.setTitle(getString(R.string.expire_days, getString(getLimitPrefix())));
			daysLimitRowCheck.setContentBgMiddle();
			daysLimitRowCheck.setToggleTarget(daysLimitRowView);
			daysLimitRowView.setContentBgMiddle();
			daysLimitViewRow.setFocusableInTouchMode(false);
			daysLimitViewRow.setLongClickable(false);
			daysLimitViewRow.setTextIsSelectable(false);
			//日付の反映はOKボタン側で行う
			OnDateSetListener  TimeSetListener = new OnDateSetListener()   {
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)   {
				}
			};
			// Same date picker behavior as in initViews: it opens at tomorrow or at the row's
			// parsed text, is limited to 9999 days ahead, and writes the date on OK.
			daysLimitViewRow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Calendar now = Calendar.getInstance();
					int year = now.get(Calendar.YEAR);
					int month = now.get(Calendar.MONTH);
					int day = now.get(Calendar.DAY_OF_MONTH) + 1;
					String value = daysLimitRowView.getValue();
					if(value != null && !value.equals("")) {
						//年月日をセットするためにパースする
						String[] dates = value.split("/");
						if(dates.length == 3) {
							year = Integer.parseInt(dates[0]);
							month = Integer.parseInt(dates[1]) - 1;
							day = Integer.parseInt(dates[2]);
						}
					}
					datePickerDialog=new DatePickerDialog(getActivity(), TimeSetListener, year, month, day);
					datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE,"OK", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
							DatePicker picker = datePickerDialog.getDatePicker();
							int year  = picker.getYear();
							int month = picker.getMonth();
							int day   = picker.getDayOfMonth();
							String value = String.valueOf(year) + "/" + String.valueOf(month + 1) + "/" + String.valueOf(day);
							//期間をセット
							daysLimitRowView.setValue(value);
							dialog.dismiss();
						}
					});

					DatePicker picker = datePickerDialog.getDatePicker();
					//表示可能期間を指定
					if(picker != null) {
						picker.setMaxDate(System.currentTimeMillis() + 9999L * 86400000);
						picker.setMinDate(System.currentTimeMillis() - 1000);
					}
					datePickerDialog.setOnShowListener(new OnShowListener() {
						public void onShow(DialogInterface arg0) {
							android.widget.DatePicker mDatePicker = picker;
							{
								{
									//直前の選択状態を保存
									long defaultDate = mDatePicker.getCalendarView().getDate();
									//翌日を一度表示してから直前の選択状態を再設定する
									long date = defaultDate + 86400000;
									if(date < mDatePicker.getMaxDate()) {
										mDatePicker.getCalendarView().setDate(date, false, true);
									}
									mDatePicker.getCalendarView().setDate(defaultDate, false, true);
								}
							}
						}
					});
					datePickerDialog.show();
				}
			});
			// The saved expiry text is restored only when its box was checked. That text is
			// already a date string, not a day count, because onSaveInstanceState stored the row's
			// displayed value.
			boolean daysLimitRowCheckValue = savedInstanceState.getBoolean("saved_days_limit_check");
			if(daysLimitRowCheckValue){
				daysLimitRowCheck.setValue(true);
				daysLimitViewRow.setText(savedInstanceState.getString("saved_days_limit", ""));
			}
			if("1".equals(properties.get("system_publicexpire"))){
				daysLimitRowCheck.setValue(true);
				daysLimitRowCheck.setCheckEnabled(false);
			}
			if(!daysLimitRowCheckValue
					&& !"1".equals(properties.get("system_publicexpire"))){
				daysLimitRowView.setVisibility(View.GONE);
			}
			passwordRowCheck.setTitle(R.string.password);
			passwordRowCheck.setContentBgMiddle();
			passwordRowCheck.setToggleTarget(passwordRow);
			passwordRow.setContentBgMiddle();
			// The password text comes back only for a checked box. When the box was unchecked, the
			// row is hidden even if the forced key checks the box afterwards.
			if(savedInstanceState.getBoolean("saved_password_check")){
				passwordRowCheck.setValue(true);
				passwordRow.setValue(savedInstanceState.getString("saved_password", ""));
			}else {
				passwordRow.setVisibility(View.GONE);

			}
			if("1".equals(properties.get("system_usewebpubpassword"))){
				passwordRowCheck.setValue(true);
				passwordRowCheck.setCheckEnabled(false);
			}
			if("1".equals(properties.get("system_webpubpassword_hidden"))){
				passwordRowCheck.setVisibility(View.GONE);
				passwordRow.setVisibility(View.GONE);

			}
			invisibleRowCheck.setTitle(getString(R.string.invisible, getString(getInvisiblePrefix())));
			invisibleRowCheck.setContentBgMiddle();
			commentRow.setTitle(R.string.webpub_comment);
			SendMailAfterCheckRowCheck.setTitle(getString(R.string.send_mail_after, getString(getLimitPrefix())));
			// The saved display check is applied before the mode branch, where a forced key can
			// still lock it on. Unlike initViews, there is no default-key step for it.
			boolean invisibleRowCheckValue = savedInstanceState.getBoolean("saved_display_check");
			if(invisibleRowCheckValue) invisibleRowCheck.setValue(true);
			address.setTitle(R.string.address);
			address.setContentBgMiddle();
			address.setWebpubPrefFragment(this);
			((PreferenceInputAddressView)findViewById(R.id.address_preference02)).setWebpubPrefFragment(this);
			((PreferenceInputAddressView)findViewById(R.id.address_preference03)).setWebpubPrefFragment(this);
			((PreferenceInputAddressView)findViewById(R.id.address_preference04)).setWebpubPrefFragment(this);
			((PreferenceInputAddressView)findViewById(R.id.address_preference05)).setWebpubPrefFragment(this);
			((PreferenceInputAddressView)findViewById(R.id.address_preference06)).setWebpubPrefFragment(this);
			((PreferenceInputAddressView)findViewById(R.id.address_preference07)).setWebpubPrefFragment(this);
			((PreferenceInputAddressView)findViewById(R.id.address_preference08)).setWebpubPrefFragment(this);
			((PreferenceInputAddressView)findViewById(R.id.address_preference09)).setWebpubPrefFragment(this);
			((PreferenceInputAddressView)findViewById(R.id.address_preference10)).setWebpubPrefFragment(this);
			boolean bottom = true;
			boolean addressEnable = true;
			if("upload".equals(getPublicMode())){
				if("1".equals(properties.get("system_deliveryfilenotvisible"))) {
					invisibleRowCheck.setValue(true);
					invisibleRowCheck.setCheckEnabled(false);
				}
				Object system_sendmail = properties.get("X-NG-Sendmail-Enable");
				if(system_sendmail != null && properties.containsKey("um")){
					SendMailAfterCheckRowCheck.setVisibility(View.VISIBLE);
					addressEnable = false;
				}else{
					SendMailAfterCheckRowCheck.setVisibility(View.GONE);
				}
			}else {
				if(!"0".equals(properties.get("system_webpubsubfoldernotvisible"))) {
					invisibleRowCheck.setValue(true);
					invisibleRowCheck.setCheckEnabled(false);
				}
				Object system_sendmail = properties.get("X-NG-Sendmail-Enable");
				if(system_sendmail != null && properties.containsKey("wm")){
					SendMailAfterCheckRowCheck.setVisibility(View.VISIBLE);
					addressEnable = false;
				}else{
					SendMailAfterCheckRowCheck.setVisibility(View.GONE);
				}
			}

			if(getPublicMode() == null){
				if(!properties.containsKey("wxu")){
					setVisibilityMailAuthItems(View.GONE);
					mailAuthRowCheck.setValue(false);
					sendELimitCheckView.setValue(false);
					bottom = false;
				}else{
					// Unlike setVisibilityMailAuthItems, this also sets addMailaddressCount from
					// which saved addresses are non-empty, and it hides the rows above that count.
					restoreVisibilityMailAuthItems(View.VISIBLE, savedInstanceState);
					// The saved mail-auth and address-limit states replace the
					// "system_default_public_mailauth_..." values that initViews uses.
					if(savedInstanceState.getBoolean("saved_mail_auth_check")){
						mailAuthRowCheck.setValue(true);
						mailAuthRowCheck.onCheckedChanged(null, true);
					}else{
						mailAuthRowCheck.setValue(false);
						mailAuthRowCheck.onCheckedChanged(null, false);
					}
					if(properties.containsKey("wx")){
						mailAuthRowCheck.setValue(true);
						mailAuthRowCheck.setCheckEnabled(false);
					}
					if(properties.containsKey("wxa")){
						sendELimitCheckView.setClickable(true);
						sendELimitCheckView.setEnabled(true);
						if(savedInstanceState.getBoolean("saved_send_e_mail_address_limit_check")){
							sendELimitCheckView.setValue(true);
							sendELimitCheckView.onCheckedChanged(null, true);
						}else{
							sendELimitCheckView.setValue(false);
							sendELimitCheckView.onCheckedChanged(null, false);
						}
					}else{
						sendELimitCheckView.setValue(true);
						sendELimitCheckView.setVisibility(View.GONE);
					}
					addressEnable = false;
				}
			}else{
				if(!properties.containsKey("uxu")){
					setVisibilityMailAuthItems(View.GONE);
					mailAuthRowCheck.setValue(false);
					sendELimitCheckView.setValue(false);
					bottom = false;
				}else{
					restoreVisibilityMailAuthItems(View.VISIBLE, savedInstanceState);
					if(savedInstanceState.getBoolean("saved_mail_auth_check")){
						mailAuthRowCheck.setValue(true);
						mailAuthRowCheck.onCheckedChanged(null, true);
					}else{
						mailAuthRowCheck.setValue(false);
						mailAuthRowCheck.onCheckedChanged(null, false);
					}
					if(properties.containsKey("ux")){
						mailAuthRowCheck.setValue(true);
						mailAuthRowCheck.setCheckEnabled(false);
					}
					if(properties.containsKey("uxa")){
						sendELimitCheckView.setClickable(true);
						sendELimitCheckView.setEnabled(true);
						if(savedInstanceState.getBoolean("saved_send_e_mail_address_limit_check")){
							sendELimitCheckView.setValue(true);
							sendELimitCheckView.onCheckedChanged(null, true);
						}else{
							sendELimitCheckView.setValue(false);
							sendELimitCheckView.onCheckedChanged(null, false);
						}
					}else{
						sendELimitCheckView.setValue(true);
						sendELimitCheckView.setVisibility(View.GONE);
					}
					addressEnable = false;
				}
			}
			if(bottom){
				SendMailAfterCheckRowCheck.setContentBgMiddle();
			}else{
				SendMailAfterCheckRowCheck.setContentBgBottom();
			}

			if(savedInstanceState.getBoolean("saved_send_mail_after_check")) {
				SendMailAfterCheckRowCheck.setValue(true);
				addressEnable = false;
			}
			if("1".equals(properties.get("system_sendmailafterdownload"))) SendMailAfterCheckRowCheck.setCheckEnabled(false);

			if(addressEnable){
				commentRow.setContentBgBottom();
			}else{
				commentRow.setContentBgMiddle();
			}

			if(!getPath().endsWith("/")) invisibleRowCheck.setVisibility(View.GONE);
			findViewById(R.id.contents).setVisibility(View.VISIBLE);
		}
		initFragmentMenu();
	}

	/**
	 * Sets up the mail-auth block for a fresh form. All ten address rows get titles and
	 * backgrounds, and only the first follows visibility, while rows 02 to 10 are always left
	 * GONE. The add view's click listener is set again on each call and captures these row
	 * references. addMailaddressCount is not reset here.
	 */
	private void setVisibilityMailAuthItems(final int visibility) {
		final PreferenceInputAddressView address02 = (PreferenceInputAddressView)findViewById(R.id.address_preference02);
		final PreferenceInputAddressView address03 = (PreferenceInputAddressView)findViewById(R.id.address_preference03);
		final PreferenceInputAddressView address04 = (PreferenceInputAddressView)findViewById(R.id.address_preference04);
		final PreferenceInputAddressView address05 = (PreferenceInputAddressView)findViewById(R.id.address_preference05);
		final PreferenceInputAddressView address06 = (PreferenceInputAddressView)findViewById(R.id.address_preference06);
		final PreferenceInputAddressView address07 = (PreferenceInputAddressView)findViewById(R.id.address_preference07);
		final PreferenceInputAddressView address08 = (PreferenceInputAddressView)findViewById(R.id.address_preference08);
		final PreferenceInputAddressView address09 = (PreferenceInputAddressView)findViewById(R.id.address_preference09);
		final PreferenceInputAddressView address10 = (PreferenceInputAddressView)findViewById(R.id.address_preference10);
		final PreferenceInputAddressView address = (PreferenceInputAddressView)findViewById(R.id.address_preference);
		final PreferenceInputCheckView mailAuthRowCheck = (PreferenceInputCheckView)findViewById(R.id.mail_auth_check_preference);
		final View mailAuthArea = findViewById(R.id.mail_auth_area);
		final PreferenceInputCheckView sendELimitCheckView = (PreferenceInputCheckView)findViewById(R.id.send_e_mail_address_limit_check_preference);
		final View mailAddressArea = findViewById(R.id.mail_address_area);
		final View add_mailaddressView = findViewById(R.id.add_mailaddress_view);
		address.setTitle(R.string.mailaddress1);
		address.setContentBgMiddle();
		address.setVisibility(visibility);
		address02.setTitle(R.string.mailaddress2);
		address02.setContentBgMiddle();
		address02.setVisibility(View.GONE);
		address03.setTitle(R.string.mailaddress3);
		address03.setContentBgMiddle();
		address03.setVisibility(View.GONE);
		address04.setTitle(R.string.mailaddress4);
		address04.setContentBgMiddle();
		address04.setVisibility(View.GONE);
		address05.setTitle(R.string.mailaddress5);
		address05.setContentBgMiddle();
		address05.setVisibility(View.GONE);
		address06.setTitle(R.string.mailaddress6);
		address06.setContentBgMiddle();
		address06.setVisibility(View.GONE);
		address07.setTitle(R.string.mailaddress7);
		address07.setContentBgMiddle();
		address07.setVisibility(View.GONE);
		address08.setTitle(R.string.mailaddress8);
		address08.setContentBgMiddle();
		address08.setVisibility(View.GONE);
		address09.setTitle(R.string.mailaddress9);
		address09.setContentBgMiddle();
		address09.setVisibility(View.GONE);
		address10.setTitle(R.string.mailaddress10);
		address10.setContentBgMiddle();
		address10.setVisibility(View.GONE);
		// Row 10 closes the group, so its middle background is replaced by the bottom one.
		address10.setContentBgBottom();
		mailAuthRowCheck.setTitle(R.string.mailauth);
		mailAuthRowCheck.setToggleTarget(mailAuthArea);
		mailAuthRowCheck.setCheckedBgType(3);
		mailAuthRowCheck.setUncheckedBgType(4);
		mailAuthRowCheck.setVisibility(visibility);
		sendELimitCheckView.setTitle(R.string.mailadresslimit);
		sendELimitCheckView.setToggleTarget(mailAddressArea);
		sendELimitCheckView.setCheckedBgType(3);
		sendELimitCheckView.setUncheckedBgType(4);
		sendELimitCheckView.setVisibility(visibility);

		add_mailaddressView.setVisibility(visibility);
		add_mailaddressView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trace from the starting count of 1: the first tap makes 2 and shows row 02, and
				// the ninth tap makes 10, shows row 10 and hides the add view, so no further taps
				// arrive.
				addMailaddressCount++;
				if(addMailaddressCount == 2) {
					address02.setVisibility(View.VISIBLE);
				} else if(addMailaddressCount == 3) {
					address03.setVisibility(View.VISIBLE);
				} else if(addMailaddressCount == 4) {
					address04.setVisibility(View.VISIBLE);
				} else if(addMailaddressCount == 5) {
					address05.setVisibility(View.VISIBLE);
				} else if(addMailaddressCount == 6) {
					address06.setVisibility(View.VISIBLE);
				} else if(addMailaddressCount == 7) {
					address07.setVisibility(View.VISIBLE);
				} else if(addMailaddressCount == 8) {
					address08.setVisibility(View.VISIBLE);
				} else if(addMailaddressCount == 9) {
					address09.setVisibility(View.VISIBLE);
				} else if(addMailaddressCount == 10) {
					address10.setVisibility(View.VISIBLE);
					add_mailaddressView.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Counterpart of setVisibilityMailAuthItems for recreation. addMailaddressCount becomes the
	 * number of the highest saved non-empty address among 02 to 10, rows above that count are
	 * hidden, and the add view is hidden when row 10 had text. Example: saved text only in 02 and
	 * 04 gives a count of 4, so rows 05 to 10 are hidden and the next tap shows row 05.
	 */
	private void restoreVisibilityMailAuthItems(final int visibility, Bundle savedInstanceState) {
		final PreferenceInputAddressView address02 = (PreferenceInputAddressView)findViewById(R.id.address_preference02);
		final PreferenceInputAddressView address03 = (PreferenceInputAddressView)findViewById(R.id.address_preference03);
		final PreferenceInputAddressView address04 = (PreferenceInputAddressView)findViewById(R.id.address_preference04);
		final PreferenceInputAddressView address05 = (PreferenceInputAddressView)findViewById(R.id.address_preference05);
		final PreferenceInputAddressView address06 = (PreferenceInputAddressView)findViewById(R.id.address_preference06);
		final PreferenceInputAddressView address07 = (PreferenceInputAddressView)findViewById(R.id.address_preference07);
		final PreferenceInputAddressView address08 = (PreferenceInputAddressView)findViewById(R.id.address_preference08);
		final PreferenceInputAddressView address09 = (PreferenceInputAddressView)findViewById(R.id.address_preference09);
		final PreferenceInputAddressView address10 = (PreferenceInputAddressView)findViewById(R.id.address_preference10);
		final PreferenceInputAddressView address = (PreferenceInputAddressView)findViewById(R.id.address_preference);
		final PreferenceInputCheckView mailAuthRowCheck = (PreferenceInputCheckView)findViewById(R.id.mail_auth_check_preference);
		final View mailAuthArea = findViewById(R.id.mail_auth_area);
		final PreferenceInputCheckView sendELimitCheckView = (PreferenceInputCheckView)findViewById(R.id.send_e_mail_address_limit_check_preference);
		final View mailAddressArea = findViewById(R.id.mail_address_area);
		final View add_mailaddressView = findViewById(R.id.add_mailaddress_view);
		add_mailaddressView.setVisibility(visibility);
		address.setTitle(R.string.mailaddress1);
		address.setContentBgMiddle();
		address.setVisibility(visibility);
		address02.setTitle(R.string.mailaddress2);
		address02.setContentBgMiddle();
		// Bundle.getString with a default returns "" for a missing or null entry, so equals is
		// never called on null.
		if(!savedInstanceState.getString("saved_address02", "").equals("")) addMailaddressCount = 2;

		address03.setTitle(R.string.mailaddress3);
		address03.setContentBgMiddle();
		if(!savedInstanceState.getString("saved_address03", "").equals("")) addMailaddressCount = 3;

		address04.setTitle(R.string.mailaddress4);
		address04.setContentBgMiddle();
		if(!savedInstanceState.getString("saved_address04", "").equals("")) addMailaddressCount = 4;

		address05.setTitle(R.string.mailaddress5);
		address05.setContentBgMiddle();
		if(!savedInstanceState.getString("saved_address05", "").equals("")) { 
			address05.setVisibility(View.VISIBLE);
			addMailaddressCount = 5;
		}
		address06.setTitle(R.string.mailaddress6);
		address06.setContentBgMiddle();
		if(!savedInstanceState.getString("saved_address06", "").equals("")) addMailaddressCount = 6;

		address07.setTitle(R.string.mailaddress7);
		address07.setContentBgMiddle();
		if(!savedInstanceState.getString("saved_address07", "").equals("")) addMailaddressCount = 7;

		address08.setTitle(R.string.mailaddress8);
		address08.setContentBgMiddle();
		if(!savedInstanceState.getString("saved_address08", "").equals("")) addMailaddressCount = 8;

		address09.setTitle(R.string.mailaddress9);
		address09.setContentBgMiddle();
		if(!savedInstanceState.getString("saved_address09", "").equals("")) addMailaddressCount = 9;

		address10.setTitle(R.string.mailaddress10);
		address10.setContentBgMiddle();
		if(!savedInstanceState.getString("saved_address10", "").equals("")) {
			addMailaddressCount = 10;
			add_mailaddressView.setVisibility(View.GONE);
		}
		address10.setContentBgBottom();

		// These tests hide each row numbered above the count. For example, a count of 1 hides
		// every row from 02 to 10, and a count of 10 hides none.
		if(addMailaddressCount <= 9) address10.setVisibility(View.GONE);
		if(addMailaddressCount <= 8) address09.setVisibility(View.GONE);
		if(addMailaddressCount <= 7) address08.setVisibility(View.GONE);
		if(addMailaddressCount <= 6) address07.setVisibility(View.GONE);
		if(addMailaddressCount <= 5) address06.setVisibility(View.GONE);
		if(addMailaddressCount <= 4) address05.setVisibility(View.GONE);
		if(addMailaddressCount <= 3) address04.setVisibility(View.GONE);
		if(addMailaddressCount <= 2) address03.setVisibility(View.GONE);
		if(addMailaddressCount <= 1) address02.setVisibility(View.GONE);

		mailAuthRowCheck.setTitle(R.string.mailauth);
		mailAuthRowCheck.setToggleTarget(mailAuthArea);
		mailAuthRowCheck.setCheckedBgType(3);
		mailAuthRowCheck.setUncheckedBgType(4);
		mailAuthRowCheck.setVisibility(visibility);
		sendELimitCheckView.setTitle(R.string.mailadresslimit);
		sendELimitCheckView.setToggleTarget(mailAddressArea);
		sendELimitCheckView.setCheckedBgType(3);
		sendELimitCheckView.setUncheckedBgType(4);
		sendELimitCheckView.setVisibility(visibility);

		// Same reveal sequence as in setVisibilityMailAuthItems, continuing from the restored
		// count.
		add_mailaddressView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addMailaddressCount++;
				if(addMailaddressCount == 2) {
					address02.setVisibility(View.VISIBLE);
				} else if(addMailaddressCount == 3) {
					address03.setVisibility(View.VISIBLE);
				} else if(addMailaddressCount == 4) {
					address04.setVisibility(View.VISIBLE);
				} else if(addMailaddressCount == 5) {
					address05.setVisibility(View.VISIBLE);
				} else if(addMailaddressCount == 6) {
					address06.setVisibility(View.VISIBLE);
				} else if(addMailaddressCount == 7) {
					address07.setVisibility(View.VISIBLE);
				} else if(addMailaddressCount == 8) {
					address08.setVisibility(View.VISIBLE);
				} else if(addMailaddressCount == 9) {
					address09.setVisibility(View.VISIBLE);
				} else if(addMailaddressCount == 10) {
					address10.setVisibility(View.VISIBLE);
					add_mailaddressView.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * 入力値のバリデートを行う
	 * @param countLimitRowCheckValue
	 * @param countLimitRowValue
	 * @param daysLimitRowCheckValue
	 * @param daysLimitRowValue
	 * @param passwordRowCheckValue
	 * @param passwordRowValue
	 * @param mailAuthRowCheckValue
	 * @param addresses
	 * @return エラーメッセージ リソースID(エラーが無い場合は0)
	 */
	public int validate(
			boolean countLimitRowCheckValue, String countLimitRowValue,
			boolean daysLimitRowCheckValue, String daysLimitRowValue,
			boolean passwordRowCheckValue, String passwordRowValue,
			boolean mailAuthRowCheckValue, List<String> addresses) {
		// rtnCode starts as the numeric error, so an exception in the count block reports that
		// error. Each later block runs only while no error is set, so the first failure is the one
		// returned, and 0 comes back when every checked option passes.
		int rtnCode = R.string.is_numeral;

		// The count must pass StringUtils.isNumber, have at most four characters and be at least
		// 1. When "system_deleteafterdownload" is "1", it also may not exceed the
		// "system_default_deleteafterdownload" value. Example: with a forced maximum of 5, "7"
		// returns the at-most code and "0" returns the at-least code.
		if(countLimitRowCheckValue) {
			try{
				//ダウンロード回数
				if(!StringUtils.isNumber(countLimitRowValue)) return R.string.is_numeral;
				else if(countLimitRowValue.length() > 4) return R.string.set_count_limit_at_most_n_times;
				else{
					int value = Integer.parseInt(countLimitRowValue);
					if(value < 1) {
						return R.string.set_count_limit_at_least_1_time;
					}
					if("1".equals(properties.get("system_deleteafterdownload"))) {
						//強制ONの場合
						int monalyName = Integer.parseInt((String)properties.get("system_default_deleteafterdownload"));
						if(value > monalyName) {
							//システムで設定された値より大きい場合はエラー
							return R.string.set_count_limit_at_most_n_times;
						}
					}
					rtnCode = 0;
				}
			}catch(Exception e){
				// A missing or non-numeric system maximum makes parseInt throw, and the catch then
				// returns is_numeral.
				return rtnCode;
			}
		} else {
			// An unchecked count box passes without the text being looked at.
			rtnCode = 0;
		}

		// daysLimitRowValue is the day count computed by startWebpubTask. It must be numeric,
		// "expire" must give a limit of at least 1 through StringUtils.getExpireDaysLimit, the
		// text may have at most four characters, and the value may not exceed that limit. When
		// expiry is forced, it may not exceed the smaller of that limit and the system default
		// days. Example: with limit 30 and forced default 14, 20 fails and 14 passes.
		if(rtnCode == 0 && daysLimitRowCheckValue) {
			try{
				//有効期限(日)
				int value = 0;
				if(!StringUtils.isNumber(daysLimitRowValue)) return R.string.publication_expire_is_invalid;
				int expireLimit = StringUtils.getExpireDaysLimit((String)properties.get("expire"));
				if(expireLimit < 1) return R.string.publication_expire_cannot_be_set_up;
				else if(daysLimitRowValue.length() > 4) return R.string.publication_expire_is_set_to_n_day_or_less;

				value = Integer.parseInt(daysLimitRowValue);

				// A negative count is rejected, but 0 is accepted.
				if(value < 0) {
					return R.string.publication_expire_is_set_to_one_day_or_more;
				} else if("1".equals(properties.get("system_publicexpire"))) {
					//有効期限固定の場合
					int monalyPeriod = Integer.parseInt((String)properties.get("system_default_webpubexpiredays"));
					if(value > Math.min(monalyPeriod, expireLimit)) {
						//システムで設定された値より大きい場合はエラー
						return R.string.publication_expire_is_set_to_n_day_or_less;
					}
				} else {
					//有効期限固定ではない場合
					if(value > expireLimit) {
						//PROPERTYで設定されている期間より大きい場合はエラー
						return R.string.publication_expire_is_set_to_n_day_or_less;
					}
				}
			}catch(Exception e){
				// Unlike the count block, an exception here is stored rather than returned. The
				// non-zero code still skips the password and address checks.
				rtnCode = R.string.publication_expire_is_set_to_n_day_or_less;
			}
		}

		// RegExpUtils decides the password rules, and its result is used as the code: 0 means the
		// password passes.
		if(rtnCode == 0 && passwordRowCheckValue) {
			//パスワード
			rtnCode = RegExpUtils.validateWebPubPassword(passwordRowValue);
		}
		// Addresses are checked only when mail auth is on and not anonymous, as startWebpubTask
		// passes it. An empty list fails with input_mail_address. Otherwise the first address with
		// a non-zero code stops the loop, and that code is returned.
		if(rtnCode == 0 && mailAuthRowCheckValue) {
			//認証許可アドレス
			if(addresses.size() == 0) {
				rtnCode = R.string.input_mail_address;
			} else {
				for (String address : addresses) {
					rtnCode = RegExpUtils.validateWebPubMailAddress(address);
					if(rtnCode != 0) break;
				}
			}
		}
		return rtnCode;
	}

	/**
	 * メッセージを返す
	 * @param rtnCode
	 * @return メッセージ
	 */
	protected String getMessage(int rtnCode) {
		// Maps an error resource to display text, filling in format arguments for the codes that
		// need them. Any other code gets the plain string.
		String message = null;
		if(rtnCode == R.string.set_count_limit_at_least_1_time) {
			//ダウンロード回数 1～
			message = getString(rtnCode, getString(R.string.count_limit, getString(getLimitPrefix())));
		} else if(rtnCode == R.string.set_count_limit_at_most_n_times) {
			//ダウンロード回数 1～最大値
			String maxDownloadCunt_s = (String)properties.get("system_default_deleteafterdownload");
			// The maximum shown is the system default count, treated as unlimited when it is
			// missing or 0, then capped at 9999 to match the four-digit input limit. Example: "0"
			// shows 9999 and "50" shows 50.
			int maxDownloadCunt = Integer.MAX_VALUE;
			if(maxDownloadCunt_s != null) {
				int t = Integer.parseInt(maxDownloadCunt_s);
				if(t != 0) maxDownloadCunt = t;
			}
			maxDownloadCunt = Math.min(maxDownloadCunt, 9999);
			message = getString(rtnCode, getString(R.string.count_limit, getString(getLimitPrefix())), maxDownloadCunt);
		} else if(rtnCode == R.string.publication_expire_is_set_to_n_day_or_less) {
			//有効期限 最大値以下
			String limitDaysMax_s = (String)properties.get("system_default_webpubexpiredays");
			// Days use the same scheme and are also capped by the "expire" limit. With system days
			// 14 and an expire limit of 30 the message shows 14; with "0" it shows min(30, 9999) =
			// 30.
			int limitDaysMax = Integer.MAX_VALUE;
			if(limitDaysMax_s != null) {
				int t = Integer.parseInt(limitDaysMax_s);
				if(t != 0) limitDaysMax = t;
			}
			int expireLimit = StringUtils.getExpireDaysLimit((String)properties.get("expire"));
			limitDaysMax = Math.min(Math.min(limitDaysMax, expireLimit), 9999);
			message = getString(rtnCode, limitDaysMax);
		} else if(rtnCode == R.string.publication_expire_cannot_be_set_up) {
			//有効期限 Expireが0の場合設定不可
			message = getString(rtnCode);
		} else if(rtnCode == R.string.is_numeral) {
			//数値
			message = getString(rtnCode, getString(R.string.count_limit, getString(getLimitPrefix())));
		} else {
			message = getString(rtnCode);
		}
		return message;
	}

	/**
	 * Webpub実行
	 */
	public void startWebpubTask() {
		// Reads every widget, turns the expiry date into a day count, gathers the non-empty
		// addresses and validates them. It then either shows the error text or starts WebpubTask,
		// with publish disabled until onTaskFinished(String) enables it again. Nothing happens
		// when there is no view.
		if(rootView == null) return;
		PreferenceInputCheckView countLimitRowCheck = (PreferenceInputCheckView)findViewById(R.id.count_limit_check_preference);
		PreferenceLeftInputTextView countLimitRow = (PreferenceLeftInputTextView)findViewById(R.id.count_limit_preference);
		final PreferenceInputCheckView daysLimitRowCheck = (PreferenceInputCheckView)findViewById(R.id.days_limit_check_preference);
		final PreferenceLeftInputTextView daysLimitRowView = (PreferenceLeftInputTextView)findViewById(R.id.days_limit_preference);
		PreferenceInputCheckView passwordRowCheck = (PreferenceInputCheckView)findViewById(R.id.password_check_preference);
		PreferenceInputPasswordView passwordRow = (PreferenceInputPasswordView)findViewById(R.id.password_preference);
		PreferenceInputCheckView invisibleRowCheck = (PreferenceInputCheckView)findViewById(R.id.display_check_preference);
		PreferenceInputTextView commentRow = (PreferenceInputTextView)findViewById(R.id.comment_preference);
		PreferenceInputCheckView SendMailAfterCheckRowCheck = (PreferenceInputCheckView)findViewById(R.id.send_mail_after_check_preference);
		PreferenceInputAddressView address02 = (PreferenceInputAddressView)findViewById(R.id.address_preference02);
		PreferenceInputAddressView address03 = (PreferenceInputAddressView)findViewById(R.id.address_preference03);
		PreferenceInputAddressView address04 = (PreferenceInputAddressView)findViewById(R.id.address_preference04);
		PreferenceInputAddressView address05 = (PreferenceInputAddressView)findViewById(R.id.address_preference05);
		PreferenceInputAddressView address06 = (PreferenceInputAddressView)findViewById(R.id.address_preference06);
		PreferenceInputAddressView address07 = (PreferenceInputAddressView)findViewById(R.id.address_preference07);
		PreferenceInputAddressView address08 = (PreferenceInputAddressView)findViewById(R.id.address_preference08);
		PreferenceInputAddressView address09 = (PreferenceInputAddressView)findViewById(R.id.address_preference09);
		PreferenceInputAddressView address10 = (PreferenceInputAddressView)findViewById(R.id.address_preference10);
		PreferenceInputAddressView address = (PreferenceInputAddressView)findViewById(R.id.address_preference);
		PreferenceInputCheckView sendELimitCheckView = (PreferenceInputCheckView)findViewById(R.id.send_e_mail_address_limit_check_preference);
		PreferenceInputCheckView mailAuthRowCheck = (PreferenceInputCheckView)findViewById(R.id.mail_auth_check_preference);

		boolean countLimitRowCheckValue = countLimitRowCheck.getValue();
		String countLimitRowValue = countLimitRow.getValue();
		boolean daysLimitRowCheckValue = daysLimitRowCheck.getValue();
		String daysLimitRowValue = daysLimitRowView.getValue();
		boolean passwordRowCheckValue = passwordRowCheck.getValue();
		String passwordRowValue = passwordRow.getValue();

		// The text is turned into whole days from now by truncating division of the millisecond
		// gap. calendar.set keeps the current time of day, so a date n days ahead gives n, today
		// gives 0 and a past date gives a negative number. Example: a default of 7 that initViews
		// filled in converts back to 6. Text that does not split into three parts goes to validate
		// unchanged.
		if (daysLimitRowValue != null && !daysLimitRowValue.equals("")) {
			//年月日を期間に変換
			String[] dates = daysLimitRowValue.split("/");
			if(dates.length == 3) {
				//現在
				Calendar calendar = Calendar.getInstance();
				Date dateStart = calendar.getTime();

				//期限
				calendar.set(Integer.parseInt(dates[0]), Integer.parseInt(dates[1]) - 1, Integer.parseInt(dates[2]));
				Date dateEnd = calendar.getTime();
				daysLimitRowValue = String.valueOf(((dateEnd.getTime() - dateStart.getTime()) / 86400000));
			}
		}
		List<String> addresses = new ArrayList<String>();
		boolean mailAuthRowCheckValue = mailAuthRowCheck.getValue();
		// mailauthAnonymous is the inverse of the address-limit check, so a limit check that is
		// hidden but true means not anonymous.
		boolean mailauthAnonymous = !sendELimitCheckView.getValue();
		// Rows are read whether or not they are shown, and empty ones are skipped. The list keeps
		// row order, from row 1 to row 10.
		if(address.getValue().length() > 0) {
			addresses.add(address.getValue());
		}
		if(address02.getValue().length() > 0) {
			addresses.add(address02.getValue());
		}
		if(address03.getValue().length() > 0) {
			addresses.add(address03.getValue());
		}
		if(address04.getValue().length() > 0) {
			addresses.add(address04.getValue());
		}
		if(address05.getValue().length() > 0) {
			addresses.add(address05.getValue());
		}
		if(address06.getValue().length() > 0) {
			addresses.add(address06.getValue());
		}
		if(address07.getValue().length() > 0) {
			addresses.add(address07.getValue());
		}
		if(address08.getValue().length() > 0) {
			addresses.add(address08.getValue());
		}
		if(address09.getValue().length() > 0) {
			addresses.add(address09.getValue());
		}
		if(address10.getValue().length() > 0) {
			addresses.add(address10.getValue());
		}

		// Addresses are validated only for mail auth with the address limit on, which matches the
		// anonymous flag computed above.
		int rtnCode = validate(
				countLimitRowCheckValue, countLimitRowValue,
				daysLimitRowCheckValue, daysLimitRowValue,
				passwordRowCheckValue, passwordRowValue,
				mailAuthRowCheckValue && !mailauthAnonymous, addresses);
		if (rtnCode == 0) {
			boolean invisibleRowCheckValue = invisibleRowCheck.getValue();
			String commentRowValue = commentRow.getValue();
			//文字コード設定
			try {
				// Encodes the comment as UTF-8 bytes and reads them back as ISO-8859-1, one char
				// per byte, so each char holds one UTF-8 byte value. If that fails, the original
				// text is kept.
				commentRowValue = new String(commentRowValue.getBytes("UTF-8"), "ISO-8859-1");
			} catch (Exception exp) {
			}
			boolean SendMailAfterCheckRowCheckValue = SendMailAfterCheckRowCheck.getValue();

			// Adds the SSO token as a seventh entry after the six the defaults task uses.
			String params[] = new String[7];
			params[0] = Integer.toString(getIndex());
			params[1] = getUser();
			params[2] = getPassword();
			params[3] = getProxyUser();
			params[4] = getProxyPassword();
			params[5] = getPath();
			params[6] = getSsotoken();
			AbstWebpubTaskHandler taskHandler = getWebpubTaskHandler();
			WebpubTask task = new WebpubTask();
			task.setPublicMode(getPublicMode());
			// Only checked options pass their values. The days value is the count converted above,
			// passed through parseInt and back to text.
			if(countLimitRowCheckValue) task.setCountLimit(countLimitRowValue);
			if(daysLimitRowCheckValue) task.setDaysLimit(String.valueOf(Integer.parseInt(daysLimitRowValue)));
			if(passwordRowCheckValue) task.setPassword(passwordRowValue);
			task.setDisplayCheck(invisibleRowCheckValue);
			if(commentRowValue != null && !"".equals(commentRowValue)) task.setComment(commentRowValue);
			task.setSendMailAfterCheck(SendMailAfterCheckRowCheckValue);
			task.setMailauth(mailAuthRowCheckValue);
			task.setMailauthAnonymous(mailauthAnonymous);
			task.setAddress(addresses);
			// Publish stays disabled while this task runs, and onTaskFinished(String) is where it
			// is enabled again.
			setMenuItemEnabled(R.id.action_publish, false);
			startTask(task, taskHandler, params);
		} else {
			showErrorDialog(getMessage(rtnCode));
		}
	}

	/**
	 * Publish is enabled only while the contents view exists and is VISIBLE, so it stays off until
	 * initViews or restoreViews finishes. The go-parent item is shown with the back label.
	 */
	@Override
	public void initFragmentMenu(){
		super.initFragmentMenu();
		setMenuItemVisible(R.id.action_publish, true);
		View contentView = findViewById(R.id.contents);
		if (contentView != null && contentView.getVisibility() == View.VISIBLE){
			setMenuItemEnabled(R.id.action_publish, true);
		}else{
			setMenuItemEnabled(R.id.action_publish, false);
		}
		setMenuItemVisible(R.id.action_go_parent, true);
		setMenuItemText(R.id.action_go_parent, R.string.back);
	}

	@Override
	public boolean onFragmentMenuItemSelected(FragmentMenu menu, View view) {
		// After requestFocus, the item id selects the action. The separator items move the scroll
		// layout one page: up goes from SERVER to SERVER_LOCAL to LOCAL, and down goes the other
		// way. Nothing happens on the end pages or outside a ScrollActivity, and unknown ids go to
		// the superclass.
		requestFocus();

		boolean handled = true;
		int id = view.getId();
		if(id == R.id.action_publish){
			startWebpubTask();
		}else if(id == R.id.action_go_parent) {
			finishFragment(true);
		}else if(id == R.id.action_up_separator){
			if(getActivity() instanceof ScrollActivity){
				ScrollActivity activity = (ScrollActivity)getActivity();
				if(activity.getLastPage() == ScrollLayout.PAGE_SERVER_LOCAL) activity.getScrollLayout().setCurrentItem(ScrollLayout.PAGE_LOCAL);
				else if(activity.getLastPage() == ScrollLayout.PAGE_SERVER) activity.getScrollLayout().setCurrentItem(ScrollLayout.PAGE_SERVER_LOCAL);
			}
		}else if(id == R.id.action_down_separator){
			if(getActivity() instanceof ScrollActivity){
				ScrollActivity activity = (ScrollActivity)getActivity();
				if(activity.getLastPage() == ScrollLayout.PAGE_SERVER_LOCAL) activity.getScrollLayout().setCurrentItem(ScrollLayout.PAGE_SERVER);
				else if(activity.getLastPage() == ScrollLayout.PAGE_LOCAL) activity.getScrollLayout().setCurrentItem(ScrollLayout.PAGE_SERVER_LOCAL);
			}
		}else{
			handled = false;
		}

		return handled ? handled : super.onFragmentMenuItemSelected(menu, view);
	}

	/**
	 * Re-enables publish after a WebpubTask ends. The message is not used here.
	 */
	public void onTaskFinished(String message){
		setMenuItemEnabled(R.id.action_publish, true);
	}

	/**
	 * Entry point for the defaults: it stores the map, marks the task as finished so a later save
	 * can skip fetching again, and builds the form.
	 */
	public void onTaskFinished(HashMap properties){
		this.properties = properties;
		isTaskFinished = true;
		initViews();
	}

	/**
	 * 作成完了ダイアログメッセージを生成します
	 * @param publicaddress
	 * @param resId
	 */
	protected String getSuccessDialogMessage(String publicaddress, int resId) {
		// The message is formatted with the text of resId and the public address.
		String message = getString(R.string.was_created_successfully_publication_address, getString(resId), publicaddress);
		return message;
	}

	/**
	 * 作成完了ダイアログを表示します
	 * @param publicaddress
	 * @param resId
	 */
	protected void showSuccessDialog(String publicaddress, int resId) {
		String message = getSuccessDialogMessage(publicaddress, resId);
		// The dialog cannot be cancelled and is kept in webpubDialog, so onPause can dismiss it.
		Dialog dialog = WebpubDialogFragment.newInstance(getActivity(), this, publicaddress, message);
		dialog.setCancelable(false);
		dialog.show();
		webpubDialog = dialog;
	}

	/**
	 * Setting this to false stops onResume from showing the success dialog again.
	 */
	public void setSuccessFlg(boolean success){
		successFlg = success;
	}

	/**
	 * 連絡先権限リクエストを生成します。
	 */
	public void requestPermission(PreferenceInputAddressView address) {
		// Only one waiting row is kept, so a second request made before the result arrives
		// replaces the first.
		permissionWaitingView = address;
		requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, PERMISSIONREQUEST_READCONTACT_WEBPUBLIC);
	}

	/**
	 * 権限のリクエスト結果を処理します
	 * @param requestCode
	 * @param permissions
	 * @param grantResults
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Results that arrive with no waiting row are ignored. The row is cleared afterwards
		// whether or not access was granted, so each request is answered only once.
		if (permissionWaitingView == null) {
			return;
		}

		if (requestCode == PERMISSIONREQUEST_READCONTACT_WEBPUBLIC && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			// 許可付与時は連絡先から選択する
			permissionWaitingView.selectFromContact();
		}
		permissionWaitingView = null;
	}

}
