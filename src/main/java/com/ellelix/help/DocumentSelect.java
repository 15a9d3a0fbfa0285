package com.ellelix.help;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ellelix.application.ApplicationMain;
import com.ellelix.application.Global;
import com.ellelix.deviceadmin.BuildConfig;
import com.ellelix.industrial.R;
import com.ellelix.services.DownloadTask;
import com.ellelix.util.NiLog;
import com.ellelix.util.PopupDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Dialog that lists the documents from the global document index. The Open button downloads a
 * missing document, opens one already present, or, when the list is empty, downloads the index
 * itself.
 */
public class DocumentSelect extends Dialog {
    private final Global gData = Global.getInstance();

    private static final String TAG = "DocumentSelect";

    private final Context context;

    //lvDocuments
    private ArrayList<DocumentFileItem> docIndex;
    private ArrayAdapter<DocumentFileItem> docListItemArrayAdapter;
    private DocumentFileItem selectedDocument;

    //hfDocSelect
    private TextView tvExplain;
    private Button btnCancel, btnOpen;

    /**
     * ViewCache is used to speed up the ListView performance by remembering
     * often-used views in a static class.
     *
     */
    static class DocViewCache {
        TextView language;
        TextView profile;
        TextView comment;
        TextView title;
        String filename;
        int itemIndex;
    }

    /**
     * This ArrayAdapter provides the visualization of one position in docIndex
     * to lvDocuments by putting the row together from its basic parts.
     * Since it implements the OnClickListener it will be called if the user
     * presses or touches one of the formatted rows.
     */
    private class DocArrayAdapter extends ArrayAdapter<DocumentFileItem> implements View.OnClickListener {
        public DocArrayAdapter(Context context, ArrayList<DocumentFileItem> arrayList) {
            super(context, R.layout.dialogdocitems, arrayList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            //ViewHolder oder besser ViewCache um auf die Methode findViewByI
            // verzichten zu können
            DocViewCache viewCache;
            try {
                if (convertView != null) {
                    // Recycled rows carry their cache in the tag set below. onClick relies on that
                    // same tag to find the row index.
                    viewCache = (DocViewCache) convertView.getTag();
                } else {
                    // Always create a new cache object and attach it to the view
                    viewCache = new DocViewCache();
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.dialogdocitems, parent, false);
                    // Capture and remember sub-view of the row with ID
                    // Save the whole cache data as an object in the row
                    viewCache.language = (TextView) convertView.findViewById(R.id.tvLanguage);
                    viewCache.profile = (TextView) convertView.findViewById(R.id.tvProfile);
                    viewCache.title = (TextView) convertView.findViewById(R.id.tvTitle);
                    viewCache.comment = (TextView) convertView.findViewById(R.id.tvComment);

                    // Clicks are handled per row rather than on the ListView. The row tag, not the
                    // ListView position, identifies the item.
                    convertView.setOnClickListener(this);
                    convertView.setTag(viewCache);
                }
                // Query the data for this row position
                DocumentFileItem docItem = getItem(position);
                if (docItem != null) {
                    // Above is information about a specific row position to connect to a viewCache object
                    // If target is a TextView, set the string of its connected object.
                    viewCache.language.setText(docItem.language);
                    viewCache.profile.setText(docItem.profile);
                    viewCache.title.setText(docItem.title);
                    // Both branches must set a background. Otherwise a recycled row would keep the
                    // highlight of the item it showed before.
                    if (docItem.selected) {
                        viewCache.title.setBackgroundColor(
                                ContextCompat.getColor(context,
                                        R.color.listitem_selected_background));
                    } else {
                        viewCache.title.setBackgroundColor(
                                Color.TRANSPARENT);
                    }
                    viewCache.comment.setText(new SpannableString(Global.fromHtml(docItem.comment)));
                    viewCache.filename = docItem.filename;
                    // This position is matched against gData.documentIndex.getDocuments() in
                    // selectSingleItem. That list and the adapter list must keep the same order.
                    viewCache.itemIndex = position;
                }
            } catch (Exception e) {
                // Any failure while filling a row is only logged. The row is still returned,
                // possibly half filled.
                NiLog.x(TAG, e);
            }

            // and pass it back to the operation system for showing it
            return convertView;
        }

        /**
         * Helper function called when user touches the screen on top of the
         * prepared rows.
         *
         * Attribute docIndex->selected will be set to TRUE in the entry that has
         * be touched or selected on the other hand.
         *
         * Selected means that the attribute will be mark as if it is "checked".
         *
         * @param selectedItemIndex
         */
        void selectSingleItem(int selectedItemIndex) {
            // Clears the previous selection and disables Open before scanning. An index that
            // matches no item leaves nothing selected and Open disabled.
            int index = 0;
            DocumentSelect.this.selectedDocument = null;
            DocumentSelect.this.btnOpen.setEnabled(false);
            for (DocumentFileItem dfi : gData.documentIndex.getDocuments()) {
                // Set the boolean to true only if it matches the selected item index
                dfi.selected = (index == selectedItemIndex);
                if (dfi.selected) {
                    // Open is enabled only for an item with a URL. Its label says Download until
                    // exists() reports the file as present.
                    DocumentSelect.this.btnOpen.setEnabled(dfi.hasUrl());
                    if (dfi.hasUrl()) {
                        DocumentSelect.this.selectedDocument = dfi;
                        if (!DocumentSelect.this.selectedDocument.exists()) {
                            DocumentSelect.this.btnOpen.setText(R.string.btn_Download);
                        } else {
                            DocumentSelect.this.btnOpen.setText(R.string.btn_opendoc);
                        }
                    }
                }
                index += 1;
            }
        }

        @Override
        public void onClick(View v) {
            DocViewCache viewCache = (DocViewCache) v.getTag();
            if (viewCache != null) {
                selectSingleItem(viewCache.itemIndex);
                // Tell adapter to update visual
                docListItemArrayAdapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * Default constructor is forced to overwrite the context here.
     * If we die with context=null, then this will tell with the stack....
     * @param context
     */
    public DocumentSelect(Context context) {
        super(context);
        this.context = context;
        // A window feature must be requested before setContentView, which runs later in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //hide Title Bar
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialogdoclist);

        final ListView mLvDocuments = (ListView) findViewById(R.id.lvDocuments);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnOpen = (Button) findViewById(R.id.btnOpen);
        // This textview provides the explanation from what's up here.
        tvExplain = (TextView) findViewById(R.id.tvExplain);

        // Get the updated list of the document index
        docIndex = gData.documentIndex.getDocuments();
        /*
            The idea here is to go via the ArrayAdapter to store information for
            each row as defined and required. If this is properly defined the
            "visualization" is quite easy, you see.
         */
        docListItemArrayAdapter =
                new DocArrayAdapter(gData.uiContext,
                        docIndex);
        // The adapter holds the docIndex list object itself. The download callback clears and
        // refills that same list, so it must not be replaced by a new list.
        mLvDocuments.setAdapter(docListItemArrayAdapter);

        //execute command when cancel is pressed
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DocumentSelect.this.dismiss();
            }
        });

        btnOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null selection means nothing usable is picked. In that case only the Install
                // tag leads to an index download.
                if (DocumentSelect.this.selectedDocument != null) {
                    if (!DocumentSelect.this.selectedDocument.exists()) {
                        downloadDocument(false);
                    } else {
                        DocumentSelect.this.openDocument();
                        DocumentSelect.this.dismiss();
                    }
                } else {
                    // Download Index!
                    if ((Integer) DocumentSelect.this.btnOpen.getTag() == R.string.btn_Install) {
                        DocumentSelect.this.selectedDocument =
                                new DocumentFileItem("https://downloads.example/",
                                        "index/" +
                                                Global.getIndexFile(Global.DLINDEX_ID.docIndex));
                        // true keeps the downloaded data in memory so it can be parsed into the
                        // index.
                        downloadDocument(true);
                    }
                }
            }
        });

        // repaint screen now
        SpannableString spText;
        // With an empty list the button switches to Install mode. It is enabled only if a network
        // is available when the dialog is created.
        if (docIndex.size() > 0) {
            spText = gData.htmlStringf(R.string.header_docselect, gData.languageCode);
            btnOpen.setTag(R.string.btn_opendoc);
            btnOpen.setEnabled(false);
        } else {
            // Well if no documents are given for this profile, still provide a download of the list
            spText = gData.htmlStringf(R.string.info_UpdateNofiles, "LSI", "");
            btnOpen.setText(R.string.btn_Install);
            btnOpen.setTag(R.string.btn_Install);
            btnOpen.setEnabled(DownloadTask.isNetworkAvailable());
        }
        Linkify.addLinks(spText, Linkify.WEB_URLS);
        tvExplain.setText(spText);
        btnCancel.setEnabled(true);
    }

    private File buildDocfilePath(String filename) {
            return new File(gData.uiContext.getExternalCacheDir(), filename);
    }
    /**
     * The callback runs once the download task finishes. It decides from the resultCode of
     * selectedDocument.
     */
    private void downloadDocument(final Boolean isIndex) {
        selectedDocument.keepInMemory = isIndex;
        selectedDocument.saveAsFile = true;
        new DownloadTask(context, selectedDocument,
                new Callable<String>() {
                    @Override
                    public String call() {
                        Boolean success=false;
                        // Only HTTP 200 counts as success. Any other code, or an index that yields
                        // no documents, leads to the reload prompt.
                        if (DocumentSelect.this.selectedDocument.resultCode == 200) {
                            if (isIndex) {
                                DocumentSelect.this.gData.documentIndex.updateIndex(
                                        DocumentSelect.this.selectedDocument.createFileList(
                                                DocumentSelect.this.selectedDocument.downloadResult));
                                DocumentSelect.this.docIndex.clear();
                                DocumentSelect.this.docIndex.addAll(DocumentSelect.this.gData.documentIndex.getDocuments());
                                if (DocumentSelect.this.docIndex.size() > 0) {
                                    DocumentSelect.this.tvExplain.setText(DocumentSelect.this.gData.htmlStringf(R.string.header_docselect, DocumentSelect.this.gData.languageCode));
                                    // The refreshed list holds new items, so the old selection is
                                    // dropped and Open stays disabled until the user picks again.
                                    DocumentSelect.this.selectedDocument = null;
                                    DocumentSelect.this.btnOpen.setText(R.string.btn_opendoc);
                                    DocumentSelect.this.btnOpen.setTag(R.string.btn_opendoc);
                                    DocumentSelect.this.btnOpen.setEnabled(false);
                                    DocumentSelect.this.docListItemArrayAdapter.notifyDataSetChanged();
                                    success=true;
                                }
                            } else {
                                // If we shall open the document, well, do it
                                DocumentSelect.this.openDocument();
                                success=true;
                            }
                        }
                        if (!success) {
                            // A failed index leaves nothing selected, so Open fetches the index again.
                            if (isIndex) DocumentSelect.this.selectedDocument = null;
                            // Offer to reload all documents
                            DocumentSelect.this.commitReload();
                        }
                        return null;
                    }
                }
        ).execute();
        // The label is reset right after the task is started, not when the download ends.
        btnOpen.setText(R.string.btn_opendoc);
    }

    /**
     * Let the operating system start the PDF reader with the selected document
     */
    private void openDocument() {
        // The file is copied into the external cache directory, where the FileProvider can serve
        // it. The copy happens only if it is not already there.
        File destFilename = buildDocfilePath(selectedDocument.filename);
        if (!destFilename.exists()) {
            try {
                ApplicationMain.copyFile(selectedDocument.filepath, destFilename);
            } catch (IOException e) {
                // A failed copy is reported, and the open attempt below still runs.
                new PopupDialog(context, R.string.title_error,
                        gData.rStringf(R.string.toast_peditCopyFail, destFilename.toString()))
                        .popUp();
                NiLog.x(TAG, e);
            }
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The authority must match the FileProvider declared for this package, otherwise
            // getUriForFile throws and the error popup is shown.
            Uri pickedUri = FileProvider.getUriForFile(
                    context,
                    context.getApplicationContext().getPackageName()+".nice.provider",
                    destFilename);
            intent.setDataAndType(pickedUri, "application/pdf");
            // setFlags replaces all flags, so it must come before addFlags. Otherwise the read
            // grant would be lost and the viewer could not read the URI.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            gData.uiContext.startActivity(intent);
        } catch (Exception e) {
            new PopupDialog(context, R.string.title_error,
                    R.string.docFailPdfMessage).popUp();
            NiLog.e(TAG, "Open document %s failed with %s", destFilename.getAbsolutePath(),
                    e.getMessage());
        }
    }
    /**
     * Asks whether to reload. On yes, deletes all documents and the index, closes this dialog
     * through the Cancel button and shows a toast.
     */
    private void commitReload() {
        new PopupDialog(this.context, R.string.title_error, R.string.prompt_reloadix, R.string.btn_Yes, R.string.btn_Cancel,
                new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        DocumentSelect.this.deleteAllDocuments();
                        DocumentSelect.this.btnCancel.performClick();
                        PopupDialog.l(DocumentSelect.this.context, R.string.toast_reload);
                        return true;
                    }
                }, null);
    }
    private void deleteAllDocuments() {
        // Delete all documentation
        Global.deleteRecursive(new File(ApplicationMain.appContext.getExternalFilesDir(null) + "/" + BuildConfig.DEVICE_SUPPORT_PATH[0]));
        // Delete index file as well
        Global.deleteRecursive(new File(ApplicationMain.appContext.getExternalFilesDir(null) + "/index/"));
        // Initialize a new index
        gData.documentIndex = new DocumentIndex();
    }
}
