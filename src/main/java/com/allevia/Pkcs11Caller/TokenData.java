/*
 * Holds one slot and builds its Token on a single background thread, reporting progress to
 * registered listeners. The NFC and Bluetooth flags and the KeyStore type name all come from the
 * slot's trimmed description.
 */
package com.allevia.Pkcs11Caller;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.rutoken.pkcs11wrapper.main.Pkcs11Slot;

public class TokenData implements AutoCloseable {

    private final
    Pkcs11Slot mSlot;
    private final boolean isNfc;
    private final boolean isBluetooth;
    private final String store;
    private Token mToken = null;
    private final ExecutorService mTokenEventService = Executors.newSingleThreadExecutor();
    private final CopyOnWriteArraySet<TokenManager.Listener> mListeners = new CopyOnWriteArraySet<>();

    TokenData(Pkcs11Slot slot) {
        mSlot = slot;
        // Substring match on the trimmed description, so any description containing this text
        // counts as NFC.
        isNfc = mSlot.getSlotInfo().getSlotDescription().trim().contains("Aktiv Rutoken ECP NFC");
        isBluetooth = mSlot.getSlotInfo().getSlotDescription().trim().contains("Aktiv Rutoken ECP BT");
        // The whole trimmed description becomes the KeyStore type that Token passes to
        // KeyStore.getInstance.
        store = mSlot.getSlotInfo().getSlotDescription().trim();
    }

    @Override
    public void close() {
        // Closes the token session if a token was built, then stops accepting new read tasks.
        if (mToken != null) {
            mToken.closeSession();
        }
        mTokenEventService.shutdown();
    }

    public String getSlotId() {
        return String.valueOf(mSlot.getId());
    }

    public boolean isNfc() {
        return isNfc;
    }

    public Token getToken() {
        return mToken;
    }

    public void addListeners(Collection<TokenManager.Listener> listeners) {
        mListeners.addAll(listeners);
    }

    /**
     * Reads run one at a time in submission order. Listeners get onTokenAdding, then either
     * onTokenAdded and onTokenAddedNotCertsInfo, or onTokenAddingFailed. On failure mToken keeps
     * its previous value.
     */
    public void readToken() {
        mTokenEventService.execute(() -> {
            mListeners.forEach(listener -> listener.onTokenAdding(mSlot.getId()));
            try {
                mToken = new Token(mSlot, isNfc, isBluetooth, store);
                mListeners.forEach(listener -> listener.onTokenAdded(mToken));
                mListeners.forEach(listener -> listener.onTokenAddedNotCertsInfo(mToken));
            } catch (Exception ex) {
                mListeners.forEach(listener -> listener.onTokenAddingFailed(ex.getMessage()));
            }
        });
    }
}
