/*
 * Lists saved attribute-setting JSON files from the app's external files directory and handles the
 * actions on them. The user can save the connected device's live attribute values to a new file,
 * edit or rename a file, delete, export or email it, import one from the public Downloads folder,
 * and program a file's values back into the device. Programming is an event loop: programLaunch
 * prepares the restore sequence and starts a watchdog thread. Each acknowledging
 * EVT_ProfileValueEvent resets the watchdog and calls programNextAttribute, which sends one
 * REQ_SetValue. programmmingComplete then either offers a device reset or reports a cancellation.
 * Events arrive through EventBus on the main thread. Button states are recomputed from each item's
 * selection flag, the import mode and the connection state held in the Global singleton.
 */
package com.ellelix.saverestore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ellelix.application.ApplicationMain;
import com.ellelix.application.Global;
import com.ellelix.attrsetting.AttributeSetting;
import com.ellelix.events.EnEvent;
import com.ellelix.events.EnRequest;
import com.ellelix.events.ServiceRequest;
import com.ellelix.events.ServiceResponse;
import com.ellelix.industrial.R;
import com.ellelix.profile.AttributeProperty;
import com.ellelix.profile.AttributePropertyList;
import com.ellelix.profile.DeviceRecord;
import com.ellelix.profile.DeviceResetDlg;
import com.ellelix.profile.dpro.DPRO;
import com.ellelix.profile.dpro.DPRO_settings;
import com.ellelix.profile.udl.UDL2;
import com.ellelix.profile.udl.UDL2_settings;
import com.ellelix.util.NiLog;
import com.ellelix.util.PopupDialog;
import com.ellelix.util.PopupProgress;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Selection in the file list is single: the adapter's click handler clears every other item before
 * it selects one. getSelectedFile therefore returns the only selected item, or null.
 */
public class SaveRestoreActivity extends Activity {

	static final String TAG = "SaveRestore";
	/**
	 * Header label used when a browsed path reduces to an empty name. getFileList also compares
	 * against it to decide that the directory has no parent to go up to.
	 */
	private static final String ROOT_PATH = "Root";
	/**
	 * Request code for the attribute editor started by LoadAttributeThread; onActivityResult
	 * checks it.
	 */
	private static final int INTENT_EDIT_COMPLETE = 1;

	private final Global gData = Global.getInstance();
	private Context myContext;
	private ListView lvFileList;
	private LinearLayout llHdrInfo;
	private TextView tvHdrInfo;
	private ImageView icHdrInfo;
	private Button btnSave;
	private Button btnProgram;
	private Button btnRemove;
	private Button btnEdit;
	private Button btnImport;
	private Button btnExport;
	private Button btnUpDir;
	private Button btnSaveOK;
	private PopupProgress mProgressDialog = null;
	private Dialog saveFileDialog;
	AlertDialog saveSettingsDialog;
	ArrayList<AttributeFileItem> attributeFileList;
	FileListArrayAdapter fileListAdapter;
	/**
	 * True while browsing an external directory for import. getFileList sets it for a non-null
	 * path and clears it for the app's own directory. It decides which buttons are offered and
	 * whether clicking a folder opens it.
	 */
	private boolean isImporting = false;
	/**
	 * Read once in onCreate from the live list. When true, Program stays disabled, and outside
	 * import mode its label asks for a PIN.
	 */
	private boolean isPinProtected = false;
	/**
	 * File item opened in the editor by LoadAttributeThread. onResume uses it once to offer saving
	 * the edited values, then clears it.
	 */
	private AttributeFileItem editedDaf;
	
	/**
	 * Both flags are volatile because the watchdog thread reads programming and sets
	 * cancelProgramming while the main thread handles events.
	 */
	private volatile boolean programming = false;
	private volatile boolean cancelProgramming = false;
	private AttributeFileItem programFileItem;
	/**
	 * Ordered attribute ids to restore for the file's profile. programCurrentIndex points at the
	 * next entry to examine, not the one last sent.
	 */
	private ArrayList<RestoreSequence> programSequence;
	private int programCurrentIndex;
	/**
	 * Attribute id whose value response advances the run. It is first set from
	 * initiateBatchProgramming, then to each id sent with REQ_SetValue.
	 */
	private Integer expectedAttributeId = -1;
	/**
	 * Milliseconds left before a timeout. A new instance is made for each run, and the watchdog
	 * thread compares identity to know whether its own run is still current.
	 */
	private volatile AtomicInteger programWatchdog = new AtomicInteger(0);
	/**
	 * With a 4000 ms timeout and a 100 ms tick, the device has 40 ticks to answer each request
	 * before the run is cancelled.
	 */
	private Integer programWatchdogTimeout = 4000;
	private Integer programWatchdogInterval = 100;


	/**
	 * buildFileList passes this to getFileList, where null selects the app's own settings
	 * directory rather than an import location.
	 */
	private String currentPath = null;
	/**
	 * Parent of the directory being browsed during import. It is null at the root, and then the
	 * up-directory button does nothing.
	 */
	private String parentPath = null;
	/**
	 * Set by getFileList and on each newly inflated row. It tells getView to look up the child
	 * views into a fresh holder instead of reusing the row's tag.
	 */
	private Boolean rebuildListView = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_save_restore);
		gData.enableConditionalScreenOn();
        btnSave = (Button)findViewById(R.id.btnSave);
        btnProgram = (Button)findViewById(R.id.btnProgram);
        btnRemove = (Button)findViewById(R.id.btnRemove);
        btnEdit = (Button)findViewById(R.id.btnEdit);
        btnImport = (Button)findViewById(R.id.btnImport);
        btnExport = (Button)findViewById(R.id.btnExport);
        btnUpDir = (Button)findViewById(R.id.btnUpDir);
        editedDaf = null;
        // Edit stays off until a file is selected; enableButtons recomputes it once the list is
        // built.
        btnEdit.setEnabled(false);
		llHdrInfo = (LinearLayout) findViewById(R.id.llHdrInfo);
		tvHdrInfo = (TextView) findViewById(R.id.hdrInfo);
		icHdrInfo = (ImageView) findViewById(R.id.hdrIcon);
        lvFileList = (ListView) findViewById(R.id.lvFileList);
        // The header stays hidden until setInfoField or getFileList fills it in.
        llHdrInfo.setVisibility(View.GONE);
		myContext = this;

		// Without a live attribute list, PIN protection stays false for the life of this activity.
		AttributePropertyList attrList = gData.getLifeAttributeList();
		if (attrList != null) 
			isPinProtected = attrList.isPinProtected();

		// Save first asks the device for the whole attribute group, then opens the save dialog
		// with no file item. The dialog's OK button shows load progress until checkLoadComplete
		// finds the list complete.
		btnSave.setOnClickListener(new View.OnClickListener() {
          	public void onClick(View view) {
          		if (gData.getLifeAttributeList() != null) {
          			ServiceRequest.send(EnRequest.REQ_QueryGroup, gData.getLifeAttributeList().getList());
          			saveAllAttributeValues(null, false);
          		}
          	}
		});
		
		// One button both starts and cancels. Setting cancelProgramming before
		// programmmingComplete makes it show the cancel notice instead of the reset dialog.
		btnProgram.setOnClickListener(new View.OnClickListener() {
          	public void onClick(View view) {
          		if (programming) {
    				cancelProgramming = true;
    				programmmingComplete();
          		} else {
          			programAllAttributeValues();
          		}
          	}
		});
		
		btnEdit.setOnClickListener(new View.OnClickListener() {
          	public void onClick(View view) {
          		viewAllAttributeValues();
          	}
        });
        
		btnRemove.setOnClickListener(new View.OnClickListener() {
          	public void onClick(View view) {
          		removeSelectFile();
          	}
        });
        
        btnExport.setOnClickListener(new View.OnClickListener() {
         	public void onClick(View view) {
         		exportSelectedFile();
         	}
        });
        
        btnImport.setOnClickListener(new View.OnClickListener() {
         	public void onClick(View view) {
         		importFile();
         	}
        });
        
        btnUpDir.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View view) {
        		previousDirectory();
        	}
        });
        // Going up is only meaningful while importing; enableButtons later recomputes this from
        // the mode and the selection.
        btnUpDir.setEnabled(false);
        
        attributeFileList = new ArrayList<AttributeFileItem>();
        fileListAdapter = new FileListArrayAdapter(this, attributeFileList);
        lvFileList.setAdapter(fileListAdapter);
        // A long press opens the save dialog in edit-only mode for the pressed file. The user can
        // change its name and comment and write it as a new JSON file.
        lvFileList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// getView stores the row's AttributeFileItem as the tag of its name view; this
				// reads it back.
				AttributeFileItem daf = (AttributeFileItem)((TextView)view.findViewById(R.id.fileRestoreName)).getTag();
				
				daf.isSelected = false;
				saveAllAttributeValues(daf, true);
				return true;
			}
        });

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
	
			// The action-bar home item behaves like the back key.
			case android.R.id.home:
	            onBackPressed();
	            return true;
			}

		return super.onOptionsItemSelected(item);
	}

    /**
     * Registering first makes sure that events posted by later steps, such as EVT_SaveComplete,
     * reach this activity. programmmingComplete clears the bulk-programming and cancel flags and
     * ends any run still marked active.
     */
    public void onResume() {

         super.onResume();
         eventRegister();
         programmmingComplete();
       
         // On return from the editor, values changed in the file list are offered for saving. The
         // list is marked valid, then the save dialog opens in full-save mode for the edited item.
         if (editedDaf != null && gData.getFileAttributeList().numValuesChanged() > 0) {
         
        	 gData.getFileAttributeList().setListValidity(true);
        	 saveAllAttributeValues(editedDaf, false);
         }
         // Later screens go back to the live attribute list, and clearing editedDaf keeps this
         // save from being offered twice.
         gData.useFileAttributeList = false;
         editedDaf = null;
         
         // The list is reloaded from disk on every resume, so files written or deleted elsewhere
         // show up.
         buildFileList();

     }

     protected void onPause() {

    	 // Pausing while programming cancels the run, so no device reset is offered for it.
    	 cancelProgramming = true;
    	 programmmingComplete();

         eventUnregister();
         super.onPause();
     }

    /**
     * Save is offered only with nothing selected, outside import mode, and with a current profile.
     */
    private void enableButtons(Boolean doEnable) {
    	
    	// Both values are recomputed on every call because selection flags live on the list items
    	// and change from several places.
    	Boolean isSelected = isAnyFileItemSelected(); 
    	Boolean fileListHasItems = attributeFileList.size() > 0;
    	
    	btnSave.setEnabled(doEnable && !isSelected && gData.getCurrentProfileId() != -1 && !isImporting);
		// Remove needs only a selected item, so it is offered in import mode too.
		btnRemove.setEnabled(doEnable && isSelected);
		// Edit needs a selected file outside import mode.
		btnEdit.setEnabled(doEnable && isSelected && fileListHasItems && !isImporting); 
		setProgramButton(doEnable);
		// Up-directory is offered only while importing with nothing selected.
		btnUpDir.setEnabled(doEnable && !isSelected && isImporting);
		btnExport.setEnabled(doEnable && isSelected && !isImporting);
		// Import is always available when enabled, because the same button starts import mode,
		// imports the selection or cancels.
		btnImport.setEnabled(doEnable);
		
		// Disabling the list blocks row clicks while a run is in progress.
		lvFileList.setEnabled(doEnable);
		
    }
    
    private void disableAll() {
    	
    	// Everything is switched off first, then Program is turned back on as a Cancel button so a
    	// running restore can be stopped. Under PIN protection it stays disabled.
    	enableButtons(false);
		btnProgram.setEnabled(!isPinProtected);
		btnProgram.setText(R.string.btn_Cancel);
		
    	return;
    }
   
    private void setProgramButton(boolean doEnable) {

		// Program is enabled only when doEnable is true, a file is selected, a live list exists,
		// the file's version matches the device and no PIN protection applies. With doEnable false
		// the label is left unchanged.
		boolean enabled = false;
		
		if (doEnable && isAnyFileItemSelected() && gData.getLifeAttributeList() != null && versionMatch(getSelectedFile())) {
			
			if (isPinProtected && !isImporting)
				btnProgram.setText("PIN?");
			else 
				btnProgram.setText(R.string.btn_ProgramAttribute);
			
			enabled = (!isPinProtected && doEnable);
		}
		else 
			if (doEnable)
				btnProgram.setText(R.string.btn_ProgramAttribute);
		
		btnProgram.setEnabled(enabled);
    
    }

	protected void initProgressDialog(int maxCount) {

		mProgressDialog = new PopupProgress(this);
		mProgressDialog.setIndeterminate(true);
		// Cancelling the progress popup dismisses it and, during a run, cancels programming the
		// same way the Cancel button does.
		mProgressDialog.setCancelable(true, new Callable<Boolean>() {

			@Override
			public Boolean call() {

				mProgressDialog.dismiss();

				if (programming) {
					
	    			cancelProgramming = true;
					programmmingComplete();
					
				}
				
				return true;
			}

		});

		mProgressDialog.show();
	 }
	

    
	private void buildFileList() {
		
		// Reloads the directory first, then the header and buttons that depend on the item count.
		getFileList(currentPath);
		setInfoField();
		NiLog.d(TAG, "buildFileList Save %s", btnSave.isEnabled()?"enabled":"disabled");
		enableButtons(true);
	    
	}
	
	private void setInfoField() {
		
		tvHdrInfo.setBackgroundColor(ApplicationMain.getColorCompat(R.color.fileListInfoHeaderBackground));
		icHdrInfo.setBackgroundColor(ApplicationMain.getColorCompat(R.color.fileListInfoHeaderBackground));

		// With files present, the header shows the select hint, plus the save hint when a
		// controller is connected. With none, it asks for a new configuration, or for a connection
		// if no controller is connected.
		if  (attributeFileList.size() > 0) {
			
			String extra = (gData.isControllerConnected()) ? gData.rString(R.string.header_orSave) : "";
    		String msg = String.format("%s %s", gData.rString(R.string.header_select), extra);
			tvHdrInfo.setText(msg);
			icHdrInfo.setImageResource(R.drawable.ic_mode_edit_black_24dp);

		} else {
			
			tvHdrInfo.setText((gData.isControllerConnected()) ? R.string.header_newcfg : R.string.header_connect2Save);
			icHdrInfo.setImageResource(R.drawable.ic_vertical_align_bottom_black_24dp);
		}
		llHdrInfo.setVisibility(View.VISIBLE);
	}

	private void programmmingComplete() {
		
		// Only the first call during a run does the teardown; later calls just reset the flags, so
		// callers may call it freely.
		gData.isBulkProgramming = false;
		if (programming) {
			
			programming = false;
			// initProgressDialog runs before every programLaunch, so the popup exists here.
			mProgressDialog.dismiss();
			enableButtons(true);
			// Deselecting the programmed file returns the buttons to the nothing-selected state.
			programFileItem.isSelected = false;
			fileListAdapter.notifyDataSetChanged();
			// A run that used up its sequence offers a device reset. A cancelled or timed-out run
			// shows the cancel notice instead.
			if (!cancelProgramming)
				performDeviceReset();
			else {
				new PopupDialog(this, "", R.string.info_programCancel, R.string.btn_OK, null, new Callable<Boolean>() {
					
					@Override
					public Boolean call() {
						return true;
			    	}
				}, null);
			}
		}
		// Cleared in every case, so the next run starts uncancelled.
		cancelProgramming = false;
	}

	private void dismissSaveFileDialog() {
		if (saveFileDialog != null) {
			saveFileDialog.dismiss();
			// Nulling the field keeps a second call from dismissing the same dialog again.
			saveFileDialog = null;
		}
	}
	
	private void programLaunch(AttributeFileItem fi) {
        
		// The run state is set before the watchdog starts, because its loop exits at once while
		// programming is false.
		programFileItem = fi;
        programming = true;
		programWatchdog = new AtomicInteger(programWatchdogTimeout);
        // The sequence comes from the attribute database for the file's profile and sets the order
        // in which values are written.
        programSequence = gData.attributeDatabase.getRestoreSequence(programFileItem.getProfile());
        programCurrentIndex = 0;

        // eventRegister checks isRegistered, so calling it again during onResume's registration
        // does nothing.
        eventRegister();

        // Watchdog: ends programming with a timeout if no value response arrives in time. Each run
        // counts on its own counter, so the watchdog of an ended run stops instead of counting on
        // beside the next run's.
        final AtomicInteger runWatchdog = programWatchdog;
        // A single-thread executor runs one watchdog task. shutdown lets that task finish and the
        // thread end without accepting more work.
        ExecutorService watchdog = Executors.newSingleThreadExecutor();
        watchdog.execute(new Runnable() {
			
        	public void run() {
        		while (runWatchdog.get() > 0 && programming && runWatchdog == programWatchdog) {
					try {
						// Each 100 ms tick takes 100 from the counter; a response resets it to
						// 4000 in onEventMainThread.
						Thread.sleep(programWatchdogInterval, 0);
						runWatchdog.addAndGet(-programWatchdogInterval);
					} catch (InterruptedException e) {
						break;
					}
				}
        		// On timeout the watchdog does not touch the UI. It posts EVT_AutoProgramComplete
        		// with "TIMEOUT", and onEventMainThread ends the run on the main thread.
        		if (programming && runWatchdog == programWatchdog) {

        			NiLog.d(TAG, "SetValue - response for %d timed out", expectedAttributeId);
        			cancelProgramming = true;
        			ServiceResponse.send(myContext, EnEvent.EVT_AutoProgramComplete, "TIMEOUT");
        		}
        	}
        });
        watchdog.shutdown();
        
        gData.isBulkProgramming = true;
        // The first EVT_ProfileValueEvent carrying this returned id starts the loop by calling
        // programNextAttribute for index 0.
        expectedAttributeId = gData.getAttributeList().initiateBatchProgramming();
        
	}
	
	private void programNextAttribute() {
		
		// Sends at most one REQ_SetValue per call and returns. The next call comes from the
		// ProfileValueEvent that answers it.
		int profileId = programFileItem.getProfile();
		int midx;
		

		while (!cancelProgramming && programCurrentIndex < programSequence.size()) {
			
			RestoreSequence rs = programSequence.get(programCurrentIndex);
			// A value of -1 means the file has no value for this attribute, so the entry is
			// skipped without a request.
			int value = programFileItem.getValueByKey(rs.attributeId);

			// The index moves on before sending, so the answering event continues with the
			// following entry.
			programCurrentIndex += 1;
			// The progress text changes every fifth entry examined. For example, after entries 5
			// and 10 it shows "5" and then "10"; skipped entries count too.
			midx = programCurrentIndex % 5; 
			if (midx == 0) {
				
				String count = String.format("%d", programCurrentIndex);
				mProgressDialog.setMessage(gData.rStringf(R.string.info_Program, count));
			}
 
			if (value != -1) {
				NiLog.d(TAG, "SetValue %2d:%03d -> %d", programFileItem.getProfile(), rs.attributeId, value);
				// Only a response for this id advances the run; responses for other attributes are
				// ignored.
				expectedAttributeId = rs.attributeId;
				ServiceRequest.send(EnRequest.REQ_SetValue, new DeviceRecord(profileId, rs.attributeId, value, DeviceRecord.FLAG_ACKREQUEST));
				return;
			}
		}

		// Reached when the sequence is used up or a cancel was requested. cancelProgramming then
		// decides between the reset dialog and the cancel notice.
		programmmingComplete();
		NiLog.d(TAG, "Programming list exhausted");
	}
	
	
 	/**
 	 * greenrobot EventBus calls this method on the main thread by its name, so UI changes here are
 	 * allowed.
 	 */
 	public void onEventMainThread(ServiceResponse event) {

		switch (event.getType()) {
			
			case EVT_ApplicationError:
			case EVT_BluetoothReceiverError:
			case EVT_BluetoothAdapterFailed:
			case EVT_GenericError:
			case EVT_EndRestoreActivity:
			case EVT_InactiveTimeoutOccurred:
		    	// During a run these events only cancel it. Otherwise the activity unregisters and
		    	// closes, which also happens after performDeviceReset posts
		    	// EVT_EndRestoreActivity.
		    	if (programming) {
	    			cancelProgramming = true;
					programmmingComplete();
		    	} else {
		    		eventUnregister();
		    		finish();
		    	}
			break;
			
			case EVT_AutoProgramComplete:
				// The string "TIMEOUT" from the watchdog marks the run as cancelled, and any other
				// string clears the flag. Non-string data leaves the flag as it is.
				if (event.isDataString()) 
					cancelProgramming = (event.getDataString().compareTo("TIMEOUT") == 0);
				programmmingComplete();
				break;

			case EVT_SaveComplete:
				// Posted by saveToFile after a successful write, so the new file appears in the
				// list.
				buildFileList();
				fileListAdapter.notifyDataSetChanged();
				break;
				
			case EVT_QueryGroupFailed:
				// The failure is reported only if a save dialog was opened for it.
				if (saveSettingsDialog != null) {
					
					saveSettingsDialog.dismiss();
					PopupDialog.l(myContext, R.string.toast_QueryAttributeFailed);
				}
				break;
				
			case EVT_QueryGroupOK:
				// Each successful group query updates the progress shown on the save dialog's OK
				// button.
				checkLoadComplete();
				break;
				
			case EVT_ProfileValueEvent: {
		           DeviceRecord dr = (DeviceRecord)event.getData();

	                // Values for any profile other than the live one are ignored.
	                if (dr.getProfile() == gData.getLifeAttributeList().getProfile()) {
                		
		                if (programming) {
		                	
		                	// When a cancel is pending, the next value event for this profile ends
		                	// the run.
		                	if (cancelProgramming) {
			                	programmmingComplete();
		                	}
		                	else if (dr.getAttributeId() == expectedAttributeId) {
		                    	
		                    	// The full timeout is restored only for the expected attribute, so
		                    	// unrelated values do not keep a stalled run alive.
		                    	programWatchdog.set(programWatchdogTimeout);
		                		NiLog.d(TAG, "SetValue %2d:%03d == %04d complete", dr.getProfile(), dr.getAttributeId(), dr.getValue());
		                    	programNextAttribute();
		                	}
		                }
		                else {
		                	// Outside programming, value events come from the save query and
		                	// update its progress.
		                	checkLoadComplete();
		                }
	                }
			}
			break;

			default:
				break;
		}
		return;
 	}
 	
	private void performDeviceReset() {
		
		DeviceResetDlg resetDlg = new DeviceResetDlg(this, gData.getCurrentProfileId(), R.string.info_programReset);
		// Dismissing the reset dialog posts EVT_EndRestoreActivity, which closes this activity
		// because programming is already false by then. Nothing is posted if the activity is
		// finishing or no live list exists.
		resetDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				
				if (!isFinishing() && gData.getAttributeList() != null) 
					ServiceResponse.send(SaveRestoreActivity.this, EnEvent.EVT_EndRestoreActivity, 0);
			}
		});
		resetDlg.setOption(DeviceResetDlg.OPTION_OK_ONLY);
		// A failure to show the dialog is logged and not rethrown.
		try {
			resetDlg.show();
		} catch (Exception e) {
			NiLog.e(TAG, "Device reset terminated: %s", e.getMessage());
		}
		
		return;
	}

	
    public JSONObject addJSONap(AttributeProperty ap) {

        // Each attribute is stored as its ident under "ai" and its string value under "iv". On a
        // JSONException the object may be only partly filled.
        JSONObject jsonAttr = new JSONObject();
        try {
        	jsonAttr.put("ai", ap.getIdent());
        	jsonAttr.put("iv", ap.getStringValue());
        } catch (JSONException e) {
			NiLog.x(TAG, e);
        }
        
        return jsonAttr;
    }
    

    
    private boolean saveToFile(FileWriter writer, JSONObject mainObj) {
    	
        try {
        	// The "n" key of the main object gives the file name used in the success toast.
        	String fileName = mainObj.getString("n");
        	writer.write(mainObj.toString());
            writer.close();
            PopupDialog.s(myContext, myContext.getString(R.string.toast_SavedAt) + fileName);

            // On success EVT_SaveComplete is posted so the list is rebuilt. Any failure shows the
            // incomplete-profile toast and returns false, and the caller then leaves the dialog
            // open.
            ServiceResponse.send(SaveRestoreActivity.this, EnEvent.EVT_SaveComplete, 0);
         } catch (Exception e) {
        	 PopupDialog.s(myContext, myContext.getString(R.string.toast_ProfileIncomplete));
			 NiLog.x(TAG, e);
        	 return false;
         }
        
         return true;
    }

    	
    private void createJsonFile(String name, JSONObject mainObj) {
		
		String filename;
		// A final copy, so the overwrite callback below can use the object.
		final JSONObject mainNf = mainObj;
		
        try {
            // Settings files live in a subdirectory of the app's external files directory, created
            // on demand.
            File path = new File(getExternalFilesDir(null), "iDoor/Settings");

            if(!(path.exists())) {

                if (!path.mkdirs()) {

                	 PopupDialog.l(this, getString(R.string.toast_FailCreateCom) +path );
                	 return;
                }
            }

            filename = name + ".json";
            final File myJsonFile = new File(path , filename);

    		// A new file is written at once. An existing one is overwritten only after the user
    		// confirms, and the write then happens in the popup callback.
    		if (!myJsonFile.exists()) {

                if (!myJsonFile.createNewFile()) {

                	PopupDialog.l(this, getString(R.string.toast_FailCreateCom) +filename );
                	return;
                }
    			
                FileWriter writer = new FileWriter(myJsonFile);
                // The save dialog is closed only after a successful write, so the user can retry
                // after a failure.
                if (saveToFile(writer, mainObj))
                	dismissSaveFileDialog();
    		}
    		else {
    			new PopupDialog(this, null, R.string.itoast_fileExists, R.string.btn_OK, R.string.btn_Cancel, 
                        new Callable<Boolean>() {
                    		
                    		@Override
                            public Boolean call() throws Exception {
        
    		  					FileWriter writer = new FileWriter(myJsonFile);
    		                	if (saveToFile(writer, mainNf))
    		                		dismissSaveFileDialog();
    					        
    					        return true;
    		        }
    		        
    			}, null);
    		}
        } catch (IOException e) {
       	 	PopupDialog.s(myContext, myContext.getString(R.string.toast_ProfileIncomplete));
			 NiLog.x(TAG, e);
       	 	return;
        }
    }
    
	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	public void saveAllAttributeValues(final AttributeFileItem editDaf, final Boolean editOnly) {
		
		AttributePropertyList attrList;
		
		// With a file item the values come from the file attribute list filled for the editor.
		// Without one they come from the live device list, and saving is refused when attribute
		// changes are disabled.
		if (editDaf != null)
			attrList = gData.getFileAttributeList();
		else {
			attrList = gData.getLifeAttributeList();
			
			if (!attrList.isAttributeChangeEnabled()) {
				PopupDialog.l(this, R.string.btn_SaveProhibited);
				return;
			}
		}
		if (attrList == null && !editOnly)
				return;

		final AttributePropertyList attrListNf = attrList;
		final AttributeFileItem daf;
		final boolean editThis = (editDaf != null);
		// For a fresh save from the Save button nothing is selected, since Save is offered only
		// then, so daf is null.
		daf = (editDaf != null) ? editDaf : getSelectedFile();
		
		LayoutInflater li = LayoutInflater.from(this);
		View saveValueView = li.inflate(R.layout.filesavevalue, null);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(SaveRestoreActivity.this);
		builder.setView(saveValueView);
		builder.setCancelable(false);
		// The dialog is not cancelable by touch or back, so it closes only through Cancel or a
		// save.
		saveSettingsDialog = builder.create();
		saveSettingsDialog.show();
		btnSaveOK = (Button) saveValueView.findViewById(R.id.btnOK);

		Button btnCancel = (Button) saveSettingsDialog.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancelling a fresh live save also stops the pending group query.
				if (!editOnly)
					if (daf == null)
						ServiceRequest.send(EnRequest.REQ_CancelQueryGroup, null);
				
				saveSettingsDialog.cancel();
			}
		});
		
		final EditText tfName = (EditText) saveValueView.findViewById(R.id.tf_name);
		TextView tvHdr = (TextView) saveSettingsDialog.findViewById(R.id.hdrSave); 
		tvHdr.setText((daf != null) ? R.string.header_saveEdited : R.string.header_save);

		EditText comment = null;
		
		if (daf != null) {
			tfName.setText(daf.getName());

					
			comment = (EditText) saveSettingsDialog.findViewById(R.id.tf_comment);
			comment.setImeOptions(EditorInfo.IME_ACTION_DONE);
			
			// The name can be edited only when a file item was passed in; the comment field is
			// filled from the file.
			tfName.setEnabled(editThis);
			comment.setText(daf.getComment());
			
			btnSaveOK.setText(R.string.btn_Save);
		}
		else  {

			tfName.setEnabled(true);
			// The default name joins the device short name, firmware version and feature mask as
			// four hex digits. For example, version 12 and mask 26 give
			// "<name>_Version_12-Feature_001A".
			tfName.setText(String.format(Locale.US, "%s_Version_%d-Feature_%04X", gData.getAttributeList().getDeviceShortName(), gData.getAttributeList().getFirmwareVersion(), gData.getAttributeList().getFeatureMask()));
			// The button shows loading until checkLoadComplete finds the live list complete and
			// enables it.
			btnSaveOK.setText(R.string.btn_loading);
		}
		
		// Edit-only mode writes the item's existing JSON under a possibly new name and comment,
		// without reading any attribute list.
		if (editOnly) {
			
			saveFileDialog = saveSettingsDialog;
			final EditText tfComment = comment;

			btnSaveOK.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					daf.setComment(tfComment.getText().toString());
					String name = tfName.getText().toString().trim();
					// A result of 0 means the name is valid. Otherwise it is used as a 1-based
					// position, and the message shows the name from that character on.
					int idx = Global.isFilenameValid(name);
					if (idx == 0) {
						
						daf.setName(name);
						createJsonFile(name, daf.getJsonMain());
					}
					else {
						String badChar = name.substring(idx -1);
						new PopupDialog(SaveRestoreActivity.this, "", gData.rStringf(R.string.badFileName, badChar), R.string.btn_OK, null);
					}
				}
				
			});
		}
		else 
			btnSaveOK.setOnClickListener(new SetNameListener(saveSettingsDialog, attrListNf));
		

		// For a fresh save, the button is updated at once in case the live list is already
		// complete.
		if (daf == null)
			checkLoadComplete();
	}

    /**
     * Builds and writes a complete settings file from an attribute list when the dialog's OK
     * button is pressed.
     */
    class SetNameListener implements View.OnClickListener {
        
    	private final AttributePropertyList attrList;
    	
        public SetNameListener(Dialog dialog, AttributePropertyList attrList) {
        	// Storing the dialog in the shared field lets createJsonFile close it through
        	// dismissSaveFileDialog after a successful write.
        	saveFileDialog = dialog;
        	this.attrList = attrList;
        }

        
        public void onClick(View v) {

        	EditText nameView = (EditText)saveFileDialog.findViewById(R.id.tf_name);
            EditText commentView = (EditText)saveFileDialog.findViewById(R.id.tf_comment);
            commentView.setImeOptions(EditorInfo.IME_ACTION_DONE);

            String name = nameView.getText().toString();
            String comment = commentView.getText().toString();
            
            int idx = Global.isFilenameValid(name);
            if (name.length() <= 0 || idx != 0) {
            	
				// The range check keeps substring from failing; an empty name gives an empty
				// bad-character text.
				String badChar = (idx > 0 && idx <= name.length()) ? name.substring(idx -1) : "";
				new PopupDialog(SaveRestoreActivity.this, "", gData.rStringf(R.string.badFileName, badChar), R.string.btn_OK, null);

            }
            else {
            	// Only a complete list is saved. Otherwise the first unset position is logged and
            	// the dialog is closed without writing.
            	if (attrList.isListComplete()) {
            	
	                ArrayList<AttributeProperty> alist = attrList.getList();
	                JSONArray allAttrs = new JSONArray();
	
	                try {
	                    Calendar c = Calendar.getInstance();
	                    // The date is day-month-year hour:minute without zero padding. Calendar
	                    // months count from 0, so the third month with 9:07 gives "5-3-<year> 9:7"
	                    // on day 5.
	                    String dateString = "" +c.get(Calendar.DAY_OF_MONTH) + "-" +
	                    				( c.get(Calendar.MONTH) +1) + "-" +
	                    				c.get(Calendar.YEAR) + " " + 
	                    				c.get(Calendar.HOUR_OF_DAY) + ":" +
	                    				c.get(Calendar.MINUTE);
	
	                    // Header keys: name, comment, a read-only flag of false, profile, firmware
	                    // build, firmware version, serial, device name, feature mask, a fixed
	                    // brand string, the phone's device name and the date.
	                    JSONObject mainObj = new JSONObject();
	                    mainObj.put("n", name);
	                    mainObj.put("c", comment);
	                    mainObj.put("ro", false);
	                    mainObj.put("p", attrList.getProfile());
	                    mainObj.put("pvr", attrList.getFirmwareBuild());
	                    mainObj.put("fvr", attrList.getFirmwareVersion());
	                    mainObj.put("ser", attrList.getDeviceSerial());
	                    mainObj.put("dev", gData.getCurrentDeviceName());
	
	                    mainObj.put("fea", attrList.getFeatureMask());
	
	                    mainObj.put("brn", "LSI");
	                    mainObj.put("adev", gData.androidDeviceName);
	                    mainObj.put("date", dateString);
	
	                    for (int i = 0; i < alist.size(); i++) {
	                        AttributeProperty a = alist.get(i);
	                        // Attributes without valid data are left out of the "attr" array.
	                        if (a.hasValidData())
	                            allAttrs.put(addJSONap(a));
	                    }
	
	                    // done with profile attributes
	                    mainObj.put("attr", allAttrs);
        	
                	// Returns here without closing the dialog, because createJsonFile closes it
                	// after writing or keeps it open while overwrite confirmation is pending.
                	createJsonFile(name, mainObj);
                    return;
                 
	                } catch (JSONException e) {
	
	                	NiLog.e(TAG, e.getMessage());
						 PopupDialog.l(SaveRestoreActivity.this, e.getMessage());
	                }
            	}
            	else {
            		NiLog.e(TAG, "Attribute list not completely received. First failed at %d", attrList.firstUnset);
            		PopupDialog.s(myContext, R.string.toast_ProfileIncomplete);
            	}
        		// Reached after a JSON error or an incomplete list. Nulling btnSaveOK stops
        		// checkLoadComplete from updating a closed dialog's button.
        		dismissSaveFileDialog();
				btnSaveOK = null;
            }
        }
    }

    
    private Boolean checkLoadComplete() {
    	
    	
    	// With no controller connected there is nothing to load, so the method reports complete.
    	if (gData.isControllerConnected()) {

        	if (gData.getLifeAttributeList().isListComplete()) {
	    		
               	NiLog.d(TAG, "CheckLoadComplete: %s", (btnSaveOK != null));

	            if (btnSaveOK != null) {
	            		btnSaveOK.setText(R.string.btn_Save);
	            		btnSaveOK.setEnabled(true);
	           	}
        	}
        	else {
        		
	            if (btnSaveOK != null) {
 
	       			
	            	// The percentage shown is the share of valid attributes. For example, 200
	            	// attributes with 150 valid give (200-150)/200*100 = 25, and the button shows
	            	// "75.0%".
	            	float percentage = (gData.getLifeAttributeList().getList().size() - gData.getLifeAttributeList().validAttributes);
	    			percentage /= gData.getLifeAttributeList().getList().size();	
	    			percentage *= 100;
	            	btnSaveOK.setText(String.format("%.1f%%", (100 - percentage)));
            		btnSaveOK.setEnabled(false);
            
	       			
	           	}
        	}
        	// The return value is the live list's completeness; the shown callers ignore it.
        	return gData.getLifeAttributeList().isListComplete();
    	}
    	
    	return true;
    }
    
    private Boolean isAnyFileItemSelected() {
    	
    	for (AttributeFileItem fi : attributeFileList) {
    		
    		if (fi.isSelected)
    			return true;
    	}
    	
    	return false;
    }

    
    /**
     * Binds each file item to a row and serves as every row's click listener, so clicks select
     * files or open folders.
     */
    private class FileListArrayAdapter extends ArrayAdapter<AttributeFileItem> implements View.OnClickListener {
                
            Context mContext;
            Drawable mFolder = ApplicationMain.getDrawableCompat(SaveRestoreActivity.this, R.drawable.ic_folder_open_black_24dp);
            /**
             * Name colors: mMatch for files whose version matches the device and mNoMatch
             * otherwise. notSetable is for the hint of a file that cannot be programmed.
             */
            int mMatch =  ApplicationMain.getColorCompat(SaveRestoreActivity.this, R.color.importProgramVersionMatch);
            int mNoMatch =  ApplicationMain.getColorCompat(SaveRestoreActivity.this, R.color.importProgramVersionFail);
			int notSetable =  ApplicationMain.getColorCompat(SaveRestoreActivity.this, R.color.listItemAliasTextColorNotSettable);

            int layoutResourceId = R.layout.filerestoreitem;
            ArrayList<AttributeFileItem> data;

            public FileListArrayAdapter(Context context, ArrayList<AttributeFileItem> data) {
                    super(context, R.layout.filerestoreitem, data);
                    mContext = context;
                    this.data = data;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                    FileItemCache viewHolder = null;
                    // Positions past the data size return no view.
                    if(position >= data.size())
                            return null;

                    AttributeFileItem di = data.get(position);

                    if (convertView == null) {
                            LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
                            convertView = inflater.inflate(layoutResourceId, parent, false);
                            viewHolder = new FileItemCache();
                            rebuildListView = true;
                    }
                    else {
                    	// After a list rebuild, a recycled row gets a new holder so its child
                    	// views are looked up again.
                    	if (rebuildListView) 
                    		viewHolder = new FileItemCache();
                    	else 
                    		viewHolder = (FileItemCache) convertView.getTag();
                    } 
                    
                    // Lookups run for a newly inflated row, and for the first row bound after
                    // getFileList sets the flag. Clearing the flag lets later recycled rows reuse
                    // their tag.
                    if (rebuildListView) {
                        viewHolder.fileRestoreComment = (TextView)convertView.findViewById(R.id.fileRestoreComment);
                        viewHolder.fileRestoreName = (TextView)convertView.findViewById(R.id.fileRestoreName);
                        viewHolder.fileModeIcon = (ImageView)convertView.findViewById(R.id.fileModeIcon);
                        
                        viewHolder.tvFirmVersion = (TextView)convertView.findViewById(R.id.tvFirmVersion);
                        viewHolder.tvComment = (TextView)convertView.findViewById(R.id.tvComment);
                        viewHolder.tvFeature = (TextView)convertView.findViewById(R.id.tvFeature);
                        viewHolder.tvSource = (TextView)convertView.findViewById(R.id.tvSource);
                        viewHolder.tvDate = (TextView)convertView.findViewById(R.id.tvDate);
                        
                        viewHolder.llList.add((LinearLayout)convertView.findViewById(R.id.llCreated));
                        viewHolder.llList.add((LinearLayout)convertView.findViewById(R.id.llCdate));
                        viewHolder.llList.add((LinearLayout)convertView.findViewById(R.id.llFirmware));
                        viewHolder.llList.add((LinearLayout)convertView.findViewById(R.id.llFeature));
                        viewHolder.llList.add((LinearLayout)convertView.findViewById(R.id.llComment));
                        
                        convertView.setOnClickListener(this);
                        convertView.setTag(viewHolder);
                    	di.setTag(viewHolder);
                    	rebuildListView = false;
                    }
                    
                    
                    
                    if (di != null) {
                            
                            viewHolder.fileRestoreName.setTag(di);
                            viewHolder.fileRestoreName.setText(di.getFileNamePart());
                            viewHolder.fileRestoreComment.setText(di.getComment());
                            // The mismatch color is the default; matching files get mMatch below.
                            viewHolder.fileRestoreName.setTextColor(mNoMatch);
                            // Folders and invalid files hide every detail row and show the folder
                            // icon; valid files show their firmware, feature, source and date
                            // details.
                            if (!di.getFile().isDirectory() && di.isValid())  {

                                viewHolder.setVisibility(View.VISIBLE);
                                
                            	// Files whose version matches the connected device are shown in
                            	// bold.
                            	viewHolder.fileRestoreName.setTypeface(null, versionMatch(di) ? Typeface.BOLD : Typeface.NORMAL);
								if (versionMatch(di))
									viewHolder.fileRestoreName.setTextColor(mMatch);
								else 
									viewHolder.tvComment.setTextColor(notSetable);
                                
								String features = gData.getFormattedFeatureList(di.getProfile(),di.getFeatureMask());
								// An empty feature list shows the no-active-features text instead.
								if (features.length() > 0)
									viewHolder.tvFeature.setText(new SpannableString(Global.fromHtml(features)));
			                    else 
				               		viewHolder.tvFeature.setText(gData.rString(R.string.activeFeaturesNone));

								viewHolder.fileRestoreName.setTextColor((versionMatch(di)) ? mMatch : mNoMatch);

                                viewHolder.tvFirmVersion.setText(String.format("%d - Build: %d", di.getFirmwareVersion(), di.getBuildVersion()));
                                viewHolder.tvComment.setText(versionMatchComment(di));
                                viewHolder.tvSource.setText(di.getSource());
								viewHolder.tvDate.setText(di.getDatetime());
                            }
                            else {
                                viewHolder.fileModeIcon.setImageDrawable(mFolder);
                                viewHolder.fileRestoreName.setTypeface(null, Typeface.ITALIC|Typeface.BOLD);
                                viewHolder.setVisibility( View.GONE);
                            }
                            // The holder is read back from the row's tag to draw the selection
                            // state.
                            setSelected( (FileItemCache)convertView.getTag(), di);
                    }
                    return convertView;
            }

            @Override
            public void onClick(View v) {

            	AttributeFileItem daf = (AttributeFileItem)((TextView)v.findViewById(R.id.fileRestoreName)).getTag();
				// Clicks are ignored during a run so the selection cannot change under
				// programNextAttribute.
				if (programming) 
					return;

				// In import mode a folder click opens that folder instead of selecting it.
				if (isImporting && daf.isDirectory() ) {
					getFileList( daf.getAbsolutePath());
					return;
				}

				// Clicking the selected item deselects it. Clicking another item clears every
				// selection first, so at most one item is selected.
				boolean toggle = daf.isSelected;
				if (toggle) 
					daf.isSelected = false;
				else {
					for (AttributeFileItem fi : data) 
						fi.isSelected = false;
					daf.isSelected = true;					
				}
				fileListAdapter.notifyDataSetChanged();
				
				enableButtons(true);
            }
            
            private void setSelected(FileItemCache viewHolder, AttributeFileItem di) {
                    
                // A selected file shows a checked box, and in import mode the Import button turns
                // into an import action. A selected folder is opened instead.
                if (di.isSelected) {
                        if (!di.isDirectory()) {
                        	viewHolder.fileModeIcon.setImageDrawable(ApplicationMain.getDrawableCompat(mContext, R.drawable.ic_check_box_black_24dp));
							if (isImporting)
								btnImport.setText(R.string.btn_Import);
                        }
                        else {

                            getFileList(di.getAbsolutePath());
                            fileListAdapter.notifyDataSetChanged();
                        }
                }
                else {
                        if (!di.getFile().isDirectory()) {
    				   		viewHolder.fileModeIcon.setImageDrawable(ApplicationMain.getDrawableCompat(mContext, R.drawable.ic_check_box_outline_blank_black_24dp));
				   			// With nothing selected in import mode, the Import button cancels
				   			// import mode instead.
				   			if (!isAnyFileItemSelected() && isImporting)
				   				btnImport.setText(R.string.btn_Cancel);
                        }
                }
                
                enableButtons(true);
            }

            
            private class FileItemCache {
                public TextView fileRestoreComment;
                public TextView fileRestoreName;
                public ImageView fileModeIcon;
                public TextView tvFirmVersion;
                public TextView tvComment;
                public TextView tvFeature;
                public TextView tvSource;
                public TextView tvDate;
                /**
                 * The detail rows of a file entry, which setVisibility shows or hides together.
                 */
                public ArrayList<LinearLayout> llList = new ArrayList<LinearLayout>();
                
                public void setVisibility(int vis) {
                	for (LinearLayout li : llList)
                		li.setVisibility(vis);
                }
                
            }
    }
    
    
    private boolean versionMatch(AttributeFileItem fi) {

	   // A file can be programmed only when versionMatchCode gives BulkSetMatch.
	   return (versionMatchCode(fi) == AttributePropertyList.BulkSetMatch);
    }

    private int versionMatchCode(AttributeFileItem fi) {

    	// No file gives the empty-list code, and no live list gives not-connected. A profile
    	// different from the current one is a mismatch; otherwise the live list checks the file's
    	// feature mask, firmware and build.
    	if (fi == null) 
    		return AttributePropertyList.BulkSetEmptyList;

    	if (gData.getAttributeList() != null) {

    		if (gData.getCurrentProfileId() != fi.getProfile())
    			return AttributePropertyList.BulkSetProfileMismatch;

    		return gData.getAttributeList().confirmBulkSet(fi.getFeatureMask(), fi.getFirmwareVersion(), fi.getBuildVersion());
    	}
    			
    	return AttributePropertyList.BulkSetNotConnected;
    }
    
    private String versionMatchComment(AttributeFileItem fi) {
    	
    	int msgId = R.string.hint_saveMayProgram;
		
    	// The code picks the hint: no device, programmable, not granted, or any other mismatch as
    	// a version mismatch.
    	int code = versionMatchCode(fi);
    	
    	if (code == AttributePropertyList.BulkSetNotConnected)
    		msgId =  R.string.hint_saveNoDevice;
    	else if (versionMatchCode(fi) == AttributePropertyList.BulkSetMatch) 
    		msgId =  R.string.hint_saveMayProgram;
    	else if  (code == AttributePropertyList.BulkSetNotGranted) 
    		msgId =  R.string.auth_hintSaveNotGranted;
    	else msgId =  R.string.hint_saveVersMisMatch;
    	
    	return gData.rString(msgId);
    	
    }
    
    
/**
 * Refills attributeFileList for a directory and returns how many items it holds. A null path means
 * the app's own settings directory and ends import mode; any other path starts import mode.
 */
public int getFileList(String path) {

      File dataDir;
      // A drawable of 0 means no import header was chosen, and setInfoField then writes the normal
      // header.
      int drawable = 0;
      String name = "";
      
      attributeFileList.clear();
      // Forces getView to look up child views again for the new list.
      rebuildListView = true;
      
      if (path == null) {
    	  
          dataDir =  new File(ApplicationMain.appContext.getExternalFilesDir(null), "iDoor/Settings");
          isImporting = false;
      }
      else {
    	  
          dataDir = new File(path);
          // The lazy ".*?0" removes everything from "/storage" up to the first '0' in the path.
          // For example, "/storage/emulated/0/Download" becomes "/Download". An empty result is
          // shown as ROOT_PATH.
          name = path.replaceFirst("/storage.*?0", "");
          if (name.length() == 0) {
        	  name = ROOT_PATH;
        	  drawable = R.drawable.ic_get_app_black_24dp;
          }
          isImporting = true;
          btnImport.setText(R.string.btn_Cancel);
      }
      
      enableButtons(true);
      

      // listFiles gives null for a missing or unreadable directory, and the list then stays empty.
      File[] list = dataDir.listFiles();
      
      if(list != null) {
    	  
          for( File curr : list) {
        	  
				// Hidden entries and unreadable ones are skipped. Folders are always listed, while
				// files need a ".json" name and must parse as valid.
				if (curr.canRead() && !curr.getName().startsWith(".")) {
	
	              if (curr.isDirectory())  {
	                      AttributeFileItem di = new AttributeFileItem(curr);
	                      attributeFileList.add(di);
	              }
	              else   {
	            	  
	            	  if (curr.isFile() && curr.getName().endsWith(".json")) {

	                   	  AttributeFileItem di = new AttributeFileItem(curr);
	                   	  if (di.isValid())
	                          attributeFileList.add(di);
	            	  }
	              }
				}
          }
      }
      
      if (isImporting) {
    	  // At the root label there is no parent, so up-directory does nothing there.
    	  if (name.compareTo(ROOT_PATH) != 0) 
    		  parentPath = dataDir.getParent();
    	  else 
    		  parentPath = null;
    	  
    	  // An empty import folder shows the no-files header with an error icon; otherwise it
    	  // shows the import-from header.
    	  if  (attributeFileList.size() == 0) {
    		  
	    	  name = gData.rStringf(R.string.header_Nofiles, name);
	    	  drawable = R.drawable.ic_error_outline_black_24dp;
    	  } 
    		  else {
        	  name = gData.rStringf(R.string.header_importFrom, name);
        	  drawable = R.drawable.ic_get_app_black_24dp;
    	  }
    	  enableButtons(true);
      }
      
      if (drawable != 0) {
    	  tvHdrInfo.setText(name);
    	  icHdrInfo.setImageResource(drawable);
    	  
    	  if (drawable == R.drawable.ic_error_outline_black_24dp) {

    		  tvHdrInfo.setBackgroundColor(ApplicationMain.getColorCompat(R.color.fileListInfoHeaderNoFilesBackground));
    		  icHdrInfo.setBackgroundColor(ApplicationMain.getColorCompat(R.color.fileListInfoHeaderNoFilesBackground));
    		  
    	  } else {
    		  tvHdrInfo.setBackgroundColor(ApplicationMain.getColorCompat(R.color.fileListInfoHeaderBackground));
    		  icHdrInfo.setBackgroundColor(ApplicationMain.getColorCompat(R.color.fileListInfoHeaderBackground));
    	  }
    	  llHdrInfo.setVisibility(View.VISIBLE);
      }
      else {
    	  setInfoField();
      }
      
      fileListAdapter.notifyDataSetChanged();
      return attributeFileList.size();
    }


private void programAllAttributeValues() {

	if (gData.getAttributeList() != null) {
	
		// Programming needs a live list that allows attribute changes; without a live list the
		// session is reported as disconnected.
		if (gData.getAttributeList().isAttributeChangeEnabled()) {
			
			String prompt = gData.rStringf(R.string.prompt_override, gData.getCurrentDeviceName());
			new PopupDialog(this, R.string.title_confirm, prompt, R.string.btn_Yes, R.string.btn_No, 
					new Callable<Boolean>() {
				
						@Override
						public Boolean call() {
							
							// The selection and live list are checked again when the user
							// confirms, because the popup answers asynchronously.
							AttributeFileItem daf = getSelectedFile();
							
							if (daf != null && gData.getAttributeList() != null) {
					   			
								// The progress dialog must exist before programLaunch, because
								// programmmingComplete dismisses it.
								initProgressDialog(daf.getCount());
								disableAll();
								programLaunch(daf);
							 }
		  					
						    return true;
				}
		        
			}, null);
		}
		else {
			PopupDialog.l(this, R.string.btn_SaveProhibited);
			return;
		}
	}
	else
		PopupDialog.s(this, R.string.title_btSessionDisc);
	


 }


    /**
     * Result handler
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
         // Returning from any started activity switches back to the live attribute list.
         gData.useFileAttributeList = false;
         if (requestCode == INTENT_EDIT_COMPLETE) {
              if (mProgressDialog != null) 
            	  mProgressDialog.dismiss();
          }
     }


    private void viewAllAttributeValues() {
        
    	AttributeFileItem daf = getSelectedFile();
    	
    	if (daf == null)
    		return;

    	// Only the two supported profiles can be edited. For them an empty settings list is built
    	// from the file's feature mask and firmware; any other profile is rejected with a message.
    	if (daf.getProfile() == DPRO.PROFILE)
    		gData.setFileAttributeList(new DPRO_settings(daf.getFeatureMask(), daf.getFirmwareVersion()));
    	else if (daf.getProfile() == UDL2.PROFILE)
    		gData.setFileAttributeList(new UDL2_settings(daf.getFeatureMask(), daf.getFirmwareVersion()));
    	else {
    		PopupDialog.l(this, R.string.toast_peditProfileMismatch, daf.getProfile());
    		return;
    	}
		
		if (gData.getFileAttributeList() != null) 
			new LoadAttributeThread(daf).execute();
    }
    
   
    /**
     * Copies a file's values into the file attribute list in the background, then opens the
     * attribute editor on that list.
     */
    private class LoadAttributeThread extends AsyncTask<String, Void, String> {
	
    	AttributeFileItem daf;
    	int index = 0;
    	
    	public LoadAttributeThread(AttributeFileItem daf) {
    		
    		this.daf = daf;
    	}
		
		@Override
		protected String doInBackground(String... params) {

    		int pair[] = null;
    		index = 0;

			for (index = 0; index < daf.getCount() ; index++) {
				
				// Each pair holds an attribute id and its value; each attribute is also passed to
				// setAttributeReadOnly.
				pair = daf.getValueByIndex(index);

				gData.getFileAttributeList().setAttributeValue(pair[0],  pair[1], true);
				gData.getFileAttributeList().setAttributeReadOnly(pair[0]);
				publishProgress();
			}
			return "OK";
		}
		
		@Override
		protected void onPostExecute(String result) {
			
			try {

				// index counts the pairs copied, so 0 means the file held no values and the editor
				// is not opened.
				if (index > 0) {
					
					if (gData.getFileAttributeList().getProfile() == daf.getProfile())
						gData.getFileAttributeList().clearChanged();
					
	                Intent i = new Intent(gData.uiContext, AttributeSetting.class);
					i.putExtra("tname", daf.getName());
					i.putExtra("useLocal", "");
					
					// editedDaf and useFileAttributeList are set before the editor starts, and
					// onResume reads them when it returns.
					editedDaf = daf;
					gData.useFileAttributeList = true;
					startActivityForResult(i, INTENT_EDIT_COMPLETE);
				}
				else 
					PopupDialog.l(SaveRestoreActivity.this, R.string.toast_peditLoadFailed, daf.getFileName());
			}
			catch (Exception e) {
				PopupDialog.l(SaveRestoreActivity.this, e.getMessage());
			}
			return; 
		}

    }
    
    
   private AttributeFileItem getSelectedFile() {

    	// Returns the first selected item, or null when nothing is selected.
    	for (AttributeFileItem fi : attributeFileList) {

    		if (fi.isSelected) 
    			return fi;
    	}
    	
    	return null;
    			
    }
    
   private void removeSelectFile() {

		AttributeFileItem daf = getSelectedFile();
	 			
	    if (daf == null)
	    	return;
 			
		String msg = String.format(gData.rString(R.string.prompt_Delete), daf.getName());
    	
		new PopupDialog(this, R.string.title_confirm, msg,   R.string.btn_Yes, R.string.btn_No, 
				new Callable<Boolean>() {
			
					@Override
					public Boolean call() {
	
						// The selection is read again at confirmation. The entry is dropped only
						// if the file was actually deleted, and the list is then reloaded.
						AttributeFileItem daf = getSelectedFile(); 
						
						if (daf != null && daf.getFile().delete()) {

				   			attributeFileList.remove(daf);
					   		buildFileList(); 
				   			fileListAdapter.notifyDataSetChanged();
							setInfoField();
						}
	  					
					    return true;
		}
        
		}, null);
}
   
   private void exportSelectedFile() {
	    
	    AttributeFileItem daf = getSelectedFile();
		
		if (daf == null)
			return;
		
		String msg = String.format(gData.rString(R.string.prompt_CopyDnload), daf.getName());
		PopupDialog pd = new PopupDialog(this, R.string.title_confirm, msg);
		
		// Save copies the file under its own name into the public Downloads directory; a failure
		// shows a copy-failed toast.
		pd.setPosButton(R.string.btn_Save, new Callable<Boolean>() {
			
			@Override
			public Boolean call() {

				AttributeFileItem daf = getSelectedFile();
				if (daf != null) {
				    	File file;

					try {

                        File target = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
						String dir = target.getAbsolutePath();

						file = new File(dir + "/" + daf.getFileName());
						ApplicationMain.copyFile(daf.getFile(),  file);
						PopupDialog.s(myContext, myContext.getString(R.string.btn_OK));
					} 
					catch (Exception e) {
						NiLog.x(TAG,  e);
						PopupDialog.s(SaveRestoreActivity.this, R.string.toast_peditCopyFail, daf.getFileName());
					} 
				}

				return true;
			}
		}); 
		// Email shares the file through a FileProvider URI and grants the receiving app read
		// access. The subject and text come from the file's brand, device name, firmware version
		// and comment.
		pd.setNeutralButton(R.string.btn_email, new Callable<Boolean>() {
			
			@Override
			public Boolean call() {

				AttributeFileItem daf = getSelectedFile();
				Context ctx = ApplicationMain.appContext;
				
				if (daf != null) {
					Uri uri;
					String subj = gData.rStringf(R.string.title_parmfile, daf.getBrand(), daf.getDeviceName(), daf.getFirmwareVersion());
					String text = gData.rStringf(R.string.info_emailAttributes, daf.getName(), daf.getDeviceName(), daf.getFirmwareVersion(), daf.getBrand());
			        text +=  (daf.getComment().length() > 0) 
			        		? "\n\n" + daf.getComment()
							: "\n\n" + gData.rString(R.string.info_noComment);

					try {
					    Intent intent = new Intent(Intent.ACTION_SEND);
						uri = FileProvider.getUriForFile(ctx, ctx.getApplicationContext().getPackageName() + ".nice.provider", daf.getFile());
						intent.setType("plain/text");
					    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subj);
					    intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
					    intent.putExtra(Intent.EXTRA_STREAM, uri);
					    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					    startActivity(Intent.createChooser(intent, gData.rString(R.string.info_sendingemail)));
					}
					catch (Exception e) {
		                     new PopupDialog(ctx, R.string.info_sendingemail, R.string.iinfo_NoEmail).popUp();
		     				NiLog.x(TAG, e);
		                 }
				}
				return true;
			}
		});
		pd.setNegativeButton(R.string.btn_No, null);
		pd.popUp();
	}

   
   private void importFile() {
	   
	   // In import mode, pressing the button leaves that mode. Any selected file is copied in
	   // through ImportActivity, where an empty returned name means the copy failed, and the app's
	   // own directory is shown again.
	   if (isImporting) {
		   
		   AttributeFileItem daf;
		   
		   isImporting = false;
		   daf = getSelectedFile(); 
		   if (daf != null) {
			  daf.isSelected = false;
		   
			   String savedName = ImportActivity.importFile(daf); 
			   
			   if (savedName.length() > 0) 
				   PopupDialog.l(this, R.string.toast_Imported, daf.getFileName(), savedName);
			   else 
				   PopupDialog.l(this, R.string.toast_peditCopyFail, daf.getFileName());
		   }
		   btnImport.setText(R.string.btn_Import);
		   getFileList(null);
	   }
	   else {
		     // Otherwise import mode starts by browsing the public Downloads directory.
		     isImporting = true;
		     btnImport.setText(R.string.btn_Cancel);
		     getFileList( Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
	   }
   }

   private void previousDirectory() {
	   
	   // At the import root parentPath is null, so nothing happens.
	   if (parentPath != null)
		   getFileList(parentPath);
   }
   
   private void eventRegister() {
       // EventBus rejects registering the same subscriber twice, so registration is checked first;
       // this makes repeated calls harmless.
       if (!(EventBus.getDefault().isRegistered(this))) {

           EventBus.getDefault().register(this);
       }
   }

   private void eventUnregister() {
       // Unregistering only when registered lets onPause and the error path both call this safely.
       if (EventBus.getDefault().isRegistered(this)) {

           EventBus.getDefault().unregister(this);
       }
   }

  
}
