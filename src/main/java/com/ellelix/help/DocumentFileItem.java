/*
 * A network file item that can also read its downloaded local copy as text. A caller opens it with
 * fileOpen, calls fileReadLine until that returns null, checks fileIsEof to tell end of file from
 * a read error, and then calls fileClose; the three reader fields hold the open state between
 * those calls. Both constructors that take a root move it from http to https.
 */
package com.ellelix.help;

import com.ellelix.services.NetworkFileItem;
import com.ellelix.util.NiLog;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * File-backed item that reads the local copy at filepath line by line. fileEof turns true only
 * once readLine returns null; fileIsOpen() depends only on inputStream.
 */
public class DocumentFileItem extends NetworkFileItem  {
    /**
     * fileClose does not reset fileEof, so after a full read it stays true until the next
     * fileOpen.
     */
    public boolean fileIsEof() {return fileEof;}
    public boolean fileIsOpen() {return inputStream != null;}
    
    public boolean fileOpen() {
        boolean res = false;
        // Reset on every open, so a reopened file does not report end of file from an earlier
        // read.
        fileEof = false;
        try {
            inputStream = new FileInputStream(this.filepath.getAbsoluteFile());
            if (inputStream != null) {
                inputReader = new InputStreamReader(inputStream);
                buffReader = new BufferedReader(inputReader);
                res = true;
            }
        } catch (FileNotFoundException e) {
            NiLog.e(TAG, "Failed to open %s", this.filepath);
        }
        return res;
    }
    public void fileClose() {
        if (inputStream != null) {
            try {
                // The three fields are cleared only after all three closes succeed.
                buffReader.close();
                inputReader.close();
                inputStream.close();
                inputStream = null;
                buffReader = null;
                inputReader = null;
            } catch (IOException e) {
                // A close that throws leaves the fields set, so fileIsOpen still returns true
                // afterwards.
                NiLog.e(TAG, "Error closing file %s", this.filepath);
            }
        }
    }
    public String fileReadLine() {
        String line = null;
        // On a closed file this returns null and leaves fileEof as it was, so a caller must check
        // fileIsOpen as well.
        if (inputStream != null) {
            try {
                if ((line = buffReader.readLine()) == null) {
                    fileEof = true;
                }
            } catch (Exception e) {
                NiLog.e(TAG, "Error reading file %s", this.filepath);
                // A read error closes the file and returns null, the same value as end of file,
                // but fileEof is left false.
                fileClose();
            }
        }
        return line;
    }
    
    //--------------------------------------------------------------------------------
    InputStream inputStream;
    InputStreamReader inputReader;
    BufferedReader buffReader;
    boolean fileEof;
    //--------------------------------------------------------------------------------

    public DocumentFileItem(String rootURL, String filename) {
        super(rootURL.replaceFirst("http:", "https:"), filename);
    }

    public DocumentFileItem(String rootURL, String filename, String localFileName) {
        super(rootURL.replaceFirst("http:", "https:"), filename, localFileName);
    }

    /**
     * A null root falls back to DLPATH_URL. With an empty filename, filepath and directory stay
     * null.
     */
    public DocumentFileItem() {super(null,"");}

    @Override
    public URL getUrl() {return url;}
    /**
     * Needs filepath set; the no-argument item leaves it null, and there this throws
     * NullPointerException.
     */
    public boolean exists() {return filepath.exists();}
    public boolean hasUrl() {return url != null;}
}
