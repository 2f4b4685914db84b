/*
 * Publishes music metadata as short-lived JPEG URLs that only one private-network receiver may
 * fetch. publish binds a listener on the local interface that routes toward the receiver,
 * registers a random path and queues the render on the single raster thread. accept hands each
 * permitted connection to the worker pool, where serve parses the request and sends either the
 * cached bytes or the render result. All three maps are guarded by the instance monitor, and close
 * empties them and stops the executors and the listener.
 */
package com.quadanex.covery;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/// Serves generated card images over HTTP to a single receiver on the local network, keeping only
/// the newest six published cards.
final class CastArtwork implements Closeable {
  final InetAddress receiver;
  private final LinkedHashMap<String, JSONObject> entries = new LinkedHashMap<>();
  private final LinkedHashMap<String, byte[]> cache = new LinkedHashMap<>();
  /**
   * Two running plus four queued connections fit; a seventh is rejected, and accept then closes
   * its socket.
   */
  private final ThreadPoolExecutor workers =
      new ThreadPoolExecutor(2, 2, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<>(4));
  private final ExecutorService raster = Executors.newSingleThreadExecutor();
  /**
   * Lets serve run a render that has not started yet; a FutureTask runs at most once, so the
   * raster thread and serve never both render it.
   */
  private final LinkedHashMap<String, FutureTask<byte[]>> jobs = new LinkedHashMap<>();
  private ServerSocket listener;
  private volatile boolean closed;

  CastArtwork(InetAddress receiver) { this.receiver = receiver; }

  /**
   * Only private IPv4 addresses such as 192.168.x.x pass; IPv6 is always refused.
   */
  static boolean local(InetAddress address) {
    return address instanceof Inet4Address && address.isSiteLocalAddress()
        && !address.isAnyLocalAddress() && !address.isLoopbackAddress();
  }

  synchronized String publish(JSONObject music) {
    if (closed || !local(receiver)) return "";
    try {
      if (listener == null) {
        InetAddress address;
        // Connecting a UDP socket sends nothing, but it makes the system choose the outgoing
        // interface, whose address is then read back.
        try (DatagramSocket probe = new DatagramSocket()) {
          probe.connect(receiver, 8009);
          address = probe.getLocalAddress();
        }
        if (!local(address) || address.equals(receiver)) return "";
        // Port 0 asks for any free port, and the backlog is four pending connections.
        ServerSocket current = new ServerSocket(0, 4, address);
        listener = current;
        new Thread(() -> accept(current), "Covery-card").start();
      }
      String path = "/" + UUID.randomUUID() + ".jpg";
      entries.put(path, music);
      FutureTask<byte[]> job = new FutureTask<>(() -> {
        byte[] bytes = new CastCard().render(music);
        synchronized (CastArtwork.this) {
          // Storing only while the path is still listed keeps an eviction or close during
          // rendering from leaving orphaned bytes in the cache.
          if (!closed && entries.containsKey(path) && bytes != null) cache.put(path, bytes);
          return bytes;
        }
      });
      jobs.put(path, job);
      raster.execute(job);
      // Insertion order makes the first key the oldest, so the seventh publish drops the first
      // path. cancel(false) skips a queued render but lets a running one finish.
      while (entries.size() > 6) {
        String oldest = entries.keySet().iterator().next();
        entries.remove(oldest);
        cache.remove(oldest);
        FutureTask<byte[]> old = jobs.remove(oldest);
        if (old != null) old.cancel(false);
      }
      return "http://" + listener.getInetAddress().getHostAddress() + ':'
          + listener.getLocalPort() + path;
    } catch (Exception couldNotExposeIt) {
      return "";
    }
  }

  void accept(ServerSocket current) {
    while (!closed) {
      try {
        Socket socket = current.accept();
        // Connections from any address other than the receiver are dropped unread.
        if (!receiver.equals(socket.getInetAddress()) || closed) {
          socket.close();
          continue;
        }
        try { workers.execute(() -> serve(socket)); }
        catch (RejectedExecutionException busy) { socket.close(); }
      } catch (IOException ended) { return; }
    }
  }

  /// Reads the request head up to the blank line and returns its first line if it asks for a card.
  static String request(InputStream input) throws IOException {
    StringBuilder line = new StringBuilder();
    // Bounds the head at 8192 characters so an endless header cannot grow the buffer.
    while (line.length() < 8192) {
      int value = input.read();
      if (value < 0) return "";
      line.append((char) value);
      int length = line.length();
      // Fires on the blank line, when the last four characters are CR LF CR LF.
      if (length >= 4 && value == '\n' && line.charAt(length - 2) == '\r'
          && line.charAt(length - 3) == '\n' && line.charAt(length - 4) == '\r') {
        int lineEnd = line.indexOf("\r\n");
        String request = line.substring(0, lineEnd);
        // Only a 36-character hex-and-dash name passes, for example a UUID path ending in .jpg, so
        // serve can split safely.
        return request.matches("(GET|HEAD) /[a-f0-9-]{36}[.]jpg HTTP/1[.][01]") ? request : "";
      }
    }
    return "";
  }

  void serve(Socket socket) {
    try (Socket peer = socket) {
      peer.setSoTimeout(2500);
      String request = request(new BufferedInputStream(peer.getInputStream()));
      if (request.isEmpty()) return;
      String path = request.split(" ")[1];
      JSONObject music;
      byte[] bytes;
      synchronized (this) {
        music = entries.get(path);
        bytes = cache.get(path);
      }
      if (music == null || closed) return;
      if (bytes == null) {
        FutureTask<byte[]> job;
        synchronized (this) { job = jobs.get(path); }
        if (job == null) return;
        // Renders on this thread if the job is still pending; a timeout or cancellation throws,
        // and the catch closes the socket without a reply.
        job.run();
        bytes = job.get(5, TimeUnit.SECONDS);
      }
      if (closed || bytes == null) return;
      OutputStream output = peer.getOutputStream();
      output.write(("HTTP/1.1 200 OK\r\nContent-Type: image/jpeg\r\nContent-Length: "
          + bytes.length
          + "\r\nCache-Control: private, max-age=60"
          + "\r\nAccess-Control-Allow-Origin: *\r\nConnection: close\r\n\r\n")
          .getBytes(StandardCharsets.US_ASCII));
      // A HEAD request gets the same headers and Content-Length without the body.
      if (request.startsWith("GET ")) output.write(bytes);
      output.flush();
    } catch (Exception ignored) {
    }
  }

  @Override public synchronized void close() {
    closed = true;
    entries.clear();
    cache.clear();
    jobs.clear();
    // Interrupts any running render, and closing the listener below makes accept throw and end its
    // thread.
    raster.shutdownNow();
    workers.shutdownNow();
    ServerSocket socket = listener;
    if (socket != null) try { socket.close(); } catch (IOException ignored) {}
  }
}
