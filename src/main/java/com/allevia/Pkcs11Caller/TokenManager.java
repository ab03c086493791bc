/*
 * Keeps one shared registry of the tokens found in PKCS#11 slots and relays changes to registered
 * listeners. onResume submits an executor task that creates a SlotEventPool, registers this object
 * with it and runs it, so slot changes arrive through onSlotEvent and failures through onError.
 * onSlotEvent adds a TokenData when a token appears, reuses a constructed NFC entry on reconnect,
 * and closes and drops an entry when its token goes away. onPause stops the pool, onStop closes
 * every constructed token, and onDestroy shuts the executor down and replaces it for a later
 * resume.
 */
package com.allevia.Pkcs11Caller;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.allevia.log.AppLogManager;
import com.allevia.log.LogLevel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import ru.rutoken.pkcs11wrapper.main.Pkcs11Slot;

public class TokenManager implements DefaultLifecycleObserver, SlotEventPool.Listener {
    /**
     * Volatile so that the first, unlocked read in getInstance sees a fully constructed object.
     */
    private static volatile TokenManager instance;
    /**
     * Runs the slot-event loop on a worker thread instead of the lifecycle caller's thread.
     */
    private ExecutorService mSlotEventService = Executors.newFixedThreadPool(4);
    /**
     * Kept so that onPause can cancel the running slot-event task.
     */
    private Future<?> mSlotEventThreadFuture;
    /**
     * Assigned inside the executor task, so it can still be null just after onResume returns;
     * onPause checks for that.
     */
    private SlotEventPool mSlotEventPool = null;
    private final CopyOnWriteArraySet<TokenManager.Listener> mListeners = new CopyOnWriteArraySet<>();
    /**
     * Holds one entry per tracked slot; copy-on-write iteration works on a snapshot, so the loops
     * below can remove entries while iterating.
     */
    private final Set<TokenData> mTokenData = new CopyOnWriteArraySet<>();

    /**
     * A static synchronized method locks the same class monitor as the inner block, so the nested
     * lock is reentrant and only one instance is ever created.
     */
    public static synchronized TokenManager getInstance() {
        TokenManager tokenManager = instance;

        if (tokenManager == null) {
            synchronized (TokenManager.class) {
                tokenManager = instance;
                if (tokenManager == null) {
                    instance = tokenManager = new TokenManager();
                }
            }
        }

        return tokenManager;
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        // The pool is built, subscribed and run on the executor thread.
        mSlotEventThreadFuture = mSlotEventService.submit(() -> {
            mSlotEventPool = new SlotEventPool();
            mSlotEventPool.addListener(TokenManager.this);
            mSlotEventPool.run();
        });
        Logger.getLogger("LOG").log(Level.INFO, "onResume onResume");

    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        if (mSlotEventPool != null) {
            // Nulling after destroy means a second pause does not destroy the same pool again.
            mSlotEventPool.destroy();
            mSlotEventPool = null;
        }
        if (mSlotEventThreadFuture != null) {
            // cancel(true) interrupts the executor thread if the task is still running.
            mSlotEventThreadFuture.cancel(true);
        }
    }



    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        // Only entries with a constructed token are reported, closed and removed; entries whose
        // token is still null stay in the set.
        for (TokenData tokenData: mTokenData) {
            Token token = tokenData.getToken();
            if (token != null) {
                removeNotification(token.getId());
                tokenData.close();
                mTokenData.remove(tokenData);
            }
        }
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        // Orderly shutdown with a 60-second wait, then a forced stop; on interruption it forces
        // the stop and restores the thread's interrupt flag.
        mSlotEventService.shutdown();
        try {
            if (!mSlotEventService.awaitTermination(60, TimeUnit.SECONDS)) {
                mSlotEventService.shutdownNow();
            }
        } catch (InterruptedException ex) {
            mSlotEventService.shutdownNow();
            Thread.currentThread().interrupt();
        }


        // A shut-down executor rejects new tasks, so a fresh one lets a later onResume on this
        // shared instance submit again.
        mSlotEventService= Executors.newFixedThreadPool(5);
    }

    public void addListener(@NonNull TokenManager.Listener listener) {
        // Throws NullPointerException on null; the set ignores duplicates, so a listener added
        // twice gets each event once.
        mListeners.add(Objects.requireNonNull(listener));
    }

    public void notifyForSetReadyToGetNotifications() {
        mListeners.forEach(listener -> listener.setReadyToGetNotifications());
    }

    /**
     * Builds a new list each call, skipping entries whose token is not constructed yet; empty when
     * none are.
     */
    public List<Token> getTokens() {
        List<Token> slotTokens = new ArrayList<>();
        for (TokenData tokenData: mTokenData) {
            Token token = tokenData.getToken();
            if (token != null) {
                slotTokens.add(token);
            }
        }
        return slotTokens;
    }

    /**
     * Linear search by id; returns null when no constructed token matches.
     */
    public Token getTokenById(String id) {
        for (TokenData tokenData : mTokenData) {
            final Token token = tokenData.getToken();
            if (token != null && token.getId().equals(id)) {
                return token;
            }
        }
        return null;
    }

    /**
     * Throws IllegalStateException when no constructed token has this id; otherwise notifies
     * listeners, then closes and removes the entry.
     */
    public void removeToken(String id) throws IllegalStateException {
        TokenData tokenData = null;

        for (TokenData td :
                mTokenData) {
            Token token = td.getToken();
            if (token != null && token.getId().equals(id)) {
                tokenData = td;
                break;
            }
        }

        if (tokenData == null) {
            throw new IllegalStateException("Token not found for id: " + id);
        } else if (tokenData.getToken() == null) {
            throw new IllegalStateException("Token with id: " + id + " is not constructed yet");
        }
        removeNotification(id);
        tokenData.close();
        mTokenData.remove(tokenData);
    }

    @Override
    public void onSlotEvent(@NonNull Pkcs11Slot slot) {
        // Slot ids are compared as strings, since the stored slot id is matched against
        // String.valueOf of the numeric id.
        if (slot.getSlotInfo().isTokenPresent()) {
            TokenData tokenData = new TokenData(slot);
            if (tokenData.isNfc()) {
                Optional<TokenData> handling = mTokenData.stream()
                        .filter(td -> td.getSlotId().equals(String.valueOf(slot.getId())))
                        .findFirst();
                // On an NFC reconnect with a constructed token, the existing entry is kept, its
                // session reopened and listeners told; an entry whose token is still null is
                // closed and replaced.
                if (handling.isPresent()) {
                    Token token = handling.get().getToken();
                    if (token != null) {
                        token.openSession();
                        nfcReconnectNotification();
                        return;
                    } else {
                        handling.get().close();
                        mTokenData.remove(handling.get());
                    }
                }
            }
            // The entry joins the set before its token is read, so getTokens and getTokenById skip
            // it until the token exists.
            mTokenData.add(tokenData);
            tokenData.addListeners(mListeners);
            tokenData.readToken();
        } else {
            Optional<TokenData> handling = mTokenData.stream()
                    .filter(td -> td.getSlotId().equals(String.valueOf(slot.getId())))
                    .findFirst();
            // An absence event for an untracked slot is ignored.
            if (!handling.isPresent()) {
                return;
            }
            TokenData tokenData = handling.get();
            // Without a constructed token there is no id to report, so an error is logged and
            // onRemovedSlotEvent is sent instead.
            if (tokenData.getToken() != null) {
                removeNotification(tokenData.getToken().getId());
            } else {
                AppLogManager.getInstance().write(LogLevel.ERROR, "Not found token for send 'onTokenRemoved' notification.", "");
                slotEventNotification();
            }
            tokenData.close();
            mTokenData.remove(tokenData);
        }
    }

    @Override
    public void onError(Exception e) {
        // Forwards only the message text, which may be null.
        mListeners.forEach(listener -> listener.onInternalError(e.getMessage()));
    }

    private void removeNotification(String id) {
        mListeners.forEach(listener -> listener.onTokenRemoved(id));
    }

    private void slotEventNotification() {
        mListeners.forEach(listener -> listener.onRemovedSlotEvent());
    }

    private void nfcReconnectNotification() {
        mListeners.forEach(listener -> listener.onNFCReconnect());
    }

    /**
     * Events this class raises: onRemovedSlotEvent, onNFCReconnect, onTokenRemoved,
     * onInternalError and setReadyToGetNotifications; the adding callbacks are not called here,
     * and the listener set is handed to each TokenData.
     */
    public interface Listener {
        void onRemovedSlotEvent();
        void onNFCReconnect();
        void onTokenAdding(long slotId);
        void onTokenAddingFailed(String message);
        void onTokenAdded(Token token);
        void onTokenAddedNotCertsInfo(Token token);
        void onTokenRemoved(String tokenId);
        void onInternalError(String message);
        void setReadyToGetNotifications();
    }

}
