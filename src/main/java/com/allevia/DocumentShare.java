/*
 * Opens the system share sheet for a list of app files, turning each path into a content URI
 * through a FileProvider so receiving apps can read it. The promise resolves once the chooser has
 * been started, not when the user finishes sharing.
 */
package com.allevia;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;

import java.io.File;
import java.util.ArrayList;

public class DocumentShare extends ReactContextBaseJavaModule {
    private ReactContext mReactContext;
    Encryption encryption;
    Archive archive;

    private static final String E_LAYOUT_ERROR = "E_LAYOUT_ERROR";

    public DocumentShare(ReactApplicationContext reactContext) {
        super(reactContext);
        this.archive = new Archive(reactContext) ;
        this.encryption = new Encryption(reactContext);
        this.mReactContext = reactContext;
    }

    @Override
    public String getName() {
        return "DocumentShare";
    }

    @ReactMethod
    public void shareFiles(ReadableArray _listFile, String nameZip, Boolean isEncrypted, ReadableArray _key, String algorithm, String cipherFormat, final Promise promise) {
        try {
            Intent i = new Intent();
            ArrayList<Uri> files = new ArrayList<Uri>();
            ArrayList<String> filesPath = new ArrayList<String>();

            for (int _i = 0; _i < _listFile.size(); _i++)
            {
                filesPath.add(_listFile.getString(_i));
            }
            // getUriForFile throws if a path lies outside the directories configured for the
            // "com.allevia.provider" authority; that exception rejects the whole call before
            // anything is shown.
            for (String file : filesPath) {
                File sharedFile = new File(file);
                Uri fileWithinMyDir = FileProvider.getUriForFile(mReactContext, "com.allevia.provider", sharedFile);
                files.add(fileWithinMyDir);
            }

            i.setAction(Intent.ACTION_SEND_MULTIPLE);

            i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
            i.putExtra(Intent.EXTRA_SUBJECT, nameZip);
            // A wildcard type lets any receiver that accepts multiple streams appear in the
            // chooser.
            i.setType("*/*");
            // Read access to the URIs is granted to the receiving app through the intent, since
            // the files stay private to this app.
            i.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Intent chooser = Intent.createChooser(i, nameZip);
            // NEW_TASK is needed because startActivity is called on a plain context rather than an
            // Activity; nameZip serves as both subject and chooser title.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            mReactContext.startActivity(chooser);

            promise.resolve(true);

        } catch (Exception e) {
            promise.reject(E_LAYOUT_ERROR, e.toString());
        }
    }
}
