/*
 * Lets the user pick a peripheral. In Bluetooth mode it empties the shared peripheral list in
 * Global, starts classic discovery and adds each found device with an accepted address, shown
 * through an ArrayAdapter backed by that same list. Tapping an entry stores it in Global and
 * either starts BlueService or, if the service already runs, asks it to connect through a
 * ServiceRequest; a long press renames it. When runWithoutBluetooth is set, onCreate instead
 * prompts for an emulator IPv4 address and builds a UDP peripheral. Dismissing unregisters the
 * receiver, cancels discovery and leaves the event bus.
 */
package com.ellelix.bluetooth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.ellelix.application.ApplicationMain;
import com.ellelix.application.Global;
import com.ellelix.events.EnRequest;
import com.ellelix.events.ServiceRequest;
import com.ellelix.events.ServiceResponse;
import com.ellelix.industrial.R;
import com.ellelix.services.BlueService;
import com.ellelix.util.NiLog;
import com.ellelix.util.PopupDialog;

import de.greenrobot.event.EventBus;

import java.util.List;

public class BT_SelectDialog extends Dialog {

    private static final String TAG = "BT_Select";
    private final Global gData = Global.getInstance();
    private List<ScanFilter> filters;
    private ScanSettings settings;
    private ArrayAdapter<BT_Peripheral> btArrayAdapter;
    private BluetoothLeScanner mLEScanner;
    private TextView tvHeader;
    private Activity myContext;
    private Button btnCancel;
    private Button btnQRScan;
    private TextView tvExplain;
    private ProgressBar progress;
    private ListView btListView;
    private BroadcastReceiver bReceiver;
    /**
     * Holds the last text entered in the IP prompt, whether or not it passed isValidIp.
     */
    private String udpAddress = "";

    public BT_SelectDialog(Activity context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        myContext = context;
    }

    private boolean eligibleAddress(String mac) {
        // accept only known vendor prefixes that are not listed yet
        if (mac.length() > 0 && (mac.startsWith("00:06:66:") || mac.startsWith("06:CA:"))) {
            // Compares through getAddress, so an address broadcast a second time is rejected once
            // the first copy is in gData.bt_peripherals.
            for (BT_Peripheral p : gData.bt_peripherals) {
                if (p.getAddress().compareTo(mac) == 0) return false;
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returns before any view lookup, receiver or discovery setup, so btArrayAdapter and
        // bReceiver stay null in this mode and only the IP prompt takes input.
        if (ApplicationMain.runWithoutBluetooth) {
            getUdpAddress("");
            return;
        }

        setContentView(R.layout.dialogbtlist);

        btListView = (ListView) findViewById(R.id.lvBtdevices);
        // The adapter shares the list object with gData.bt_peripherals, so adding to that list and
        // calling notifyDataSetChanged is enough to show a new entry.
        btArrayAdapter = new ArrayAdapter<>(myContext, android.R.layout.simple_list_item_1, gData.bt_peripherals);
        btListView.setAdapter(btArrayAdapter);

        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnQRScan = (Button) findViewById(R.id.btnQRScan);
        tvHeader = (TextView) findViewById(R.id.tvHeader);
        tvExplain = (TextView) findViewById(R.id.tv_BtHelp);
        progress = (ProgressBar) findViewById(R.id.pgSearch);
        tvHeader.setText(gData.rStringf(R.string.title_search_bt, "Loading Systems"));
        tvExplain.setText(gData.htmlStringf(R.string.info_SearchBluetooth, new Object[]{"Loading Systems"}));

        // Runs before discovery starts: it cancels any discovery still running and empties the
        // shared list so results from an earlier search are not shown.
        buildDeviceList();
        // Paired with eventUnregister in the dismiss listener.
        eventRegister();

        bReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // When discovery finds a device
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    try {
                        // Get the bluetoothDevice object from the Intent
                        BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        NiLog.i(TAG, "BT Action event FOUND: %s", bluetoothDevice.toString());
                        if (eligibleAddress(bluetoothDevice.getAddress())) {
                            BT_Peripheral dev = new BT_Peripheral(myContext, bluetoothDevice);
                            // skip devices whose name is already listed
                            for (BT_Peripheral p : gData.bt_peripherals) {
                                // The return leaves onReceive, so a device whose display name
                                // equals a listed entry's name is dropped even when its MAC
                                // differs.
                                if (p.getName().compareTo(dev.getName()) == 0) return;
                            }
                            // LE devices show with the "L-" prefix, all others with "C-".
                            dev.isBLEDevice = (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE);
                            // Set for every listed device when it is found; no connection is made
                            // here.
                            dev.isConnected = true;
                            gData.bt_peripherals.add(dev);
                            btArrayAdapter.notifyDataSetChanged();
                        }
                    }
                    catch (Exception ex) {
                        // Any failure while handling one broadcast is printed and that device is
                        // skipped; discovery continues.
                        ex.printStackTrace();
                    }
                }
            }
        };

        // Registered before startDiscovery below so that ACTION_FOUND broadcasts from this search
        // reach the receiver.
        myContext.registerReceiver(bReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        mLEScanner = gData.mBluetoothAdapter.getBluetoothLeScanner();
        settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

        // Start device discovery
        gData.mBluetoothAdapter.startDiscovery();

        // handle click on listItem
        btListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                BT_Peripheral bt_device = (BT_Peripheral) btListView.getItemAtPosition(position);
                // Set before the branch so both the new-service path and the running-service path
                // use the selected address.
                gData.btMacId = bt_device.getAddress();

                // startService returns null when the service cannot be started, which triggers the
                // popup below.
                if (!gData.isBT_ServiceRunning(myContext)) {
                    // Stop discovery
                    gData.mBluetoothAdapter.cancelDiscovery();
                    // Save data in Global
                    gData.btDevice = bt_device;
                    gData.mBtName = bt_device.getName();
                    // Initiate Bluetooth Service
                    gData.btService = new Intent(gData.uiContext, BlueService.class);
                    gData.btServiceName = myContext.startService(gData.btService);

                    if (gData.btServiceName == null) {
                        // Failed to start bluetooth service
                        PopupDialog.s(gData.uiContext, R.string.toast_StartCom);
                    }
                } else {
                    // Service already running: the device is swapped in Global and the service is
                    // asked to connect to the MAC.
                    gData.btDevice = bt_device;
                    ServiceRequest.send(EnRequest.REQ_ConnectAdapter, gData.btMacId);
                }
                // Dismissing in both paths runs the dismiss listener, which stops discovery and
                // unregisters.
                dismiss();
            }
        });

        // handle long click on listItem
        btListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                BT_Peripheral bt_device = (BT_Peripheral) btListView.getItemAtPosition(position);
                editName(bt_device);
                // Returning true consumes the long press so the item click handler does not also
                // connect.
                return true;
            }
        });

        // QRScan
        btnQRScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The scan result is delivered to myContext's activity result, not to this dialog,
                // which is dismissed right after launching.
                final IntentIntegrator integrator = new IntentIntegrator(myContext);
                integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
                integrator.setOrientationLocked(true);
                integrator.setPrompt("Scan iDoor ID");
                integrator.setCameraId(0);
                integrator.setBeepEnabled(true);
                integrator.setBarcodeImageEnabled(false);
                integrator.initiateScan();
                dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    // unregisterReceiver throws if the receiver is not registered; the exception
                    // is only logged so the cleanup below still runs.
                    myContext.unregisterReceiver(bReceiver);
                } catch (Exception ex) {
                    NiLog.d(TAG, ex.getMessage());
                }
                gData.mBluetoothAdapter.cancelDiscovery();
                eventUnregister();
                NiLog.i(TAG, "Bluetooth select dismiss");
            }
        });

        progress.setProgress(0);
    }

    private void buildDeviceList() {

        // Only cancels discovery if one is running; the shared list is always cleared.
        if (gData.mBluetoothAdapter.isDiscovering()) gData.mBluetoothAdapter.cancelDiscovery();
        gData.bt_peripherals.clear();
    }

    private void editName(BT_Peripheral bt_peripheral) {
        // Opens a rename prompt prefilled with the entry's address and current name.
        LayoutInflater li = LayoutInflater.from(myContext);
        View dInput = li.inflate(R.layout.dialogbtname, null);

        final EditText devName = (EditText) dInput.findViewById(R.id.edDevname);

        final OnClickListener dialogClick = new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both buttons share this listener; only the positive one acts. setName ignores
                // empty or unchanged names, and notifyDataSetChanged redraws the row because
                // toString reads the name.
                if (which == BUTTON_POSITIVE) {
                    bt_peripheral.setName(devName.getText().toString());
                    btArrayAdapter.notifyDataSetChanged();
                }
            }
        };

        final TextView view = (TextView) dInput.findViewById(R.id.tvBTAddress);
        view.setText(bt_peripheral.getAddress());
        devName.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
        devName.setText(bt_peripheral.getName());

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(myContext);
        dialogBuilder.setView(dInput);
        dialogBuilder.setPositiveButton(R.string.btn_AssignBT_Name, dialogClick);
        dialogBuilder.setNegativeButton(R.string.btn_Cancel, dialogClick).show();
    }

    boolean isValidIp(String ipAddress) {
        String[] parts = ipAddress.split("\\.");
        if (parts.length == 4) {
            for (String s : parts) {
                if (s.matches("\\d+")) {
                    int value = Integer.parseInt(s);
                    if (value > 255) return false;
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Reuses the rename layout as an IP prompt; initial is shown in the address label.
     */
    private void getUdpAddress(String initial) {
        LayoutInflater li = LayoutInflater.from(myContext);
        View dInput = li.inflate(R.layout.dialogbtname, null);

        final EditText devName = (EditText) dInput.findViewById(R.id.edDevname);

        final OnClickListener dialogClick = new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == BUTTON_POSITIVE) {
                    udpAddress = devName.getText().toString();
                    // Input that fails validation is ignored; the prompt still closes because
                    // alert buttons dismiss it.
                    if (isValidIp(udpAddress)) {
                        // Only when the service is not yet running is a UDP peripheral created in
                        // Global and the service started; the connect request below is sent in
                        // both cases.
                        if (!gData.isBT_ServiceRunning(myContext)) {
                            // create device for udp
                            gData.btDevice = new BT_Peripheral(udpAddress);
                            gData.btService = new Intent(gData.uiContext, BlueService.class);
                            gData.btServiceName = myContext.startService(gData.btService);
                        }
                        // Connect
                        ServiceRequest.send(EnRequest.REQ_ConnectAdapter, udpAddress);
                    }
                }
            }
        };

        final TextView view = (TextView) dInput.findViewById(R.id.tvBTAddress);
        view.setText(initial);

        // Registration lasts as long as this prompt and is undone by the prompt's own dismiss
        // listener, since the dialog's listener is never set in this mode.
        eventRegister();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(myContext);

        devName.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        dialogBuilder
                .setMessage("Enter Emulators IP ")
                .setView(dInput)
                .setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        eventUnregister();
                    }
                })
                .setPositiveButton(R.string.btn_Save, dialogClick)
                .setNegativeButton(R.string.btn_Cancel, dialogClick)
                .show();
    }

    /**
     * Empty handler: ServiceResponse events received while registered are ignored.
     */
    public void onEventMainThread(ServiceResponse event) {
    }

    private void eventRegister() {
        try {
            // The isRegistered check makes a repeated register call a no-op; other bus errors are
            // only logged.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        } catch (Exception ex) {
            NiLog.x(TAG, ex);
        }
    }

    private void eventUnregister() {
        try {
            // Unregistering when not registered is skipped, so both dismiss listeners can call
            // this.
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
        } catch (Exception ex) {
            NiLog.x(TAG, ex);
        }
    }
}
