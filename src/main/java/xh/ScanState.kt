package xh

/**
 * What the add-account form shows beside its fields: whether the camera is scanning, and whether
 * the e-mail and account name are locked (filled in by the device's management).
 */
class ScanState {
    var isScanning = false

    var isEmailLocked = false
        private set

    var isAccountNameLocked = false
        private set

    fun lockEmail(lock: Boolean) {
        isEmailLocked = lock
    }

    fun lockAccountName(lock: Boolean) {
        isAccountNameLocked = lock
    }
}
