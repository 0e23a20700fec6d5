package spans

import android.text.SpannableString
import android.text.style.StyleSpan
import android.widget.TextView

/** Removes earlier link styling from the text; its click targets stay. */
fun clearSpans(view: TextView) {
    val text = SpannableString(view.text)
    text.getSpans(0, text.length, StyleSpan::class.java).forEach(text::removeSpan)
    view.text = text
}
