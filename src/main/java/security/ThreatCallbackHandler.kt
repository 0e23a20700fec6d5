package security

import androidx.annotation.VisibleForTesting
import lh.DebugLogger

/**
 * Receives the code-protection runtime's findings (through ZshieldWrapper). A device on which root,
 * a debugger or a tampered app was found is not safe: the start-up routing sends it to the
 * device-not-compliant blocker.
 */
object ThreatCallbackHandler {
    private val threats = mutableSetOf<String>()

    fun onRootingDetected() = report("root")

    fun onDebuggerDetected() = report("debugger")

    fun onIntegrityViolated() = report("integrity")

    private fun report(threat: String) {
        DebugLogger.log("Threat detected: $threat")
        synchronized(threats) { threats.add(threat) }
    }

    fun isDeviceSafe(): Boolean = synchronized(threats) { threats.isEmpty() }

    /** The findings so far. */
    fun threats(): List<String> = synchronized(threats) { threats.toList() }

    /** Forgets the findings, as a new process does. */
    @VisibleForTesting
    fun reset() = synchronized(threats) { threats.clear() }
}
