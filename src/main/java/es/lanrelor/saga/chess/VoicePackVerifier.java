/*
 * Copies a source file to a target while computing its SHA-256, checking for cancellation and
 * reporting progress on each 64 KiB chunk. The copy is rejected unless the copied byte count and
 * the hex digest both match the expected values.
 */
package es.lanrelor.saga.chess;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.function.BooleanSupplier;

public final class VoicePackVerifier {
  public interface Progress { void update(long bytesRead, long totalBytes); }

  public static void copyToPart(File source, File target, long expectedBytes,
      String expectedSha256, BooleanSupplier cancelled, Progress progress) throws Exception {
    // The source length must already equal expectedBytes, and the hash must be 64 hex characters,
    // in either case.
    if (expectedBytes <= 0 || source.length() != expectedBytes
        || !expectedSha256.matches("[a-fA-F0-9]{64}"))
      throw new IOException("Invalid voice pack metadata");
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    long copied = 0;
    try (FileInputStream input = new FileInputStream(source);
        FileOutputStream output = new FileOutputStream(target, false)) {
      byte[] buffer = new byte[65536];
      for (int read; (read = input.read(buffer)) != -1;) {
        if (cancelled.getAsBoolean()) throw new IOException("Canceled");
        copied += read;
        // Stops early if the source grows during the copy.
        if (copied > expectedBytes) throw new IOException("Oversized voice pack");
        digest.update(buffer, 0, read);
        output.write(buffer, 0, read);
        progress.update(copied, expectedBytes);
      }
      // Flushes the data to disk before the file is verified.
      output.getFD().sync();
    }
    StringBuilder value = new StringBuilder();
    // Two lowercase hex digits per byte; for example, byte 0x0a becomes "0a".
    for (byte item : digest.digest()) value.append(String.format(Locale.ROOT, "%02x", item));
    // Only this path deletes the target; the earlier exceptions leave any partial target in place.
    if (copied != expectedBytes || !value.toString().equalsIgnoreCase(expectedSha256)) {
      target.delete();
      throw new IOException("Voice pack SHA-256 mismatch");
    }
    // A cancel that arrives after the last chunk still fails the call, even though the file has
    // verified.
    if (cancelled.getAsBoolean()) throw new IOException("Canceled");
  }

  private VoicePackVerifier() {}
}
