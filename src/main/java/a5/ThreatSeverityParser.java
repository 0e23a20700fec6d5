package a5;

import com.prinevia.api.v5.ZDefendThreat.ZThreatSeverity;

import java.util.Locale;

public class ThreatSeverityParser {
    /** A name the enum does not know (or null) reads as HIDDEN, the lowest severity. */
    public static ZThreatSeverity parse(String name) {
        try {
            return ZThreatSeverity.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (RuntimeException e) {
            return ZThreatSeverity.HIDDEN;
        }
    }
}
