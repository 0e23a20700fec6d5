package nh

import androidx.lifecycle.ViewModel
import ble.FidoBleTransport

/** The host activity's model: it runs the FIDO-over-Bluetooth transport that the screens switch. */
class HomeViewModel : ViewModel() {

    fun requestBleAction(action: FidoBleAction) = when (action) {
        FidoBleAction.START -> FidoBleTransport.start()
        FidoBleAction.STOP -> FidoBleTransport.stop()
    }
}
