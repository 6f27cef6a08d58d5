/*
 * Wraps LocationManager for one Activity: it checks and requests location permissions, reads a
 * last known or current location, and keeps the latest result in m_loc for getLastLocationRead().
 * getLocation() delivers its result through the onLocationReadListener, asynchronously on API 30
 * and above and at once below it. When neither permission is granted it only starts a permission
 * request and reports nothing. The request code REQUEST_LOCATION identifies these permission
 * requests to the activity.
 */
package pt.elsif.wefatline;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.CancellationSignal;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.function.Consumer;

public class EGPS {
    private Location m_loc;
    public interface onLocationReadListener{
        void onLocationRead(Location location);
    }
    private onLocationReadListener onLocationRead = null;
    public void setOnLocationReadListener(onLocationReadListener listener){
        onLocationRead = listener;
    }
    EGPS thisInstance = this;
    Context m_ctx; Activity m_act;
    /**
     * context must be an Activity, which is also used for permission requests and for the main
     * executor.
     */
    public EGPS(Context context){
        m_ctx = context;
        m_act = (Activity)context;
        locationManager = (LocationManager) m_act.getSystemService(Context.LOCATION_SERVICE);
    }
    private static final int REQUEST_LOCATION = 1;
    LocationManager locationManager;
    public void requestPermissions(){
        // Asks for fine and coarse together, but only when fine is missing, so a coarse-only grant
        // still triggers the request.
        if (ContextCompat.checkSelfPermission(m_ctx, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(m_act, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
        }
    }

    public Location getLastLocationRead(){
        return m_loc;
    }

    /**
     * True only when both fine and coarse are granted, unlike getLastLocation and getLocation,
     * which go ahead with either one.
     */
    public boolean checkPermissions(){
        if (ActivityCompat.checkSelfPermission(m_ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(m_ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            return true;
        }
        return false;
    }

    @SuppressLint("MissingPermission")
    public Location getLastLocation(){
        // Either permission is enough to go on; only when both are missing is a request started
        // and null returned, which also clears m_loc.
        if (ActivityCompat.checkSelfPermission(m_ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(m_ctx, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(m_act, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
            m_loc=null;
            return null;
        } else {
            // Uses the GPS provider when fine is granted, else the network provider;
            // getLastKnownLocation can return null when the provider has no fix, and that null is
            // stored too.
            Location locationGps = locationManager.getLastKnownLocation(
                    ActivityCompat.checkSelfPermission(m_ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER);
            m_loc=locationGps;
            return locationGps;
        }
    }
    @SuppressLint("MissingPermission")
    public void getLocation() {
        if (ActivityCompat.checkSelfPermission(m_ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(m_ctx, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(m_act, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
        } else {
            // LocationManager.getCurrentLocation exists from API 30; older versions fall back to
            // the cached last location.
            if (Build.VERSION.SDK_INT >= 30){
                // With a null signal the request cannot be cancelled from here.
                CancellationSignal cancellationSignal = null; // Signal for canceling location updates
                Consumer<Location> locationCallback = new Consumer<Location>() {
                    @Override
                    public void accept(@Nullable Location location) {
                        // Runs on the activity's main executor; location may be null if no fix was
                        // obtained, and it still reaches the listener.
                        m_loc=location;
                        if (thisInstance.onLocationRead != null){
                            thisInstance.onLocationRead.onLocationRead(location);
                        }
                    }
                };
                locationManager.getCurrentLocation(LocationManager.NETWORK_PROVIDER, cancellationSignal,
                        m_act.getMainExecutor(), locationCallback);
            }else{
                // Reported at once with getLastLocation(), which may be null; without a listener
                // the lookup is skipped entirely, so m_loc is not updated.
                if (thisInstance.onLocationRead != null){
                    thisInstance.onLocationRead.onLocationRead(getLastLocation());
                }
            }
        }
    }
}
