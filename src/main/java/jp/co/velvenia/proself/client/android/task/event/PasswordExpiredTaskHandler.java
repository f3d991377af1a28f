/*
 * Handles the reply to a password change made from a password reset dialog. A null result counts
 * as success: the dialog updates the server information for the new password and returns to the
 * repository resource list. A non-null result is a code that is mapped to one error message shown
 * in the dialog. Both branches act only when the fragment is a PasswordResetDialogFragment. For
 * any other fragment, only the progress dialog is dismissed.
 */
package jp.co.velvenia.proself.client.android.task.event;

import android.content.res.Resources;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.fragment.dialog.PasswordResetDialogFragment;
import jp.co.velvenia.proself.client.android.select.fragment.base.AbstSelectTaskFragment;
import jp.co.velvenia.proself.client.android.select.fragment.event.base.AbstSelectSimpleTaskFragmentHandler;
import jp.co.velvenia.proself.client.android.task.base.AbstProselfTask;

public class PasswordExpiredTaskHandler extends AbstSelectSimpleTaskFragmentHandler
	implements AbstProselfTask.OnTaskExecutedListener<String> {

	public PasswordExpiredTaskHandler(AbstSelectTaskFragment fragment) {
		super(fragment);
	}

	@Override
	protected String getSuccessDialogMessage() {
		return null;
	}

	@Override
	protected String getFailedDialogMessage() {
		return null;
	}

	@Override
	protected String getFailedDialogMessage(int responseCode) {
		return null;
	}

	@Override
	public void onNegativeClick(Void params) {
	}

	@Override
	public void onPositiveClick(Void params) {
	}

	@Override
	public void onTaskExecuted(AbstProselfTask task, String result) {
		fragment.dismissProgressDialog();
		if(result != null){
			if(fragment instanceof PasswordResetDialogFragment){
				Resources res = fragment.getActivity().getResources();
				PasswordResetDialogFragment	nextFragment = (PasswordResetDialogFragment)fragment;
				// Most codes are compared as exact strings, and each one selects a single message.
				// "0" and "-1" share the server error message, and any unlisted code falls through
				// to the invalid error message.
				if(result.equals("0")){
					nextFragment.showErrorMessage(res.getString(R.string.password_reset_failed_for_error_on_server));
				}else if(result.equals("1")){
					nextFragment.showErrorMessage(res.getString(R.string.password_reset_failed_for_invalid_oldpassword));
				}else if(result.equals("2")){
					nextFragment.showErrorMessage(res.getString(R.string.password_reset_failed_for_invalid_character));
				}else if(result.equals("3")){
					nextFragment.showErrorMessage(res.getString(R.string.password_reset_failed_for_not_alphanumeric));
				}else if(result.equals("4")){
					nextFragment.showErrorMessage(res.getString(R.string.password_reset_failed_for_forbidden_change_password));
				}else if(result.equals("5")){
					nextFragment.showErrorMessage(res.getString(R.string.password_reset_failed_for_LDAP_user));
				}else if(result.equals("6")){
					nextFragment.showErrorMessage(res.getString(R.string.password_reset_failed_for_not_input_password));
				}else if(result.indexOf("100") != -1){
					nextFragment.showErrorMessage(res.getString(R.string.password_reset_failed_for_password_length, result.substring(result.indexOf(":")+1, result.length())));
				}else if(result.equals("101")){
					nextFragment.showErrorMessage(res.getString(R.string.password_reset_failed_for_same_password));
				}else if(result.equals("102")){
					nextFragment.showErrorMessage(res.getString(R.string.password_reset_failed_for_three_kind_of_signs));
				}else if(result.equals("-1")){
					nextFragment.showErrorMessage(res.getString(R.string.password_reset_failed_for_error_on_server));
				}else if(result.equals("-111")){
					nextFragment.showErrorMessage(res.getString(R.string.password_reset_failed_for_error_on_client));
				}else if(result.equals("-1111")){
					nextFragment.showErrorMessage(res.getString(R.string.password_reset_failed_for_unexpected_error_on_server));
				}else{
					nextFragment.showErrorMessage(res.getString(R.string.password_reset_failed_for_invalid_error));
				}
			}
		}else{
			// A null result means no error code came back, so the new password is kept and the
			// user is returned to the list.
			if(fragment instanceof PasswordResetDialogFragment){
				PasswordResetDialogFragment	nextFragment = (PasswordResetDialogFragment)fragment;
				nextFragment.updateServerInfoForNewPassword();
				nextFragment.backToRepositoryResourceListFragment();
			}
		}

	}

	@Override
	public void onCancel() {
	}

}
