package qg

import ug.FidoRequestListener

/** The signed-in screen in front, which FIDO requests are delivered to; none while no such screen shows. */
object ActiveScreenTracker {
    @Volatile
    var activeScreen: FidoRequestListener? = null
        private set

    fun setActiveScreen(screen: FidoRequestListener) {
        activeScreen = screen
    }

    fun clear() {
        activeScreen = null
    }
}
