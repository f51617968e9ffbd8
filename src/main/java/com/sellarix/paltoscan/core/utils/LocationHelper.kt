/*
 * Returns a cached device location without asking for a new fix, so the result may be old or null.
 */
package com.sellarix.paltoscan.core.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat

/**
 * Última ubicación conocida del equipo, para consultar el clima del huerto.
 */
class LocationHelper(private val context: Context) {

    /** The network provider's last fix, else the GPS one; null without a location permission. */
    fun getLastKnownLocation(): Location? {
        // Either fine or coarse permission is enough, and the check runs on every call because the
        // grant can change at any time.
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
        if (!granted) return null
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Network first, then GPS; null when neither provider has a cached fix.
        return manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            ?: manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
    }
}
