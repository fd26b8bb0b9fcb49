/*
 * Stand-in for the Aero backend and for the two model hosts. One HTTPS server on 127.0.0.1:443
 * answers every host name the app uses (stubs/hosts maps them here through jdk.net.hosts.file; the
 * build makes its certificate and the trust store). Each host is one handler:
 * - aero-backend.example: keeps paired devices and their reminders, makes pairing files, and
 *   answers /sync, /ack and /delivery for real; an unknown token gets 401.
 * - alphacephei.com and huggingface.co: serve the files placed under files(host) by path, with
 *   Content-Length, Range and 206 answers.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AeroServer {
  public static final String ENDPOINT = "https://aero-backend.example/functions/v1/aero/api/assistant/device";
  private static final String PATH = "/functions/v1/aero/api/assistant/device";
  /**
   * Only an open-ended Range such as bytes=100- is honoured in this stub; a bounded one such as
   * bytes=0-99 fails this match, so the whole file goes back with 200, unlike HTTP file hosts that
   * support byte ranges, which answer a bounded range with 206 and just those bytes.
   */
  private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");
  private static final Map<String, Device> DEVICES = new ConcurrentHashMap<>();
  private static final Map<String, HttpHandler> HOSTS = new ConcurrentHashMap<>();
  private static HttpsServer server;

  /** What the backend keeps for one paired device. */
  public static final class Device {
    public final String name;
    public final List<JSONObject> reminders = new ArrayList<>();
    public final List<JSONObject> acks = new ArrayList<>(), deliveries = new ArrayList<>();
    public volatile JSONObject health;
    public volatile String connectionStatus = "ok";
    public volatile int syncs;
    /** While true, /ack answers 503, as a backend that is briefly unavailable does. */
    public volatile boolean refuseAcks;
    Device(String name) { this.name = name; }
  }

  private AeroServer() {}

  static synchronized void start() throws Exception {
    if (server != null) return;
    char[] password = System.getProperty("stubs.password", "").toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore"))) { keys.load(in, password); }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, new SecureRandom());
    HOSTS.put("aero-backend.example", exchange -> {
      try { backend(exchange); } catch (JSONException failure) { send(exchange, 400, ""); }
    });
    HOSTS.put("alphacephei.com", AeroServer::files);
    HOSTS.put("huggingface.co", AeroServer::files);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.setExecutor(Executors.newCachedThreadPool(run -> { Thread t = new Thread(run, "aero-server"); t.setDaemon(true); return t; }));
    server.createContext("/", exchange -> {
      try {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        HttpHandler handler = HOSTS.get(host);
        if (handler == null) send(exchange, 404, "");
        else handler.handle(exchange);
      } catch (Exception failure) {
        send(exchange, 500, String.valueOf(failure));
      } finally { exchange.close(); }
    });
    server.start();
  }

  /** Makes a pairing file for a new device, as the Aero account page does. */
  public static String pairingFile(String name) throws JSONException {
    byte[] secret = new byte[32];
    new SecureRandom().nextBytes(secret);
    String token = "aero_device." + UUID.randomUUID() + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
    DEVICES.put(token, new Device(name));
    return new JSONObject().put("format", "aero-pairing").put("version", 1).put("endpoint", ENDPOINT)
        .put("token", token).put("name", name).toString();
  }

  public static Device device(String pairingFile) throws JSONException { return DEVICES.get(new JSONObject(pairingFile).getString("token")); }

  public static void revoke(String pairingFile) throws JSONException { DEVICES.remove(new JSONObject(pairingFile).getString("token")); }

  /** Adds a reminder for a device; body and meetingUrl are optional. Returns its id. */
  public static String addReminder(String pairingFile, String title, String due, String challenge, String body, String meetingUrl) throws JSONException {
    String id = UUID.randomUUID().toString();
    JSONObject reminder = new JSONObject().put("id", id).put("title", title).put("due", due)
        .put("challenge", challenge).put("deliveryKey", "delivery-" + id);
    if (body != null) reminder.put("body", body);
    if (meetingUrl != null) reminder.put("meetingUrl", meetingUrl);
    Device device = device(pairingFile);
    synchronized (device) { device.reminders.add(reminder); }
    return id;
  }

  /** Marks a reminder answered on another device: the backend stops listing it. */
  public static void answerElsewhere(String pairingFile, String id) throws JSONException {
    Device device = device(pairingFile);
    synchronized (device) { device.reminders.removeIf(reminder -> reminder.optString("id").equals(id)); }
  }

  public static File files(String host) { return new File("target/stub-files", host); }

  private static void backend(HttpExchange exchange) throws IOException, JSONException {
    String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
    Device device = auth.startsWith("Bearer ") ? DEVICES.get(auth.substring(7)) : null;
    if (!"POST".equals(exchange.getRequestMethod())) { send(exchange, 405, ""); return; }
    if (device == null) { send(exchange, 401, "{\"error\":\"unauthorized\"}"); return; }
    JSONObject request;
    try (InputStream in = exchange.getRequestBody()) { request = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)); }
    String path = exchange.getRequestURI().getPath();
    JSONObject reply = new JSONObject().put("ok", true);
    synchronized (device) {
      switch (path.startsWith(PATH) ? path.substring(PATH.length()) : path) {
        case "/sync":
          device.health = request.getJSONObject("health");
          device.syncs++;
          reply.put("reminders", new JSONArray(device.reminders)).put("syncId", UUID.randomUUID().toString())
              .put("connectionHealth", new JSONObject().put("status", device.connectionStatus));
          break;
        case "/ack":
          if (device.refuseAcks) { send(exchange, 503, ""); return; }
          device.acks.add(request);
          device.reminders.removeIf(reminder -> reminder.optString("id").equals(request.optString("reminderId")));
          break;
        case "/delivery":
          device.deliveries.add(request);
          break;
        default:
          send(exchange, 404, "");
          return;
      }
    }
    send(exchange, 200, reply.toString());
  }

  private static void files(HttpExchange exchange) throws IOException {
    String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
    File file = new File(files(host), exchange.getRequestURI().getPath()).getCanonicalFile();
    if (!file.toPath().startsWith(files(host).getCanonicalFile().toPath()) || !file.isFile()) { send(exchange, 404, ""); return; }
    long total = file.length(), start = 0;
    String range = exchange.getRequestHeaders().getFirst("Range");
    Matcher match = range == null ? null : RANGE.matcher(range);
    if (match != null && match.matches()) start = Long.parseLong(match.group(1));
    if (start >= total && start > 0) {
      exchange.getResponseHeaders().set("Content-Range", "bytes */" + total);
      send(exchange, 416, "");
      return;
    }
    if (start > 0) exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (total - 1) + "/" + total);
    exchange.sendResponseHeaders(start > 0 ? 206 : 200, total - start == 0 ? -1 : total - start);
    try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
      in.seek(start);
      byte[] buffer = new byte[64 * 1024];
      for (int read; (read = in.read(buffer)) != -1;) out.write(buffer, 0, read);
    }
  }

  private static void send(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    if (bytes.length > 0) try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
  }
}
