package a5;

/** Outcome of a rule (formerly ZDDRuleResult): an error text, or null, and the result JSON. */
public class RuleResult {
    public final String error;
    public final String resultJson;

    public RuleResult(String error, String resultJson) {
        this.error = error;
        this.resultJson = resultJson;
    }
}
