/*
 * Copies documents chosen from content or file URIs into app storage for a React Native bridge
 * module, and unpacks encrypted archives. Each public method either runs its work on a new thread
 * and settles a Promise, or runs inline and answers a callback with (error, result). The copy
 * paths share one sequence. They ask Utils for an alternative name when the target is taken,
 * stream the bytes into the chosen file, then compare the new file with the existing one line by
 * line and drop the copy when the two are identical. Archive loading copies the source, decrypts
 * it through Encryption, unzips it through Archive, and removes both intermediate files.
 */
package com.allevia;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class DocumentLoader extends ReactContextBaseJavaModule {
    private ReactContext mReactContext;
    /**
     * Helpers built once in the constructor and reused by every call on this module.
     */
    Encryption encryption;
    Archive archive;
    Utils utils;

    /**
     * Single rejection code used for every failure; the detail goes in the message, taken from the
     * exception's toString.
     */
    private static final String E_LAYOUT_ERROR = "E_LAYOUT_ERROR";
    private static final String SUCCESS = "SUCCESS";

    public DocumentLoader(ReactApplicationContext reactContext) {
        super(reactContext);
        this.encryption= new Encryption(reactContext);
        this.archive = new Archive(reactContext);
        this.utils = new Utils();
        this.mReactContext = reactContext;
    }

    @Override
    public String getName() {
        // Name under which the JavaScript side reaches this module.
        return "DocumentLoader";
    }

    @ReactMethod
    public void LoadFile(String stringUri, String destlocation, final Promise promise) {
        try {
            // Runs the copy off the bridge thread so a large stream does not block it; the promise
            // is settled from the worker, so this method returns before the copy ends.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    LoadFileThread(stringUri, destlocation, promise);

                }
            });
            thread.start();
        } catch (Exception e) {
            promise.reject(E_LAYOUT_ERROR, e.toString());
        }
    }
    @ReactMethod
    public void LoadFileSetting(String stringUri, String destlocation, Callback callback) {
        try {
            // Takes everything from the last dot, so "/cfg/app.json" gives ".json"; a path with no
            // dot makes lastIndexOf return -1 and substring throw, which lands in the catch as a
            // callback error.
            String type=destlocation.substring(destlocation.lastIndexOf('.'));
            if (type.equals(".json")){

            }
            else {
                throw new Exception("This not \".json\" file.");
            }

            // A non-null result means the requested path is taken and names the alternative file
            // to write instead; null means the original path is used directly.
            String addIndex = utils.getNewFileWithAddIndex(destlocation);

            boolean isDuplicate = addIndex != null ? true : false;

            File dest = new File(addIndex != null ? addIndex : destlocation);
            loadContentFromUriToFile(stringUri, dest);

            // When the name was taken, an identical copy is deleted and, because isSetting is
            // true, the call fails with "This file exists."; a differing copy is kept under the
            // new name.
            if(isDuplicate)
                checkToDuplicate(addIndex, destlocation, dest, true);

            // Answers with the path actually written; this runs on the caller's thread, unlike
            // LoadFile.
            callback.invoke(null, addIndex != null? addIndex : destlocation);
        } catch (Exception e) {
            callback.invoke(e.toString(), null);
        }
    }
    @ReactMethod
    public void addIndexForExistFile(String destDir, String nameFile, String extension, Callback callback) {
        try {
            // destDir is joined directly to the name, so it must end with a separator.
            File f = new File(destDir + nameFile + "." + extension);
            if(f.exists()) {

                // Probes numbered names upward from 1 until one is free: with "a.pdf" and
                // "a(1).pdf" present, number climbs to 2 and the callback gets "a(2)". Only the
                // base name is returned, without directory or extension, and no file is created.
                int number = 1;
                while(true) {
                    f = new File(destDir + nameFile + "(" + number + ")" + "." + extension);
                    if (f.exists()) {
                        number += 1;
                    } else {
                        break;
                    }
                }
                callback.invoke(null, nameFile + "(" + number + ")");
            } else {
                callback.invoke(null, nameFile);
            }
        } catch (Exception e) {
            callback.invoke(e.toString(), null);
        }
    }
    /**
     * Same sequence as LoadFileSetting without the extension check, reporting through the promise;
     * an identical duplicate is deleted and the promise rejected.
     */
    private void LoadFileThread(String stringUri, String destlocation, final Promise promise) {
        try {
            String addIndex = utils.getNewFileWithAddIndex(destlocation);

            boolean isDuplicate = addIndex != null ? true : false;

            File dest = new File(addIndex != null ? addIndex : destlocation);
            loadContentFromUriToFile(stringUri, dest);

            if(isDuplicate)
                checkToDuplicate(addIndex, destlocation, dest, true);

            promise.resolve(addIndex != null ? addIndex : destlocation);
        } catch (Exception e) {
            promise.reject(E_LAYOUT_ERROR, e.toString());
        }
    }

    @ReactMethod
    public void LoadTskFile(String stringUri, String pathToRar, String pathToEnc, String destlocation, final Promise promise) {
        try {

            // Runs download, decryption and unpacking on a worker; the returned file list resolves
            // the promise and any failure rejects it.
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        promise.resolve(LoadTskFileThread(stringUri, pathToRar, pathToEnc, destlocation));
                        return;
                    } catch (Exception e) { promise.reject(E_LAYOUT_ERROR, e.toString()); }
                }
            });
            thread.start();
        } catch (Exception e) {
            promise.reject(E_LAYOUT_ERROR, e.toString());
        }
    }

    /**
     * The source is copied to pathToRar, decrypted from BASE64 into pathToEnc, and pathToEnc is
     * unzipped into destlocation.
     */
    private WritableArray LoadTskFileThread(String stringUri, String pathToRar, String pathToEnc, String destlocation) throws Exception {
        try {
            File rar = new File(pathToRar);
            loadContentFromUriToFile(stringUri, rar);

            String decrypt = encryption.thread_decrypt(pathToRar, "BASE64", pathToEnc);
            // thread_decrypt returns an empty string only after writing the decrypted file with a
            // local key; a non-empty result is a JSON description of a service-held key, which
            // this path cannot use, so it aborts.
            if (!decrypt.equals(""))
                throw new Exception("Error. The decryption key is in DSS.");
            WritableArray _filelist = archive.unzipFiles(pathToEnc, destlocation);
            // Both intermediate files are removed after unzipping; if either delete fails the call
            // rejects even though the files are already extracted. On earlier failures the
            // intermediates stay in place.
            if(!rar.delete()) throw new Exception("Failed to delete the archive file.");
            if(!new File(pathToEnc).delete()) throw new Exception("Failed to delete the decrypt file.");
            return _filelist;
        } catch (Exception e) { throw new Exception(e.toString()); }
    }
    @ReactMethod
    public void copyLocalFileInAlleViaDocsFolder(String stringUri, String destlocationFolder, final Promise promise) {
        try {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    copyLocalFileInAlleViaDocsFolderThread(stringUri, destlocationFolder, promise);

                }
            });
            thread.start();
        } catch (Exception e) {
            promise.reject(E_LAYOUT_ERROR, e.toString());
        }
    }

    private void copyLocalFileInAlleViaDocsFolderThread(String stringUri, String destlocationFolder, final Promise promise) {
        try {
            boolean isLocal = stringUri.startsWith("file://");
            String filename = "";
            int lastIndexOfPath = stringUri.lastIndexOf("/");
            if(isLocal) {
                filename = stringUri.substring(lastIndexOfPath + 1, stringUri.length());
                try {
                    filename = URLDecoder.decode(filename, StandardCharsets.UTF_8.name());
                } catch (UnsupportedEncodingException ex) {
                    throw new Exception(ex.toString());
                }
            } else {
                filename = getFileNameFromUri(stringUri);
            }
            // Rejects "." and ".." and names holding a separator, which would otherwise point the
            // joined path outside destlocationFolder or into a subfolder; it runs after decoding
            // so an encoded separator is caught too.
            checkPlainFileName(filename);

            // destlocationFolder is joined directly with the name, so it must end with a
            // separator.
            String addIndex = utils.getNewFileWithAddIndex(destlocationFolder + filename);

            boolean isDuplicate = addIndex != null ? true : false;

            File dest = new File(addIndex != null ? addIndex : destlocationFolder + filename);

            if(isLocal) { // if external source selected it will be file path

                // Rebuilds the source path from the decoded directory and the decoded name, then
                // drops the scheme: the example above becomes "/sdcard/My Doc.pdf".
                String fromDir = Uri.decode(stringUri.substring(0, lastIndexOfPath + 1));
                String name = fromDir + filename;
                File source = new File(name.substring("file://".length(), name.length()));

                try (InputStream in = new FileInputStream(source);
                     OutputStream out = new FileOutputStream(dest)) {
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                }

            } else {
                loadContentFromUriToFile(stringUri, dest);
            }

            // Stays false when no alternative name was used, so the original path is resolved.
            boolean differs = false;
            if(isDuplicate)
                differs = checkToDuplicate(addIndex, destlocationFolder + filename, dest, false);

            // An identical duplicate has been deleted and checkToDuplicate returned false, so the
            // caller gets the existing original path rather than an error, unlike the other
            // loaders.
            if(addIndex != null && differs) {
                promise.resolve(addIndex);
            } else {
                promise.resolve(destlocationFolder + filename);
            }

        } catch (Exception e) {
            promise.reject(E_LAYOUT_ERROR, e.toString());
        }
    }

    private static void checkPlainFileName(String filename) throws Exception {
        if (filename != null && (filename.equals(".") || filename.equals("..")
                || filename.indexOf('/') >= 0 || filename.indexOf(File.separatorChar) >= 0)) {
            throw new Exception("Invalid file name: " + filename);
        }
    }

    private String getFileNameFromUri(String stringUri) throws Exception {
        try {
            // Media store URIs are queried for the DATA column and trimmed to the last path
            // segment; other URIs use the provider's DISPLAY_NAME.
            String[] proj = { MediaStore.Images.Media.DATA };
            Boolean isMediaStore = stringUri.indexOf("media") > 0 ? true : false;
            String filename;
            try (Cursor returnCursor = isMediaStore == true
                    ? getReactApplicationContext().getContentResolver().query(Uri.parse(stringUri), proj, null, null, null)
                    : getReactApplicationContext().getContentResolver().query(Uri.parse(stringUri), null, null, null, null)) {

                if(returnCursor == null) throw new Exception("returnCursor is null");

                int columnIndex = isMediaStore == true
                        ? returnCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                        : returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                // Only the first row is read.
                returnCursor.moveToFirst();
                filename = returnCursor.getString(columnIndex);
            }
            if(isMediaStore) {
                return filename.substring(filename.lastIndexOf("/") + 1, filename.length());
            } else {
                return filename;
            }
        } catch (Exception e) { throw new Exception(e.toString()); }
    }

    private void loadContentFromUriToFile(String stringUri, File dest) throws Exception {
        try {
            Uri sourceUri = Uri.parse(stringUri);

            // Streams in 4096-byte blocks into dest, overwriting any existing content; the output
            // is flushed before try-with-resources closes both streams.
            try (InputStream in = getReactApplicationContext().getContentResolver().openInputStream(sourceUri);
                 OutputStream out = new FileOutputStream(dest)) {
                byte[] buf = new byte[4096];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                out.flush();
            }

        } catch (Exception e) { throw new Exception(e.toString()); }
    }



    /**
     * Reads both whole files into memory as lines and compares them in order, returning true at
     * the first difference in count or content. When all lines match, the new copy is deleted and
     * the call throws if isSetting, else returns false. readLine drops line endings, so files
     * differing only in CRLF versus LF count as identical.
     */
    private boolean checkToDuplicate(String pathNewFile, String destLocation, File dest, boolean isSetting ) throws Exception {
        try {
            String newLine = null, oldLine = null;
            List<String> newLines = new ArrayList<String>(), oldLines = new ArrayList<String>();
            try (BufferedReader newReader = new BufferedReader(new FileReader(pathNewFile));
                 BufferedReader oldReader = new BufferedReader(new FileReader(destLocation))) {
                while ((newLine = newReader.readLine()) != null) {
                    newLines.add(newLine);
                }
                while ((oldLine = oldReader.readLine()) != null) {
                    oldLines.add(oldLine);
                }
            }

            if (newLines.size() != oldLines.size()) {
                return true;
            }
            for (int i = 0; i < newLines.size(); i++) {
                if (!newLines.get(i).equals(oldLines.get(i))) {
                    return true;
                }
            }

            dest.delete();
            if(isSetting) throw new Exception("This file exists.");
            return false;
        } catch (Exception e) {
            throw new Exception(e.toString());
        }
    }
}
