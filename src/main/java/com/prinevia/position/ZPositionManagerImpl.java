/*
 * Adapts Android's LocationManager to the ZPositionManager API: provider queries, last known
 * positions, reverse geocoding, checks that location is enabled, and update registration.
 * requestUpdates and requestSingleUpdate wrap a ZPositionListener in a platform LocationListener
 * that forwards every callback. Only the continuous registrations go into the listeners map, keyed
 * by the caller's listener, so that removeUpdates can later find and unregister the platform
 * listener. Most platform failures are caught and turned into null, an empty address, false or a
 * no-op rather than being thrown.
 */
package com.prinevia.position;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.prinevia.zlog.ZLog;

import java.util.HashMap;
import java.util.List;

public class ZPositionManagerImpl extends ZPositionManager {

    public static final String TAG = "ZPositionManagerImpl";

    public LocationManager service;
    /**
     * Maps each caller's listener to the platform listener registered for it, and requestUpdates
     * is the only place that adds entries.
     */
    public HashMap<ZPositionListener, LocationListener> listeners = new HashMap<ZPositionListener, LocationListener>();

    public ZPositionManagerImpl(Context context) {
        // Only the system LocationManager is kept from this context, since geocoding takes its own
        // context on each call.
        service = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }


    /**
     * Adds the class tag in front of the message and passes any format arguments on to ZLog.i.
     */
    public static void info(final String s, final Object... args) {
        ZLog.i(TAG + ": " + s, args);
    }

    @Override
    public String getBestProvider() {
        // An empty Criteria sets no requirements, and enabledOnly=true limits the choice to
        // enabled providers, so the result can be null when none is enabled; requestUpdates checks
        // for that.
        return service.getBestProvider(new Criteria(), true);
    }

    @Override
    public ZPosition getLastKnownPosition(String provider) {
        try {
            // Both a missing fix and an exception, such as a denied location permission, end in
            // null, so callers must be ready for null.
            Location l = service.getLastKnownLocation(provider);

            if (l != null) {
                return new ZPosition(l.getLatitude(), l.getLongitude(), l.getTime());
            }

        } catch (Exception ex) {
            // no position available
        }
        return null;
    }

    @Override
    public List<String> getProviders() {
        return service.getProviders(true);
    }

    @Override
    public ZAddress getZAddress(Context applicationContext, ZPosition position) {
        Geocoder g = new Geocoder(applicationContext);
        try {
            // Requests at most one match and uses only its country, admin area and locality.
            List<Address> addresses = g.getFromLocation(position.getLatitude(),
                    position.getLongitude(), 1);
            if (addresses != null && addresses.size() > 0) {
                return new ZAddress(addresses.get(0).getCountryName(),
                        addresses.get(0).getAdminArea(),
                        addresses.get(0).getLocality());
            }
        } catch (Exception ex) {
            // fall back to an empty address
        }

        // Returned when the lookup throws or finds no address, so callers always get a non-null
        // ZAddress.
        return new ZAddress();
    }

    @Override
    public boolean isLocationEnabled() {
        boolean result = false;
        // From API 28 a single platform call gives the answer. On older versions, location counts
        // as enabled if either the network or the GPS provider is on, with network checked first
        // and a missing provider treated as off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            result = service.isLocationEnabled();
        } else {
            try {
                result = service.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception e) {
                // provider not present on this device
            }
            if (!result) {
                try {
                    result = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
                } catch (Exception e) {
                    // provider not present on this device
                }
            }
        }
        return result;
    }

    @Override
    public void removeUpdates(ZPositionListener listener) {
        // The map lookup comes first, so a listener that was only used with requestSingleUpdate is
        // never found here and its pending single request is left alone.
        LocationListener locationListener = listeners.remove(listener);
        if (locationListener != null) {
            service.removeUpdates(locationListener);
        }
    }

    @Override
    public void requestSingleUpdate(final ZPositionListener positionListener) {
        // forwards platform location callbacks to the given listener
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Single updates are built with the two-argument ZPosition constructor and carry
                // no fix time, unlike those from requestUpdates.
                positionListener.onPositionChanged(new ZPosition(location.getLatitude(), location.getLongitude()));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                positionListener.onStatusChanged(provider, status, extras);
            }

            @Override
            public void onProviderEnabled(String provider) {
                positionListener.onProviderEnabled(provider);
            }

            @Override
            public void onProviderDisabled(String provider) {
                positionListener.onProviderDisabled(provider);
            }
        };
        try {
            // With a null Looper, callbacks run on the calling thread's looper. This platform
            // listener is never stored, so removeUpdates cannot cancel it.
            service.requestSingleUpdate(new Criteria(), listener, null);
        }
        catch (Exception e) {
            // request failed, e.g. missing permission
        }
    }

    @Override
    public boolean requestUpdates(final ZPositionListener positionListener, long minTimeMs, float minDistanceM) {
        // If no enabled provider exists, nothing is registered and the method returns false.
        String provider = getBestProvider();
        if (!TextUtils.isEmpty(provider)) {

            try {

                // forwards platform location callbacks to the given listener
                LocationListener listener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        // Here the fix time from the platform Location is passed on along with the
                        // coordinates.
                        positionListener.onPositionChanged(new ZPosition(location.getLatitude(), location.getLongitude(), location.getTime()));
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                        positionListener.onStatusChanged(provider, status, extras);
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                        positionListener.onProviderEnabled(provider);
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                        positionListener.onProviderDisabled(provider);
                    }
                };
                // Updates arrive at most every minTimeMs and after at least minDistanceM metres of
                // movement.
                service.requestLocationUpdates(provider, minTimeMs, minDistanceM, listener, null);
                // Stored only after registration succeeds. A second call for the same listener
                // unregisters the platform listener of the first before replacing its entry.
                removeUpdates(positionListener);
                listeners.put(positionListener, listener);
                // True means the platform accepted the registration. If requesting it throws, the
                // method falls through to false and the map is left unchanged.
                return true;
            } catch (Exception e) {
                // request failed, e.g. missing permission
            }

        }
        return false;
    }

}
