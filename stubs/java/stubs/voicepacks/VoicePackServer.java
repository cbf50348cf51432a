/*
 * Stand-in for the voice pack CDN of the web build: plain HTTP on 127.0.0.1:8765 (the port of
 * the web build's baseUrl), serving /packs/<file> from the pack folders under a root (by default
 * stubs/assetpacks). It honours "Range: bytes=N-" with 206 and Content-Range, and can hold a
 * download after a number of bytes, as a slow network would, until released.
 * Run alone: java ... stubs.voicepacks.VoicePackServer [root]
 */
package stubs.voicepacks;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VoicePackServer {
  public static final int PORT = 8765;
  private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");
  private final HttpServer server;
  private final File root;
  /** Bytes after which a download is held until release(); -1 holds nothing. */
  public volatile long holdAfter = -1;
  /** The Range header of the last request, or null. */
  public volatile String lastRange;
  private final CountDownLatch released = new CountDownLatch(1);

  private VoicePackServer(File root) throws Exception {
    this.root = root;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
    server.createContext("/packs/", this::handle);
    server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
  }

  public static VoicePackServer start(File root) throws Exception {
    VoicePackServer pack = new VoicePackServer(root);
    pack.server.start();
    return pack;
  }

  public void release() { released.countDown(); }

  public void stop() {
    release();
    server.stop(0);
  }

  public static void main(String[] args) throws Exception {
    start(new File(args.length > 0 ? args[0] : "stubs/assetpacks"));
    System.out.println("voice pack stand-in on http://127.0.0.1:" + PORT + "/packs/");
  }

  private File find(String name) {
    File[] folders = root.listFiles(File::isDirectory);
    if (folders != null && name.matches("[a-z0-9-]+\\.gpk"))
      for (File folder : folders)
        if (new File(folder, name).isFile()) return new File(folder, name);
    return null;
  }

  private void handle(HttpExchange exchange) {
    try (exchange) {
      File file = find(exchange.getRequestURI().getPath().substring("/packs/".length()));
      if (file == null || !"GET".equals(exchange.getRequestMethod())) {
        exchange.sendResponseHeaders(404, -1);
        return;
      }
      byte[] body = Files.readAllBytes(file.toPath());
      lastRange = exchange.getRequestHeaders().getFirst("Range");
      Matcher range = RANGE.matcher(lastRange == null ? "" : lastRange);
      int from = range.matches() ? (int) Math.min(Long.parseLong(range.group(1)), body.length) : 0;
      exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
      if (range.matches()) {
        exchange.getResponseHeaders().set("Content-Range",
            "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
      }
      exchange.sendResponseHeaders(range.matches() ? 206 : 200, body.length - from);
      OutputStream out = exchange.getResponseBody();
      long hold = holdAfter;
      int first = hold >= 0 ? (int) Math.min(hold, body.length - from) : body.length - from;
      out.write(body, from, first);
      out.flush();
      if (hold >= 0) released.await(10, TimeUnit.SECONDS);
      out.write(body, from + first, body.length - from - first);
    } catch (Exception ignored) {
      // The client went away, as a cancelled download does.
    }
  }
}
