/*
 * Turns an activation answer into a confirmed result when the answer is not decisive. The JSON
 * outcome is changed in place and also returned. If its "outcome" field is "activated" or
 * "failed", both methods return it untouched and send no request. Otherwise they read the version
 * state of each object through ObjectStatus and write confirmed, success and a note. flagValue
 * adds the three execution flags to every note it builds.
 */
package com.dorlevia.adt.mcp.core.internal;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The shared tail that turns an ADT activation answer into the outcome
 * fields. When the answer reports neither "activated" nor "failed",
 * the tool reads whether an inactive version remains and sets
 * confirmed, success and a note from that.
 */
public final class ActivationOutcomes {

    private static final String nothingToActivate =
        "Nothing to activate. GET ?version=inactive returned the active "
            + "version. The object is active.";

    private static final String noResultFlags =
        "The activation answer holds no result flags. GET ?version=inactive "
            + "returned the active version. The object is active.";

    private static final String activationNotRun =
        "The activation did not run. The object stays inactive. The ABAP "
            + "editor or SE38 can activate it.";

    private ActivationOutcomes() {
    }

    /** Enriches the outcome of a single-object activation in place. */
    public static JsonObject applyActivationOutcome(AdtClient client, String baseUrl,
            JsonObject outcome, boolean checkedObject) {
        // A missing outcome field counts as "unknown", and that value later picks the
        // noResultFlags note over nothingToActivate.
        String outcomeValue = outcome.has("outcome")
            ? outcome.get("outcome").getAsString() : "unknown";
        if ("activated".equals(outcomeValue) || "failed".equals(outcomeValue)) {
            // Authoritative result from the answer; no status round trip.
            return outcome;
        }
        // One status read against baseUrl, and only its inactive flag decides success. Example:
        // outcome "unknown" with no inactive version left gives success=true and the noResultFlags
        // text plus the flags.
        ObjectStatus.VersionState versionState = ObjectStatus.readVersionState(client, baseUrl);
        String flags = "Flags: checkExecuted=" + flagValue(outcome, "checkExecuted")
            + ", activationExecuted=" + flagValue(outcome, "activationExecuted")
            + ", generationExecuted=" + flagValue(outcome, "generationExecuted") + ".";
        // confirmed is set true on both branches, because the status read, not the answer, now
        // backs the result.
        outcome.addProperty("confirmed", true);
        if (versionState.inactive) {
            outcome.addProperty("success", false);
            outcome.addProperty("note", activationNotRun + " " + flags);
            return outcome;
        }
        outcome.addProperty("success", true);
        String note = "unknown".equals(outcomeValue)
            ? noResultFlags + " " + flags
            : nothingToActivate + " " + flags;
        outcome.addProperty("note", note);
        return outcome;
    }

    /** Enriches the outcome of a batch activation in place. */
    public static JsonObject applyBatchActivationOutcome(AdtClient client,
            List<String[]> objects, JsonObject outcome) {
        String outcomeValue = outcome.has("outcome")
            ? outcome.get("outcome").getAsString() : "unknown";
        if ("activated".equals(outcomeValue) || "failed".equals(outcomeValue)) {
            return outcome;
        }
        List<String> stillInactive = new ArrayList<>();
        // Index 0 of each entry goes to the status read as its base URL, and index 1 is the label
        // listed in the note. This costs one status request per object.
        for (String[] parts : objects) {
            if (ObjectStatus.readVersionState(client, parts[0]).inactive) {
                stillInactive.add(parts[1]);
            }
        }
        String flags = "Flags: checkExecuted=" + flagValue(outcome, "checkExecuted")
            + ", activationExecuted=" + flagValue(outcome, "activationExecuted")
            + ", generationExecuted=" + flagValue(outcome, "generationExecuted") + ".";
        outcome.addProperty("confirmed", true);
        // success holds only when no object stays inactive. Example: two of three still inactive
        // gives success=false and a note naming those two.
        outcome.addProperty("success", stillInactive.isEmpty());
        String note = stillInactive.isEmpty()
            ? "GET ?version=inactive returned the active version for each object. "
                + "The objects are active."
            : "The activation did not run. These objects stay inactive: "
                + String.join(", ", stillInactive) + ".";
        outcome.addProperty("note", note + " " + flags);
        return outcome;
    }

    /**
     * The flag is rendered with getAsString, so a JSON true shows as "true", and an absent flag
     * shows as "unknown".
     */
    private static String flagValue(JsonObject outcome, String flag) {
        return outcome.has(flag) ? outcome.get(flag).getAsString() : "unknown";
    }
}
