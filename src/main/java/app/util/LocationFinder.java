/*
 * Looks up a device location on demand: getLocation checks which providers are on and whether fine
 * or coarse location permission is granted, then takes the last known GPS fix, or the network fix
 * if that is missing. Updates are registered and removed within the same call, and the listener
 * methods are empty. The found location is cached in the instance and returned by later calls.
 */
package app.util;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

/**
 *
 * 位置情報取得サービスの一例。
 *
 */
public class LocationFinder extends Service implements LocationListener {

  private final Context context;

  boolean gpsEnabled = false;
  boolean networkEnabled = false;
  boolean locationRequested = false;
  Location lastLocation;

  protected LocationManager locationManager;

  public LocationFinder(Context context) {
    this.context = context;
  }

  @Override
  public IBinder onBind(Intent arg0) {
    // Binding is not supported.
    return null;
  }

  public Location getLocation() {
    try {
      locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

      gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
      networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

      // Without either permission nothing is requested and the cached value, null at first, is
      // returned.
      if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
          androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

        // Once a location is cached, neither provider is queried again.
        if (gpsEnabled && lastLocation == null) {
          locationManager.requestLocationUpdates(
              LocationManager.GPS_PROVIDER,
              10000, 10, this);

          if (locationManager != null) {
            lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
          }
        }

        if (lastLocation == null && networkEnabled) {
          locationManager.requestLocationUpdates(
              LocationManager.NETWORK_PROVIDER,
              10000, 10, this);

          if (locationManager != null) {
            lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
          }
        }

        // Removes the updates registered above before returning.
        locationManager.removeUpdates(this);
      }
    } catch(Exception ex) { }

    // Any exception, such as from a missing location service, is swallowed and the cached value
    // returned.
    return lastLocation;
  }

  @Override
  public void onLocationChanged(Location location) { }

  @Override
  public void onProviderDisabled(String provider) { }

  @Override
  public void onProviderEnabled(String provider) { }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) { }
}
