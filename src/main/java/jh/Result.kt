package jh

/** A step of the PIN protection of the codes: its [status] and data (the PIN and the flow's code). */
class Result<T>(val status: Int, val data: T) {
    companion object {
        const val SUCCESS = 0
        const val PIN_VERIFIED = 1
        const val VIEW_CODE = 2
        const val REMOVE_SUCCESS = 3
        const val START_PIN_FLOW = 4
        const val CREATE_PIN = 5
        const val RESET_ERROR = 6
        const val PROTECTION_TOKEN = 7
        const val PIN_UPDATED = 8
        const val PIN_RESET = 9
        const val OLD_PIN_REQUIRED = 10
        const val INVALID_PIN = 11
        const val ENTER_PIN = 12
    }
}
