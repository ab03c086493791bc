/*
 * Bridges TokenManager events to JavaScript as React Native device events, each with a map body.
 * While inactive, events are queued in order and emitted later, when the host resumes or
 * setReadyToGetNotifications is called; both of these set the active flag. Host pause clears the
 * flag, so events raised in the background wait for the next resume.
 */
package com.allevia.Pkcs11Caller;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TokenManagerListener extends ReactContextBaseJavaModule implements TokenManager.Listener {
  private final ReactApplicationContext mReactContext;

  private static class EventInfo {
    public final String eventName;
    public WritableMap body;
    public EventInfo(String eventName, WritableMap body) {
      this.eventName = eventName;
      this.body = body;
    }
  }
  /**
   * Starts false, so events raised before the first flush are queued rather than emitted.
   */
  private boolean isActive = false;
  /**
   * Copy-on-write so that the flush's forEach walks a snapshot while removing items, and the
   * slot-event thread can append meanwhile.
   */
  private final CopyOnWriteArrayList<EventInfo> mDelayedEventList = new CopyOnWriteArrayList<>();

  public TokenManagerListener(ReactApplicationContext reactContext) {
    super(reactContext);
    mReactContext = reactContext;
    // Registers with the shared manager at construction, so every TokenManager event reaches this
    // module.
    TokenManager.getInstance().addListener(this);

    mReactContext.addLifecycleEventListener(new LifecycleEventListener() {

      @Override
      public void onHostResume() {
        if (mReactContext != null) {
        // The resume event is emitted directly, ahead of any queued events.
        dispatch(mReactContext, "onActivityResumed", null);
        dispatchDelayedEvents();
        }

      }

      @Override
      public void onHostPause() {
        if (mReactContext != null) {
          dispatch(mReactContext, "onActivityPaused", null);
          // Only clears the flag; queued events stay until the next resume or readiness call.
          isActive = false;
        }


      }
      @Override
      public void onHostDestroy() {
        System.out.println("onHostDestroy");
      }
    });
  }

  @NonNull
  @Override
  public String getName() {
    return "TokenManagerListener";
  }

  @Override
  public void onNFCReconnect() {
    addEvent("onNFCReconnect", Arguments.createMap());
  }


  @Override
  public void onTokenAdding(long slotId) {
    WritableMap body = Arguments.createMap();
    body.putString("message", "New token detected");
    addEvent("onTokenWillBeAdded", body);
  }

  @Override
  public void onTokenAddingFailed(String message) {
    WritableMap body = Arguments.createMap();
    body.putString("message", message);
    addEvent("onTokenAddingFailed", body);
  }

  @Override
  public void onTokenAdded(Token token) {
    // The body carries the full token description, certificates included, built by
    // Utils.getTokenInfo.
    addEvent("onTokenWasAdded", Utils.getTokenInfo(token));

  }

  @Override
  public void onTokenAddedNotCertsInfo(Token token) {
    WritableMap body = Arguments.createMap();
    body.putString("id", token.getId());
    addEvent("onTokenAddedNotCertsInfo", body);
  }

  @Override
  public void onTokenRemoved(String tokenId) {
    Logger.getLogger("LOG onTokenRemoved").log(Level.INFO, "onTokenRemoved: ");
    // A null id produces no event at all.
    if (tokenId == null) return;

    WritableMap body = Arguments.createMap();
    body.putString("tokenId", tokenId);
    addEvent("onTokenWasRemoved", body);

  }

  @Override
  public void onRemovedSlotEvent() {
    WritableMap body = Arguments.createMap();
    body.putString("message", "removed nfc token");
    addEvent("onRemovedSlotEvent", body);
  }

  @Override
  public void onInternalError(String message) {
    WritableMap body = Arguments.createMap();
    body.putString("message", message);
    addEvent("onInternalError", body);
  }

  @Override
  public void setReadyToGetNotifications() {
    dispatchDelayedEvents();
  }


  /**
   * Emits at once only when active; otherwise the event and its body are stored for
   * dispatchDelayedEvents.
   */
  private void addEvent(String eventName, WritableMap body) {
    if (isActive && mReactContext != null) {
      dispatch(mReactContext, eventName, body);
      return;
    }
    mDelayedEventList.add(new EventInfo(eventName, body));
  }

  /**
   * Sets the active flag first, then emits queued events in insertion order, removing each after
   * emitting it.
   */
  private void dispatchDelayedEvents() {
    if (mReactContext != null) {
        isActive = true;
        mDelayedEventList.forEach(item -> {
          dispatch(mReactContext, item.eventName, item.body);
          mDelayedEventList.remove(item);
        } );
    }
  }
  /**
   * Sends through RCTDeviceEventEmitter; the activity events pass a null body.
   */
  private void dispatch(ReactContext reactContext, String eventName, WritableMap body) {
    reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(eventName, body);
  }
}
