/*
 * Feeds a RecyclerView of token rows from its own copy of the tokens, plus the marked row's id and
 * the PIN flag. setTokens and refreshItem change that copy, and onBindViewHolder reads it and
 * wires each button back to the listener. start posts a one-second tick on the main looper, and
 * the tick reposts itself until stop removes it, so each start needs a later stop.
 */
package tokens

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.rsa.securidapp.R
import model.Token
import views.TokenActionListener

/**
 * The token list: each row shows the token's name, its code and the seconds the code has left, and
 * the row's actions that apply to it (help, next code, add account, threats, OS update).
 * While the list is on screen it ticks every second; a code whose time ran out is asked for
 * again through [TokenActionListener.onTokenUpdated].
 */
class TokenCount(private val listener: TokenActionListener) : RecyclerView.Adapter<TokenCount.Holder>() {
    /**
     * setTokens copies into this list, so later changes to the caller's list do not show here;
     * getTokens hands out this same list.
     */
    private val tokens = mutableListOf<Token>()
    /**
     * Id of the row whose menu was opened; that row gets the selected background, and null marks
     * none.
     */
    private var selectedId: String? = null
    private var pinSet = false
    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            tokens.filter { it.isCodeVisible && it.needsRefresh }.forEach { listener.onTokenUpdated(it) }
            // Rebinds every row so the seconds-left text counts down even when no code changed.
            notifyItemRangeChanged(0, tokens.size)
            handler.postDelayed(this, TICK_MS)
        }
    }

    /**
     * Each lookup uses !!, so a layout missing one of these ids fails when the holder is created.
     */
    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById<TextView>(R.id.tvTokenName)!!
        val code: TextView = view.findViewById<TextView>(R.id.tvTokenCode)!!
        val timeLeft: AppCompatTextView = view.findViewById<AppCompatTextView>(R.id.tvTimeCount)!!
        val menu: View = view.findViewById<View>(R.id.btnTokenMenu)!!
        val help: View = view.findViewById<View>(R.id.btnTokenHelp)!!
        val nextCode: View = view.findViewById<View>(R.id.btnNextCode)!!
        val addAccount: View = view.findViewById<View>(R.id.btnAddAccount)!!
        val threats: View = view.findViewById<View>(R.id.btnThreats)!!
        val osUpdate: View = view.findViewById<View>(R.id.btnOsUpdate)!!
    }

    fun setTokens(list: List<Token>) {
        tokens.clear()
        tokens.addAll(list)
        notifyDataSetChanged()
        // Runs after the redraw so expired visible codes are asked for at once instead of on the
        // next tick.
        tokens.filter { it.isCodeVisible && it.needsRefresh }.forEach { listener.onTokenUpdated(it) }
    }

    fun getTokens(): List<Token> = tokens

    fun count() = tokens.size

    /** Takes the token's new state; [redraw] also redraws its row. */
    fun refreshItem(token: Token, redraw: Boolean) {
        // Matches on tokenId; a token that is not in the list is ignored.
        val index = tokens.indexOfFirst { it.tokenId == token.tokenId }
        if (index < 0) return
        // Without redraw the row keeps its old text until it is next bound, at the latest on the
        // next tick while the tick runs.
        tokens[index] = token
        if (redraw) notifyItemChanged(index)
    }

    fun notifyRenamed(token: Token) = refreshItem(token, true)

    fun updatePinState(isPinSet: Boolean) {
        pinSet = isPinSet
        notifyItemRangeChanged(0, tokens.size)
    }

    /** The row whose menu was open is no longer marked. */
    fun closeItem(tokenId: String) {
        if (selectedId == tokenId) clearSelection()
    }

    fun clearSelection() {
        selectedId = null
        notifyItemRangeChanged(0, tokens.size)
    }

    fun start() {
        // Removing first means a second start does not leave two ticks running, each posting once
        // per second.
        handler.removeCallbacks(tick)
        handler.postDelayed(tick, TICK_MS)
    }

    fun stop() = handler.removeCallbacks(tick)

    override fun getItemCount() = tokens.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_token, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val token = tokens[position]
        val context = holder.itemView.context
        holder.name.text = token.nickname
        // 0 is a transparent colour, so a reused row that is not selected loses the highlight.
        holder.itemView.setBackgroundColor(
            if (token.tokenId == selectedId) ContextCompat.getColor(context, R.color.token_selected) else 0
        )
        if (token.isCodeVisible) {
            holder.code.text = token.otp
            holder.timeLeft.text = context.getString(R.string.seconds_left, token.secondsLeft())
            // Listeners are set again on every bind because holders are reused; each lambda holds
            // the token from this bind.
            holder.code.setOnClickListener { listener.onCopyToken(token, it) }
        } else {
            holder.code.text = context.getString(if (pinSet) R.string.enter_pin else R.string.view_code)
            holder.timeLeft.text = ""
            // adapterPosition is read at click time and is RecyclerView.NO_POSITION if the row has
            // been removed since.
            holder.code.setOnClickListener { listener.onTokenPinRequired(token, holder.adapterPosition) }
        }
        holder.help.setOnClickListener { listener.onInfoClicked(token.isAuthAccount) }
        holder.nextCode.isVisible = token.isCodeVisible
        holder.nextCode.setOnClickListener { listener.onNextTokenDisplayed(token, holder.adapterPosition) }
        // an account known by its e-mail that is not registered with the cloud
        holder.addAccount.isVisible = token.email != null && !token.isAuthRegistered
        holder.addAccount.setOnClickListener { listener.onAddAccount(token) }
        holder.threats.isVisible = token.hasThreatDetails
        holder.threats.setOnClickListener { listener.onAuthenticatorInfo(token) }
        holder.osUpdate.isVisible = token.hasOsUpdate
        holder.osUpdate.setOnClickListener { listener.onOsUpdate(token) }
        holder.menu.setOnClickListener {
            // Marks the row and redraws only that row before the listener shows the popup with
            // this row's timeLeft view.
            selectedId = token.tokenId
            notifyItemChanged(holder.adapterPosition)
            listener.showTokenPopupMenu(it, token, holder.timeLeft)
        }
    }

    companion object {
        private const val TICK_MS = 1000L
    }
}
