package com.prinevia.api.v5;

import a5.JsonWrapper;
import a5.RuleResult;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ZDefendAppriskResult {
    private final RuleResult ruleResult;

    public ZDefendAppriskResult(Object apprisk_rule_action_result) {
        // Anything other than a RuleResult throws ClassCastException here.
        this.ruleResult = (RuleResult)apprisk_rule_action_result;
    }

    /**
     * Returns a native text string for the error condition
     */
    @NonNull
    public String getErrorMessage() {
        // A null error falls back to the fixed text, but an empty one is returned as is, while
        // hasError() reports false for both.
        String rv = ruleResult.error;
        if (rv == null)
            rv = "ZDDRuleResult Error";
        return rv;
    }

    /**
     * Returns the raw AppRisk results as JSON format.
     *
     * You can parse using JSONObject or a library like Gson
     */
    @NonNull
    public String getRawResultJson() {
        return ruleResult.resultJson;
    }

    /**
     * Returns the list of ZDefendAppriskAppResult values from the result
     */
    @NonNull
    public List<ZDefendAppriskAppResult> getResultList() {
        // Parses the raw JSON again on every call and returns a new list. A missing
        // "apprisk_result" array or any entry lacking a required field fails the whole call as a
        // RuntimeException.
        try {
            JsonWrapper parsedResult = JsonWrapper.parse(ruleResult.resultJson);

            JSONArray resultArray = parsedResult.json.getJSONArray("apprisk_result");
            List<ZDefendAppriskAppResult> results = new ArrayList<ZDefendAppriskAppResult>();
            for(int i = 0; i < resultArray.length(); ++i) {
                results.add(new ZDefendAppriskAppResult(resultArray.getJSONObject(i)));
            }
            return results;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }


    }

    /**
     * Returns true if there is an error condition with the call.
     */
    public boolean hasError() {
        return !(TextUtils.isEmpty(ruleResult.error));
    }
}
