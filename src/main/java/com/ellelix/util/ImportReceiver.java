/*
 * Checks, during construction, whether the launching Intent is ACTION_SEND with a stream Uri. If
 * it is, it obtains a File for that Uri and parses it as an AttributeFileItem. Content Uris are
 * copied into the activity's cache directory under their display name, and hasTempFile marks that
 * copy as owned here. File Uris are used in place. Callers then query isImportAvailable,
 * isValidJson and getImportedFileName, and call invalidate when done. invalidate deletes only a
 * copied file, clears the state and sets inhibitRelaunch.
 */
package com.ellelix.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.ellelix.saverestore.AttributeFileItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ImportReceiver {

    private final String TAG = "ImportReceiver";
    public AttributeFileItem attributeFileItem;
    /**
     * Starts false and becomes true only in invalidate.
     */
    public Boolean inhibitRelaunch;
    Activity activity;
    private Boolean hasTempFile = false;
    private File importedTempFile = null;
    private String jsonFileName = "";

    public ImportReceiver(Activity activity) {
        inhibitRelaunch = false;
        this.activity = activity;
        // Runs inside the constructor, so the import state is ready as soon as the object exists.
        check4Import();
    }



    public Boolean isImportAvailable(){
         // Reports only that a file was obtained. Whether its content parsed is checked by
         // isValidJson.
         return importedTempFile != null;
    }
    public String getImportedFileName(){
        return jsonFileName;
    }

    public void invalidate(){
        if (hasTempFile && importedTempFile != null){
            importedTempFile.delete();
        }
        hasTempFile = false;
        importedTempFile = null;
        attributeFileItem = null;
        jsonFileName = "";
        inhibitRelaunch = true;
    }

    public Boolean isValidJson(){
        if (attributeFileItem == null){
            return false;
        }
        return attributeFileItem.isValid();
    }

    private void check4Import(){
        Intent intent = activity.getIntent();
        String action = intent.getAction();
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // compareTo returning 0 is an exact match on the action string.
        if (action != null && action.compareTo(Intent.ACTION_SEND) == 0 && uri != null) {
            NiLog.d(TAG, "Intention SEND for %s", uri.toString());
            String scheme = uri.getScheme();
            if(scheme.equals(ContentResolver.SCHEME_CONTENT)) {
                importedTempFile = InputStreamToFile(uri);
                if (importedTempFile == null) {
                    return;
                }
            } else  if(scheme.equals(ContentResolver.SCHEME_FILE)) {
                // A file Uri is used without copying, which is why hasTempFile stays false on this
                // path.
                importedTempFile = new File(uri.getPath());
            } else{
                return;
            }
            // For content Uris this replaces the display name with the copy's name, which is the
            // display name's last path segment.
            jsonFileName = importedTempFile.getName();
            attributeFileItem = new AttributeFileItem(importedTempFile);
        }
    }

    private String getContentName(ContentResolver resolver, Uri uri){
        Cursor cursor = resolver.query(uri, null, null, null, null);
        // No cursor or no row gives no name, like a missing column.
        if (cursor == null)
            return null;
        try {
            if (!cursor.moveToFirst())
                return null;
            // getColumnIndex returns -1 when the provider has no display-name column.
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (nameIndex >= 0) {
                return cursor.getString(nameIndex);
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
    }

    private File InputStreamToFile(Uri uri){
        InputStream inputStream = null;
        OutputStream outputStream = null;
        ContentResolver resolver = activity.getContentResolver();

        // A null name makes new File(jsonFileName) below throw NullPointerException, which the
        // catch turns into a null return.
        jsonFileName = getContentName(resolver, uri);

        try
        {   inputStream = resolver.openInputStream(uri);
            // keep only the last path segment so the copy stays inside the cache directory
            File importedFile = new File(activity.getCacheDir(), new File(jsonFileName).getName());
            outputStream = new FileOutputStream(importedFile);
            // Set once the output file has been opened, before any bytes are copied.
            hasTempFile = true;
            int read=0;
            byte[] buffer = new byte[1024];
            // Copies in 1 KiB chunks until read returns -1 at the end of the stream.
            while((read = inputStream.read(buffer)) != -1){
                outputStream.write(buffer,0,read);
            }
            outputStream.close();
            inputStream.close();
            return importedFile;
        } catch(Exception exception)
        {   NiLog.x(TAG, exception);
            try {
                if (inputStream != null) inputStream.close();
                if (outputStream != null) outputStream.close();
            } catch (Exception ignore) {
            }
        }
        jsonFileName = "";
        return null;
    }
}
