package com.zenvitec.cm;

import android.util.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes strings to a file, PBE-encrypted and Base64-encoded.
 */
public class SecureFile {
	/**
	 * Password for the PBE encryption.
	 */
	private static final String sTekito = "PBE_PASSWORD_PLACEHOLDER";

	/**
	 * Delimiter written between appended entries.
	 */
	private static final byte[] sDelimiter = {13, 10, 13, 10};
	
	/**
	 * File to write to.
	 */
	private File mFile;
	
	/**
	 * Initialize the SecureFile class.
	 * @param aFile file to write to.
	 */
	public SecureFile(File aFile) {
		mFile = aFile;
	}
	
	/**
	 * Write a string to the created file.
	 * @param aString string to write.
	 */
	public void writeString(String aString) {
		FileOutputStream fos = null;

        try {
        	// The same fixed password is used for every file, so every entry can be read with that
        	// one key.
        	PBE pbe = new PBE(sTekito);
            // Base64 output holds no CR-LF-CR-LF run, so the delimiter cannot appear inside an
            // entry.
            byte[] data = Base64.encode(pbe.encryptString(aString), Base64.DEFAULT);
            boolean append = false;

        	if (mFile.exists()) {
        		append = true;
        	}

        	// An existing file is appended to; a missing one is created, and in that case no
        	// delimiter is written first.
        	fos = new FileOutputStream(mFile, append);

            if (append) {
                // File already exists: separate entries with a delimiter.
            	fos.write(sDelimiter);
            }
	        fos.write(data);
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
		    // A failed open or write is reported to the caller as an unchecked exception.
		    if (fos != null) {
		    	try {
					fos.close();
				} catch (IOException e) {
				}
		    }
		}
	}
}
