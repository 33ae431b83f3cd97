/*
 * Packs a document's model data into a zip archive and unpacks such archives back into a model,
 * optionally encrypting each stored file with a PBE. Export builds a conversion context for the
 * document kind over a scratch directory, lets the outgoing converter write files there, then zips
 * them in case-insensitive name order, followed by a signature entry holding an MD5 of the stored
 * bytes and, when encrypting, an encrypted entry. Import reverses this: it extracts the entries,
 * re-hashes them in the same order, checks the signature, asks for a decrypter when the encrypted
 * entry is present, decrypts in place, and runs the incoming converter from the root manifest. The
 * scratch directory is deleted once an export or import finishes, on success or failure.
 */
package com.zenvitec.cv.xml;

import com.zenvitec.cm.CmByteBuffer;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.HashGenerator;
import com.zenvitec.cm.PBE;
import com.zenvitec.cv.CvConvertContext;
import com.zenvitec.cv.CvConvertProgress;
import com.zenvitec.cv.CvConvertType;
import com.zenvitec.cv.CvModelConverter;
import com.zenvitec.cv.CvResult.Export;
import com.zenvitec.cv.CvResult.Import;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.df.model.ModelManagerSaveContext;
import com.zenvitec.nt.INtProgressUI;
import com.zenvitec.nt.NtFactoryMaps;
import com.zenvitec.ui.dialog.UiPasswordDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class CvZippedXMLConvertUtils {
    /**
     * Zip entry name for the MD5 digest; is_ignore_file keeps files with this name out of
     * encryption, decryption and the data entries.
     */
    public static final String MD5CHECKSUM_FILENAME = "signature";
    /**
     * Entry name whose presence marks an archive as encrypted; on import its first 32 bytes go to
     * UiPasswordDialog.getDecrypter.
     */
    public static final String ENCRYPTION_FILENAME = "encrypted";
    /**
     * Options key under which uncompressDocument stores the PBE obtained for an encrypted archive,
     * so the caller can reuse it.
     */
    public static final String OPTION_KEY_DECRYPTOR = "doc_decrypter";
    /**
     * Options key set to Import.FailEdition when an extracted archive contains
     * sharesettings.1.xml.
     */
    public static final String OPTION_KEY_ERRORCODE = "errorCode";
    public static final String OPTKEY_DUP_COLLABONOTE_ID = "duplicatedCollaboNoteID";
    public static final String OPTKEY_PROC_COLLABO_SETTINGS_DELEGATE = "ProcessCollaboSettingsDelegate";
    /**
     * Options key that receives the CmException code when a converter throws during export or
     * import.
     */
    public static final String OPTKEY_CONVERTER_ERROR_CODE = "converterErrorCode";
    /**
     * Entry name handed to the incoming converter as the starting point of an import.
     */
    public static final String ROOT_MANIFEST_FILENAME = "manifest.1.xml";

    /**
     * The directory name is fixed, so each call first removes whatever an earlier call left there
     * and then recreates it empty; returns null on any failure, which callers turn into
     * FailCreateTempDir.
     */
    private static File createTempDirectory() {
        File tempDir = null;

        try {
            File tempDataDirectory = CmUtils.getTemporaryDataDirectory();
            tempDir = new File(tempDataDirectory, ".zxmlcv");
            CmUtils.deleteDirOrFile(tempDir);

            if(!tempDir.mkdir()) {
                CmLog.warn("cannot create temporary directory.");
                tempDir = null;
            }
        } catch(Exception ex) {
            CmLog.warn("failed to create temporary directory. : " + ex.toString());
            tempDir = null;
        }

        return tempDir;
    }

    /**
     * @param inputFilePath ドキュメント統計情報ファイル
     * @param outputFilePath 変換結果（ファイルへコピー）
     */
    public static Export exportStateDataFile(File inputFilePath, File outputFilePath, CvZippedXMLKind docKind, Map<String, Object> options, PBE pbe, INtProgressUI ui) {
        Export result;
        // A null manager means the state data file could not be restored, and nothing is exported.
        IModelManager modelManager = ModelManagerFactory.restoreModelManager(inputFilePath);

        if(modelManager == null) {
            result = Export.FailLoadStateDataFile;
        } else {
            try {
                result = exportModelManager(modelManager, outputFilePath, docKind, options, pbe, ui);
            } finally {
                // The manager restored here is owned by this method, so it is closed even if the
                // export throws.
                modelManager.close();
            }
        }

        return result;
    }

    /**
     * @param modelManager ドキュメント統計情報ファイル
     * @param outputFilePath 変換結果（ファイルへコピー）
     */
    public static Export exportModelManager(IModelManager modelManager, File outputFilePath, CvZippedXMLKind docKind, Map<String, Object> options, PBE pbe, INtProgressUI ui) {
        Export result;
        // Scratch directory the converter writes into and that is zipped afterwards; it is deleted
        // in the finally below on every path.
        File tempHayabusadocDir = createTempDirectory();

        if(tempHayabusadocDir == null) {
            result = Export.FailCreateTempDir;
        } else {
            try {
                CvConvertContext context = null;

                if(CvZippedXMLKind.Hayabusadoc == docKind) {
                    context = new CvHayabusadocConvertContext(modelManager, tempHayabusadocDir);
                } else if(CvZippedXMLKind.AtCollabo == docKind) {
                    context = new CvAtCollaboConvertContext(modelManager, tempHayabusadocDir);
                } else if(CvZippedXMLKind.Part == docKind) {
                    context = new CvPartConvertContext(modelManager, tempHayabusadocDir);
                } else {
                    CmLog.error("invalid document kind");
                    result = Export.FailForInvalidArgument;

                    // Returning from inside the try still runs the finally, so the scratch
                    // directory is removed for an unknown kind too.
                    return result;
                }

                try {
                    // Options and progress must be set on the context before exportModels, since
                    // the converter receives only the context.
                    context.options = options;

                    if(null != ui) {
                        context.progress = new CvConvertProgress(ui);
                        context.progress.update();
                    }

                    CvModelConverter converter = NtFactoryMaps.createZippedXMLModelConverter(docKind, CvConvertType.Outgoing);

                    converter.exportModels(modelManager.getRootModel(), context);
                } catch(Exception ex) {
                    CmLog.warn("failed to export : " + ex.toString());

                    // Only CmException carries a code; other exceptions yield FailConvert without
                    // touching options.
                    if(null != options && (ex instanceof CmException)) {
                        options.put(OPTKEY_CONVERTER_ERROR_CODE, ((CmException)ex).getCode());
                    }

                    result = Export.FailConvert;
                    return result;
                }

                // Reached only when the converter finished without throwing, so the directory
                // holds a complete set of files to zip.
                result = compressDocumentInDirectory(tempHayabusadocDir, outputFilePath, pbe);
            } finally {
                CmUtils.deleteDirOrFile(tempHayabusadocDir);
            }
        }

        return result;
    }

    /**
     * Names matched here are the metadata entries, which are never encrypted, decrypted or counted
     * as document data.
     */
    private static boolean is_ignore_file(String s) {
        return s.equals(MD5CHECKSUM_FILENAME) || s.equals(ENCRYPTION_FILENAME);
    }

    private static boolean encryptFile(File f, PBE pbe, File tmpdir) {
        boolean result = false;
        // The result is written beside the source under the same name plus ".zz", for example
        // manifest.1.xml becomes manifest.1.xml.zz, then copied back over the original.
        File tmpOutFile = new File(tmpdir, f.getName() + ".zz");

        try {
            FileInputStream fin = new FileInputStream(f);
            FileOutputStream fout = new FileOutputStream(tmpOutFile);

            result = pbe.encryptStream(fin, fout);

            fin.close();
            fout.close();

            // The original is overwritten only when encryption reports success, so a failed run
            // leaves the plaintext file unchanged.
            if(result) {
                CmUtils.copyFile(tmpOutFile, f);
            }
        } catch(Exception ex) {
            CmLog.error(ex);
            result = false;
        } finally {
            // The ".zz" file is removed on every path, so it never ends up in the archive.
            CmUtils.deleteDirOrFile(tmpOutFile);
        }

        return result;
    }

    private static boolean encryptFiles(File[] file, PBE pbe, File tmpdir) {
        boolean result = true;
        // Stops at the first file that fails, leaving earlier files encrypted and later ones
        // untouched.
        for(File f : file) {
            if(!is_ignore_file(f.getName()) && ! encryptFile(f, pbe, tmpdir)) {
                result = false;
                break;
            }
        }
        return result;
    }

    private static boolean decryptFile(File f, PBE pbe, File tmpdir) {
        boolean result = false;
        // Same in-place scheme as encryptFile: decrypt into a ".zz" sibling, copy back on success,
        // delete the sibling.
        File tmpOutFile = new File(tmpdir, f.getName() + ".zz");

        try {
            FileInputStream fin = new FileInputStream(f);
            FileOutputStream fout = new FileOutputStream(tmpOutFile);

            result = pbe.decryptStream(fin, fout);

            fin.close();
            fout.close();

            if(result) {
                CmUtils.copyFile(tmpOutFile, f);
            }
        } catch(Exception ex) {
            CmLog.error(ex);
            result = false;
        } finally {
            CmUtils.deleteDirOrFile(tmpOutFile);
        }

        return result;
    }

    private static boolean decryptFiles(File[] file, PBE pbe, File tmpdir) {
        boolean result = true;

        for(File f : file) {
            // Any single failure makes the whole import fail.
            if(!is_ignore_file(f.getName()) && !decryptFile(f, pbe, tmpdir)) {
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * @param inputDirPath 圧縮前のディレクトリ
     * @param outputFilePath 圧縮ファイル
     */
    public static Export compressDocumentInDirectory(File inputDirPath, File outputFilePath, PBE pbe) {
        Export result;

        // The listing is taken before encryption, so the temporary ".zz" files created during
        // encryption are never part of it.
        File[] filenames = inputDirPath.listFiles();

        // With a null pbe nothing is encrypted and no encrypted entry is written; encryption
        // happens before hashing, so the digest covers the stored ciphertext.
        if(pbe != null && !encryptFiles(filenames, pbe, inputDirPath)) {
            result = Export.FailPassword;
        } else {
            // Arrays.asList is backed by the array, so sorting it orders filenames in place.
            List<File> sortedFileNames = Arrays.asList(filenames);

            // Case-insensitive name order fixes the order of hashing; uncompressDocument sorts the
            // extracted names the same way so both sides feed the MD5 identical byte sequences.
            Collections.sort(sortedFileNames, new Comparator<File>() {
                public int compare(File o1, File o2) {
                    return o1.getName().compareToIgnoreCase(o2.getName());
                }
            });

            // MD5
            HashGenerator md5 = HashGenerator.createHashGenerator(HashGenerator.Algorithm.MD5);

            if(md5 == null) {
                result = Export.FailEncrypt;
            } else {
                // The import side makes the same appendSecretSeed call before hashing, so both
                // digests start from the same state.
                md5.appendSecretSeed();

                BufferedInputStream inputStream = null;
                FileOutputStream outputStream = null;
                ZipOutputStream zipOutputStream = null;
                byte[] buff = CmByteBuffer.getBuffer();

                try {
                    // Open zip output stream
                    outputStream = new FileOutputStream(outputFilePath);
                    zipOutputStream = new ZipOutputStream(outputStream);

                    // The signature and encrypted names are skipped here and written explicitly
                    // after the loop.
                    for(File inputFile : sortedFileNames) {
                        if(! is_ignore_file(inputFile.getName())) {

                            inputStream = new BufferedInputStream(new FileInputStream(inputFile));

                            zipOutputStream.putNextEntry(new ZipEntry(inputFile.getName()));

                            // Compress
                            for(;;) {
                                int readSize = inputStream.read(buff, 0, buff.length);
                                if(readSize < 0) {
                                    break;
                                }

                                zipOutputStream.write(buff, 0, readSize);
                                // Every byte written to the zip is also fed to the hash, in the
                                // same chunks.
                                md5.append(buff, 0, readSize);
                            }

                            zipOutputStream.closeEntry();

                            inputStream.close();
                            inputStream = null;
                        }
                    }

                    // A null digest is treated like an unavailable hash generator and yields
                    // FailEncrypt without writing the signature entry.
                    byte [] checksum = md5.getHash();
                    if (checksum == null) {
                        result = Export.FailEncrypt;
                    } else {

                        // The digest is written after all data entries, so it covers only the data
                        // files.
                        zipOutputStream.putNextEntry(new ZipEntry(MD5CHECKSUM_FILENAME));
                        zipOutputStream.write(checksum, 0, checksum.length);
                        zipOutputStream.closeEntry();

                        // Marks the archive as encrypted; its presence is what triggers the
                        // password prompt on import.
                        if(pbe != null) {
                            byte [] pwcheck = pbe.getEncryptedPassword();
                            zipOutputStream.putNextEntry(new ZipEntry(ENCRYPTION_FILENAME));
                            zipOutputStream.write(pwcheck, 0, pwcheck.length);
                        }

                        // Setting the references to null after a successful close keeps the
                        // finally block from closing them a second time.
                        zipOutputStream.close();
                        zipOutputStream = null;

                        inputStream = null; // Already closed
                        outputStream.close();
                        outputStream = null;

                        // Success is set only after the zip stream and file are closed without
                        // error.
                        result = Export.Success;
                    }
                } catch(Exception ex) {
                    CmLog.warn("Cannot create zip file: " + ex.toString());
                    result = Export.FailCreateZip;
                } finally {
                    // Release buffer
                    CmByteBuffer.releaseBuffer(buff);

                    // Close
                    if(zipOutputStream != null) {
                        try {
                            zipOutputStream.close();
                        } catch(IOException e) {
                            CmLog.error(e);
                        }
                    }

                    if(outputStream != null) {
                        try {
                            outputStream.close();
                        } catch(IOException e) {
                            CmLog.error(e);
                        }
                    }

                    if(inputStream != null) {
                        try {
                            inputStream.close();
                        } catch(IOException e) {
                            CmLog.error(e);
                        }
                    }
                }
            }
        }

        return result;
    }

    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        // A trailing separator is appended so a sibling with the same prefix is rejected, for
        // example dir /tmp/a accepts /tmp/a/x but not /tmp/ab/x.
        String dirPath = dir.getCanonicalPath();
        if(!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }
        // Canonical paths resolve "..", so an entry named ../x resolves outside the directory and
        // fails the check.
        return file.getCanonicalPath().startsWith(dirPath);
    }

    /**
     * Reads repeatedly because one read may return fewer bytes than asked, for example with a
     * 16-byte buffer a first read of 10 leaves offset 10 and 6 remaining; stopping at end of
     * stream leaves the unread tail as it was.
     */
    private static void fillBuffFromStream(byte[] buff, final InputStream is) throws IOException {
        int remain = buff.length;
        do {
            int offs = buff.length - remain;
            final int v = is.read(buff, offs, remain);
            // Stop at end of stream
            if (v < 0) {
                break;
            }
            remain -= v;
        } while (remain > 0);
    }

    /**
     * @param inputFilePath 圧縮ファイル
     * @param outputDirPath 解凍後のディレクトリ
     */
    public static Import uncompressDocument(File inputFilePath, File outputDirPath, Map<String, Object> options, boolean checkSignature) {
        // Stays FailForUnknownError only if no other path assigns a result.
        Import result = Import.FailForUnknownError;

        byte[] checksum = null;
        byte[] needsDecrypt = null;

        ZipFile zipFile = null;
        BufferedOutputStream outputStream = null;
        BufferedInputStream inputStream = null;

        byte[] buff = CmByteBuffer.getBuffer();

        try {
            // Open zip file
            zipFile = new ZipFile(inputFilePath);

            // Enumerate files in zip file
            ArrayList<String> sortedFileNames = new ArrayList<String>();

            // Entries are processed in zip order; their names are collected and sorted afterwards
            // to match the hashing order of export.
            for(Enumeration<?> zipEntries = zipFile.entries(); zipEntries.hasMoreElements();) {
                // Get zip entry
                ZipEntry zipEntry = (ZipEntry)zipEntries.nextElement();

                // Open out stream
                File outputFile = new File(outputDirPath, zipEntry.getName());

                // The signature entry is read into a 16-byte array, the length of an MD5 digest,
                // and is not written to disk.
                if (zipEntry.getName().equals(MD5CHECKSUM_FILENAME)) {
                    checksum = new byte[16];
                    InputStream is = zipFile.getInputStream(zipEntry);
                    fillBuffFromStream(checksum, is);
                    is.close();
                } else if (zipEntry.getName().equals(ENCRYPTION_FILENAME)) {
                     // Only the first 32 bytes of this entry are read; it is kept in memory and
                     // not written to disk.
                     needsDecrypt = new byte[32];
                    InputStream is = zipFile.getInputStream(zipEntry);
                    fillBuffFromStream(needsDecrypt, is);
                    is.close();
                } else {

                    // Any entry name resolving outside outputDirPath aborts the import with an
                    // IOException, which ends as FailReadZip.
                    if(!isInsideDirectory(outputDirPath, outputFile)) {
                        throw new IOException("invalid zip entry name: " + zipEntry.getName());
                    }

                    // Only data entries are recorded, so the later hash covers the same set of
                    // files export hashed.
                    sortedFileNames.add(zipEntry.getName());

                    outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));

                    // Open input stream
                    inputStream = new BufferedInputStream(zipFile.getInputStream(zipEntry));
                    BufferedInputStream tmpInputStream = inputStream;

                    // Uncompress zip file
                    for(;;) {
                        int readSize = tmpInputStream.read(buff, 0, buff.length);
                        if(readSize < 0) {
                            break;
                        }
                        outputStream.write(buff, 0, readSize);
                    }

                    inputStream.close();
                    inputStream = null;

                    outputStream.close();
                    outputStream = null;
                }
            }

            // The zip is closed before rehashing; the files are now read back from disk.
            zipFile.close();
            zipFile = null;

            Collections.sort(sortedFileNames, new Comparator<String>() {
               @Override
               public int compare(String s1, String s2) {
                   return s1.compareToIgnoreCase(s2);
               }
            });

            // When checkSignature is false the digest is never compared, so a missing or altered
            // signature goes unnoticed.
            if (checkSignature) {
                // check md5
                HashGenerator md5 = HashGenerator.createHashGenerator(HashGenerator.Algorithm.MD5);

                if (md5 == null) {
                    result = Import.FailForInvalidArgument;
                    return result;
                } else {
                    // Hashes the extracted files before any decryption, matching export, which
                    // hashed after encryption.
                    md5.appendSecretSeed();

                    for(String filename : sortedFileNames) {
                        FileInputStream input = new FileInputStream(new File(outputDirPath, filename));
                        inputStream = new BufferedInputStream(input);

                        for(;;) {
                            int readSize = inputStream.read(buff, 0, buff.length);
                            if(readSize < 0) {
                                break;
                            }
                            md5.append(buff, 0, readSize);
                        }

                        inputStream.close();
                        inputStream = null;
                        input.close();
                    }

                    // A missing signature entry leaves checksum null, and a non-null digest never
                    // equals null, so such archives fail with FailChecksum.
                    if (!Arrays.equals(md5.getHash(), checksum)) {
                        result = Import.FailChecksum;
                        return result;
                    }
                }
            }

            if (needsDecrypt != null) {
                // The decrypter is built from the bytes of the encrypted entry; a null return ends
                // the import with FailPassword.
                PBE pbe = UiPasswordDialog.getDecrypter(needsDecrypt);

                if (pbe == null) {
                    result = Import.FailPassword;
                    return result;
                }

                if (options != null) {
                    options.put(OPTION_KEY_DECRYPTOR, pbe);
                }

                // The directory holds only the extracted data files at this point, since the
                // metadata entries were never written.
                File[] files = outputDirPath.listFiles();

                if (decryptFiles(files, pbe, outputDirPath)) {
                    result = Import.Success;
                } else {
                    result = Import.FailForUnknownError;
                    return result;
                }
            } else {
                result = Import.Success;
            }

        } catch(Exception ex) {
            CmLog.error("zip read error: " + ex.toString());
            // Any I/O problem, including an entry that escapes the target directory or a file that
            // cannot be written, ends here.
            result = Import.FailReadZip;
        } finally {
            // Release buffer
            CmByteBuffer.releaseBuffer(buff);

            // Close
            if(zipFile != null) {
                try {
                    zipFile.close();
                } catch(IOException e) {
                    CmLog.error(e);
                }
            }

            if(outputStream != null) {
                try {
                    outputStream.close();
                } catch(IOException e) {
                    CmLog.error(e);
                }
            }

            if(inputStream != null) {
                try {
                    inputStream.close();
                } catch(IOException e) {
                    CmLog.error(e);
                }
            }
        }

        return result;
    }

    public static Import uncompressDocument(File inputFilePath, File outputDirPath, Map<String, Object> options) {
        // Default path: signature checking is on.
        return uncompressDocument(inputFilePath, outputDirPath, options, true);
    }

    public static Import uncompressDocumentNoCkeckAsync(File inputFilePath, File outputDirPath, Map<String, Object> options) {
        // Same extraction with signature checking turned off.
        return uncompressDocument(inputFilePath, outputDirPath, options, false);
    }

    /**
     * アーカイブドキュメントをnt形式に変換してDBに保存する
     *
     * @param inputFilePath アーカイブドキュメント
     * @param outputFilePath ntドキュメント統計情報ファイル
     */
    public static Import importArchivedDoc(File inputFilePath, File outputFilePath, CvZippedXMLKind docKind, Map<String, Object> options, INtProgressUI ui) {
        // A new manager is created at outputFilePath, and this method closes it after the import
        // whether it succeeded or not.
        IModelManager modelManager = ModelManagerFactory.newModelManager(outputFilePath, null);
        Import result;

        try {
            result = importArchivedDoc(inputFilePath, modelManager, docKind, options, ui);
        } finally {
            modelManager.close();
        }

        return result;
    }

    /**
     * アーカイブドキュメントをnt形式に変換してDBに保存する。（ルートモデル入れ替え後）
     *
     * @param inputFilePath アーカイブドキュメント
     * @param modelManager 統計情報DBを開いたもの
     */
    public static Import importArchivedDoc(File inputFilePath, IModelManager modelManager, CvZippedXMLKind docKind, Map<String, Object> options, INtProgressUI ui) {
        // Extraction target and working directory for the converter; removed in the finally on
        // every path.
        File hayabusadocPath = createTempDirectory();

        Import result;

        if(hayabusadocPath == null) {
            result = Import.FailCreateTempDir;
        } else {
            try {
                //圧縮ファイルを一時ディレクトリ（hayabusadocPath）に展開する
                result = uncompressDocument(inputFilePath, hayabusadocPath, options);

                if(Import.Success == result) {
                    // For these two kinds, sharesettings.1.xml among the extracted files rejects
                    // the archive with FailEdition; otherwise the kind is changed to Hayabusadoc,
                    // so an AtCollabo archive without that file is converted as Hayabusadoc.
                    if(CvZippedXMLKind.Hayabusadoc == docKind || CvZippedXMLKind.AtCollabo == docKind) {
                        File sharesettings = new File(hayabusadocPath, "sharesettings.1.xml");
                        if(sharesettings.exists()) {
                            if(null != options) {
                                options.put(OPTION_KEY_ERRORCODE, Import.FailEdition);
                            }

                            result = Import.FailEdition;
                            return result;
                        } else {
                            docKind = CvZippedXMLKind.Hayabusadoc;
                        }
                    }
                    CvConvertContext context;

                    if(CvZippedXMLKind.Hayabusadoc == docKind) {
                        context = new CvHayabusadocConvertContext(modelManager, hayabusadocPath);
                    } else if(CvZippedXMLKind.AtCollabo == docKind) {
                        context = new CvAtCollaboConvertContext(modelManager, hayabusadocPath);
                    } else if(CvZippedXMLKind.Part == docKind) {
                        context = new CvPartConvertContext(modelManager, hayabusadocPath);
                    } else {
                        CmLog.error("invalid document kind");

                        result = Import.FailForInvalidArgument;
                        return result;
                    }

                    // Progress is attached before conversion so the converter can report through
                    // the context.
                    if(null != ui) {
                        context.progress = new CvConvertProgress(ui);
                        context.progress.update();
                    }

                    try {
                        //hayabusadocPath配下で ntモデルに変換処理を行う。
                        context.options = options;

                        // The incoming converter starts from the root manifest inside the scratch
                        // directory and returns the built root model.
                        IModel rootModel = NtFactoryMaps.createZippedXMLModelConverter(docKind, CvConvertType.Incoming).importModels(ROOT_MANIFEST_FILENAME, context);
                        // The root is replaced and saved before fillProgress, so progress reaches
                        // its end only after the data is stored.
                        modelManager.replaceRootModel(rootModel);
                        modelManager.ensureSavedToStateData(new ModelManagerSaveContext());
                        context.fillProgress();

                        result = Import.Success;
                    } catch(Exception ex) {
                        if(null != options && (ex instanceof CmException)) {
                            options.put(OPTKEY_CONVERTER_ERROR_CODE, ((CmException)ex).getCode());
                        }

                        CmLog.warn("failed to import : " + ex.toString());
                        result = Import.FailConvert;
                    }
                }
            } finally {
                // Extracted and decrypted files are deleted even when conversion fails.
                CmUtils.deleteDirOrFile(hayabusadocPath);
            }
        }

        return result;
    }
}
