/*
 * Checks, mostly below the UI, the policies the screens depend on: choosing an ending by rank and
 * conditions, merging progress with the server, deciding which 401 answers and responses still
 * count, refusing bad custom server addresses, resuming or restarting downloads under a checksum,
 * and keeping the older package when an offline install fails. lighthouse() re-reads the story
 * file on every call, so a test can edit its copy without affecting the others.
 */
package xyz.norrerix.storytellerv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules that the jobs rest on. */
public class RulesTest extends AppHarness {
    private JSONObject lighthouse() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(data, "stories/lighthouse.json").toPath())));
    }

    @Test
    public void endingIsChosenByRankAndConditions() throws Exception {
        StoryDocument story = new StoryDocument(lighthouse(), "en");
        // Two correct answers together with met_keeper reach keeper; dropping either condition
        // falls through to lost.
        assertEquals("keeper", story.chooseEnding(new JSONObject("{\"correct_answers\": 2, \"met_keeper\": true}")));
        assertEquals("lost", story.chooseEnding(new JSONObject("{\"correct_answers\": 2}")));
        assertEquals("lost", story.chooseEnding(new JSONObject("{\"correct_answers\": 1, \"met_keeper\": true}")));
        JSONObject conditionalLast = lighthouse();
        // Giving rank 3 to the first ending, the one with conditions, must make the constructor
        // throw JSONException.
        conditionalLast.getJSONArray("endings").getJSONObject(0).put("rank", 3);
        assertThrows(org.json.JSONException.class, () -> new StoryDocument(conditionalLast, "en"));
    }

    @Test
    public void mergeNeverLowersCountersOrForgetsEndings() throws Exception {
        JSONObject local = new JSONObject("{\"node\": \"a\", \"max_completion_percent\": 80, \"endings_seen\": [\"x\"]}");
        JSONObject server = new JSONObject("{\"revision\": 4, \"correct_answers\": 3, \"answered_questions\": 4,"
                + " \"state\": {\"node\": \"b\", \"correct_answers\": 1, \"answered_questions\": 2, \"endings_seen\": [\"y\"]}}");
        // The server's top-level counters (3 correct of 4 answered) beat the lower 1 and 2 inside
        // its state, so score_percent is 3/4 = 75. The node comes from the server state,
        // max_completion_percent 80 comes from local, and the endings are the union with the local
        // ones first.
        JSONObject merged = ProgressMergePolicy.merge(local, server);
        assertEquals("b", merged.getString("node"));
        assertEquals(4, merged.getLong("revision"));
        assertEquals(3, merged.getInt("correct_answers"));
        assertEquals(75.0, merged.getDouble("score_percent"), 0);
        assertEquals(80.0, merged.getDouble("max_completion_percent"), 0);
        assertEquals("[\"x\",\"y\"]", merged.getJSONArray("endings_seen").toString());
        // serverPayload keeps revision at the top level and leaves it out of state.
        JSONObject payload = ProgressMergePolicy.serverPayload(merged);
        assertEquals(4, payload.getLong("revision"));
        assertFalse(payload.getJSONObject("state").has("revision"));
    }

    @Test
    public void onlyACurrentTokenOrRequestCounts() {
        // Of these three calls, only a 401 with the flag true and equal tokens notifies; a
        // different token or a false flag does not.
        assertTrue(GatewayApi.shouldNotifyUnauthorized(401, true, "now", "now"));
        assertFalse(GatewayApi.shouldNotifyUnauthorized(401, true, "older", "now"));
        assertFalse(GatewayApi.shouldNotifyUnauthorized(401, false, "now", "now"));
        // errorMessage takes error.message from a JSON body and falls back to a fixed text when
        // the body is not JSON.
        assertEquals("bad", GatewayApi.errorMessage("{\"error\": {\"message\": \"bad\"}}"));
        assertEquals("Gateway request failed", GatewayApi.errorMessage("<html>"));
        // A request is current only when both its number and its URL match the latest; one
        // differing field is enough to make it stale.
        assertFalse(ApiRequestPolicy.isCurrent(1, "https://a/v1/catalogue", 2, "https://a/v1/catalogue"));
        assertFalse(ApiRequestPolicy.isCurrent(2, "https://a/v1/catalogue", 2, "https://b/v1/catalogue"));
    }

    @Test
    public void badServerAddressesAreRefusedWithTheirReason() {
        // Each pair is an address and the exact message its IllegalArgumentException must carry:
        // empty, credentials in the address, a query, and port 0.
        for (String[] bad : Arrays.asList(new String[]{"", "Custom servers must use HTTPS."},
                new String[]{"https://me:pw@host", "Server addresses cannot contain usernames or passwords."},
                new String[]{"https://host/?a=1", "Server addresses cannot contain a query or fragment."},
                new String[]{"https://host:0", "The custom server port is invalid."})) {
            assertEquals(bad[1], assertThrows(IllegalArgumentException.class, () -> store.selectCustomServer(bad[0])).getMessage());
        }
        // None of the refused addresses may leave a server configured.
        assertFalse(store.serverConfigured());
    }

    @Test
    public void downloadResumesOrRestartsAPartialFileAndRefusesPlainHttp() throws Exception {
        byte[] clip = Files.readAllBytes(new File(data, "media/clip.mp4").toPath());
        File target = new File(data, "copy.mp4");
        // Only a resumed download keeps the bytes already on disk, here zeros.
        Files.write(new File(data, "copy.mp4.part").toPath(), new byte[1000]);
        AssetDownloader.download(gatewayUrl() + "/v1/assets/clip.mp4", target, clip.length, null, null);
        byte[] whole = clip.clone();
        // The expected file is the real clip with its first 1000 bytes zeroed, because the server
        // answered the Range request from byte 1000 onward and the zeros came from the part file.
        Arrays.fill(clip, 0, 1000, (byte) 0);
        assertTrue(Arrays.equals(clip, Files.readAllBytes(target.toPath())));
        // A server that answers a range with 200 sends the whole file, which starts it again.
        gateway.createContext("/whole", exchange -> {
            // This handler ignores Range and always answers 200 with every byte.
            exchange.sendResponseHeaders(200, whole.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(whole);
            }
        });
        // Each case writes a fresh 1000-byte part file of zeros.
        Files.write(new File(data, "copy.mp4.part").toPath(), new byte[1000]);
        AssetDownloader.download(gatewayUrl() + "/whole", target, whole.length, null, null);
        assertTrue(Arrays.equals(whole, Files.readAllBytes(target.toPath())));
        // A resumed file that fails its checksum is dropped, so the next attempt fetches it whole.
        String sum = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(whole));
        Files.write(new File(data, "copy.mp4.part").toPath(), new byte[1000]);
        assertThrows(IllegalStateException.class, () -> AssetDownloader.download(gatewayUrl() + "/v1/assets/clip.mp4", target, whole.length, sum, null));
        AssetDownloader.download(gatewayUrl() + "/v1/assets/clip.mp4", target, whole.length, sum, null);
        assertTrue(Arrays.equals(whole, Files.readAllBytes(target.toPath())));
        // A plain http URL is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> AssetDownloader.download("http://localhost/a", target, 0, null, null));
    }

    @Test
    public void failedInstallKeepsTheOlderPackage() throws Exception {
        OfflineStoryStore offline = new OfflineStoryStore(RuntimeEnvironment.getApplication(), "rules");
        JSONObject release = new JSONObject().put("story_id", "lighthouse").put("content_version", 1).put("story", lighthouse());
        // Version 1 installs first; the same release then gains an asset with an http URL, which
        // makes the second install throw.
        offline.install(release, "en", null);
        release.getJSONObject("story").put("assets", new JSONObject("{\"a\": {\"url\": \"http://localhost/a\"}}"));
        assertThrows(IllegalArgumentException.class, () -> offline.install(release, "en", null));
        // The failed attempt must leave version 1 readable, down to its start node shore.
        assertEquals(1, offline.newestInstalledVersion("lighthouse", "en"));
        assertEquals("shore", offline.read("lighthouse", 1, "en").getString("start_node"));
    }
}
