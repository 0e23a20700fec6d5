package views

import java.io.Serializable

/** One line of the token information: a label and its value. */
data class InfoRow(val label: String, val value: String?) : Serializable
