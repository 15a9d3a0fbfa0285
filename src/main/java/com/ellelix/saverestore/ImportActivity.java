/*
 * Shows a confirmation dialog for a JSON settings file reported by ImportReceiver and, on Yes,
 * copies that file into the app's iDoor/Settings folder. onCreate initialises the shared Global if
 * needed, then asks the receiver whether an import is available and holds valid JSON. A valid file
 * leads to a Yes/No popup, anything else to an error popup with a single OK. Each branch
 * invalidates the receiver, and each dialog button finishes the activity. importFile picks a free
 * target name and does the copy.
 */
package com.ellelix.saverestore;

import android.app.Activity;
import android.os.Bundle;

import com.ellelix.application.ApplicationMain;
import com.ellelix.application.Global;
import com.ellelix.industrial.R;
import com.ellelix.util.ImportReceiver;
import com.ellelix.util.NiLog;
import com.ellelix.util.PopupDialog;

import java.io.File;
import java.util.concurrent.Callable;

public class ImportActivity extends Activity {
    private static final String TAG = "ImportActivity";
    private final Global gData = Global.getInstance();
    private ImportReceiver importReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialise once, before rString is used for the dialog texts below.
        if (!gData.isInitialized) {
            gData.appInitialize(this);
        }

        NiLog.d(TAG, "Create Global %d", gData.hashCode());

        importReceiver = new ImportReceiver(this);

        // Both checks must pass; otherwise the else branch shows the bad-JSON message.
        if (importReceiver.isImportAvailable() && importReceiver.isValidJson()) {
            final String appName = gData.rString(R.string.app_name);
            new PopupDialog(this,
                    appName + " " + gData.rString(R.string.btn_Import),
                    gData.rStringf(R.string.infoFileImport,
                            appName,
                            importReceiver.getImportedFileName()),
                    R.string.btn_Yes, R.string.btn_No,
                    new Callable<Boolean>() {
                        @Override
                        public Boolean call() {
                            // An empty name means nothing was copied and selects the failure
                            // toast. Otherwise the toast shows both the source name and the saved
                            // name.
                            String fileName = importFile(importReceiver.attributeFileItem);
                            if (fileName.length() == 0) {
                                PopupDialog.l(ImportActivity.this, R.string.toast_peditCopyFail,
                                        importReceiver.attributeFileItem.getFileName());
                            } else {
                                PopupDialog.l(ImportActivity.this, R.string.toast_Imported,
                                        importReceiver.attributeFileItem.getFileName(), fileName);
                            }
                            importReceiver.invalidate();
                            // Set only on the Yes path, after the copy; the No button only
                            // invalidates.
                            importReceiver.inhibitRelaunch = true;
                            ImportActivity.this.finish();
                            return true;
                        }
                    }, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    importReceiver.invalidate();
                    ImportActivity.this.finish();
                    return true;
                }
            });
        } else {
            // Invalidated before the error popup appears; the OK callback then only finishes.
            importReceiver.invalidate();
            new PopupDialog(this,
                    R.string.btn_Import,
                    R.string.toast_jsonbad,
                    R.string.btn_OK, null,
                    new Callable<Boolean>() {
                        @Override
                        public Boolean call() {
                            ImportActivity.this.finish();
                            return null;
                        }
                    }, null);
        }
    }

    /**
     * Copies the file under the first free name: "x.json", then "x(1).json" up to "x(29).json". If
     * all 30 names exist, nothing is copied. Returns the saved name, or "" for null input, no free
     * name or any exception.
     */
    public static String importFile(AttributeFileItem importJson) {
        if (importJson != null) {
            String filename = importJson.getFileNamePart();
            File saveFile = null;
            try {
                // Tries x.json first, then x(1).json onwards. The break leaves saveFile at the
                // first free name.
                for (int i = 0; i < 30; i++) {
                    String saveFileName = i == 0 ? String.format("%s.json", filename) : String.format("%s(%d).json", filename, i);
                    saveFile = new File(ApplicationMain.appContext.getExternalFilesDir(null), "iDoor/Settings/" + saveFileName);
                    if (!saveFile.exists()) {
                        break;
                    }
                }
                // Also reached when no name was free: the loop then ends on the x(29).json
                // candidate, which still exists.
                if (saveFile.exists()) return "";
                // Copy failures throw into the catch below and yield "".
                ApplicationMain.copyFile(importJson.getFile(), saveFile);
                return saveFile.getName();
            } catch (Exception ex) {
                NiLog.x(TAG, ex);
            }
        }
        return "";
    }

}
