/*
 * Builds the list of help documents from the index file saved on the device, and can rebuild it
 * from a fresh list of upgrade items. Each document entry of each item becomes a DocumentFileItem
 * under the server's documents folder, stored locally under the document's uuid.
 */
package com.ellelix.help;

import com.ellelix.application.SupportServerPath;
import com.ellelix.services.NetworkFileItem;
import com.ellelix.upgrade.ReferenceDocument;
import com.ellelix.upgrade.UpgradeItem;

import java.util.ArrayList;

/**
 * The documents of the saved document index (index/docindex.xml in the app's files).
 */
public class DocumentIndex {
    private ArrayList<DocumentFileItem> documents = new ArrayList<>();

    public DocumentIndex() {
        DocumentFileItem indexFile = new DocumentFileItem(NetworkFileItem.DLPATH_URL,
                NetworkFileItem.DLPATH_INDEX + NetworkFileItem.getDocIndexName());
        updateIndex(indexFile.createFileList(indexFile.filepath));
    }

    /** A new list of the same items, so a caller may clear and refill its own. */
    public ArrayList<DocumentFileItem> getDocuments() {
        return new ArrayList<>(documents);
    }

    public void updateIndex(ArrayList<UpgradeItem> items) {
        ArrayList<DocumentFileItem> list = new ArrayList<>();
        for (UpgradeItem item : items) {
            // Items that are not documents are skipped, and an empty list of items leaves an empty
            // index.
            if (!item.isDocument()) continue;
            for (ReferenceDocument doc : item.getDocumentList()) {
                DocumentFileItem dfi = new DocumentFileItem(NetworkFileItem.DLPATH_URL,
                        SupportServerPath.documents.getServerPath() + doc.webFilename, doc.uuid);
                dfi.title = doc.title;
                dfi.comment = doc.summary;
                dfi.language = doc.language;
                // The numeric profile becomes text, so 13 is stored as "13".
                dfi.profile = String.valueOf(doc.profile);
                list.add(dfi);
            }
        }
        // The old list is replaced whole, not merged; lists already handed out by getDocuments
        // keep the old items.
        documents = list;
    }
}
