package views

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import model.Token

/** What the rows of the token list ask of the screen. */
interface TokenActionListener {
    fun showTokenPopupMenu(anchor: View, token: Token, tvTimeCount: AppCompatTextView)
    /** The token's code is due (none yet, or its time ran out). */
    fun onTokenUpdated(token: Token)
    fun onAuthenticate(token: Token)
    fun onTokenHomeVisible(isVisible: Boolean)
    /** The code is hidden until a PIN (or the device credential) is given. */
    fun onTokenPinRequired(token: Token, position: Int)
    fun onPinError()
    fun onTokenRemoved(tokenId: String)
    fun onNextTokenDisplayed(token: Token, position: Int)
    fun onOsUpdate(token: Token)
    fun onAuthenticatorInfo(token: Token)
    fun onAddAccount(token: Token)
    fun onInfoClicked(authAccount: Boolean)
    fun onCopyToken(token: Token, copyView: View)
}
