/*
 * Installer for firmware items: it tells the user in a popup that nothing is installed, ends every
 * attempt with COMPLETE_ERROR and ignores service events.
 */
package com.ellelix.upgrade;

import android.content.Context;

import com.ellelix.events.ServiceResponse;
import com.ellelix.util.PopupDialog;

/**
 * The app holds no transfer of firmware to a device: a firmware install ends with an error.
 */
public class FirmwareInstaller extends UpgradeInstaller {

	public FirmwareInstaller(Context context, UpgradeItem upgradeItem) {
		super(context, upgradeItem);
	}

	@Override
	protected void install() {
		PopupDialog.l(context, "This app holds no firmware transfer: %s is not installed", upgradeItem.title);
		upgradeComplete(COMPLETE_ERROR);
	}

	@Override
	protected void serviceEvent(ServiceResponse r) {
	}
}
