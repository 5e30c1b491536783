/*
 * Builds a yes/no alert dialog that the activity's managed-dialog mechanism creates. showDialog
 * asks the activity for the dialog under a fixed id, and the activity's onCreateDialog has to pass
 * that id on to alterOnCreateDialog. Either button stores its answer through the AppControler
 * instance and then calls the listener set for that button, if any. The listener fields are read
 * only when a button is clicked, so listeners set after the dialog was built still run.
 */
package jp.co.galvetia.appc.sdk.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import jp.co.galvetia.appc.sdk.android.preference.AppControler;

/**
 * The log-agreement dialog. Its answer is stored as log permission "1" (yes) or "0" (no)
 * before the listener given for that answer runs.
 */
public class AgreementDialogHelper {

	/**
	 * Id passed to Activity.showDialog and matched by isAgreementDialogID; it ties the activity's
	 * onCreateDialog call back to this helper.
	 */
	private static final int DIALOG_ID = 0x0A9C0001;

	private Activity mActivity;
	private DialogInterface.OnClickListener mYes;
	private DialogInterface.OnClickListener mNo;

	public AgreementDialogHelper(Activity activity) {
		mActivity = activity;
	}

	public void setOnClickListenerByYes(DialogInterface.OnClickListener listener) {
		mYes = listener;
	}

	public void setOnClickListenerByNo(DialogInterface.OnClickListener listener) {
		mNo = listener;
	}

	public void showDialog() {
		mActivity.showDialog(DIALOG_ID);
	}

	public boolean isAgreementDialogID(int id) {
		return id == DIALOG_ID;
	}

	/**
	 * Returns null for any other id, so the activity can go on to build its own dialogs for those
	 * ids.
	 */
	public Dialog alterOnCreateDialog(int id) {
		if (!isAgreementDialogID(id)) {
			return null;
		}
		// setCancelable(false) means the back key cannot dismiss the dialog, so it closes only
		// through one of the two buttons, each of which stores an answer.
		return new AlertDialog.Builder(mActivity)
				.setTitle("appC")
				.setMessage("おすすめアプリの表示のため、アプリの利用ログを送信します。よろしいですか？")
				.setCancelable(false)
				.setPositiveButton("同意する", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						answer("1", mYes, dialog, which);
					}
				})
				.setNegativeButton("同意しない", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						answer("0", mNo, dialog, which);
					}
				})
				.create();
	}

	/**
	 * The permission is written before the listener runs, so the listener already sees the new
	 * value; with a null listener the answer is only stored.
	 */
	private void answer(String permission, DialogInterface.OnClickListener listener, DialogInterface dialog, int which) {
		AppControler.getInstance(mActivity, new Intent("")).setMyPrefLogPermission(permission);
		if (listener != null) {
			listener.onClick(dialog, which);
		}
	}
}
