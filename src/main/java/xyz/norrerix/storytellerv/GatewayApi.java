/*
 * Sends JSON requests to a gateway on a pool of three worker threads and hands each parsed
 * response, or an error, to a callback on that worker thread. Each request joins the base URL and
 * path and sends a bearer token unless made through postPublic. Statuses of 400 and above become a
 * GatewayException carrying the server's message. A shared closed flag, set by shutdown, stops new
 * submissions and callbacks from work already running, and a 401 for the current token is also
 * reported to the optional unauthorized listener.
 */
package xyz.norrerix.storytellerv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** Short JSON requests run off the calling thread. */
public final class GatewayApi {
  public interface UnauthorizedListener {
    void unauthorized(String invalidToken);
  }

  public interface Callback { void complete(JSONObject response, Exception error); }

  public static final class GatewayException extends Exception {
    /**
     * The HTTP status, 400 or above, of the failed response.
     */
    public final int status;

    GatewayException(int status, String message) {
      super(message);
      this.status = status;
    }
  }

  private final String baseUrl;
  private final String token;
  private final ExecutorService executor = Executors.newFixedThreadPool(3);
  private final UnauthorizedListener unauthorizedListener;
  private final AtomicBoolean closed = new AtomicBoolean(false);

  public GatewayApi(String baseUrl, String token) {
    this(baseUrl, token, null);
  }

  public GatewayApi(String baseUrl, String token, UnauthorizedListener unauthorizedListener) {
    this.baseUrl = baseUrl.replaceAll("/+$", "");
    // A null token becomes empty, which sends no Authorization header.
    this.token = token == null ? "" : token;
    this.unauthorizedListener = unauthorizedListener;
  }

  public void shutdown() {
    closed.set(true);
    // shutdownNow tries to interrupt running tasks, and the closed checks drop whatever results
    // they still produce.
    executor.shutdownNow();
  }

  public void get(String path, Callback callback) { request("GET", path, null, callback); }
  public void post(String path, JSONObject body, Callback callback) { request("POST", path, body, callback); }
  public void postPublic(String path, JSONObject body, Callback callback) { request("POST", path, body, callback, false); }
  public void put(String path, JSONObject body, Callback callback) { request("PUT", path, body, callback); }

  public void request(String method, String path, JSONObject body, Callback callback) {
    request(method, path, body, callback, true);
  }

  private void request(String method, String path, JSONObject body, Callback callback, boolean authenticated) {
    if (closed.get()) return;
    try {
      executor.execute(() -> {
        // Rechecked because the task may start after shutdown.
        if (closed.get()) return;
        String authorization = authenticated ? token : "";
        HttpURLConnection connection = null;
        try {
          connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
          connection.setRequestMethod(method);
          connection.setConnectTimeout(12000);
          connection.setReadTimeout(30000);
          connection.setRequestProperty("Accept", "application/json");
          if (!authorization.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + authorization);
          if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream output = connection.getOutputStream()) {
              output.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
          }
          int status = connection.getResponseCode();
          // Error statuses read the error stream; getErrorStream may return null, which read turns
          // into an empty string.
          String text = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
          if (status >= 400) {
            // The listener runs before the callback, on the same worker thread.
            if (!closed.get() && shouldNotifyUnauthorized(status, authenticated, authorization, token) && unauthorizedListener != null) {
              unauthorizedListener.unauthorized(authorization);
            }
            throw new GatewayException(status, errorMessage(text));
          }
          // An empty success body parses as an empty object instead of failing.
          JSONObject response = text.isEmpty() ? new JSONObject() : new JSONObject(text);
          if (!closed.get()) callback.complete(response, null);
        } catch (Exception exception) {
          if (closed.get()) return;
          // Gateway errors pass through; any other failure is reported with a generic message.
          callback.complete(null, exception instanceof GatewayException ? exception
              : new IOException("Could not connect to the selected server. Check your connection and try again.", exception));
        } finally {
          if (connection != null) connection.disconnect();
        }
      });
    } catch (RejectedExecutionException ignored) {
      // The executor was shut down between the closed check and task submission.
    }
  }

  /**
   * True only for a 401 on an authenticated request whose non-empty sent token still equals the
   * current one; a 401 with "abc" both sent and current gives true, while a postPublic 401 or a
   * 403 gives false.
   */
  static boolean shouldNotifyUnauthorized(int status, boolean authenticated, String sentToken, String currentToken) {
    return status == 401 && authenticated && sentToken != null && !sentToken.isEmpty() && sentToken.equals(currentToken);
  }

  /**
   * Prefers a top-level message, then error.message, then error as a plain string:
   * {"error":{"message":"Expired"}} yields "Expired" and {"error":"Bad"} yields "Bad"; blank or
   * missing values fall back to the generic text.
   */
  static String errorMessage(String text) {
    try {
      JSONObject parsed = text == null || text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
      String message = parsed.optString("message", "").trim();
      JSONObject nested = parsed.optJSONObject("error");
      if (message.isEmpty()) {
        message = nested == null ? "" : nested.optString("message", "").trim();
      }
      if (message.isEmpty() && parsed.opt("error") instanceof String) message = parsed.optString("error").trim();
      return message.isEmpty() ? "Gateway request failed" : message;
    } catch (Exception ignored) {
      // An unparseable body is never surfaced raw.
      return "Gateway request failed";
    }
  }

  /**
   * Line breaks are dropped while joining, which leaves valid JSON parseable; a null stream reads
   * as empty.
   */
  static String read(InputStream stream) throws Exception {
    if (stream == null) return "";
    StringBuilder builder = new StringBuilder();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
      for (String line; (line = reader.readLine()) != null; ) builder.append(line);
    }
    return builder.toString();
  }
}
