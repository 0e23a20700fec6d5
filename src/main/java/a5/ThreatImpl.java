package a5;

import com.prinevia.api.v5.ZDefendThreat;

import org.json.JSONObject;

/** A threat as the engine reports it: the threat object and its "category" object. */
public class ThreatImpl implements ZDefendThreat {
    public final JSONObject threatInfo;
    public final JSONObject categoryInfo;

    public ThreatImpl(JSONObject threat) {
        threatInfo = threat;
        categoryInfo = threat.optJSONObject("category");
    }

    @Override
    public String toString() {
        return threatInfo.toString();
    }
}
