/*
 * Stand-in for a Nextcloud server, for trying and testing the app on this machine only. It is not
 * Nextcloud: it serves DATA_DIR/<user>/ over the WebDAV calls the app makes (PROPFIND, favorites
 * REPORT, PROPPATCH favorite, SEARCH by file id, MKCOL, MOVE, COPY, DELETE, PUT, GET), image
 * previews, login flow v2 (opening the login URL grants access as "alice"), sharees, shares and
 * notifications (posted by an admin, or one "subject|message" per line of DATA_DIR/<user>.notifications),
 * keeping ids, favorites, shares and posted notifications in memory. It listens on
 * 127.0.0.1 only; --https serves a self-signed certificate made with the JDK's keytool.
 *   java stubs/nextcloud/NextcloudStandIn.java PORT DATA_DIR [--https]
 * An admin adds a notification for a user with
 *   curl -u USER:APP_PASSWORD -d shortMessage=Hi http://127.0.0.1:PORT/ocs/v2.php/apps/notifications/api/v2/admin_notifications/USER
 */
package nextcloud;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import javax.net.ssl.*;

public class NextcloudStandIn {
    static final String DAV = "/remote.php/dav/files/", SHARES = "/ocs/v2.php/apps/files_sharing/api/v1/shares";
    static final List<String> USERS = List.of("alice", "bob", "carol"), GROUPS = List.of("staff");
    final Path root;
    final Map<String, String> appPasswords = new HashMap<>(), logins = new HashMap<>();
    final Map<Path, Integer> ids = new HashMap<>();
    final Set<Integer> favorites = new HashSet<>();
    final Map<Integer, Map<String, Object>> shares = new TreeMap<>();
    final List<Map<String, Object>> notifications = new ArrayList<>();
    final Map<String, Integer> notificationLines = new HashMap<>();
    int nextId = 1;
    byte[] raw;
    public HttpServer server;

    public NextcloudStandIn(Path root) { this.root = root; }

    public static void main(String[] args) throws Exception {
        NextcloudStandIn standIn = new NextcloudStandIn(Paths.get(args[1]));
        standIn.start(Integer.parseInt(args[0]), args.length > 2 && args[2].equals("--https"));
        System.out.println("Nextcloud stand-in on " + standIn.url());
    }

    public String url() {
        return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort();
    }

    public NextcloudStandIn start(int port, boolean https) throws Exception {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        if (https) {
            File store = File.createTempFile("standin", ".p12");
            store.delete();
            new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-keyalg", "RSA", "-alias", "standin", "-dname", "CN=127.0.0.1", "-validity", "30", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "standin").inheritIO().start().waitFor();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) { keys.load(in, "standin".toCharArray()); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, "standin".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(address, 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = s;
        } else server = HttpServer.create(address, 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                synchronized (this) { handle(exchange); }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        server.start();
        return this;
    }

    /** Grants [user] a new app password, as the browser step of login flow v2 does. */
    public synchronized String grant(String user) throws IOException {
        String password = UUID.randomUUID().toString();
        appPasswords.put(password, user);
        Files.createDirectories(root.resolve(user));
        return password;
    }

    void handle(HttpExchange x) throws Exception {
        String method = x.getRequestMethod(), path = x.getRequestURI().getPath();
        raw = x.getRequestBody().readAllBytes();
        String body = new String(raw, StandardCharsets.UTF_8);
        if (path.equals("/index.php/login/v2") && method.equals("POST")) {
            String token = UUID.randomUUID().toString();
            logins.put(token, null);
            send(x, 200, "application/json", "{\"poll\":{\"token\":\"" + token + "\",\"endpoint\":\"" + url()
                + "/index.php/login/v2/poll\"},\"login\":\"" + url() + "/index.php/login/v2/flow/" + token + "\"}");
        } else if (path.startsWith("/index.php/login/v2/flow/") && logins.containsKey(path.substring(25))) {
            // Opening the flow URL alone grants a new app password to the fixed user, with no
            // sign-in. Nextcloud's page has the user log in and confirm before the poll returns
            // credentials.
            logins.put(path.substring(25), grant("alice"));
            send(x, 200, "text/html", "<html><body>Access granted to alice. You may close this page.</body></html>");
        } else if (path.equals("/index.php/login/v2/poll")) {
            String token = form(body).get("token"), password = logins.get(token);
            if (password == null) { send(x, 404, "text/plain", "Not found"); return; }
            logins.remove(token);
            send(x, 200, "application/json", "{\"server\":\"" + url() + "\",\"loginName\":\"alice\",\"appPassword\":\"" + password + "\"}");
        } else {
            String user = user(x);
            if (user == null) { send(x, 401, "text/plain", "Unauthorized"); return; }
            if (path.startsWith(DAV + user + "/") || path.equals(DAV + user)) dav(x, user, method, davPath(user, path), body);
            else if (path.equals("/remote.php/dav/")) search(x, user, body);
            else if (path.equals("/index.php/core/preview")) preview(x, user, form(x.getRequestURI().getRawQuery()).get("fileId"));
            else if (path.startsWith("/ocs/")) ocs(x, user, method, path, body);
            else send(x, 404, "text/plain", "Not found");
        }
    }

    String user(HttpExchange x) {
        String auth = x.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) return null;
        String[] pair = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        // Only app passwords made by grant sign in here, checked against the user they were
        // granted to; Nextcloud in its default setup also accepts an account's login password over
        // Basic auth.
        return pair.length == 2 && pair[0].equals(appPasswords.get(pair[1])) ? pair[0] : null;
    }

    Path davPath(String user, String path) {
        Path base = root.resolve(user).normalize(), file = base.resolve(path.substring(Math.min(path.length(), DAV.length() + user.length() + 1))).normalize();
        return file.startsWith(base) ? file : base;
    }

    void dav(HttpExchange x, String user, String method, Path file, String body) throws Exception {
        boolean exists = Files.exists(file);
        switch (method) {
            case "PROPFIND" -> {
                if (!exists) { send(x, 404, "text/plain", "Not found"); return; }
                List<Path> files = new ArrayList<>(List.of(file));
                if (Files.isDirectory(file) && !"0".equals(x.getRequestHeaders().getFirst("Depth")))
                    try (Stream<Path> s = Files.list(file)) { s.sorted().forEach(files::add); }
                multistatus(x, user, files);
            }
            // The REPORT body is not read: every favorite of the user comes back whatever filter
            // the request names, where Nextcloud applies the filter rules the request sends.
            case "REPORT" -> multistatus(x, user, walk(user).filter(p -> favorites.contains(id(p))).toList());
            case "PROPPATCH" -> {
                if (!exists) { send(x, 404, "text/plain", "Not found"); return; }
                // Only the favorite property is handled, and any body without favorite set to 1,
                // other properties included, clears it; Nextcloud changes just the properties the
                // request names.
                if (body.contains("<oc:favorite>1</oc:favorite>")) favorites.add(id(file)); else favorites.remove(id(file));
                multistatus(x, user, List.of(file));
            }
            case "MKCOL" -> {
                if (exists || !Files.isDirectory(file.getParent())) { send(x, exists ? 405 : 409, "text/plain", "Cannot create"); return; }
                Files.createDirectory(file);
                send(x, 201, "text/plain", "");
            }
            case "MOVE", "COPY" -> {
                String destination = URI.create(x.getRequestHeaders().getFirst("Destination")).getPath();
                Path target = davPath(user, destination);
                if (!exists) { send(x, 404, "text/plain", "Not found"); return; }
                // The Overwrite header is never read, so an existing destination always gives 412;
                // under WebDAV a missing Overwrite header means T and the destination is replaced.
                if (Files.exists(target)) { send(x, 412, "text/plain", "Destination exists"); return; }
                if (!Files.isDirectory(target.getParent()) || target.startsWith(file)) { send(x, 409, "text/plain", "Conflict"); return; }
                if (method.equals("MOVE")) {
                    Map<Path, Integer> moved = new HashMap<>();
                    ids.entrySet().removeIf(e -> e.getKey().startsWith(file) && moved.put(target.resolve(file.relativize(e.getKey())), e.getValue()) == null);
                    ids.putAll(moved);
                    Files.move(file, target);
                } else try (Stream<Path> s = Files.walk(file)) {
                    for (Path p : s.toList()) Files.copy(p, target.resolve(file.relativize(p)));
                }
                send(x, 201, "text/plain", "");
            }
            case "DELETE" -> {
                if (!exists) { send(x, 404, "text/plain", "Not found"); return; }
                try (Stream<Path> s = Files.walk(file)) {
                    // Files are removed for good here, unlike Nextcloud with its default trash bin
                    // app, which keeps deleted files for restoring.
                    for (Path p : s.sorted(Comparator.reverseOrder()).toList()) { Files.delete(p); favorites.remove(ids.remove(p)); }
                }
                send(x, 204, null, null);
            }
            case "PUT" -> {
                if (!Files.isDirectory(file.getParent()) || Files.isDirectory(file)) { send(x, 409, "text/plain", "Conflict"); return; }
                Files.write(file, raw);
                send(x, exists ? 204 : 201, null, null);
            }
            case "GET" -> {
                if (!Files.isRegularFile(file)) { send(x, 404, "text/plain", "Not found"); return; }
                sendBytes(x, 200, type(file), Files.readAllBytes(file));
            }
            default -> send(x, 405, "text/plain", "Method not allowed");
        }
    }

    Stream<Path> walk(String user) throws IOException {
        try (Stream<Path> s = Files.walk(root.resolve(user))) { return s.skip(1).sorted().toList().stream(); }
    }

    int id(Path file) { return ids.computeIfAbsent(file.normalize(), p -> nextId++); }

    String type(Path file) { return Objects.requireNonNullElse(URLConnection.guessContentTypeFromName(file.getFileName().toString()), "application/octet-stream"); }

    void search(HttpExchange x, String user, String body) throws Exception {
        // Only the first literal word of the query is read and matched against file ids, with
        // every other part of the search ignored; Nextcloud evaluates the whole search condition.
        Matcher m = Pattern.compile("<d:literal>(\\w+)</d:literal>").matcher(body);
        String wanted = m.find() ? m.group(1) : "";
        multistatus(x, user, walk(user).filter(p -> String.valueOf(id(p)).equals(wanted)).toList());
    }

    void preview(HttpExchange x, String user, String fileId) throws Exception {
        // Previews exist only for files whose guessed type starts with image/, and they are the
        // file's own bytes whatever size the request asks for; Nextcloud scales previews to the
        // requested size and also makes them for some other types.
        Optional<Path> file = walk(user).filter(p -> String.valueOf(id(p)).equals(fileId) && type(p).startsWith("image/")).findFirst();
        if (file.isPresent()) sendBytes(x, 200, type(file.get()), Files.readAllBytes(file.get()));
        else send(x, 404, "text/plain", "No preview");
    }

    void multistatus(HttpExchange x, String user, List<Path> files) throws IOException {
        SimpleDateFormat date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        date.setTimeZone(TimeZone.getTimeZone("GMT"));
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\"?><d:multistatus xmlns:d=\"DAV:\" xmlns:oc=\"http://owncloud.org/ns\">");
        Path base = root.resolve(user);
        for (Path p : files) {
            boolean folder = Files.isDirectory(p);
            StringBuilder href = new StringBuilder(DAV + URLEncoder.encode(user, StandardCharsets.UTF_8));
            for (Path part : base.relativize(p)) if (!part.toString().isEmpty()) href.append('/').append(URLEncoder.encode(part.toString(), StandardCharsets.UTF_8).replace("+", "%20"));
            long modified = Files.getLastModifiedTime(p).toMillis(), size = folder ? 0 : Files.size(p);
            out.append("<d:response><d:href>").append(href).append(folder ? "/" : "").append("</d:href><d:propstat><d:prop>")
                .append(folder ? "<d:resourcetype><d:collection/></d:resourcetype>" : "<d:resourcetype/><d:getcontenttype>" + type(p) + "</d:getcontenttype>")
                .append("<d:getcontentlength>").append(size).append("</d:getcontentlength><d:getlastmodified>").append(date.format(new Date(modified)))
                .append("</d:getlastmodified><d:getetag>\"").append(Long.toHexString(modified ^ size)).append("\"</d:getetag><oc:fileid>").append(id(p))
                .append("</oc:fileid><oc:favorite>").append(favorites.contains(id(p)) ? 1 : 0).append("</oc:favorite></d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>");
        }
        send(x, 207, "application/xml; charset=utf-8", out.append("</d:multistatus>").toString());
    }

    void ocs(HttpExchange x, String user, String method, String path, String body) throws IOException {
        Map<String, String> query = form(x.getRequestURI().getRawQuery()), form = form(body);
        if (path.endsWith("/sharees")) {
            String search = query.getOrDefault("search", "").toLowerCase();
            String users = USERS.stream().filter(u -> !u.equals(user) && u.contains(search)).map(u -> sharee(u, 0)).collect(Collectors.joining(","));
            String groups = x.getRequestURI().getQuery().contains("shareType[]=1")
                ? GROUPS.stream().filter(g -> g.contains(search)).map(g -> sharee(g, 1)).collect(Collectors.joining(",")) : "";
            ocsSend(x, 200, "{\"exact\":{\"users\":[],\"groups\":[]},\"users\":[" + users + "],\"groups\":[" + groups + "]}");
        } else if (path.equals(SHARES) && method.equals("GET")) {
            ocsSend(x, 200, shares.values().stream().filter(s -> s.get("owner").equals(user) && s.get("path").equals(query.get("path")))
                .map(NextcloudStandIn::json).collect(Collectors.joining(",", "[", "]")));
        } else if (path.equals(SHARES) && method.equals("POST")) {
            if (!Files.exists(davPath(user, DAV + user + form.get("path"))) || !dateOrEmpty(form.get("expireDate"))) { ocsSend(x, 404, "[]"); return; }
            int id = nextId++, type = Integer.parseInt(form.get("shareType"));
            Map<String, Object> share = new LinkedHashMap<>(Map.of("id", String.valueOf(id), "share_type", type, "owner", user, "path", form.get("path")));
            if (type == 3) share.put("url", url() + "/s/" + UUID.randomUUID().toString().substring(0, 15));
            else share.put("share_with", form.get("shareWith"));
            if (form.get("expireDate") != null) share.put("expiration", form.get("expireDate") + " 00:00:00");
            shares.put(id, share);
            ocsSend(x, 200, json(share));
        } else if (path.startsWith(SHARES + "/")) {
            Map<String, Object> share = shares.get(Integer.valueOf(path.substring(SHARES.length() + 1)));
            if (share == null || !share.get("owner").equals(user) || !dateOrEmpty(form.get("expireDate"))) { ocsSend(x, 404, "[]"); return; }
            if (method.equals("DELETE")) shares.remove(Integer.valueOf((String) share.get("id")));
            if (form.containsKey("expireDate")) {
                if (form.get("expireDate").isEmpty()) share.remove("expiration"); else share.put("expiration", form.get("expireDate") + " 00:00:00");
            }
            if (form.containsKey("password")) share.put("password", form.get("password"));
            ocsSend(x, 200, method.equals("DELETE") ? "[]" : json(share));
        } else if (path.endsWith("/notifications") && method.equals("GET")) {
            Path file = root.resolve(user + ".notifications");
            List<String> lines = Files.exists(file) ? Files.readAllLines(file).stream().filter(l -> l.contains("|")).toList() : List.of();
            // A line gets its id the first time it is read, so a line appended later gets a higher id.
            for (String line : lines.subList(Math.min(notificationLines.getOrDefault(user, 0), lines.size()), lines.size())) notifications.add(Map.of("notification_id", nextId++,
                "app", "files", "user", user, "subject", line.substring(0, line.indexOf('|')), "message", line.substring(line.indexOf('|') + 1)));
            notificationLines.merge(user, lines.size(), Math::max);
            List<Map<String, Object>> list = new ArrayList<>(notifications);
            Collections.reverse(list);
            ocsSend(x, 200, list.stream().filter(n -> n.get("user").equals(user)).map(NextcloudStandIn::json).collect(Collectors.joining(",", "[", "]")));
        } else if (path.contains("/admin_notifications/") && method.equals("POST")) {
            // Any signed-in user may post here, and the target user is not checked; Nextcloud lets
            // only admins post admin notifications.
            notifications.add(new LinkedHashMap<>(Map.of("notification_id", nextId++, "app", "admin_notifications", "user", path.substring(path.lastIndexOf('/') + 1),
                "subject", form.getOrDefault("shortMessage", ""), "message", form.getOrDefault("longMessage", ""))));
            ocsSend(x, 200, "[]");
        } else ocsSend(x, 404, "[]");
    }

    static String sharee(String name, int type) {
        return "{\"label\":\"" + name + "\",\"value\":{\"shareType\":" + type + ",\"shareWith\":\"" + name + "\"}}";
    }

    /** A share's expiry is absent, empty (no expiry) or a YYYY-MM-DD date. */
    static boolean dateOrEmpty(String date) {
        return date == null || date.isEmpty() || date.matches("\\d{4}-\\d{2}-\\d{2}");
    }

    static String json(Map<String, Object> map) {
        return map.entrySet().stream().map(e -> "\"" + e.getKey() + "\":" + (e.getValue() instanceof String s
            ? "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"" : e.getValue())).collect(Collectors.joining(",", "{", "}"));
    }

    static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        if (text != null) for (String pair : text.split("&")) if (!pair.isEmpty()) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    void ocsSend(HttpExchange x, int status, String data) throws IOException {
        send(x, status, "application/json", "{\"ocs\":{\"meta\":{\"status\":\"" + (status == 200 ? "ok" : "failure") + "\",\"statuscode\":" + status + "},\"data\":" + data + "}}");
    }

    void send(HttpExchange x, int status, String type, String text) throws IOException {
        sendBytes(x, status, type, text == null ? null : text.getBytes(StandardCharsets.UTF_8));
    }

    void sendBytes(HttpExchange x, int status, String type, byte[] bytes) throws IOException {
        if (type != null) x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, bytes == null || bytes.length == 0 ? -1 : bytes.length);
        if (bytes != null && bytes.length > 0) x.getResponseBody().write(bytes);
    }
}
