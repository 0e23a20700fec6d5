package lh

import android.util.Patterns

/** Checks what the user typed to register by e-mail. */
object AccountNameValidator {
    /** An e-mail address (the account is the user's e-mail in the named tenant). */
    fun isValidAccountName(email: String) = Patterns.EMAIL_ADDRESS.matcher(email).matches()
}
