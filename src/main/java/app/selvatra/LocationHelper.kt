/*
 * Fetches one current device location through the fused location provider and passes it to a
 * callback. Missing permission or a failed lookup is reported to the callback as null rather than
 * as an error. requestLocation checks hasLocationPermission before it touches the provider.
 */
package app.selvatra

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import androidx.core.content.ContextCompat
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.Granularity
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

object LocationHelper {
    /**
     * A null location covers missing permission and failed lookups; the success path passes the
     * provider's result through unchanged, which may also be null.
     */
    interface LocationCallback {
        fun onLocation(location: Location?)
    }

    fun requestLocation(activity: Activity, callback: LocationCallback) {
        val context = activity.applicationContext

        if (!hasLocationPermission(context)) {
            callback.onLocation(null)
            return
        }

        val client = LocationServices.getFusedLocationProviderClient(activity)

        // Accepts a cached fix up to 60 seconds old, otherwise waits at most 1 second for a fresh
        // one at balanced power; granularity follows whichever of fine or coarse permission is
        // held.
        val request = CurrentLocationRequest.Builder()
            .setGranularity(Granularity.GRANULARITY_PERMISSION_LEVEL)
            .setDurationMillis(1_000L)
            .setMaxUpdateAgeMillis(60_000L)
            .setPriority(Priority.PRIORITY_BALANCED_POWER_ACCURACY)
            .build()

        // The cancellation token is null, so the request cannot be cancelled from here.
        client.getCurrentLocation(request, null)
            .addOnSuccessListener { location ->
                callback.onLocation(location)
            }
            .addOnFailureListener {
                callback.onLocation(null)
            }
    }

    /**
     * Either fine or coarse permission is enough, matching the permission-level granularity
     * requested above.
     */
    fun hasLocationPermission(context: Context): Boolean {
        return (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }
}
