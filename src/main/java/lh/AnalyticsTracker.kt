package lh

/** Usage events; recorded only while the user allows usage-data collection. */
object AnalyticsTracker {
    @Volatile
    var enabled = false

    fun trackEvent(event: String, tag: String? = null) {
        if (enabled) DebugLogger.log(if (tag == null) "event $event" else "event $event [$tag]")
    }

    fun logException(e: Exception) = trackEvent("EXCEPTION ${e.javaClass.simpleName}: ${e.message}")
}
