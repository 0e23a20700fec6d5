package rg

import android.content.Context
import android.content.pm.PackageManager

/** What the device's Bluetooth can do. */
class BluetoothHelper private constructor() {

    /** FIDO requests come over Bluetooth LE. */
    fun isBluetoothSupported(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)

    companion object {
        private val instance = BluetoothHelper()

        fun getInstance() = instance
    }
}
