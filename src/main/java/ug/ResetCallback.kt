package ug

/** The user's answer to resetting the FIDO authenticator. */
interface ResetCallback {
    fun onReset()

    fun onCancel()
}
