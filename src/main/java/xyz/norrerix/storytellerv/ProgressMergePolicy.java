/*
 * Combines a locally stored progress object with a server response into one merged progress state,
 * and builds the upload body for a progress object. merge starts from a copy of the server's
 * nested "state" object, so its keys take precedence, and then fills any keys found only locally.
 * It then rewrites the counters and percentages, mostly with the larger of the candidate values,
 * and rebuilds the endings list as a union. serverPayload goes the other way: it moves revision
 * out of the state and adds summary fields at the top level. Every write goes through put, which
 * drops a rejected value instead of throwing.
 */
package xyz.norrerix.storytellerv;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProgressMergePolicy {
    private ProgressMergePolicy() {
    }

    /**
     * Revision comes from the server's top-level value, then the local value, then 0. A local
     * completion_percent counts only when the server state lacks that key, while
     * max_completion_percent always weighs the local value too. score_percent is recomputed from
     * the merged counts: 3 correct of 4 answered gives 75.0, and 0 answered gives 0.0.
     */
    public static JSONObject merge(JSONObject local, JSONObject server) {
        // A null server, or one without a "state" object, leaves an empty object to build on.
        JSONObject serverState = copy(server == null ? null : server.optJSONObject("state"));
        JSONObject localValue = local == null ? new JSONObject() : local;
        // Running this after the copy means server state wins on every key that both sides hold.
        copyMissing(serverState, localValue);
        JSONObject serverValue = server == null ? new JSONObject() : server;
        put(serverState, "revision",
                serverValue.optLong("revision", localValue.optLong("revision", 0L)));
        put(serverState, "completion_percent", Math.max(
                serverState.optDouble("completion_percent", 0.0),
                serverValue.optDouble("completion_percent", 0.0)));
        put(serverState, "max_completion_percent", Math.max(
                localValue.optDouble("max_completion_percent", 0.0), Math.max(
                        serverState.optDouble("max_completion_percent", 0.0),
                        serverValue.optDouble("max_completion_percent", 0.0))));
        put(serverState, "correct_answers",
                Math.max(serverState.optInt("correct_answers", 0),
                        serverValue.optInt("correct_answers", 0)));
        put(serverState, "answered_questions",
                Math.max(serverState.optInt("answered_questions", 0),
                        serverValue.optInt("answered_questions", 0)));
        // This reads the count back after the max above, so the score uses the merged value.
        int answers = serverState.optInt("answered_questions", 0);
        put(serverState, "score_percent",
                answers == 0 ? 0.0 : serverState.optInt("correct_answers", 0) * 100.0 / answers);
        // The order is local first, then server state, then the server's top level, so endings the
        // player saw locally keep their place.
        put(serverState, "endings_seen", union(
                localValue.optJSONArray("endings_seen"),
                serverState.optJSONArray("endings_seen"),
                serverValue.optJSONArray("endings_seen")));
        int version = Math.max(localValue.optInt("last_played_content_version", 0),
                Math.max(serverState.optInt("last_played_content_version", 0),
                        serverValue.optInt("last_played_content_version", 0)));
        // Version 0 means unknown, so the key is left out rather than written as 0.
        if (version > 0) put(serverState, "last_played_content_version", version);
        return serverState;
    }

    /**
     * The state sent up is the whole progress object minus revision. A missing ending_id is sent
     * as an empty string.
     */
    public static JSONObject serverPayload(JSONObject progress) {
        JSONObject value = progress == null ? new JSONObject() : progress;
        JSONObject state = copy(value);
        state.remove("revision");
        JSONObject payload = new JSONObject();
        put(payload, "revision", value.optLong("revision", 0L));
        put(payload, "state", state);
        put(payload, "completion_percent", value.optDouble("completion_percent", 0.0));
        put(payload, "correct_answers", value.optInt("correct_answers", 0));
        put(payload, "answered_questions", value.optInt("answered_questions", 0));
        put(payload, "ending_id", value.optString("ending_id", ""));
        if (value.optInt("last_played_content_version", 0) > 0) {
            put(payload, "last_played_content_version",
                    value.optInt("last_played_content_version"));
        }
        return payload;
    }

    /**
     * Serialising and reparsing yields an object that later puts cannot leak into the source; if
     * parsing fails, an empty object is returned.
     */
    private static JSONObject copy(JSONObject source) {
        try {
            return source == null ? new JSONObject() : new JSONObject(source.toString());
        } catch (JSONException error) {
            return new JSONObject();
        }
    }

    /**
     * Keys already on target are never overwritten.
     */
    private static void copyMissing(JSONObject target, JSONObject source) {
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!target.has(key)) put(target, key, source.opt(key));
        }
    }

    /**
     * The LinkedHashSet keeps first-seen order and drops duplicates, so ["a","b"] and ["b","c"]
     * give ["a","b","c"]. Null arrays and empty strings are skipped.
     */
    private static JSONArray union(JSONArray... arrays) {
        Set<String> values = new LinkedHashSet<>();
        for (JSONArray array : arrays) {
            if (array == null) continue;
            for (int index = 0; index < array.length(); index++) {
                String value = array.optString(index, "");
                if (!value.isEmpty()) values.add(value);
            }
        }
        return new JSONArray(values);
    }

    /**
     * A value that JSONObject.put rejects, such as a non-finite double, leaves the key unchanged.
     */
    static void put(JSONObject target, String key, Object value) {
        try {
            target.put(key, value);
        } catch (JSONException ignored) {
        }
    }
}
