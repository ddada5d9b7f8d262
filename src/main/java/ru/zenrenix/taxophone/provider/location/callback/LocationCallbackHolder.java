/*
 * Forwards each location result and each availability change, unchanged, to the wrapped callback.
 * The object registered with the location client is therefore separate from the handler it calls.
 */
package ru.zenrenix.taxophone.provider.location.callback;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

/**
 * Обёртка над {@link LocationCallback}: её отдают клиенту геолокации, а результаты она передаёт
 * обёрнутому обработчику.
 */
public class LocationCallbackHolder extends LocationCallback {
    private final LocationCallback callback;

    /**
     * callback must not be null; a null one fails only when the first event is delivered.
     */
    public LocationCallbackHolder(LocationCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        callback.onLocationResult(locationResult);
    }

    @Override
    public void onLocationAvailability(LocationAvailability locationAvailability) {
        callback.onLocationAvailability(locationAvailability);
    }
}
