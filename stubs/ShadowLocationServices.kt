// Stand-in for the device's location under Robolectric, which has no Google Play services: a shadow
// of LocationServices whose fused client answers every location call with the position the run
// gives (null: the device has no fix). Locator's own code runs on it unchanged.
package md.where.stub

import android.content.Context
import android.location.Location
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        /** Where the device is, or null when it can't get a fix. */
        @JvmStatic var location: Location? = null

        /**
         * Unlike the real fused client, both location calls ignore their arguments and return the
         * set location; every other method, such as requestLocationUpdates, throws.
         */
        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(ctx: Context): FusedLocationProviderClient =
            Proxy.newProxyInstance(FusedLocationProviderClient::class.java.classLoader,
                arrayOf(FusedLocationProviderClient::class.java)) { _, method, _ ->
                when (method.name) {
                    "getCurrentLocation", "getLastLocation" -> Tasks.forResult(location)
                    else -> throw UnsupportedOperationException(method.name)
                }
            } as FusedLocationProviderClient
    }
}
