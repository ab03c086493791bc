/*
 * React Native bridge module that lets JavaScript read certificates and key containers, list
 * paired Bluetooth devices and do a few file, hash, cookie, CRL and PFX chores. Certificates are
 * read from every KeyStoreImpl store in parallel and merged into one JSON string, while containers
 * come from the MY store alone. Portable-device reads run in an AsyncTask that fans out to a
 * six-thread pool, one task per reader type. Each of these two reads keeps its callback and result
 * in fields until onPostExecute hands them back; a later call replaces the stored callback.
 * Results cross the bridge mostly as JSON strings, with node-style (error, result) callbacks or
 * promises.
 */
package com.allevia;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.webkit.CookieManager;

import androidx.core.app.ActivityCompat;

import com.allevia.Crls.CrlFolderStore;
import com.allevia.IKeyStore.KeyStoreCertificateReader;
import com.allevia.IKeyStore.KeyStoreImpl;
import com.allevia.PFX.PFXImporter;
import com.allevia.log.AppLogManager;
import com.allevia.log.Common;
import com.allevia.log.LogLevel;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class Main extends ReactContextBaseJavaModule {

    private final BroadcastReceiver mTokenReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                }
            };

    /**
     * Shared helper behind the manager-factory setup, the reader type list and every
     * portable-device read.
     */
    private Utils utils;

    /**
     * One instance serves all parallel store tasks in getCertsFromHDIMAGE, so it is used from
     * several executor threads at once.
     */
    private KeyStoreCertificateReader keyStoreCertificateReader;

    /**
     * The context the module was built with; used for permission checks, the content resolver, CRL
     * loading and PFX import.
     */
    private ReactContext mReactContext;

    /**
     * Written in doInBackground and read in onPostExecute of the same AsyncTask, which publishes
     * the background work's writes to the main thread.
     */
    private WritableMap certsResults;

    private WritableMap contsResults;

    /**
     * Holds the pending portable-certificate callback until consumeCertsCallback invokes it and
     * sets it back to null.
     */
    private Callback certsCallback;

    private Callback contsCallback;

    /**
     * Creates the helpers once per module instance, so all bridge calls share the same Utils and
     * reader.
     */
    public Main(ReactApplicationContext reactContext) {
        super(reactContext);
        utils = new Utils();
        keyStoreCertificateReader = new KeyStoreCertificateReader();
        mReactContext = reactContext;
    }

    @Override
    public String getName() { return "Main"; }

    @ReactMethod
    public void initDefaultManagerFactory() {
        utils.initDefaultManagerFactory();
    }

    @ReactMethod
    public void initCSPManagerFactory() {
        utils.initCSPManagerFactory();
    }

    /**
     * removeAllCookies runs without a completion callback and flush writes the store to disk; the
     * callback then gets (null, true), or the exception text as its first argument.
     */
    @ReactMethod
    public void clearCookies(Callback callback) {
        try {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
            callback.invoke(null, true);
        } catch (Exception exc) {
            callback.invoke(exc.toString(), null);
        }
    }

    /**
     * Resolves with a JSON string rather than a map, so JavaScript must parse it.
     */
    @ReactMethod
    public void readCertsOfAllStores(Promise promise) {
        try {
            getCertsFromHDIMAGE(promise);
        } catch (Exception exc) {
            promise.reject("Exception", exc.toString());
        }
    }

    /**
     * Starts one task per KeyStoreImpl value, then blocks the calling thread until each finishes.
     * The result maps each store's getName() to the string form of its certificate array, so each
     * value must be parsed again in JavaScript. If two stores share a name, the later future
     * replaces the earlier one in the map.
     */
    private void getCertsFromHDIMAGE(Promise promise)
    {
        CompletableFuture<Void> future = null;
        try {
            KeyStoreImpl[] keyStoreImpls = KeyStoreImpl.values();
            Map<String, CompletableFuture<JSONArray>> futures = new HashMap<>();
            // Pool size is max(2, cores - 1): with 8 cores that gives 7 threads, and with 1 or 2
            // cores it gives 2. The pool is created anew on each call.
            ExecutorService executor = Executors.newFixedThreadPool(Math.max(2, Runtime.getRuntime().availableProcessors() - 1));
            for (KeyStoreImpl keyStoreImpl : keyStoreImpls) {
                    CompletableFuture<JSONArray> certsFuture = CompletableFuture.supplyAsync(() -> {
                        try {
                            // Checked exceptions from the reader are wrapped so the lambda can
                            // throw them; the exceptionally stage below receives them.
                            return keyStoreCertificateReader.readingCertsFromStore(keyStoreImpl, getReactApplicationContext());
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }, executor).exceptionally(exc -> {
                            // A failing store is logged and yields an empty array, so one bad
                            // store still lets the promise resolve with the others.
                            String stackTrace = Common.convertStackTraceToString(exc);
                            AppLogManager.getInstance().write(LogLevel.ERROR, exc.getMessage(), stackTrace);
                            return new JSONArray();
                        }
                    );

                    futures.put(keyStoreImpl.getName(), certsFuture);
            }
            // shutdown lets the tasks already submitted finish and then frees the pool threads; no
            // new tasks are accepted.
            executor.shutdown();
            // The combined future is kept only so the catch block can cancel the pending work;
            // results are read from each entry's own future.
            future = CompletableFuture.allOf(futures.values().toArray(new CompletableFuture[0]));

            JSONObject returnJSONObject = new JSONObject();

            for (Map.Entry<String, CompletableFuture<JSONArray>> stringCompletableFutureEntry : futures.entrySet())
            {
                // get() blocks until that store is done. Because exceptionally turns failures into
                // empty arrays, it does not throw for a store error.
                String value = stringCompletableFutureEntry.getValue().get().toString();
                String key = stringCompletableFutureEntry.getKey();
                returnJSONObject.put(key, value);
            }
            promise.resolve(returnJSONObject.toString());
        } catch (Exception exc) {
            // The promise is rejected before the cancel, so JavaScript gets its answer even if
            // cancelling has an effect.
            promise.reject("Exception","Failed to read certificates", exc);
            if (Objects.nonNull(future)) future.cancel(true);
        }
    }

    @ReactMethod
    public void loadAllKeyStore(Callback callback) {
        try {
            KeyStoreImpl[] items = KeyStoreImpl.values();
            callback.invoke(null, true);
        }
        catch (Exception exc)
        {
            callback.invoke("Failed to load data from storage. " + exc.toString(), null);
        }
    }

    @ReactMethod
    public void readContainers(Promise promise) {
        getHDIMAGEContainers(promise);
    }

    /**
     * Lists every alias of the MY store as {container, store: "HDIMAGE", isHaveCert, key}. An
     * empty store resolves "[]".
     */
    private void getHDIMAGEContainers(Promise promise)
    {
        try {
            JSONArray returnJSONArray = new JSONArray();
            // The enumeration comes from the first getKeyStore() call; each alias's certificate is
            // then looked up through a fresh getKeyStore() call.
            for (Enumeration<String> containers = KeyStoreImpl.MY.getKeyStore().aliases(); containers.hasMoreElements(); ) {
                JSONObject jsonObject = new JSONObject();
                String alias = containers.nextElement().toString();
                jsonObject.put("container", alias);
                jsonObject.put("store", "HDIMAGE");
                Certificate certificate = null;
                // A lookup failure for one alias counts as having no certificate, so the rest of
                // the listing still completes.
                try {
                    certificate = KeyStoreImpl.MY.getKeyStore().getCertificate(alias);
                } catch (Exception e) {
                    certificate = null;
                }
                if (Objects.nonNull(certificate)) {
                    jsonObject.put("isHaveCert", true);
                } else {
                    jsonObject.put("isHaveCert", false);
                }
                byte[] id = null;
                MessageDigest messageDigest = null;
                messageDigest = MessageDigest.getInstance("SHA-256");
                // The key mixes the alias with the current milliseconds, so the same container
                // gets a different key on each call.
                String hashconc = alias + System.currentTimeMillis();
                id = messageDigest.digest(hashconc.getBytes(StandardCharsets.UTF_8));
                // Base64.DEFAULT wraps lines and ends with a newline, so the 32-byte SHA-256
                // digest becomes 44 characters followed by "\n".
                jsonObject.put("key", Base64.encodeToString(id, Base64.DEFAULT));
                returnJSONArray.put(jsonObject);
            }
            promise.resolve(returnJSONArray.toString());
        } catch (Exception exc) {
            promise.reject("Exception", exc.toString());
        }
    }

    @ReactMethod
    public void getSupportedReaders(Callback callback) {
        try {
            List<String> readerTypes = utils.getKeyStoreTypeList();
            JSONArray readersJSONArray = new JSONArray();
            for (int index = 0; index < readerTypes.size(); ++index) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", readerTypes.get(index));
                readersJSONArray.put(jsonObject);
            }
            callback.invoke(null, readersJSONArray.toString());
        } catch (Exception exc) {
            callback.invoke(exc.toString(), null);
        }
    }

    /**
     * Returns the bonded (paired) devices, not only those in a live connection; "connect" holds
     * the same fixed text in every entry. The adapter must be on or turning on, and the
     * BLUETOOTH_CONNECT permission must be granted. Otherwise an exception is thrown, and the
     * catch turns it into the callback's first argument. If getDefaultAdapter returns null, the
     * resulting exception is reported the same way.
     */
    @ReactMethod
    public void listOfConnectedDevices(Callback callback) {
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON || bluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_ON)
            {
                JSONArray connectedTokens = new JSONArray();
                if (ActivityCompat.checkSelfPermission(mReactContext, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice bluetoothDevice : pairedDevices) {
                        JSONObject jsonObject = new JSONObject();
                        BluetoothClass bluetoothClass = bluetoothDevice.getBluetoothClass();
                        jsonObject.put("connect", "Device is now connected");
                        jsonObject.put("device", bluetoothDevice.getName());
                        jsonObject.put("mac", bluetoothDevice.getAddress());
                        // Device and major class codes are sent as decimal strings, not numbers.
                        jsonObject.put("deviceClass", String.valueOf(bluetoothClass.getDeviceClass()));
                        jsonObject.put("majorDeviceClass", String.valueOf(bluetoothClass.getMajorDeviceClass()));
                        connectedTokens.put(jsonObject);
                    }
                    callback.invoke(null, connectedTokens.toString());
                } else {
                    throw new Exception("Bluetooth connect permission is not granted.");
                }
            }
            else{
                throw new Exception("Bluetooth device is disabled.");
            }
        } catch (Exception exc) {
            callback.invoke(exc.toString(), null);
        }
    }

    /**
     * Invokes the stored callback at most once and then clears it, so the same callback is never
     * invoked twice.
     */
    private void consumeCertsCallback(WritableMap result) {
        if (certsCallback != null) {
            certsCallback.invoke(result);
            certsCallback = null;
        }
    }

    /**
     * Runs the read in an AsyncTask started with execute(), which by default uses a single shared
     * serial background thread. A container read started at the same time therefore waits for this
     * one.
     */
    @ReactMethod
    public void readCertsFromPortableDevices(Callback callback) {
        certsCallback = callback;

        new AsyncTask<String, Void, Void>() {
            @Override
            protected void onPreExecute() { super.onPreExecute(); }

            @Override
            protected Void doInBackground(String... args) {
                // On success the map is {status: "true", certs}. If the read throws, status is
                // overwritten with "false" and only error is added, so certs is absent.
                certsResults = Arguments.createMap();

                try {
                    certsResults.putString("status", "true");
                    certsResults.putString("certs", getCertsFromPortableDevices());
                } catch (Exception e) {
                    certsResults.putString("status", "false");
                    certsResults.putString("error", e.toString());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Both branches pass the result to the consumer, which checks for null itself.
                if (certsCallback != null) {
                    consumeCertsCallback(certsResults);
                } else {
                    consumeCertsCallback(certsResults);
                }
            }

        }.execute();
    }

    /**
     * Reads certificates from four reader types, or six when the registered type list contains
     * either NFC reader name. Their JSON objects are merged into one. When two readers return the
     * same key, the later reader in the list wins. If any reader throws, get() raises an
     * ExecutionException and the whole read fails.
     */
    private String getCertsFromPortableDevices() throws Exception {

        boolean isNFCTokensExists = false;
        List<String> typesList = utils.getKeyStoreTypeList();

        for (String type : typesList) {
            if (type.contains("Aktiv Rutoken ECP NFC 1") || type.contains("Aktiv Rutoken ECP NFC 2")) {
                isNFCTokensExists = true;
            }
        }

        SynchronousQueue<Runnable> queue = new SynchronousQueue<>();
        // Exactly six threads and a SynchronousQueue: no task is queued, so each of the at most
        // six callables runs on its own thread. A seventh task would be rejected.
        ExecutorService executor = new ThreadPoolExecutor(6, 6, 0L, TimeUnit.MILLISECONDS, queue);

        try {
            // NFC readers are queried only when one of them is registered
            List<Callable<JSONObject>> callable = isNFCTokensExists ?
                    Arrays.asList(
                            () -> utils.readPortableCerts("Aktiv Rutoken ECP BT 1", mReactContext),
                            () -> utils.readPortableCerts("Aktiv Rutoken ECP BT 2", mReactContext),
                            () -> utils.readPortableCerts("Aktiv Rutoken ECP 1", mReactContext),
                            () -> utils.readPortableCerts("Aktiv Rutoken ECP 2", mReactContext),
                            () -> utils.readPortableCerts("Aktiv Rutoken ECP NFC 1", mReactContext),
                            () -> utils.readPortableCerts("Aktiv Rutoken ECP NFC 2", mReactContext)) :
                    Arrays.asList(
                            () -> utils.readPortableCerts("Aktiv Rutoken ECP BT 1", mReactContext),
                            () -> utils.readPortableCerts("Aktiv Rutoken ECP BT 2", mReactContext),
                            () -> utils.readPortableCerts("Aktiv Rutoken ECP 1", mReactContext),
                            () -> utils.readPortableCerts("Aktiv Rutoken ECP 2", mReactContext));

            JSONObject certs = new JSONObject();

            // invokeAll returns only when every task has finished, keeping the futures in the
            // list's order.
            List<Future<JSONObject>> futures = executor.invokeAll(callable);

            for (Future<JSONObject> future : futures) {
                Iterator<String> iterator = future.get().keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    certs.put(key, future.get().get(key));
                }
            }

            return certs.toString();
        } catch (Exception exc) {
            throw exc;
        } finally {
            // Runs on both success and failure, so the pool threads are released either way.
            executor.shutdown();
        }
    }

    /**
     * Same at-most-once handoff as consumeCertsCallback, for the container callback.
     */
    private void consumeContsCallback(WritableMap result) {
        if (contsCallback != null) {
            contsCallback.invoke(result);
            contsCallback = null;
        }
    }

    @ReactMethod
    public void readContainersFromPortableDevices(Callback callback) {
        contsCallback = callback;

        new AsyncTask<String, Void, Void>() {
            @Override
            protected void onPreExecute() { super.onPreExecute(); }

            @Override
            protected Void doInBackground(String... args) {
                // On success the map is {status: "true", conts}. On failure status becomes "false"
                // and error holds the exception text.
                contsResults = Arguments.createMap();

                try {
                    contsResults.putString("status", "true");
                    contsResults.putString("conts", getContainersFromPortableDevices());
                } catch (Exception e) {
                    contsResults.putString("status", "false");
                    contsResults.putString("error", e.toString());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (contsCallback != null) {
                    consumeContsCallback(contsResults);
                } else {
                    consumeContsCallback(contsResults);
                }
            }

        }.execute();
    }

    /**
     * Same reader selection and pool as getCertsFromPortableDevices, but the values of each
     * reader's object are appended to one array and the keys are dropped.
     */
    private String getContainersFromPortableDevices() throws Exception {

        boolean isNFCTokensExists = false;
        List<String> typesList = utils.getKeyStoreTypeList();

        for (String type : typesList) {
            if (type.contains("Aktiv Rutoken ECP NFC 1") || type.contains("Aktiv Rutoken ECP NFC 2")) {
                isNFCTokensExists = true;
            }
        }

        SynchronousQueue<Runnable> queue = new SynchronousQueue<>();
        ExecutorService executor = new ThreadPoolExecutor(6, 6, 0L, TimeUnit.MILLISECONDS, queue);

        try {
            List<Callable<JSONObject>> callable = isNFCTokensExists ?
                    Arrays.asList(
                            () -> utils.readPortableContainers("Aktiv Rutoken ECP BT 1"),
                            () -> utils.readPortableContainers("Aktiv Rutoken ECP BT 2"),
                            () -> utils.readPortableContainers("Aktiv Rutoken ECP 1"),
                            () -> utils.readPortableContainers("Aktiv Rutoken ECP 2"),
                            () -> utils.readPortableContainers("Aktiv Rutoken ECP NFC 1"),
                            () -> utils.readPortableContainers("Aktiv Rutoken ECP NFC 2")) :
                    Arrays.asList(
                            () -> utils.readPortableContainers("Aktiv Rutoken ECP BT 1"),
                            () -> utils.readPortableContainers("Aktiv Rutoken ECP BT 2"),
                            () -> utils.readPortableContainers("Aktiv Rutoken ECP 1"),
                            () -> utils.readPortableContainers("Aktiv Rutoken ECP 2"));

            JSONArray certs = new JSONArray();

            List<Future<JSONObject>> futures = executor.invokeAll(callable);

            for (Future<JSONObject> future : futures) {
                Iterator<String> iterator = future.get().keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // Order follows the reader list, then each object's own key order; duplicate
                    // values from different readers are all kept.
                    certs.put(future.get().get(key));
                }
            }

            return certs.toString();
        } catch (Exception exc) {
            throw exc;
        } finally {
            executor.shutdown();
        }
    }

    /**
     * Emits a named event through the device event emitter; JavaScript receives it by subscribing
     * to eventName.
     */
    private void sendEvent(ReactContext reactContext,
                           String eventName,
                           WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    /**
     * Hashes text in the platform default charset. The signum 1 makes BigInteger treat the digest
     * as positive, and %032X pads it to 32 uppercase hex digits. A digest starting with byte 0x0A
     * therefore still begins with "0A".
     */
    @ReactMethod
    public void getMD5String(String text, Callback callback) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(text.getBytes());
            BigInteger number = new BigInteger(1, digest);
            callback.invoke(null, String.format("%032X", number));
        } catch (Exception e) {
            callback.invoke(e.toString(), null);
        }
    }

    /**
     * The format is compared case-sensitively. "DER" Base64-decodes the input and writes the raw
     * bytes. "BASE64" writes the input unchanged between CMS armor lines, adding a newline first
     * if the text does not end with one. Any other format reaches the catch and is reported
     * through the callback.
     */
    @ReactMethod
    public void writeToFileFromBase64CMS(String ingoingString,
                                         String ingoingFormat,
                                         String outgoingPath,
                                         Callback callback) throws Exception
    {
        FileOutputStream file = null;
        try {
            file = new FileOutputStream(outgoingPath);
            if(ingoingFormat.equals("DER")) {
                byte[] decodedBytes = Base64.decode(ingoingString.getBytes(), Base64.DEFAULT);
                file.write(decodedBytes, 0, decodedBytes.length);
            } else if(ingoingFormat.equals("BASE64")){

                file.write("-----BEGIN CMS-----\n".getBytes(), 0, "-----BEGIN CMS-----\n".getBytes().length);
                file.write(ingoingString.getBytes(), 0, ingoingString.getBytes().length);
                if (!ingoingString.endsWith("\n")) file.write('\n');
                file.write("-----END CMS-----\n".getBytes(), 0, "-----END CMS-----\n".getBytes().length);
            } else {
                throw new Exception("Incorrect format.");
            }
            callback.invoke(null, true);
        } catch (Exception exc) {
            callback.invoke(exc.toString(), null);
        } finally {
            // close runs after the callback has already been invoked, so an exception it throws
            // leaves this method and does not reach the callback.
            if (file != null) file.close();
        }
    }

    /**
     * Resolves a file name, not a full path. For a content URI it uses the DATA column's last
     * segment, for example "/x/y/cert.pfx" gives "cert.pfx", and falls back to DISPLAY_NAME when
     * DATA is absent. Other schemes and empty cursors resolve "".
     */
    @ReactMethod
    public void getRealPathFromURI(String ingoingPath, Promise promise) {
        Uri incomingUriPath = Uri.parse(ingoingPath);
        try {
            // A URI with no scheme makes getScheme() return null; the resulting exception is
            // caught and the promise is rejected with code "1".
            if (incomingUriPath.getScheme().equals("content"))
            {
                    String path = "";
                    // try-with-resources closes the cursor before the promise is resolved.
                    try (Cursor cursor = mReactContext.getContentResolver().query(incomingUriPath, null, null, null, null)) {
                        if (cursor.moveToFirst()) {
                            int dataIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                            int displayIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                            if (dataIndex == -1) {
                                path = cursor.getString(displayIndex);
                            }
                            else {
                                String filePath = cursor.getString(dataIndex);
                                String[] pathParts = filePath.split("/");
                                path = pathParts[pathParts.length - 1];
                            }
                        }
                    }
                    promise.resolve(path);
            }
            else {
                promise.resolve("");
            }
        }
        catch (Exception exc)
        {
            promise.reject("1", "Can not get cursor");
        }
    }

    @ReactMethod
    public void appToLoadFolderCrl() {
        // Delegates to the CRL store singleton and reports nothing back to JavaScript.
        CrlFolderStore.getInstance().loadUserLoadedJsonCrlStore(mReactContext);
    }

    @ReactMethod
    public void importPfxFromQrCode(String pfxInputData, String password, Callback callback) {
        Message message = new PFXImporter().importPfx(pfxInputData, password, mReactContext);
        callback.invoke(message.isStatus() , message.getMessage());
    }
}
