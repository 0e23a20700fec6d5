package util

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.widget.TextView

/** Styles a screen title. */
fun setFont(view: TextView) {
    view.setTypeface(view.typeface, Typeface.BOLD)
}

/** Shows the given link texts in bold, keeping the text's click targets. */
fun setLinks(view: TextView, vararg links: String) {
    val text = SpannableString(view.text)
    val lower = text.toString().lowercase()
    for (link in links) {
        val start = lower.indexOf(link.lowercase())
        if (start >= 0) text.setSpan(StyleSpan(Typeface.BOLD), start, start + link.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    view.text = text
}
