/*
 * Hosts the React Native component and bridges Android system events to JavaScript. onCreate hands
 * a viewed or shared file URI on to the app's main task when this activity is not the task root.
 * It also registers a Bluetooth ACL receiver and a certificate-refresh receiver and sets up crypto
 * providers; only the task root sets up the Rutoken library and its lifecycle observer. The
 * receivers and handleIntent pack what they get into WritableMaps and emit them through sendEvent.
 * The RtPcscBridge transport follows the lifecycle: initialized in onStart, NFC dispatch on in
 * onResume and off in onPause, finalized in onStop.
 */
package com.allevia;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.allevia.Pkcs11Caller.RtPkcs11Library;
import com.allevia.Pkcs11Caller.TokenManager;
import com.allevia.provider.CspProvider;
import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import ru.rutoken.rtpcscbridge.RtPcscBridge;

public class MainActivity extends ReactActivity {
  /**
   * Kept in a field so destroy() can unregister the same instance that onCreate registered.
   */
  private BroadcastReceiver refreshReceiver;
  private Utils utils = new Utils();
  // IntentFilter for Bluetooth connection state changes
  private IntentFilter filter = new IntentFilter();

  @Override
  protected String getMainComponentName() {
    // Must match the component name registered on the JavaScript side with AppRegistry.
    return "allevia";
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Passing null instead of savedInstanceState means the superclass restores no saved state, so
    // screens start fresh after the process is recreated.
    super.onCreate(null);

    // force portrait orientation
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    View decorView = getWindow().getDecorView();
    // These flags let content lay out behind the status and navigation bars with stable insets;
    // they do not hide the bars.
    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    // ====== Обработка интента =======

    // получаем интент
    Intent intent = getIntent();

    // проверяем, запущено ли уже приложение
    if (!isTaskRoot()) {
      // передаём полученный файл в основную задачу приложения
      Uri uri = handleSendIntent(intent);
      // handleSendIntent returns null for anything but an ACTION_VIEW or ACTION_SEND carrying a
      // MIME type and a URI, so other launches skip the hand-off.
      if (uri != null) {

        // The main task is brought up first with the normal launch intent, then the file follows
        // as a separate send intent.
        Intent launch = getPackageManager().getLaunchIntentForPackage("com.allevia");
        startActivity(launch);

        List<Uri> uris = new ArrayList<>();
        uris.add(uri);
      
        Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        sendIntent.setType("*/*");
        // putParcelableArrayListExtra takes an ArrayList, so the single-element list is copied
        // into one.
        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(uris));
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Restricting the package keeps the chooser from offering other apps for this send intent.
        sendIntent.setPackage("com.allevia");
        startActivity(sendIntent);
        // Only this secondary instance ends; the main task receives the file through the send
        // intent.
        finish();
      }
    }

    // action for Bluetooth device is now connected
    filter.addAction("android.bluetooth.device.action.ACL_CONNECTED");

    // action for Bluetooth device disconnect request
    filter.addAction("android.bluetooth.device.action.ACL_DISCONNECT_REQUESTED");

    // action for Bluetooth device is disconnected
    filter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");

    // bluetoothReceiver is initialized at its declaration, before onCreate runs, so it is non-null
    // here; ACL_DISCONNECT_REQUESTED is registered but leaves the status string empty.
    registerReceiver(bluetoothReceiver, filter);

    // refresh certs
    IntentFilter filterRefresh = new IntentFilter(RefreshCertsReceiver.ACTION);
    // Registered as not exported, so only broadcasts sent from inside this app reach it.
    refreshReceiver = new RefreshCertsReceiver();
    ContextCompat.registerReceiver(this, refreshReceiver, filterRefresh,
        ContextCompat.RECEIVER_NOT_EXPORTED);

    // Инициализация провайдеров
    CspProvider.getInstance().initProviders(this);

    // BC provider
    try {
      // Добавляем BouncyCastleProvider с приоритетом 1
      Security.insertProviderAt(new BouncyCastleProvider(), 1);
      // Проверка, был ли добавлен провайдер
      if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) != null) {
        // Удаляем существующий провайдер
        Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME);
      }
      Security.addProvider(new BouncyCastleProvider());
    } catch (SecurityException e) {
      // A SecurityException here is only logged and startup continues.
      Logger.getLogger("LOG").log(Level.INFO, "BouncyCastleProvider: " + e);
    }

    // Only the task root sets up the token library, so an instance that forwarded a file does not
    // repeat it.
    if (isTaskRoot()) {
      // API Rutoken
      try {

        // Инициализация библиотеки Rutoken
        Objects.requireNonNull(RtPkcs11Library.getInstance());

        // Добавляем lifecycle observer
        getLifecycle().addObserver(TokenManager.getInstance());
      } catch (Exception e) {
        // Failure is logged and the activity keeps running without token support.
        Logger.getLogger("LOG").log(Level.SEVERE, "Rutoken: " + e);
      }
    }
  }

  /**
   * Example: ACTION_VIEW with a type but no data logs the missing URI, then, not being
   * ACTION_SEND, also logs the invalid-intent line and returns null.
   */
  private Uri handleSendIntent(Intent intent) {
    if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getType() != null) {
      // Пытаемся получить URI файла
      Uri uri = intent.getData();
      if (uri != null) {
        Logger.getLogger("LOG").log(Level.INFO, "Полученный URI: " + uri.toString());
        return uri;
      } else {
        Logger.getLogger("LOG").log(Level.INFO, "ACTION_VIEW URI не найден");
      }
    }
    // For ACTION_SEND the file comes in EXTRA_STREAM rather than in getData().
    if (Intent.ACTION_SEND.equals(intent.getAction()) && intent.getType() != null) {
      // Пытаемся получить URI файла
      Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
      if (uri != null) {
        Logger.getLogger("LOG").log(Level.INFO, "Полученный URI: " + uri.toString());
        return uri;
      } else {
        Logger.getLogger("LOG").log(Level.INFO, "ACTION_SEND URI не найден");
      }
    } else {
      // Если Intent имеет некорректное действие или тип файла
      Logger.getLogger("LOG").log(Level.SEVERE, "Некорректный Intent");
    }

    return null;
  }

  /* Проверка доступности внешнего хранилища для записи */
  public boolean isExternalStorageWritable() {
    // Writable only when fully mounted; a read-only mount returns false here.
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      return true;
    }
    return false;
  }

  /* Проверка доступности внешнего хранилища для чтения */
  public boolean isExternalStorageReadable() {
    // Unlike the write check, a read-only mount still counts as readable.
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state) ||
        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
      return true;
    }
    return false;
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent must come before handleIntent because handleIntent reads getIntent() instead of
    // the argument.
    setIntent(intent);
    handleIntent();

    // Only intents whose data path contains the Rutoken service marker go to the NFC transport;
    // the null checks guard intents without data.
    if (intent.getData() != null && intent.getData().getPath() != null)
      if (intent.getData().getPath().contains("rutoken.ru:service")) {
        RtPcscBridge.getTransport().handleNfcIntent(intent);
        Logger.getLogger("LOG").log(Level.INFO, "intent: " + intent);
      }
  }

  // Accessing Bluetooth device name
  private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {

      // Any failure, such as a missing device extra or no React context yet, is shown as a toast
      // instead of crashing the receiver.
      try {
        // get the action for intent
        String action = intent.getAction();

        // get bluetooth device object
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        // getting Bluetooth class which has its own class of
        // Major and Minor
        BluetoothClass deviceClass = device.getBluetoothClass();

        // Information to be displayed in app
        String connectionStatus = "";

        // when Bluetooth device is now connected
        if ("android.bluetooth.device.action.ACL_CONNECTED".equals(action)) {
          connectionStatus = "Device is now connected";

        } else if ("android.bluetooth.device.action.ACL_DISCONNECTED".equals(action)) {
          connectionStatus = "Device has disconnected";
        }

        // Example: an ACL_CONNECTED broadcast emits connect "Device is now connected" plus the MAC
        // address, name and both class codes as strings.
        WritableMap params = Arguments.createMap();
        params.putString("connect", connectionStatus);
        params.putString("mac", device.getAddress());
        params.putString("device", device.getName());
        params.putString("deviceClass", String.valueOf(deviceClass.getDeviceClass()));
        params.putString("majorDeviceClass", String.valueOf(deviceClass.getMajorDeviceClass()));

        // requireNonNull throws if the React context is not loaded yet; the catch below turns that
        // into a toast.
        sendEvent(
            Objects.requireNonNull(getReactNativeHost().getReactInstanceManager().getCurrentReactContext()),
            "connect_disconnect_device", params);
      } catch (Exception err) {

        Toast toast = Toast.makeText(getApplicationContext(),
            err.toString(),
            Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);

        toast.show();
      }
    }
  };

  @Override
  public synchronized void destroy() {
    // Called from onDestroy; both receivers were registered in onCreate.
    unregisterReceiver(bluetoothReceiver);
    unregisterReceiver(refreshReceiver);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Paired with finalize in onStop, so the transport lives only while the activity is started.
    RtPcscBridge.getTransport().initialize(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Enabled only while in the foreground; onPause turns it off again.
    boolean status = RtPcscBridge.getTransport().enableNfcForegroundDispatch(this);
    Logger.getLogger("LOG").log(Level.INFO, "onResume status: " + status);
  }

  @Override
  public void onPause() {
    super.onPause();
    boolean status = RtPcscBridge.getTransport().disableNfcForegroundDispatch(this);
    Logger.getLogger("LOG").log(Level.INFO, "onPause status: " + status);
  }

  @Override
  public void onStop() {
    super.onStop();
    // Also resets Utils to the default manager factory whenever the activity stops.
    RtPcscBridge.getTransport().finalize(this);
    utils.initDefaultManagerFactory();
    Logger.getLogger("LOG").log(Level.INFO, "onStop ");
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    destroy();
    utils.initDefaultManagerFactory();
  }

  /**
   * An inner class so onReceive can reach the activity's React host and sendEvent.
   */
  public class RefreshCertsReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.example.REFRESH_STRING";

    @Override
    public void onReceive(Context context, Intent intent) {
      // A missing extra defaults to false, and false sends no event at all.
      boolean refreshCerts = intent.getBooleanExtra("refreshCerts", false);
      WritableMap params = Arguments.createMap();
      if (refreshCerts) {
        params.putBoolean("refreshString", refreshCerts);
        // Вызываем метод для передачи данных в React Native
        sendEvent(Objects.requireNonNull(
            getReactNativeHost().getReactInstanceManager().getCurrentReactContext()), "refreshCerts", params);
      }
    }
  }

  /**
   * Emits on the JavaScript DeviceEventEmitter; callers pass the context already null-checked.
   */
  private void sendEvent(ReactContext currentReactContext, String eventName, WritableMap params) {
    currentReactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit(eventName, params);
  }

  // Обработка установленных на данный момент intent
  private void handleIntent() {
    // Unlike the Bluetooth receiver, failures here are only printed, not shown to the user.
    try {

      Intent intent = getIntent();

      if (intent != null) {

        Uri data = intent.getData();

        // Intents without data send nothing; otherwise the full URI string goes out as getNewUri.
        if (data != null) {
          WritableMap params = Arguments.createMap();
          params.putString("uri", data.toString());

          sendEvent(
              Objects.requireNonNull(getReactNativeHost().getReactInstanceManager().getCurrentReactContext()),
              "getNewUri", params);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
