package com.allevia;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Archive extends ReactContextBaseJavaModule {
  private static final String E_LAYOUT_ERROR = "E_LAYOUT_ERROR";
  private static int BUFFER_SIZE = 2048;
  private ReactContext mReactContext;

  Utils utils = new Utils();

  public Archive(ReactApplicationContext reactContext) {
      super(reactContext);
      mReactContext = reactContext;
  }

  @Override
  public String getName() {
      return "Archive";
  }

  @ReactMethod
  public void zipFiles(final ReadableArray files, final String zipFile, final Callback cb) {
    // Work runs off the calling thread; the callback gets (error, null) on failure or (null, true)
    // on success, exactly once.
    new Thread(new Runnable() {
      public void run() {
        try {
          zipFile_Thread(files, zipFile);
          cb.invoke(null, true);
        } catch(Exception e){
          cb.invoke(e.toString(), null);
        }
      }
    }).start();
  }

  public boolean zipFile_Thread(ReadableArray files, String zipFile) throws Exception {
    List<String> _files = new ArrayList<String>();
    for(int i = 0; i < files.size(); i++){
      _files.add(files.getString(i));
    }
    try {
      ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
      try {
        byte[] data = new byte[BUFFER_SIZE];
        for (String filePath : _files) {
          try {
            FileInputStream fi = new FileInputStream(filePath);
            BufferedInputStream entryIn = new BufferedInputStream(fi, BUFFER_SIZE);
            try {
                // Only the part after the last "/" becomes the entry name, so two inputs with the
                // same file name yield a duplicate entry and putNextEntry throws.
                String filename = filePath.substring(filePath.lastIndexOf("/") + 1);

                ZipEntry entry = new ZipEntry(filename);

                out.putNextEntry(entry);

                int count;
                while ((count = entryIn.read(data, 0, BUFFER_SIZE)) != -1) {
                    out.write(data, 0, count);
                }
            } finally {
                entryIn.close();
            }
          } catch(Exception e){
            // Rethrowing keeps only the message text; the original exception type is not passed
            // on.
            throw new Exception(e.toString());
          }
        }
      } finally {
        out.close();
      }
      return true;
    } catch(Exception e) {
      throw new Exception(e.toString());
    }
  }

  @ReactMethod
  public void unzipFiles(final String zipFile, final String location, final Promise promise) {
    new Thread(new Runnable() {
      public void run() {
        try {
          // This calls the two-argument overload, which does the extraction on this thread.
          promise.resolve(unzipFiles(zipFile, location));
        } catch(Exception e){
          promise.reject(E_LAYOUT_ERROR, e.toString());
        }
      }
    }).start();
  }

  public WritableArray unzipFiles(String zipFile, String location) throws Exception {
    WritableArray writtenFiles = Arguments.createArray();
    int size;
    byte[] buffer = new byte[BUFFER_SIZE];
    try {
        // A trailing separator makes the concatenations below form paths inside location, e.g.
        // "/data/out" + "a.txt" gives "/data/out/a.txt".
        if ( !location.endsWith(File.separator) ) {
          location += File.separator;
        }
        File f = new File(location);
        if(!f.isDirectory()) {
          f.mkdirs();
        }
        // Entry names are decoded as cp866 rather than the UTF-8 default, so names stored in that
        // charset come out as intended.
        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile), BUFFER_SIZE), Charset.forName("cp866"));
        try {
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                String path = location + ze.getName();
                File unzipFile = new File(path);
                if (ze.isDirectory()) {
                  // directory entries are skipped; files are extracted flat into location
                } else {
                  // Any folders in the entry name are dropped; every file lands directly in
                  // location.
                  int lastSlash = unzipFile.getPath().lastIndexOf("/");
                  String fileName = unzipFile.getPath().substring(lastSlash + 1);
                  // A null result falls back to the plain location + fileName path.
                  path = utils.getNewFileWithAddIndex(location + fileName);
                  // The path is listed before its bytes are copied; if the copy fails, the promise
                  // is rejected and the array is never returned.
                  writtenFiles.pushString(path == null ? location + fileName : path);
                  FileOutputStream fout = new FileOutputStream(path == null ? location + fileName : path, false);
                  BufferedOutputStream bufferOut = new BufferedOutputStream(fout, BUFFER_SIZE);
                  try {
                      while ( (size = zin.read(buffer, 0, buffer.length)) != -1 ) {
                        bufferOut.write(buffer, 0, size);
                      }
                      zin.closeEntry();
                  } finally {
                    bufferOut.flush();
                    bufferOut.close();
                  }
                }
            }
            return writtenFiles;
        } catch(Exception e){
          throw new Exception(e.toString());
        } finally {
          zin.close();
        }
    } catch(Exception e){
      throw new Exception(e.toString());
    }
  }
}
