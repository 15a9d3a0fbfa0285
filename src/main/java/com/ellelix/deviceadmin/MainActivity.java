/*
 * Runs the app's main screen, which finds and connects to a Bluetooth device and opens the
 * operate, adjust, settings, save/restore and help screens. State shared with the rest of the app
 * lives in the Global singleton: the device, the service, the service status and the working
 * profile. Outgoing work is sent as ServiceRequest messages. Replies come back as ServiceResponse
 * events on onEventMainThread, which moves the ButtonState. setButtonState then relabels, recolors
 * and enables the buttons through setButtonMode and connectButtonStatus. Event registration
 * happens in onCreate and onResume and is undone in onPause and onDestroy.
 */
package com.ellelix.deviceadmin;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.ellelix.application.ApplicationMain;
import com.ellelix.application.Global;
import com.ellelix.attrsetting.AttributeSetting;
import com.ellelix.bluetooth.BT_SelectDialog;
import com.ellelix.events.EnEvent;
import com.ellelix.events.EnRequest;
import com.ellelix.events.ServiceRequest;
import com.ellelix.events.ServiceResponse;
import com.ellelix.help.AboutDialog;
import com.ellelix.help.DocumentSelect;
import com.ellelix.galritix.LigiDemoRequest;
import com.ellelix.galritix.OperateDproActivity;
import com.ellelix.galritix.SetupDproActivity;
import com.ellelix.operate_udl.OperateUdlActivity;
import com.ellelix.profile.AttributePropertyList;
import com.ellelix.profile.dpro.DPRO;
import com.ellelix.profile.udl.UDL2;
import com.ellelix.saverestore.SaveRestoreActivity;
import com.ellelix.util.IdoorContextWrapper;
import com.ellelix.util.NiLog;
import com.ellelix.util.PopupDialog;
import com.ellelix.util.ScreenAttributes;
import com.ellelix.util.SettingsDialog;

import de.greenrobot.event.SubscriberExceptionEvent;

import diagnostics.DiagnosticData;

import java.util.Locale;
import java.util.concurrent.Callable;

import restapi.Authenticate;

/**
 * <b>Main screen</b>
 * <p>Connects to a device via Bluetooth and opens the operation, adjustment, settings and save/restore screens</p>
 *
 */

public class MainActivity extends Activity implements LigiDemoRequest {

	private static final String TAG = "MAIN";
	/**
	 * Static, so it lives for the whole process and survives activity recreation; onStart uses it
	 * to start discovery at most once when Bluetooth is off.
	 */
	private static boolean discoveryWasStarted = false;

	public Context getContext() {
		return myContext;
	}

	/**
	 * Shared singleton holding the Bluetooth device, service, service status, working profile and
	 * UI context; most decisions in this activity read or write it.
	 */
	private final Global gData = Global.getInstance();
	private TextView tfHeader;
	private TextView tfExplain;
	private TextView operateBtn;
	private TextView adjustBtn;
	private TextView searchBtn;
	private TextView settingsBtn;
	private TextView saverestBtn;
	private TextView helpBtn;
	private TextView infoMsg;
	private AboutDialog aboutDialog;
	/**
	 * Caches a granted location permission so later search taps skip the check; it stays false
	 * after a denial, so the next tap checks again.
	 */
	private Boolean blePermissionGranted = false;

	private Context myContext;
	private SettingsDialog settingsDialog;
	/**
	 * Time in ms of the last back press while a service is active; onBackPressed compares it with
	 * the current time so that leaving needs a second press within 2000 ms.
	 */
	private long back_pressed;

	/**
	 * Connection stage shown by the buttons, from undefined through searching, connecting and
	 * connected to initialized and operable; the int values are what onSaveInstanceState stores.
	 */
	enum ButtonState {
		OPER_UNDEFINED(0),
		OPER_SEARCH(1),
		OPER_CONNECTING(2),
		OPER_CONNECTED(3),
		OPER_INITIALIZED(4),
		OPER_MAYOPERATE(5);

		private final int value;

		ButtonState(int value) {
			this.value = value;
		}

		public int getValue() { return value; }

		/**
		 * Maps a stored int back to its constant by linear search; any unknown value, such as 7,
		 * or the 0 that a missing bundle key yields, gives OPER_UNDEFINED.
		 */
		public static ButtonState getEnum(int value) {
			for (ButtonState v : values()) if (v.getValue() == value) return v;
			return OPER_UNDEFINED;
		}
	}

	/**
	 * Last state applied by setButtonState; the click and event handlers branch on it.
	 */
	private ButtonState currentButtonState = ButtonState.OPER_UNDEFINED;

	/**
	 * Rolling trace of poll identifiers shown with the poll status; it is cleared on profile
	 * initialization, service ready and failed connect.
	 */
	String identTrace = "";
	Integer idCounter = 0;

	@Override
	public void sendLigiRequest(EnRequest request, Object dataObject) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before the findViewById calls below, or they return null.
		setContentView(R.layout.activity_main);

		setupActionBar();

		myContext = this;
		gData.uiContext = this;	// dialogs should work with this context value
		NiLog.d(TAG, "onCreate %d", hashCode());

		infoMsg = (TextView) findViewById(R.id.tvInfomsg);
		tfHeader = (TextView) findViewById(R.id.tfHeader);
		tfExplain = (TextView) findViewById(R.id.tfExplain);

		operateBtn = (TextView) findViewById(R.id.btnOperator);
		adjustBtn = (TextView) findViewById(R.id.btnAdjust);
		searchBtn = (TextView) findViewById(R.id.btnSearch);
		settingsBtn = (TextView) findViewById(R.id.btnSettings);
		saverestBtn = (TextView) findViewById(R.id.btnSaverest);
		helpBtn = (TextView) findViewById(R.id.btnHelp);

		tfExplain.setText(R.string.info_explainc);
		tfHeader.setText("Harbor Dock Co");

		// Screen metrics are read later by setButtonState to pick the long or the empty info text;
		// registering here lets service events reach this activity before its first onResume.
		gData.mScreen = new ScreenAttributes(this);
		Global.eventRegister(this);

		// If application init fails, nothing below runs, so no click listeners are attached and
		// the buttons stay inert.
		if (gData.appInitialize(this)) {
			// After a re-initialization any open adapter is closed and the screen starts again
			// from the search state.
			if (gData.reInitialized) {
				gData.reInitialized = false;
				ServiceRequest.send(EnRequest.REQ_CloseAdapter, null);
				setButtonState(ButtonState.OPER_SEARCH);
			}

			// Without an adapter, and unless the app runs without Bluetooth, searching is disabled
			// and only a message is shown; in that case none of the listeners below are attached.
			if ((gData.mBluetoothAdapter == null) && !ApplicationMain.runWithoutBluetooth) {
				searchBtn.setEnabled(false);
				PopupDialog.l(this, R.string.toast_NoBluetooth);
			} else {
				// The initial state follows the stored device: no device means search, a connected
				// one means connected, any other means initialized.
				if (gData.btDevice == null) {
					setButtonState(ButtonState.OPER_SEARCH);
				} else {
					if (gData.btDevice.isConnected) {
						setButtonState(ButtonState.OPER_CONNECTED);
						// A language change needs a new connection under the new locale, so the
						// adapter is closed and the user is told to reconnect.
						if (gData.languageChanged) {
							ServiceRequest.send(EnRequest.REQ_CloseAdapter, null);
							PopupDialog.l(this, "Reconnection required because of language changed");
						}
					} else {
						setButtonState(ButtonState.OPER_INITIALIZED);
					}
				}
				// Cleared here so the reconnect prompt appears only on the first creation after
				// the change.
				gData.languageChanged = false;

				helpBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Help requires authentication; the long press below opens the settings
						// dialog without that check.
						if (!gData.authenticate.isAuthenticated(MainActivity.this)) return;

						new DocumentSelect(MainActivity.this).show();
					}
				});
				helpBtn.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						settingsDialog = new SettingsDialog(myContext);
						settingsDialog.show();
						return true;
					}
				});

				infoMsg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// cycle through the loaded life profiles
						gData.currentWorkingProfile = gData.getNextLifetAttributeProfile(gData.currentWorkingProfile);
						// A result of zero or less means no profile is left, so the state stays as
						// it is; any positive profile is shown as operable.
						if (gData.currentWorkingProfile > 0) setButtonState(ButtonState.OPER_MAYOPERATE);
					}
				});

				searchBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// While searching or connecting, a tap opens the device picker; in any
						// later state it asks to confirm a disconnect, unless the app runs without
						// Bluetooth.
						if (currentButtonState == ButtonState.OPER_SEARCH || currentButtonState == ButtonState.OPER_CONNECTING) {
							// checkBluetoothPermission returns false while it is still asking, so
							// the first tap only triggers the request and the user taps again
							// after granting.
							if (!blePermissionGranted) blePermissionGranted = checkBluetoothPermission();
							if (blePermissionGranted) {
								gData.authenticate.renew(MainActivity.this);
								new BT_SelectDialog(MainActivity.this).show();
							}
						} else
						if (!ApplicationMain.runWithoutBluetooth) commitDisconnect();
					}
				});
				searchBtn.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// A long press drops the connection at once, with no confirmation dialog;
						// in the search state it returns false so the press is not consumed.
						if (currentButtonState != ButtonState.OPER_SEARCH) {
							NiLog.d(TAG, "OnLongClick");
							cleanupConnection();
							return true;
						}
						return false;
					}
				});

				operateBtn.setOnClickListener(new View.OnClickListener() { // only profile 11 supports Operation Mode
					@Override
					public void onClick(View view) {
						// Operate opens only when the DPRO profile is loaded and its live list is
						// not locked; menuSelect then checks again that the list exists.
						if (gData.isLifeProfileLoaded(DPRO.PROFILE)) {
							if (!gData.getLifeAttributeList().isOperationLocked()) {
								menuSelect(Global.EnAutoSelect.operateDpro);
							}
						}
					}
				});

				adjustBtn.setOnClickListener(new View.OnClickListener() { // only profile 11 has Adjust Mode
					@Override
					public void onClick(View view) {
						menuSelect(Global.EnAutoSelect.adjustLimits);
					}
				});

				settingsBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Settings need an attribute list; without one the tap is ignored.
						if (gData.getAttributeList() == null ) return;
						Intent intent = new Intent(gData.uiContext, AttributeSetting.class);
						startActivity(intent);
					}
				});
				saverestBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						launchSaveRestore();
					}
				});

				tfHeader.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Debug builds show diagnostics on a header tap, other builds show the
						// about dialog.
						if (BuildConfig.XDEBUG) new DiagnosticData(MainActivity.this, view).show();
						else {
							aboutDialog = new AboutDialog(myContext);
							aboutDialog.show();
						}
					}
				});
			}
		}
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		NiLog.d(TAG, "attachBaseContext");
		// Wraps the base context with the language stored under LANG so resources load in that
		// locale; this runs before onCreate, so the layout inflated there already uses it.
		super.attachBaseContext(IdoorContextWrapper.wrap(newBase, Global.appPreferences.getString("LANG")));
	}

	private void disableButtons() {
		// Only builds that require authentication disable anything, and help stays enabled either
		// way.
		if (!BuildConfig.AUTHENTICATION_REQUIRED) return;
		operateBtn.setEnabled(false);
		adjustBtn.setEnabled(false);
		searchBtn.setEnabled(false);
		settingsBtn.setEnabled(false);
		saverestBtn.setEnabled(false);
		showInfoMessage(Integer.valueOf(Authenticate.MSG_AUTHREQUIRED));
	}

	private void launchSaveRestore() {
		// Returns false while permission is being requested, so the screen opens only on a later
		// tap after the user grants it.
		if (checkFileAccessPermission()) {
			Intent intent = new Intent(gData.uiContext, SaveRestoreActivity.class);
			startActivity(intent);
		}
	}


	private void displayLicensesAlertDialog() {
		WebView view = (WebView) LayoutInflater.from(this).inflate(R.layout.dialoglicenses, null);
		view.loadUrl("file:///android_asset/licenses.html");
		new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert)
				.setTitle("Licences")
				.setView(view)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	private void commitDisconnect() {
		// OK closes the adapter and only relabels the button; currentButtonState is not changed by
		// this callback. Cancel has no action.
		new PopupDialog(this, "", gData.rStringf(R.string.prompt_ConfirmDisc, "Harbor Dock Co"),
				R.string.btn_OK, R.string.btn_Cancel,
				new Callable<Boolean>() {
					public Boolean call() {
						ServiceRequest.send(EnRequest.REQ_CloseAdapter, null);
						searchBtn.setText(R.string.btn_Disconnect);
					return true;
				}
			}, null);
	}

	/**
	 * Open the activity for the selected menu point
	 * @param autoSelect	the menu point to open
	 */
	private void menuSelect(Global.EnAutoSelect autoSelect) {
		// Reset first, so a selection queued for onResume opens its screen once only, even when
		// the target list is missing.
		gData.autoSelect = Global.EnAutoSelect.none;
		switch (autoSelect) {
			case operateDpro:		// Operate Mode for profile 11
				// Each target opens only if the attribute list of its profile exists; otherwise
				// the call does nothing.
				if (gData.getAttributeList(DPRO.PROFILE) != null) {
					Intent intent = new Intent(myContext, OperateDproActivity.class);
					startActivity(intent);
				}
				break;
			case operateUdl:		// Operate Mode for profile 13
				if (gData.getAttributeList(UDL2.PROFILE) != null) {
					Intent intent2 = new Intent(myContext, OperateUdlActivity.class);
					startActivity(intent2);
				}
				break;
			case adjustLimits:
				if (gData.getAttributeList(DPRO.PROFILE) == null) break;
				Intent intent3 = new Intent(myContext, SetupDproActivity.class);
				startActivity(intent3);
				break;
			default:
				break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		NiLog.d(TAG, "onStart %d", hashCode());
		// After a failed init, the activity does no authentication or Bluetooth work.
		if (gData.initFailed) return;

		// When authentication is required and missing, the buttons are disabled and Bluetooth is
		// left untouched.
		if (BuildConfig.AUTHENTICATION_REQUIRED) {
			if (!gData.authenticate.isAuthenticated(this)) {
				disableButtons();
				return;
			}
		}
		try {
			if (ApplicationMain.runWithoutBluetooth) return;
			// If Bluetooth is off, the system is asked to enable it, and the result returns in
			// onActivityResult under REQUEST_ENABLE_BT. The static flag keeps discovery to one
			// start per process.
			if (!gData.mBluetoothAdapter.isEnabled()) {
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, Global.REQUEST_ENABLE_BT);
				if (!discoveryWasStarted) gData.mBluetoothAdapter.startDiscovery();
				discoveryWasStarted = true;
			}
		} catch (Exception ex) {
			PopupDialog.l(getApplicationContext(), gData.rString(R.string.toast_BTfail) + ex.getMessage());
			leaveActivity();
		}
	}

	/**
	 * Close the Bluetooth Adapter, reset the connection state and close the log file
	 */
	private void cleanupConnection() {
		NiLog.a(TAG, "cleanupConnection and logs");

		// The adapter is closed and the buttons reset before the shared service and device are
		// dropped; the log file is closed last.
		ServiceRequest.send(EnRequest.REQ_CloseAdapter, null);
		setButtonState(ButtonState.OPER_SEARCH);
		gData.btService = null;
		gData.btDevice = null;
		NiLog.logClose();
	}

	/**
	 * Returns true only when coarse location, which Android requires for Bluetooth scanning on
	 * newer versions, is already granted. Otherwise it starts an asynchronous request and returns
	 * false, showing an explanation dialog first when the system advises one; the answer arrives
	 * in onRequestPermissionsResult.
	 */
	public boolean checkBluetoothPermission() {
		if (android.support.v4.app.ActivityCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_COARSE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.ACCESS_COARSE_LOCATION)) {
				new PopupDialog(this, R.string.title_permission_required, R.string.explain_location_permission,
						R.string.btn_change, R.string.btn_Cancel,
						new Callable<Boolean>() {
							@Override
							public Boolean call() {
								android.support.v4.app.ActivityCompat.requestPermissions(MainActivity.this,
										new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
										Global.REQUEST_LOCATION_PERMISSION);
								return true;
							}
						}, null);
			} else {
				// No explanation needed, we can request the permission.
				android.support.v4.app.ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
						Global.REQUEST_LOCATION_PERMISSION);
			}
			return false;
		}
		return true;
	}
	/**
	 * Same pattern for external storage write access: true only if already granted, otherwise it
	 * requests the permission and returns false.
	 */
	public boolean checkFileAccessPermission() {
		if (android.support.v4.app.ActivityCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				new PopupDialog(this, R.string.title_permission_required, R.string.explain_storage_permission,
						R.string.btn_change, R.string.btn_Cancel,
						new Callable<Boolean>() {
							public Boolean call() {
								android.support.v4.app.ActivityCompat.requestPermissions(MainActivity.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										Global.REQUEST_STORAGE_PERMISSION);
								return true;
							}
						}, null);
			} else {
				android.support.v4.app.ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						Global.REQUEST_STORAGE_PERMISSION);
			}
			return false;
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Results only produce a toast and no pending action is resumed, so the user repeats the
		// tap. A grant counts only when exactly one result comes back granted; an empty array from
		// a cancelled request counts as denied.
		if (requestCode == Global.REQUEST_LOCATION_PERMISSION)
		{
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				PopupDialog.s(this, R.string.toast_permission_granted);
			} else {
				NiLog.i(TAG, "LOCATION permission was NOT granted.");
				PopupDialog.l(this, R.string.toast_location_not_granted);
			}
		}
		else if (requestCode == Global.REQUEST_STORAGE_PERMISSION)
		{
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				PopupDialog.s(this, R.string.toast_permission_granted);
			} else {
				NiLog.i(TAG, "STORAGE permission was NOT granted.");
				PopupDialog.l(this, R.string.toast_storage_not_granted);
			}
		}
	}

	@Override
	public void onBackPressed() {
		NiLog.d(TAG, "onBackPressed %d", hashCode());
		// Panel operation skips all cleanup. Otherwise, with an active service, leaving needs a
		// second press within 2000 ms. A first press at 10000 ms shows a hint and stores 10000. A
		// press at 11500 then exits, because 12000 > 11500, while one at 12500 shows the hint
		// again. Without a service, back cleans up and exits at once.
		if (!gData.isPanelOperation) {
			if (gData.btService != null) {
				if (back_pressed + 2000 > System.currentTimeMillis()) {
					cleanupConnection();
					super.onBackPressed();
				} else PopupDialog.s(this, R.string.toastAskBack);
				// Stored after every press, so each hint restarts the 2000 ms window.
				back_pressed = System.currentTimeMillis();
			} else {
				cleanupConnection();
				super.onBackPressed();
			}
		} else super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		NiLog.i(TAG,"onActivityResult - Request code %d, Result %d", requestCode, resultCode);
		// The enable-Bluetooth result only shows a toast, whatever the user chose.
		if (requestCode == Global.REQUEST_ENABLE_BT) {
			PopupDialog.s(gData.uiContext, R.string.toast_BTEnabled);		// not critical, we ignore the response
			return;
		}
		// Other results are parsed as a ZXing barcode scan; parseActivityResult returns null for
		// results that are not scans, and those go to the default handling.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		if (scanResult != null) {
			// Null contents means the scan was cancelled.
			if (scanResult.getContents() == null) {
				Log.e("Scan*******", "Cancelled scan");
			} else {
				NiLog.d("Scan", "Scanned: '%s'", scanResult.getContents());
				PopupDialog.l(gData.uiContext, "Scanned "  + scanResult.getContents());
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Add back arrow to action bar
	 */
	private void setupActionBar() {
		ActionBar actionbar = getActionBar();
		// getActionBar returns null under themes without an action bar, hence the check.
		if (actionbar != null) actionbar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		NiLog.d(TAG, "onResume %d, serviceStatus: %s", hashCode(), gData.serviceStatus.toString());

		// These flags are reset every time this screen returns to the foreground.
		gData.isBulkProgramming = false;
		gData.useFileAttributeList = false;		// required to get the real values from the device
		gData.runningMain = MainActivity.class;
		// Registered again because onPause unregisters.
		Global.eventRegister(this);
		showVersionInformation();		// if device is connected after onResume it will show in here

		// With a live service, the button state is rebuilt from the last service status; without
		// one, the screen goes to search and any adapter is closed.
		if (gData.btService != null) {
			switch (gData.serviceStatus) {
				case EVT_ProfileIsInitialized:
				case EVT_ProfileIsReady:
					// Ready or initialized profiles become operable only for an authorized device;
					// otherwise they stop at initialized.
					if (gData.isDeviceAuthorized()) {
						setButtonState(ButtonState.OPER_MAYOPERATE);
						break;
					}
					setButtonState(ButtonState.OPER_INITIALIZED);
					break;
				case EVT_IsConnected:
					setButtonState(ButtonState.OPER_CONNECTED);
					break;
				case EVT_GenericError:
				case EVT_ServiceClosed:
					// Errors show the broken-session dialog and then fall through to the search
					// state.
					connectionBroken();
				default:
					setButtonState(ButtonState.OPER_SEARCH);
					break;
			}
			// Opens a screen queued in autoSelect, but only when a service exists.
			menuSelect(gData.autoSelect);
		} else {
			setButtonState(ButtonState.OPER_SEARCH);
			ServiceRequest.send(EnRequest.REQ_CloseAdapter, null);
		}
	}

	@Override
	public void onDestroy() {
		// Panel operation skips all teardown except unregistering. When the activity is not
		// finishing, for example on a configuration change, the connection is kept and only the
		// log is closed. When it is finishing, the state is reset and the adapter and database are
		// closed.
		if (!gData.isPanelOperation) {
			if (!isFinishing()) {
				NiLog.i(TAG, "onDestroy - %d - keep background active", hashCode());
				NiLog.logClose();
			} else {
				NiLog.i(TAG, "onDestroy %d - is killed", hashCode());
				setButtonState(ButtonState.OPER_SEARCH);
				ServiceRequest.send(EnRequest.REQ_CloseAdapter, null);
				Global.closeDatabase();
			}
		}
		// Unregistering runs on every path, so no events reach a destroyed activity.
		Global.eventUnregister(this);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		Global.eventUnregister(this);
		super.onPause();
		NiLog.d(TAG, "onPause");
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// Stores the int value, which onRestoreInstanceState maps back with getEnum.
		bundle.putInt("buttonsstate", currentButtonState.getValue());
		super.onSaveInstanceState(bundle);
		NiLog.d(TAG, "onSaveInstanceState");
	}

	@Override
	public void onRestoreInstanceState (Bundle bundle) {
		super.onRestoreInstanceState(bundle);
		NiLog.d(TAG, "onRestoreInstanceState");
		// setButtonState still returns early without authentication, which leaves the restored
		// state unapplied.
		setButtonState(ButtonState.getEnum(bundle.getInt("buttonsstate")));
		ServiceRequest.send(EnRequest.RES_SetTimeout, -1);
	}

	/**
	 * The event bus calls this when a subscriber threw; the error is shown, then the activity
	 * unregisters and finishes.
	 */
	public void onEventMainThread(SubscriberExceptionEvent event) {
		PopupDialog.l(getApplicationContext(), gData.rString(R.string.toast_EBfail) + event.toString());
		leaveActivity();
	}

	/**
	 * Builds the poll trace. The first ten identifiers are appended, so A through J gives
	 * ABCDEFGHIJ with the counter at 10. After that each call starts from ten '#' and places only
	 * the new first character at counter mod 10: K gives K######### and then L gives #L########, a
	 * moving marker. An empty trace resets the counter to 0.
	 */
	String identTrace (String identChar) {
		if (identTrace.length() == 0) idCounter = 0;
		if (identTrace.length() >= 10) {
			StringBuilder sb = new StringBuilder("##########");
			sb.setCharAt(idCounter % 10, identChar.charAt(0));
			identTrace = sb.toString();
		} else identTrace += identChar;
		idCounter += 1;
		return(identTrace);
	}

	/**
	 * Blocks save/restore and help while a connection is being made; connectingProgressEnd enables
	 * them again.
	 */
	private void connectingProgressStart(String deviceFullName) {
		setButtonMode(saverestBtn, false);
		setButtonMode(helpBtn, false);
	}
	private void connectingProgressEnd() {
		setButtonMode(saverestBtn, true);
		setButtonMode(helpBtn, true);
	}

	/**
	 * The event bus delivers service responses here on the UI thread. Any exception in a case is
	 * logged and the adapter closed, so a failing handler ends the session rather than the app.
	 */
	public void onEventMainThread(final ServiceResponse event) {
		try {
			NiLog.d(TAG, "Main event: %s", event.toString());
			switch (event.getType()) {
				case EVT_ProfileIsReady:
					helpBtn.removeCallbacks(null);
					// A ready profile becomes operable only for an authorized device; the 10 s
					// watchdog posted below does nothing if the status has moved past initialized
					// by the time it runs.
					if (gData.isDeviceAuthorized()) setButtonState(ButtonState.OPER_MAYOPERATE);
					break;
				case EVT_ProfileVersionChanged:
					showVersionInformation();
					break;
				case EVT_IsConnected:
					setButtonState(ButtonState.OPER_CONNECTED);
					// Initialization is requested as soon as the link is up.
					ServiceRequest.send(EnRequest.REQ_Initialize, null);
					break;
				case EVT_ProfileIsInitialized:
				case EVT_ProfileFeatureChanged:
					identTrace="";
					int newWorkingProfile = event.getDataInteger();
					// The current working profile is kept while its live list still exists. If the
					// list is gone, or no profile is set (zero or less), the profile carried by
					// the event takes over.
					if (gData.currentWorkingProfile > 0) {
						if (gData.getLifeAttributeList(gData.currentWorkingProfile) == null) {
							NiLog.d(TAG, "Replacing currentWorkingProfile %d with %d", gData.currentWorkingProfile, newWorkingProfile);
							gData.currentWorkingProfile = newWorkingProfile;
						} else
							NiLog.d(TAG, "currentWorkingProfile %d is already active", gData.currentWorkingProfile);
					} else {
						gData.currentWorkingProfile = newWorkingProfile;
						NiLog.d(TAG, "Setting currentWorkingProfile to %d", newWorkingProfile);
					}
					// Unauthorized devices stop at initialized. For authorized ones, a 10000 ms
					// watchdog is posted on helpBtn's queue; it closes the adapter and reports a
					// message if the status is still initialized or feature changed when it runs.
					if (gData.getLifeAttributeList(gData.currentWorkingProfile) != null) {
						if (!gData.isDeviceAuthorized()) {
							setButtonState(ButtonState.OPER_INITIALIZED);
						}
						else {
							// close the connection if the required attributes are not read within 10 seconds
							helpBtn.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (gData.serviceStatus == EnEvent.EVT_ProfileIsInitialized ||
											gData.serviceStatus == EnEvent.EVT_ProfileFeatureChanged) {
										NiLog.e(TAG, "Timeout while requesting required attributes");
										ServiceRequest.send(EnRequest.REQ_CloseAdapter, null);
										ServiceResponse.send(EnEvent.EVT_EventInfoMessage, "Read required attributes failed within 10 seconds");
									}
								}
							}, 10000);
						}
					}
					break;
				case EVT_ProfileValueEvent:
					// Applying the same state again refreshes the labels and lock status from the
					// new values.
					if (currentButtonState == ButtonState.OPER_MAYOPERATE) setButtonState(currentButtonState);	// refresh the buttons
					break;
				case EVT_Connecting:
					setButtonState(ButtonState.OPER_CONNECTING);
					break;
				case EVT_BrandingRequired:
					new Branding(myContext, 1).show();
					break;
				case EVT_BrandMismatch:
					new Branding(myContext, 2).show();
					// A brand mismatch also closes the adapter and returns to search.
					ServiceRequest.send(EnRequest.REQ_CloseAdapter, null);
					setButtonState(ButtonState.OPER_SEARCH);
					break;
				case EVT_BluetoothAdapterFailed:
					// An optional message is shown, then the case falls through to the shared
					// close handling below.
					if (event.isDataString()) PopupDialog.s(this, event.getDataString());
				case EVT_ApplicationError:
				case EVT_BluetoothReceiverError:
				case EVT_BluetoothAdapterDisconnected:
				case EVT_HeartBeatResponseMissing:
				case EVT_InactiveTimeoutOccurred:
					// The adapter is closed for every case in this group, even when the screen is
					// already in search.
					ServiceRequest.send(EnRequest.REQ_CloseAdapter, null);
					if (currentButtonState == ButtonState.OPER_SEARCH) break;	// event was already processed
					PopupDialog.s(this, R.string.status_hbfail);
					connectionBroken();
					setButtonState(ButtonState.OPER_SEARCH);
					break;
				case EVT_GenericError:
				case EVT_ServiceClosed:
					setButtonState(ButtonState.OPER_SEARCH);
					break;
				case EVT_ServiceReady:
					// Service ready: connect to the stored device's address; with no stored device
					// the adapter is closed instead.
					if (gData.btDevice != null) ServiceRequest.send(EnRequest.REQ_ConnectAdapter, gData.btDevice.getAddress());
					else {
						ServiceRequest.send(EnRequest.REQ_CloseAdapter, null);
						NiLog.e(TAG, "Error initializing Bluetooth interface");
					}
					identTrace="";
					break;
				case EVT_FailedConnect:
					showInfoMessage(Integer.valueOf(R.string.status_btfailc));
					setButtonState(ButtonState.OPER_SEARCH);
					identTrace="";
					break;
				case EVT_EventInfoMessage:	// show a message (target has been sent from Bluetooth Service)
					// Integer data is taken as a string resource id; string data is shown through
					// the poll status format.
					if (event.isDataInteger()) showInfoMessage(event.getDataInteger());
					else if (event.isDataString()) showInfoMessage(Integer.valueOf(R.string.status_Poll), event.getDataString());
					break;
				case EVT_PollProfile:
					// Each poll adds its identifier to the trace through identTrace.
					showInfoMessage(Integer.valueOf(R.string.status_Poll), identTrace(event.getDataString()));
					break;
				default:
					break;
			}
		} catch ( Exception ex ) {
			NiLog.x(TAG, ex);
			ServiceRequest.send(EnRequest.REQ_CloseAdapter, null);
		}
	}

	/**
	 * Shows the failure status and a dialog with only an OK button; the button state is not
	 * changed here, so callers set it.
	 */
	private void connectionBroken() {
		showInfoMessage(Integer.valueOf(R.string.status_btfailc));
		new PopupDialog(this, gData.rString(R.string.title_btSessionDisc), gData.rString(R.string.info_btSessionDisc), R.string.btn_OK, null);
	}

	private void leaveActivity() {
		NiLog.d(TAG, "Leave activity");
		// events are removed explicitly here before finishing
		Global.eventUnregister(this);
		finish();
	}

	/**
	 * Show the connected profile or the connect label on the connect button
	 *
	 * @param connected  true, if connected
	 */
	private void connectButtonStatus (boolean connected) {
		// Always enabled here, which undoes disableButtons or the no-adapter case.
		searchBtn.setEnabled(true);
		if (connected) {
			// The label uses the live profile's toString, or ???? when there is none.
			String profileName =  (gData.getLifeAttributeList(gData.currentWorkingProfile) != null) ?
					gData.getLifeAttributeList(gData.currentWorkingProfile).toString() : "????";
			searchBtn.setText(gData.rStringf(R.string.btn_main_connected, profileName));
			// The loading flavor keeps the button's existing colors.
			if (!Global.isFlavor("loading")) {
				searchBtn.setTextColor(ContextCompat.getColor(myContext, R.color.main_text_enabled));
				searchBtn.setBackgroundColor(ContextCompat.getColor(myContext, R.color.main_disconn_background));
			}
		} else {
			searchBtn.setText(R.string.btn_Connect);
			gData.clearLifeAttributeList(-1);
			if (!Global.isFlavor("loading")) {
				searchBtn.setTextColor(ContextCompat.getColor(myContext, R.color.main_text_enabled));
				searchBtn.setBackgroundColor(ContextCompat.getColor(myContext, R.color.main_connect_background));
			}
		}
	}

	private void setButtonMode(TextView textView, boolean enable) {

		// -1 means no color was chosen, and resource ids are non-negative, so only the ids matched
		// below change colors. Help and import change only the text color. Other views, such as
		// the save/restore button, change only enabled state and typeface.
		int backGroundColor = -1;
		int foreGroundColor = -1;

		switch (textView.getId()) {
			case R.id.btnSearch:
				foreGroundColor = enable ? R.color.main_connect_foreground_connected : R.color.main_connect_foreground;
				backGroundColor = enable ? R.color.main_connect_background : R.color.main_disconn_background;
				break;
			case R.id.btnOperator:
				foreGroundColor = enable ? R.color.main_operate_foreground_connected : R.color.main_operate_foreground_disconnected;
				backGroundColor = enable ? R.color.main_operate_background_connected : R.color.main_operate_background;
				break;
			case R.id.btnAdjust:
				foreGroundColor = enable ? R.color.main_radjust_foreground_connected : R.color.main_radjust_foreground_disconnected;
				backGroundColor = enable ? R.color.main_radjust_background_connected : R.color.main_radjust_background;
				break;
			case R.id.btnSettings:
				foreGroundColor = enable ? R.color.main_setting_foreground_connected : R.color.main_setting_foreground_disconnected;
				backGroundColor = enable ? R.color.main_setting_background_connected : R.color.main_setting_background;
				break;
			case R.id.btnImport:
				foreGroundColor = enable ? R.color.main_saveset_foreground_enabled : R.color.main_saveset_foreground_disabled;
				break;
			case R.id.btnHelp:
				foreGroundColor = enable ? R.color.main_help_foreground_enabled : R.color.main_help_foreground_disabled;
				break;
		}
		if (foreGroundColor >= 0) textView.setTextColor(ApplicationMain.getColorCompat(foreGroundColor));
		if (backGroundColor >= 0) textView.setBackgroundColor(ApplicationMain.getColorCompat(backGroundColor));
		textView.setEnabled(enable);
		// Enabled buttons are bold, disabled ones normal.
		textView.setTypeface(null, enable ? Typeface.BOLD : Typeface.NORMAL);
	}

	/**
	 * Control the button status and the labels on the operator and adjust button
	 *
	 * @param newState     controller
	 */
	private void setButtonState(ButtonState newState) {
		// Without authentication nothing changes, not even currentButtonState, so the screen keeps
		// what disableButtons set.
		if (!gData.authenticate.isAuthenticated(this))
			return;
		NiLog.d(TAG, "setButtonState %s -> %s",currentButtonState.toString(), newState.toString());
		currentButtonState = newState;
		switch (currentButtonState) {
			case OPER_UNDEFINED:
				break;
			// Search state: everything except save/restore is disabled, and the shared service
			// reference and status are reset.
			case OPER_SEARCH:
				connectingProgressEnd();
				connectButtonStatus(false);
				setButtonMode(settingsBtn, false);
				setButtonMode(operateBtn, false);
				setButtonMode(adjustBtn, false);
				adjustBtn.setText(R.string.btn_AdjustLimits);
				setButtonMode(saverestBtn, savedAttributeFilesExist());
				gData.btService = null;		// release the object
				gData.serviceStatus = EnEvent.EVT_NotReady;

				// Screens wider than 400, as reported by ScreenAttributes, show the initial status
				// text; narrower ones show nothing.
				if (gData.mScreen.getWidth() > 400) {
					showInfoMessage(Integer.valueOf(R.string.status_Initial), "Harbor Dock Co");
				} else showInfoMessage("");
				break;
			case OPER_CONNECTING:
				searchBtn.setText(R.string.btn_main_connecting);
				connectingProgressStart(gData.mBtName);
				break;
			case OPER_CONNECTED:
				searchBtn.setTag(newState);
				showInfoMessage(Integer.valueOf(R.string.status_wstat));
				break;
			case OPER_INITIALIZED:
			// Both states are shown the same way here. Nothing changes while the live list has no
			// attributes yet.
			case OPER_MAYOPERATE:
				connectingProgressEnd();
				if (gData.getLifeAttributeList(gData.currentWorkingProfile) != null) {
					AttributePropertyList attributeList = gData.getLifeAttributeList(gData.currentWorkingProfile);
					if (attributeList.getAttributeCount() > 0) {
						// No access disables settings. Operate and adjust need the DPRO profile,
						// an unlocked list and access above read-only; for example, read-only
						// access on DPRO shows the not-granted labels and disables both.
						if (attributeList.accessLevel() == AttributePropertyList.AccessLevelNone) {
							setButtonMode(settingsBtn, false);
							settingsBtn.setText(R.string.auth_btnSettingsNotGranted);
						} else {
							setButtonMode(settingsBtn, true);
							settingsBtn.setText(R.string.btn_Settings);
						}

						if (gData.currentWorkingProfile == DPRO.PROFILE) {
							if (attributeList.accessLevel() <= AttributePropertyList.AccessLevelReadOnly) {
								operateBtn.setText(R.string.auth_btnDoorNotGranted);
								adjustBtn.setText(R.string.auth_btnAdjustNotGranted);
							} else {
								operateBtn.setText(attributeList.isOperationLocked() ? R.string.info_doorLocked : R.string.btn_Operate);
								adjustBtn.setText(attributeList.isOperationLocked() ? R.string.info_doorLocked : R.string.btn_AdjustLimits);
							}
							setButtonMode(operateBtn, !attributeList.isOperationLocked() && (attributeList.accessLevel() > AttributePropertyList.AccessLevelReadOnly));
							setButtonMode(adjustBtn, !attributeList.isOperationLocked() && (attributeList.accessLevel() > AttributePropertyList.AccessLevelReadOnly));
						} else {
							// Other profiles get no operate or adjust function.
							setButtonMode(adjustBtn, false);
							setButtonMode(operateBtn, false);
							operateBtn.setText(R.string.btn_main_notassigned);
							adjustBtn.setText(R.string.btn_main_notassigned);
						}

						setButtonMode(saverestBtn, true);
						connectButtonStatus(true);
						showVersionInformation();
					}
				} else {
					// No live list for the working profile: move to the next profile or drop the
					// connection.
					NiLog.e(TAG, "Lost connection. Restart may be required");
					profileDisconnected(gData.currentWorkingProfile);
				}
				break;
		}
	}

	/**
	 * Switch to the next loaded life profile; close the connection if none is left
	 * @param leavingProfile	the profile that requested the disconnect (only logged)
	 */
	private void profileDisconnected(int leavingProfile) {
		NiLog.d(TAG, "Profile %d requested disconnect. Current is %d", leavingProfile, gData.currentWorkingProfile);

		// Moves to the next loaded profile. Zero or less means none remain, so the adapter closes,
		// the screen returns to search and the broken-session dialog shows. The nested
		// setButtonState(OPER_SEARCH) does not call back into this method.
		gData.currentWorkingProfile = gData.getNextLifetAttributeProfile(gData.currentWorkingProfile);
		if (gData.currentWorkingProfile <= 0) {
			ServiceRequest.send(EnRequest.REQ_CloseAdapter, null);
			setButtonState(ButtonState.OPER_SEARCH);
			connectionBroken();
		}
	}

	private Boolean hasLightCurtain () {
		if (gData.currentWorkingProfile != DPRO.PROFILE) return (false);
		AttributePropertyList curVal = gData.getLifeAttributeList(gData.currentWorkingProfile);
		return (curVal == null) ? false :
				curVal.getFirmwareVersion() == 0xbf;
	}

	private void showInfoMessage(String txtMsg, Object... args) {
		// The background is reset first; showVersionInformation may recolor it afterwards for PIN
		// protection.
		infoMsg.setBackgroundColor(ApplicationMain.getColorCompat(R.color.activityBackgroundDefault));

		infoMsg.setText(gData.htmlStringf(txtMsg, args));
		// The text is formatted with htmlStringf; empty text is shown but not logged.
		if (txtMsg.length() > 0) NiLog.i(TAG, "Info: " + txtMsg, args);
	}

	private void showVersionInformation() {
		String deviceName = "";
		// Nothing is shown until a working profile is set.
		if (gData.currentWorkingProfile <= 0)
			return;
		String bleVersionInfo = "";
		// BLE devices add the standard profile's firmware as " I<version> / "; Locale.US keeps
		// that formatting independent of the app language.
		if ((gData.btDevice != null) && gData.btDevice.isBLEDevice) {
			AttributePropertyList blePropertyList = gData.getStandartProfile();
			if (blePropertyList != null) {
				bleVersionInfo = String.format(Locale.US, " I%s / ", blePropertyList.getFirmwareVersionString());
			}
		}
		AttributePropertyList curVal = gData.getLifeAttributeList(gData.currentWorkingProfile);
		// A missing live list means the profile went away, so it is handled like a disconnect.
		if (curVal != null) {
			deviceName = curVal.getDeviceShortName();
			showInfoMessage(Integer.valueOf(R.string.status_PermitOperate), "Harbor Dock Co", deviceName, curVal.getCustomFirmwareVersionString(),
					gData.rString(curVal.isPinProtected() ? R.string.status_PinProtected : R.string.status_Ready), bleVersionInfo );
			if (curVal.isPinProtected()) {
				infoMsg.setBackgroundColor(ApplicationMain.getColorCompat(R.color.infoBackgroundPinProtected));
			}
		} else {
			profileDisconnected(gData.currentWorkingProfile);
		}
	}
	private void showInfoMessage(Integer txtId, Object... args) {
		// Resolves the string resource id, then formats it through the String overload.
		showInfoMessage(gData.rString(txtId), args);
	}

	private boolean savedAttributeFilesExist() {
		return true;
	}
}
