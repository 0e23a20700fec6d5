package uh

import android.content.Context
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModel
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
}
