package com.mapbox.navigator;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Decoder for OpenLRReferences
 *
 * To start decoding it is necessary to call decode() having previously constructed decoder with
 * appropriate cache
 */
public class OpenLRDecoder {
    static {
        // Runs once when the class is first loaded, before any native method below can be called.
        NavNativeStaticInitializer.loadRequiredDependencies();
    }

    /**
     * Handle to the native decoder; it is set either by initialize or by the protected
     * constructor.
     */
    protected long peer;

    public OpenLRDecoder(@NonNull CacheHandle cache) {
        initialize(this, cache);
    }

    /**
     * Wraps an existing native pointer without calling initialize, so the caller must pass a valid
     * handle.
     */
    protected OpenLRDecoder(final long nativePtr) {
        this.peer = nativePtr;
    }

    private native void initialize(OpenLRDecoder self, CacheHandle cache);

    /**
     * Start decoding
     *
     * @param locationRefs OpenLR encoded locations
     * @param standard     Version of OpenLR standard used to encode specified locations
     * @param onComplete   callback
     */
    public native void decode(@NonNull List<String> locationRefs, @NonNull Standard standard,
                              @NonNull DecodeCallback onComplete);

    /**
     * Native cleanup of the peer runs when the object is garbage collected, not at a fixed time.
     */
    @Override
    protected native void finalize() throws Throwable;
}
