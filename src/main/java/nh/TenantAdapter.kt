/*
 * Each row is built in code as a padded TextView, with no layout file, and shows the tenant name
 * at its position. The click handler is attached during binding but looks up the listener only
 * when tapped. So a listener registered after the rows are on screen still gets the taps.
 */
package nh

import android.content.Context
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** The tenant names of the passkey pre-enablement sheet; a tap hands the name and position on. */
class TenantAdapter(private val items: Array<String>, private val context: Context) :
    RecyclerView.Adapter<TenantAdapter.Holder>() {

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    /**
     * Stays null until setOnItemClickListener is called, and a tap before then does nothing.
     */
    private var listener: ((String, Int) -> Unit)? = null

    fun setOnItemClickListener(listener: (String, Int) -> Unit) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        // Turns 16 dp into pixels for this screen's density. For example, at density 3.0 it
        // becomes 48 px of padding on each side.
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, context.resources.displayMetrics).toInt()
        val text = TextView(context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setPadding(padding, padding, padding, padding)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        }
        return Holder(text)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.text.text = items[position]
        // Captures the position the row was bound at. Because items is a fixed array, the name and
        // position passed on always belong together.
        holder.text.setOnClickListener { listener?.invoke(items[position], position) }
    }

    override fun getItemCount() = items.size
}
