/*
 * Base for upgrade installers that show a percentage progress popup and report a final status.
 * Subclasses implement install and serviceEvent, feed byte counts to updateProgress, which creates
 * the dialog on first use, and finish with upgradeComplete. upgradeComplete records the status,
 * dismisses the dialog and runs onUpgradeComplete if it is set.
 */
package com.ellelix.upgrade;

import android.content.Context;

import com.ellelix.application.Global;
import com.ellelix.events.ServiceResponse;
import com.ellelix.industrial.R;
import com.ellelix.util.NiLog;
import com.ellelix.util.PopupProgress;

import java.util.concurrent.Callable;

public abstract class UpgradeInstaller {
	private static String TAG = "UPGi";
	public static int COMPLETE_CANCELED = -1;
	public static int COMPLETE_ERROR = -1;
	public static int COMPLETE_SUCCESS = 1;

	Context context;
	UpgradeItem upgradeItem;
	/**
	 * Called once from upgradeComplete; any exception it throws is printed and swallowed.
	 */
	protected Callable<Integer> onUpgradeComplete;
	
	private final Global gData = Global.getInstance();
	/**
	 * Stays 0 until upgradeComplete or a cancel from the dialog sets it.
	 */
	public int completionState = 0;

	private PopupProgress mProgressDialog = null;
	
	public UpgradeInstaller(Context context, UpgradeItem upgradeItem) {
		this.context = context;
		this.upgradeItem = upgradeItem;
	}
	
	protected abstract void install();

	protected abstract void serviceEvent(ServiceResponse r);

	protected void upgradeComplete(int status) {
		NiLog.i(TAG, "Upgrade complete called with %d", status);
		
		// Set the completion status on this installer
		this.completionState = status;

		// Clearing the field means a later updateProgress builds and shows a new dialog.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		if (onUpgradeComplete != null) {
			try {
				onUpgradeComplete.call();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private int progessStep;
	protected void initProgressDialog() {
		// Small files get a step of 1 so the step never becomes zero
		if (upgradeItem.lenghtOfFile <= 100)
			this.progessStep = 1;
		else
			this.progessStep = upgradeItem.lenghtOfFile / 100;
		this.mProgressDialog = new PopupProgress(this.context);
		this.mProgressDialog.setMessage(this.gData.rString(R.string.btn_loading));
		this.mProgressDialog.setIndeterminate(false);
		// With a maximum of 100, updateProgress passes a percentage rather than a byte count.
		this.mProgressDialog.setMax(100);

		// Canceling records the canceled state, then passes -1 to updateProgress, which dismisses
		// the dialog.
		this.mProgressDialog.setCancelable(true, new Callable<Boolean>() {

			@Override
			public Boolean call() throws Exception {
				completionState =  COMPLETE_CANCELED;
				updateProgress(-1);
				return null;
			}
			
		});
		this.mProgressDialog.show();
	}

	/**
	 * Multiplies in long before dividing, so 100 times a large byte count cannot overflow int.
	 */
	protected void updateProgress(int bytesReceived) {
		// Percentage received, e.g. 250 of 1000 bytes gives 25; a zero or negative file length
		// divides by 1 to avoid division by zero.
		int percentStep = (int) (100L * bytesReceived / (upgradeItem.lenghtOfFile > 0 ? upgradeItem.lenghtOfFile : 1));
		if (this.mProgressDialog == null)
			initProgressDialog();

		if (!this.mProgressDialog.isShowing())
			this.mProgressDialog.show();
		
		// A negative value means canceled, so dismiss the dialog
		if (bytesReceived < 0)
			this.mProgressDialog.dismiss();
		else
			this.mProgressDialog.setProgress(percentStep);
	}
}
