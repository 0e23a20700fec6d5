package uh

import android.content.Context
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import lh.ActivityUtils
import nh.FidoBleAction
import rg.BluetoothHelper

/** A screen's side of FIDO over Bluetooth. */
class FidoBLEViewModel : ViewModel() {

    /**
     * Hands [onAction] the command that follows the user's Bluetooth answer: the transport runs
     * only when Bluetooth is allowed and the device has it.
     */
    fun notifyObservers(enabled: Boolean, context: Context, fragmentManager: FragmentManager, onAction: (FidoBleAction) -> Unit) {
        val start = enabled && BluetoothHelper.getInstance().isBluetoothSupported(context)
        onAction(if (start) FidoBleAction.START else FidoBleAction.STOP)
    }

    private val enableRequest = MutableLiveData<Boolean?>()
    private var enableAsked = false

    /** true, once per screen, when Bluetooth must be switched on first; the screen then asks the system. */
    val bluetoothEnabled: LiveData<Boolean?> get() = enableRequest

    /**
     * With the Bluetooth permission given: START when the device has Bluetooth LE and it is on,
     * STOP without Bluetooth LE; while it is off the screen is asked to have it switched on.
     */
    fun observeBleAction(context: Context, onAction: (FidoBleAction) -> Unit) {
        when {
            !BluetoothHelper.getInstance().isBluetoothSupported(context) -> onAction(FidoBleAction.STOP)
            ActivityUtils.isBluetoothOn(context) == true -> onAction(FidoBleAction.START)
            !enableAsked -> {
                enableAsked = true
                enableRequest.value = true
                enableRequest.value = null
            }
        }
    }
}
