package lh

import android.widget.TextView
import androidx.core.view.ViewCompat

/** Marks a screen title as a heading for accessibility services, read out with its text. */
fun setTitleDescription(title: TextView) {
    ViewCompat.setAccessibilityHeading(title, true)
    title.contentDescription = title.text
}
