/*
 * Downloads one file over HTTPS into a sibling ".part" file, resuming from that file's current
 * length with a Range request. It then checks the result against the manifest's size and SHA-256
 * and renames it onto the destination. isValid runs the same two checks on a file already in
 * place, and both use the private sha256 helper.
 */
package xyz.norrerix.storytellerv;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/** HTTPS resumable asset downloader with manifest verification. */
public final class AssetDownloader {
  public interface Listener { void progress(long downloaded, long total); }

  /**
   * A size of zero or less skips the length check, and a null or empty digest skips hashing, so
   * with both absent only existence as a regular file is tested; a read error while hashing counts
   * as invalid.
   */
  public static boolean isValid(File file, long size, String sha256) {
    if (!file.isFile() || (size > 0 && file.length() != size)) return false;
    try { return sha256 == null || sha256.isEmpty() || sha256(file).equalsIgnoreCase(sha256); }
    catch (Exception ignored) { return false; }
  }

  public static void download(String url, File destination, long size, String sha256, Listener listener) throws Exception {
    // Bytes accumulate in a ".part" file beside the destination, so the destination only appears
    // after the size and checksum checks pass; a ".part" that fails them is dropped, so the next
    // attempt starts from zero.
    File incomplete = new File(destination.getPath() + ".part");
    long existing = incomplete.isFile() ? incomplete.length() : 0;
    URL remote = new URL(url);
    if (!"https".equalsIgnoreCase(remote.getProtocol())) throw new IllegalArgumentException("Story media must use HTTPS");
    HttpURLConnection connection = (HttpURLConnection) remote.openConnection();
    try {
      // Asks only for the bytes after those already saved; with a 1000-byte part file the header
      // is bytes=1000-.
      if (existing > 0) connection.setRequestProperty("Range", "bytes=" + existing + "-");
      connection.setConnectTimeout(15000); connection.setReadTimeout(30000);
      int code = connection.getResponseCode();
      // Checked after the response arrives, since the connection's URL then reflects any redirect
      // that was followed.
      if (!"https".equalsIgnoreCase(connection.getURL().getProtocol())) throw new IllegalStateException("Media redirected outside HTTPS");
      if (code != 200 && code != 206) throw new IllegalStateException("Download returned " + code);
      // A 200 to a ranged request means the server sent the whole file, so the stale part is
      // discarded and the body is written from the start instead of appended.
      if (code == 200 && existing > 0) {
        if (!incomplete.delete()) throw new IllegalStateException("Could not restart download");
        existing = 0;
      }
      try (InputStream source = connection.getInputStream(); FileOutputStream output = new FileOutputStream(incomplete, existing > 0)) {
        byte[] buffer = new byte[65536]; int read; long downloaded = existing;
        // The listener's total is the manifest size, which may be zero or less when unknown.
        while ((read = source.read(buffer)) >= 0) { output.write(buffer, 0, read); downloaded += read; if (listener != null) listener.progress(downloaded, size); }
        output.getFD().sync();
      }
    } finally { connection.disconnect(); }
    if (size > 0 && incomplete.length() != size) { incomplete.delete(); throw new IllegalStateException("Asset size does not match manifest"); }
    if (sha256 != null && !sha256.isEmpty() && !sha256(incomplete).equalsIgnoreCase(sha256)) { incomplete.delete(); throw new IllegalStateException("Asset checksum mismatch"); }
    if (destination.exists() && !destination.delete()) throw new IllegalStateException("Could not replace asset");
    if (!incomplete.renameTo(destination)) throw new IllegalStateException("Could not finalize asset");
  }

  private static String sha256(File file) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    byte[] buffer = new byte[65536]; int read;
    try (FileInputStream input = new FileInputStream(file)) { while ((read = input.read(buffer)) >= 0) digest.update(buffer, 0, read); }
    // Each digest byte becomes two lowercase hex digits, compared case-insensitively with the
    // manifest value.
    StringBuilder hex = new StringBuilder(); for (byte item : digest.digest()) hex.append(String.format("%02x", item)); return hex.toString();
  }
}
