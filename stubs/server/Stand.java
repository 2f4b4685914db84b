/*
 * Stand-in for the web services the app calls, which no machine here reaches: the account and
 * browser sign-in server (login.example), the track API (api.audius.co), the archive
 * (archive.org), the music database (api.deezer.com), the song and event databases (vocadb.net,
 * utaitedb.net, touhoudb.com), the event listings (lineupatlas.com, commusicenter.com,
 * musicbrainz.org, tributosbarcelona.com) and the update manifest (updates.example). One HTTPS
 * server on port 443 answers each path the app asks for, chosen by the Host header, from the
 * data set in data.json; accounts live in memory. Event dates are days from today.
 * Run: java -cp json.jar Stand.java <data.json> <keystore.p12> <password>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class Stand {
  static JSONObject data;
  static final Map<String, JSONObject> accounts = new HashMap<>(); // id -> account
  static final Map<String, String> tokens = new HashMap<>(); // token -> id
  static final Map<String, String[]> codes = new HashMap<>(); // code -> {challenge, email}
  static final List<JSONObject> feed = new ArrayList<>(); // shared favourites, seq = index + 1
  static final JSONArray reviews = new JSONArray();
  static String bearer = "";

  public static void main(String[] args) throws Exception {
    data = new JSONObject(Files.readString(Path.of(args[0])));
    KeyStore keys = KeyStore.getInstance("PKCS12");
    keys.load(new FileInputStream(args[1]), args[2].toCharArray());
    KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
    factory.init(keys, args[2].toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(factory.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", Stand::handle);
    server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(8));
    server.start();
    System.out.println("stand-in listening on 443");
  }

  static synchronized void handle(HttpExchange x) {
    try {
      String host = x.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
      String path = x.getRequestURI().getRawPath();
      Map<String, String> q = query(x.getRequestURI().getRawQuery());
      String auth = x.getRequestHeaders().getFirst("Authorization");
      bearer = auth == null ? "" : auth.replaceFirst("^Bearer ", "");
      byte[] body = x.getRequestBody().readAllBytes();
      Object answer = route(host, path, q, new String(body, StandardCharsets.UTF_8));
      if (answer == null) { send(x, 404, "text/plain", "not found".getBytes()); return; }
      if (answer instanceof byte[]) send(x, 200, "audio/wav", (byte[]) answer);
      else if (answer instanceof String) send(x, 200, "text/html; charset=utf-8", ((String) answer).getBytes(StandardCharsets.UTF_8));
      else send(x, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    } catch (Exception e) {
      e.printStackTrace();
      try { send(x, 500, "text/plain", "error".getBytes()); } catch (Exception ignored) { }
    }
  }

  static void send(HttpExchange x, int status, String type, byte[] bytes) throws Exception {
    x.getResponseHeaders().set("Content-Type", type);
    x.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    x.getResponseBody().write(bytes);
    x.close();
  }

  static Map<String, String> query(String raw) {
    Map<String, String> out = new HashMap<>();
    if (raw != null) for (String pair : raw.split("&")) {
      int at = pair.indexOf('=');
      // A plus sign in a value is kept as a plus here, whereas the form decoding that most web
      // servers apply to query strings turns it into a space; a pair with no equals sign or an
      // empty name is dropped.
      if (at > 0) out.put(pair.substring(0, at), URLDecoder.decode(pair.substring(at + 1).replace("+", "%2B"), StandardCharsets.UTF_8));
    }
    return out;
  }

  static Object route(String host, String path, Map<String, String> q, String body) throws Exception {
    switch (host) {
      case "login.example":
        if (path.startsWith("/apps/covery/api/")) return account(path.substring(17), body.isEmpty() ? new JSONObject() : new JSONObject(body), q);
        if (path.equals("/apps/covery/acceso/")) return Files.readString(Path.of(System.getProperty("stand.dir", "stubs/server"), "acceso.html"));
        if (path.equals("/apps/covery/acceso/code")) return browserCode(new JSONObject(body));
        return null;
      case "api.audius.co": return audius(path, q);
      case "archive.org": return archive(path, q);
      case "api.deezer.com": return deezer(path, q);
      case "vocadb.net": case "utaitedb.net": case "touhoudb.com": return vocadb(host, path, q);
      // These hosts get the same listing whatever the path, since the path is never passed on,
      // whereas musicbrainz.org, for one, serves different resources at different paths.
      case "lineupatlas.com": case "commusicenter.com": case "musicbrainz.org": case "tributosbarcelona.com": return events(host, q);
      case "updates.example": return path.equals("/updates/covery.json") ? data.getJSONObject("update") : null;
      default: return null;
    }
  }

  // ---- accounts (login.example) ----

  static String hex(int bytes) {
    byte[] b = new byte[bytes]; new SecureRandom().nextBytes(b);
    StringBuilder s = new StringBuilder(); for (byte v : b) s.append(String.format("%02x", v)); return s.toString();
  }

  static JSONObject error(String code) { return new JSONObject().put("error", code); }

  static JSONObject session(JSONObject account) {
    String token = hex(32); tokens.put(token, account.getJSONObject("profile").getString("id"));
    return new JSONObject().put("token", token).put("profile", account.getJSONObject("profile"));
  }

  static JSONObject byMail(String email) {
    for (JSONObject a : accounts.values()) if (a.getJSONObject("profile").getString("email").equals(email)) return a;
    return null;
  }

  static JSONObject create(String email, String proof, String alias) {
    JSONObject profile = new JSONObject().put("id", hex(16)).put("email", email)
        .put("alias", alias.isEmpty() ? email.replaceFirst("@.*", "") : alias).put("photo", "")
        .put("sharing", true).put("epoch", 1);
    JSONObject account = new JSONObject().put("profile", profile).put("proof", proof).put("events", new JSONArray());
    accounts.put(profile.getString("id"), account);
    return account;
  }

  /** The browser code, checked against the secret whose hash the sign-in page was given. */
  static String[] redeem(JSONObject body) throws Exception {
    String[] entry = codes.remove(body.optString("code"));
    String hash = Base64.getUrlEncoder().withoutPadding().encodeToString(
        MessageDigest.getInstance("SHA-256").digest(body.optString("secret").getBytes(StandardCharsets.UTF_8)));
    return entry != null && entry[0].equals(hash) ? entry : null;
  }

  static JSONObject browserCode(JSONObject body) {
    String email = body.optString("email").trim().toLowerCase(Locale.ROOT);
    if (!email.matches("[^@\\s]+@[^@\\s]+") || body.optString("challenge").isEmpty()) return error("invalid");
    String code = hex(32); codes.put(code, new String[] {body.getString("challenge"), email});
    return new JSONObject().put("code", code);
  }

  static JSONObject account(String op, JSONObject body, Map<String, String> q) throws Exception {
    String email = body.optString("email"), proof = body.optString("proof");
    switch (op) {
      case "register":
        if (!email.matches("[^@\\s]+@[^@\\s]+") || proof.length() != 64) return error("invalid");
        if (byMail(email) != null) return error("exists");
        return session(create(email, proof, body.optString("alias").trim()));
      case "login": {
        JSONObject a = byMail(email);
        return a == null || !a.getString("proof").equals(proof) ? error("credentials") : session(a);
      }
      case "exchange": {
        String[] entry = redeem(body);
        if (entry == null) return error("google");
        JSONObject a = byMail(entry[1]);
        return session(a != null ? a : create(entry[1], "", ""));
      }
      case "feed": {
        int seq = (int) Math.max(0, Math.min(body.optLong("seq"), feed.size()));
        JSONArray items = new JSONArray();
        for (int i = seq; i < feed.size() && items.length() < 75; i++) items.put(feed.get(i));
        return new JSONObject().put("seq", seq + items.length()).put("items", items);
      }
    }
    return signedIn(op, body);
  }

  static JSONObject signedIn(String op, JSONObject body) throws Exception {
    String id = tokens.get(bearer);
    if (id == null || !accounts.containsKey(id)) return error("expired");
    JSONObject account = accounts.get(id), profile = account.getJSONObject("profile");
    switch (op) {
      case "logout": tokens.remove(bearer); return new JSONObject();
      case "sync": return new JSONObject().put("profile", profile);
      case "remember": return new JSONObject();
      case "profile":
        for (String field : new String[] {"alias", "photo", "sharing"}) if (body.has(field)) profile.put(field, body.get(field));
        return new JSONObject().put("profile", profile);
      case "clear":
        account.put("events", new JSONArray()); profile.put("epoch", profile.getInt("epoch") + 1);
        return new JSONObject().put("profile", profile);
      case "activity": {
        if (body.optInt("epoch") != profile.getInt("epoch")) return new JSONObject().put("profile", profile);
        JSONArray events = body.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
          JSONObject event = events.getJSONObject(i);
          account.getJSONArray("events").put(event);
          JSONObject track = track(event.optString("track"));
          if ("favorite".equals(event.optString("kind")) && track != null) feed.add(track);
        }
        return new JSONObject().put("accepted", events.length());
      }
      case "suggest":
        reviews.put(new JSONObject().put("alias", profile.getString("alias")).put("text", body.optString("text")));
        return new JSONObject();
      case "reviews": return new JSONObject().put("reviews", reviews);
      case "link": {
        String[] entry = redeem(body);
        if (entry == null || !account.getString("proof").equals(body.optString("proof"))) return error("google");
        return new JSONObject().put("profile", profile.put("google", entry[1]));
      }
      case "delete": {
        boolean confirmed = body.has("code") ? redeem(body) != null : account.getString("proof").equals(body.optString("proof"));
        if (!confirmed) return error("credentials");
        accounts.remove(id); tokens.values().removeIf(id::equals);
        return new JSONObject().put("deleted", true);
      }
      default: return error("invalid");
    }
  }

  // ---- tracks (api.audius.co) ----

  static JSONObject track(String id) {
    JSONArray all = data.getJSONArray("tracks");
    for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("id").equals(id)) return all.getJSONObject(i);
    return null;
  }

  static boolean matches(String text, String query) {
    String value = text.toLowerCase(Locale.ROOT);
    for (String word : query.toLowerCase(Locale.ROOT).split("\\s+")) if (!value.contains(word)) return false;
    return true;
  }

  static Object audius(String path, Map<String, String> q) {
    if (path.equals("/v1/tracks/search")) {
      List<JSONObject> found = new ArrayList<>();
      JSONArray all = data.getJSONArray("tracks");
      for (int i = 0; i < all.length(); i++) {
        JSONObject t = all.getJSONObject(i);
        if (matches(t.getString("title") + " " + t.optString("tags") + " " + t.getJSONObject("user").getString("name"), q.getOrDefault("query", ""))) found.add(t);
      }
      if ("recent".equals(q.get("sort_method"))) found.sort((a, b) -> b.getString("release_date").compareTo(a.getString("release_date")));
      return new JSONObject().put("data", new JSONArray(page(found, q.get("offset"), q.get("limit"))));
    }
    String[] part = path.split("/");
    if (part.length < 4 || !part[2].equals("tracks") || track(part[3]) == null) return null;
    if (part.length == 4) return new JSONObject().put("data", track(part[3]));
    // Stream and download both give the same silent WAV, where Audius serves the track's own
    // recorded audio.
    return part[4].equals("stream") || part[4].equals("download") ? audio(track(part[3]).getInt("duration")) : null;
  }

  static <T> List<T> page(List<T> all, String offset, String limit) {
    int from = Math.min(all.size(), offset == null ? 0 : Integer.parseInt(offset));
    return all.subList(from, Math.min(all.size(), from + (limit == null ? 10 : Integer.parseInt(limit))));
  }

  /** Silent 8 kHz 8-bit mono WAV of the given length, at most 10 seconds of it sent. */
  static byte[] audio(int seconds) {
    int size = 8000 * Math.min(seconds, 10);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    java.nio.ByteBuffer head = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
    head.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
        .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
        .put("data".getBytes()).putInt(size);
    out.writeBytes(head.array());
    byte[] silence = new byte[size]; java.util.Arrays.fill(silence, (byte) 128); out.writeBytes(silence);
    return out.toByteArray();
  }

  // ---- archive (archive.org) ----

  static Object archive(String path, Map<String, String> q) {
    JSONArray items = data.getJSONArray("archive");
    if (path.equals("/advancedsearch.php")) {
      List<JSONObject> docs = new ArrayList<>();
      for (int i = 0; i < items.length(); i++) {
        JSONObject m = items.getJSONObject(i).getJSONObject("metadata");
        JSONArray names = m.getJSONArray("collection");
        boolean hit = false;
        // A document counts as found when any of its collection names appears anywhere in the q
        // text; the archive's own advanced search parses q as a field query and honours fl[] and
        // page, which are ignored here, so the same three fields and only the first rows documents
        // come back.
        for (int j = 0; j < names.length(); j++) hit |= q.getOrDefault("q", "").contains(names.getString(j));
        if (hit) docs.add(new JSONObject().put("identifier", m.get("identifier")).put("collection", names).put("date", m.get("date")));
      }
      return new JSONObject().put("response", new JSONObject().put("numFound", docs.size()).put("docs", new JSONArray(page(docs, "0", q.getOrDefault("rows", "50")))));
    }
    for (int i = 0; i < items.length(); i++) {
      JSONObject item = items.getJSONObject(i);
      String id = item.getJSONObject("metadata").getString("identifier");
      if (path.equals("/metadata/" + id)) return item;
      JSONArray files = item.getJSONArray("files");
      // Every file is answered with silent WAV sized from its length field, whatever its name or
      // format, while archive.org returns the stored file itself.
      for (int j = 0; j < files.length(); j++)
        if (path.equals("/download/" + id + "/" + files.getJSONObject(j).getString("name").replace(" ", "%20")))
          return audio((int) Double.parseDouble(files.getJSONObject(j).getString("length")));
    }
    return null;
  }

  // ---- music database (api.deezer.com) ----

  static Object deezer(String path, Map<String, String> q) {
    JSONArray artists = data.getJSONArray("artists"), albums = data.getJSONArray("albums");
    if (path.equals("/search")) {
      // Results appear only when q holds artist:"…" and then track:"…", with each word of both
      // found in the song's artist name and title; the Deezer API also takes plain text queries
      // and pages its results by index and limit, which are ignored here, so every match comes
      // back at once.
      java.util.regex.Matcher m = java.util.regex.Pattern.compile("artist:\"([^\"]*)\" track:\"([^\"]*)\"").matcher(q.getOrDefault("q", ""));
      JSONArray found = new JSONArray();
      for (int a = 0; m.find() && a < albums.length(); a++) {
        JSONObject album = albums.getJSONObject(a);
        JSONArray songs = album.getJSONObject("tracks").getJSONArray("data");
        for (int s = 0; s < songs.length(); s++) {
          JSONObject song = songs.getJSONObject(s);
          if (matches(song.getJSONObject("artist").getString("name"), m.group(1)) && matches(song.getString("title"), m.group(2)))
            found.put(new JSONObject(song.toString()).put("album", new JSONObject().put("id", album.get("id"))
                .put("title", album.get("title")).put("cover_big", album.get("cover_big"))));
        }
        m.reset();
      }
      return new JSONObject().put("data", found).put("total", found.length());
    }
    String[] part = path.split("/");
    JSONArray list = part[1].equals("artist") ? artists : part[1].equals("album") ? albums : null;
    for (int i = 0; list != null && part.length > 2 && i < list.length(); i++) {
      JSONObject item = list.getJSONObject(i);
      if (!String.valueOf(item.getLong("id")).equals(part[2])) continue;
      if (part.length == 3) return item;
      JSONArray top = new JSONArray();
      for (int a = 0; a < albums.length(); a++) {
        JSONArray songs = albums.getJSONObject(a).getJSONObject("tracks").getJSONArray("data");
        for (int s = 0; s < songs.length() && top.length() < 8; s++)
          if (songs.getJSONObject(s).getJSONObject("artist").getLong("id") == item.getLong("id")) top.put(songs.getJSONObject(s));
      }
      return new JSONObject().put("data", top);
    }
    return null;
  }

  // ---- song and event databases (vocadb.net, utaitedb.net, touhoudb.com) ----

  static Object vocadb(String host, String path, Map<String, String> q) {
    List<JSONObject> found = new ArrayList<>();
    if (path.equals("/api/songs")) {
      JSONArray songs = data.getJSONArray("songs");
      for (int i = 0; i < songs.length(); i++) {
        JSONObject song = songs.getJSONObject(i);
        if (song.getString("host").equals(host) && matches(song.getString("name") + " " + song.optString("additionalNames"), q.getOrDefault("query", "")))
          found.add(song);
      }
      return new JSONObject().put("items", new JSONArray(page(found, q.get("start"), q.get("maxResults")))).put("totalCount", found.size());
    }
    if (!path.equals("/api/releaseEvents")) return null;
    JSONArray events = data.getJSONArray("events");
    for (int i = 0; i < events.length(); i++) {
      JSONObject e = events.getJSONObject(i);
      if (!e.getString("source").equals(host) || date(e).compareTo(q.getOrDefault("afterDate", "")) < 0) continue;
      found.add(new JSONObject().put("id", i + 1).put("name", e.getString("title")).put("date", date(e) + "T00:00:00Z")
          .put("venue", new JSONObject().put("name", e.getString("venue")).put("address", e.getString("city"))
              .put("addressCountryCode", e.getString("cc")).put("coordinates", new JSONObject().put("hasValue", true)
                  .put("latitude", e.getDouble("lat")).put("longitude", e.getDouble("lng")))));
    }
    return new JSONObject().put("items", new JSONArray(page(found, "0", q.getOrDefault("maxResults", "50")))).put("totalCount", found.size());
  }

  // ---- event listings ----

  static String date(JSONObject event) {
    return LocalDate.now(ZoneOffset.UTC).plusDays(event.getInt("days")).toString();
  }

  static Object events(String host, Map<String, String> q) {
    JSONArray all = data.getJSONArray("events"), items = new JSONArray();
    StringBuilder page = new StringBuilder("<html><body>");
    String city = q.getOrDefault("city", ""), mbArea = q.getOrDefault("query", "").replaceFirst("^area:\"([^\"]*)\".*", "$1").trim();
    int from = Integer.parseInt(q.getOrDefault("cursor", "0")), limit = Integer.parseInt(q.getOrDefault("limit", "50")), next = 0;
    for (int i = 0; i < all.length(); i++) {
      JSONObject e = all.getJSONObject(i);
      if (!e.getString("source").equals(host)) continue;
      String day = date(e), time = e.optString("time", "20:00");
      switch (host) {
        case "lineupatlas.com":
          if (!e.getString("city").equalsIgnoreCase(city) || !e.getString("cc").equals(q.get("country"))
              || q.containsKey("q") && !matches(e.getString("title"), q.get("q")) || i < from) continue;
          if (items.length() == limit) { next = i; break; }
          items.put(new JSONObject().put("city", e.get("city")).put("countryCode", e.get("cc")).put("title", e.get("title"))
              .put("venue", e.get("venue")).put("lat", e.get("lat")).put("lng", e.get("lng")).put("timezone", e.get("zone"))
              .put("startsAt", java.time.LocalDateTime.parse(day + "T" + time).atZone(java.time.ZoneId.of(e.getString("zone"))).toInstant().toString())
              .put("webUrl", "https://lineupatlas.com/events/" + (i + 1)).put("soldOut", e.optBoolean("soldOut")));
          break;
        case "commusicenter.com":
          if (e.getString("city").equalsIgnoreCase(city))
            items.put(new JSONObject().put("city", e.get("city")).put("country", e.get("cc")).put("start", day + "T" + time)
                .put("title", e.get("title")).put("venue", e.get("venue")));
          break;
        // Only an area:"…" clause at the start of query is used, compared with the event's city
        // ignoring case, and if query does not start that way the whole trimmed query is compared
        // instead; MusicBrainz parses the whole query as a search expression and honours limit and
        // offset, which are ignored here.
        case "musicbrainz.org":
          if (e.getString("city").equalsIgnoreCase(mbArea))
            items.put(new JSONObject().put("id", String.format("%08d-0000-4000-8000-%012d", i + 1, i + 1)).put("type", "Concert")
                .put("name", e.get("title")).put("time", time).put("life-span", new JSONObject().put("begin", day))
                .put("relations", new JSONArray().put(new JSONObject().put("place", new JSONObject().put("name", e.get("venue"))
                    .put("area", new JSONObject().put("name", e.get("city")))
                    .put("coordinates", new JSONObject().put("latitude", e.get("lat")).put("longitude", e.get("lng")))))));
          break;
        default:
          String[] months = "ene feb mar abr may jun jul ago sep oct nov dic".split(" ");
          LocalDate d = LocalDate.parse(day);
          page.append("<div class=\"mec-start-date-label\">").append(d.getDayOfMonth()).append(' ').append(months[d.getMonthValue() - 1])
              .append(' ').append(d.getYear()).append("</div><a class=\"mec-color-hover\" href=\"#\">").append(e.getString("title"))
              .append("</a><span class=\"mec-location-name\">").append(e.getString("venue")).append("</span>");
      }
    }
    switch (host) {
      case "lineupatlas.com": return new JSONObject().put("items", items).put("nextCursor", next == 0 ? "" : String.valueOf(next));
      case "commusicenter.com": return new JSONObject().put("data", items);
      case "musicbrainz.org": return new JSONObject().put("events", items).put("count", items.length());
      default: return page.append("</body></html>").toString();
    }
  }
}
