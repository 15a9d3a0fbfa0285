/*
 * Opens the downloaded package with an ACTION_VIEW intent whose content URI comes from the
 * FileProvider, grants the installer read access to it, and reports success at once.
 */
package com.ellelix.upgrade;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.FileProvider;

import com.ellelix.events.ServiceResponse;

/**
 * Hands a downloaded app update to the system's package installer through the FileProvider.
 */
public class AppInstaller extends UpgradeInstaller {

	public AppInstaller(Context context, UpgradeItem upgradeItem) {
		super(context, upgradeItem);
	}

	@Override
	protected void install() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(FileProvider.getUriForFile(context,
				context.getApplicationContext().getPackageName() + ".nice.provider", upgradeItem.filepath),
				"application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(intent);
		// Success means only that the installer screen was started; the user may still cancel the
		// install there.
		upgradeComplete(COMPLETE_SUCCESS);
	}

	@Override
	protected void serviceEvent(ServiceResponse r) {
	}
}
