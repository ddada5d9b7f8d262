/*
 * Gets device location through the Fused Location Provider for subclasses. A caller registers a
 * listener with requestSingleLocation or subscribeLocation; both lead to a location settings
 * check, and on success to updates sent to one shared callback. That callback hands the first
 * result to both listener slots, stops updates, clears the slots and stores the fix in
 * AppSettings, so each round of updates yields one result. When settings need a change, a system
 * resolution dialog can be shown, and a positive answer in onActivityResult starts updates again.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.Task;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.provider.logging.ErrorLogger;
import ru.zenrenix.taxophone.provider.settings.AppSettings;
import ru.zenrenix.taxophone.provider.location.callback.LocationCallbackHolder;

@SuppressLint("Registered")
public class LocationActivity extends PermissionActivity {
    /**
     * Request code that ties the settings resolution result back to onActivityResult.
     */
    private static final int REQUEST_CHECK_SETTINGS = 4240;

    private FusedLocationProviderClient fusedLocationClient;
    private LocationRequest locationRequest;
    /**
     * The same holder instance is passed both when requesting and when removing updates, so
     * removal matches the registration.
     */
    private LocationCallbackHolder locationCallbackWrapper;
    /**
     * Each slot holds one listener; a newer request replaces an earlier one that has not yet
     * received a result.
     */
    private LocationCallbackHolder singleLocationListener;
    private LocationCallbackHolder subscribedLocationListener;
    /**
     * Collects permission subscriptions so onDestroy can dispose of them.
     */
    private CompositeDisposable disposables;

    /**
     * Only the settings resolution result is acted on here; RESULT_OK means the user accepted the
     * settings change, so updates start at once without a second check.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                if (resultCode == Activity.RESULT_OK) {
                    startLocationUpdates();
                }

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The client, request, callback and disposables are all set here, so subclasses may call
        // requestSingleLocation or subscribeLocation only after super.onCreate has run.
        initLocationClient();
        initLocationCallback();

        disposables = new CompositeDisposable();
    }

    @Override
    protected void onDestroy() {
        if (fusedLocationClient != null) {
            // Updates are removed before the fields are nulled, so the provider stops calling into
            // a destroyed activity.
            fusedLocationClient.removeLocationUpdates(locationCallbackWrapper);
        }

        fusedLocationClient = null;
        locationCallbackWrapper = null;
        singleLocationListener = null;
        subscribedLocationListener = null;
        // Disposes of pending permission subscriptions so their results no longer reach
        // ensureLocationEnabled.
        disposables.clear();

        super.onDestroy();
    }

    private boolean isPermissionGranted(@NonNull String permission) {
        return android.support.v4.content.ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns without doing anything when fine location permission is missing or the client is
     * gone; the registered listener then gets no result. Otherwise it checks device settings
     * against locationRequest and starts updates on success. showDialog decides whether a failed
     * check may open the system dialog.
     */
    private void ensureLocationEnabled(boolean showDialog) throws SecurityException {
        String permission = Manifest.permission.ACCESS_FINE_LOCATION;

        if (!isPermissionGranted(permission)) {
            return;
        }

        if (fusedLocationClient == null) {
            return;
        }

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(this)
                .checkLocationSettings(builder.build());

        // Passing the activity scopes both listeners to it, so the Tasks API drops them when the
        // activity stops.
        task.addOnSuccessListener(this, locationSettingsResponse -> startLocationUpdates());

        task.addOnFailureListener(this, e -> {
            if (!showDialog) {
                return;
            }

            if (e instanceof ResolvableApiException) {
                try {
                    // The time of the request is stored in milliseconds just before the dialog is
                    // launched.
                    AppSettings.getInstance()
                            .setLocationSettingsRequestTime(System.currentTimeMillis());

                    // Only resolvable failures can open a dialog; other failures, and a failure to
                    // launch the dialog, end the attempt without starting updates.
                    ResolvableApiException resolvable = (ResolvableApiException) e;
                    resolvable.startResolutionForResult(LocationActivity.this, REQUEST_CHECK_SETTINGS);
                } catch (IntentSender.SendIntentException ignore) {
                }
            }
        });
    }

    /**
     * Builds the client and the one request reused by settings checks and update requests:
     * interval 1000 ms, fastest 500 ms. The priority is read from AppSettings only here, so a
     * change to the high accuracy setting reaches only activities created afterwards.
     */
    private void initLocationClient() {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        locationRequest = new LocationRequest();
        locationRequest.setInterval(1000);
        locationRequest.setFastestInterval(500);

        locationRequest.setPriority(AppSettings.getInstance().isHighAccuracyEnabled() ?
                LocationRequest.PRIORITY_HIGH_ACCURACY : LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    }

    private void initLocationCallback() {
        final LocationCallback callback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // The fix is read before the listeners run and is saved to AppSettings at the end.
                Location lastLocation = locationResult.getLastLocation();

                if (singleLocationListener != null) {
                    singleLocationListener.onLocationResult(locationResult);
                }

                if (subscribedLocationListener != null) {
                    subscribedLocationListener.onLocationResult(locationResult);
                }

                // Removing updates after the first result makes each round one-shot; another fix
                // needs a new call to requestSingleLocation or subscribeLocation.
                if (fusedLocationClient != null) {
                    fusedLocationClient.removeLocationUpdates(locationCallbackWrapper);
                }

                // Clearing both slots means a listener receives at most one result per
                // registration.
                singleLocationListener = null;
                subscribedLocationListener = null;

                AppSettings.getInstance()
                        .setLastLocation(lastLocation);
            }
        };

        locationCallbackWrapper = new LocationCallbackHolder(callback);
    }

    /**
     * A null looper delivers callbacks on the calling thread; the callers here are
     * onActivityResult and an activity-scoped task listener, both on the main thread.
     */
    private void startLocationUpdates() throws SecurityException {
        if (fusedLocationClient != null) {
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallbackWrapper, null);
        }
    }

    /**
     * Does not ask for permission: if fine location is not already granted, nothing starts and the
     * listener gets no result. The dialog is allowed only when the caller asks for it and the app
     * setting enables it.
     */
    protected void requestSingleLocation(@NonNull LocationCallbackHolder callbackCompat, boolean showDialog) {
        singleLocationListener = callbackCompat;
        ensureLocationEnabled(showDialog && AppSettings.getInstance().isLocationSettingsDialogEnabled());
    }

    /**
     * Unlike requestSingleLocation, this goes through requestLocationPermission first, and
     * showDialog is used as given, without the app setting.
     */
    protected void subscribeLocation(@NonNull LocationCallbackHolder callbackCompat, boolean showDialog) {
        subscribedLocationListener = callbackCompat;

        Disposable d = requestLocationPermission().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(state -> {
                    // When permission is denied the listener stays in its slot but receives
                    // nothing; errors in the permission stream are only logged.
                    if (state.granted) {
                        ensureLocationEnabled(showDialog);
                    }
                }, throwable -> ErrorLogger.getInstance().logError(throwable));

        disposables.add(d);
    }
}
