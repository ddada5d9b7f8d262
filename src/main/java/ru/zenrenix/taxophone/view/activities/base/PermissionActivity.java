package ru.zenrenix.taxophone.view.activities.base;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * Asks for the location permission and reports the user's answer as a stream.
 */
@SuppressLint("Registered")
public class PermissionActivity extends ViewContainerActivity {
    private static final int REQUEST_LOCATION_PERMISSION = 4241;

    private final PublishSubject<PermissionResult> permissionResults = PublishSubject.create();

    /**
     * Emits one result: at once when the permission is already granted, otherwise after the user
     * answers the system prompt.
     */
    protected Observable<PermissionResult> requestLocationPermission() {
        return Observable.defer(() -> {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                return Observable.just(new PermissionResult(true));
            }
            // The prompt is started on the main thread once the answer is being waited for.
            return permissionResults.take(1).doOnSubscribe(d -> runOnUiThread(() ->
                    ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_PERMISSION)));
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            permissionResults.onNext(new PermissionResult(granted));
        }
    }

    public static class PermissionResult {
        public final boolean granted;

        PermissionResult(boolean granted) {
            this.granted = granted;
        }
    }
}
