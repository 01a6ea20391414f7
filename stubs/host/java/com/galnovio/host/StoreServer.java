/*
 * Answers the app's store requests from in-memory state: register and login manage accounts,
 * getProducts filters, sorts and pages the catalogue lines, purchase returns a download URL, and
 * file serves the URLs it hands out. Unlike a real store's files, every ring and download body is
 * silent MP3 frames sized from the catalogue's duration field, and every product's icon is the
 * same ICON image.
 */
package com.galnovio.host;

import com.galnovio.aring.util.Crypter;
import com.galnovio.aring.util.Utilities;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Stand-in for the aChannel store server (service.example, pointed at 127.0.0.1 by the hosts
 * file in stubs/host): accounts, sign-in with session keys, the paged catalogue from
 * achannel/catalogue.txt, purchases and the files behind the catalogue's URLs.
 */
public class StoreServer {
    private static final String BASE = "http://service.example";
    public static final byte[] ICON = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEUlEQVR4nGP4cMABjhiI4wAAMWEfASqtsiYAAAAASUVORK5CYII=");

    private final HttpServer server;
    private final List<String[]> catalogue = new ArrayList<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Set<String> emails = new HashSet<>();
    private final Set<String> paid = new HashSet<>();
    private final Set<String> missingFiles = new HashSet<>();
    private final Set<String> cutIcons = new HashSet<>();
    private final Crypter crypter = new Crypter();
    private final SecureRandom random = new SecureRandom();
    private volatile CountDownLatch heldDownloads;

    public StoreServer(int port) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                StoreServer.class.getResourceAsStream("/achannel/catalogue.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.startsWith("#") && !line.isEmpty()) {
                    catalogue.add(line.split("\\|"));
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/product/register", this::register);
        server.createContext("/product/login", this::login);
        server.createContext("/product/getproducts", this::getProducts);
        server.createContext("/product/purchaseproduct", this::purchase);
        server.createContext("/", this::file);
        server.start();
    }

    public void stop() {
        if (heldDownloads != null) {
            releaseDownloads();
        }
        server.stop(0);
    }

    /** Marks a charged product as paid for; only a test's own call does this. */
    public void markPaid(int id) {
        paid.add(String.valueOf(id));
    }

    /** Renames a product in the catalogue; only a test's own call does this. */
    public synchronized void rename(int id, String name) {
        product(String.valueOf(id))[1] = name;
    }

    /**
     * From now until releaseDownloads(), a downloaded file's headers go out at once and its body
     * waits; only a test's own call does this.
     */
    public void holdDownloads() {
        heldDownloads = new CountDownLatch(1);
    }

    public void releaseDownloads() {
        heldDownloads.countDown();
    }

    /** The next download of a product's icon breaks off halfway; only a test's own call does this. */
    public synchronized void cutIcon(int id) {
        cutIcons.add(String.valueOf(id));
    }

    /** Makes the files of a product unavailable, as when the server loses them. */
    public void removeFile(int id) {
        missingFiles.add(String.valueOf(id));
    }

    private static String field(String body, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">").matcher(body);
        return m.find() ? m.group(1) : "";
    }

    private static String body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private synchronized void register(HttpExchange ex) throws IOException {
        String body = body(ex);
        String username = field(body, "username");
        String email = field(body, "email");
        byte[] key = DigestUtils.md5(Utilities.getUTF8Bytes(username));
        for (int i = 0; i < key.length; i += 2) {
            byte t = key[i];
            key[i] = (byte) ~key[i + 1];
            key[i + 1] = (byte) ~t;
        }
        byte[] password = crypter.decrypt(Base64.getDecoder().decode(field(body, "password")), key);
        if (password == null || username.isEmpty()) {
            send(ex, 400, "");
        } else if (emails.contains(email) || passwords.containsKey(username)) {
            send(ex, 412, "");
        } else {
            emails.add(email);
            passwords.put(username, Utilities.getUTF8String(password));
            send(ex, 200, "<result/>");
        }
    }

    private synchronized void login(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String[] credentials = auth == null || !auth.startsWith("Basic ") ? null
                : new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        if (credentials == null || credentials.length != 2 || !credentials[1].equals(passwords.get(credentials[0]))) {
            ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"aChannel\"");
            send(ex, 401, "");
            return;
        }
        byte[] sessionKey = new byte[16];
        random.nextBytes(sessionKey);
        byte[] key = DigestUtils.md5(DigestUtils.md5(credentials[0] + ":" + credentials[1]));
        ex.getResponseHeaders().add("X-SessionId", UUID.randomUUID().toString());
        ex.getResponseHeaders().add("X-SessionKey", Base64.getEncoder().encodeToString(crypter.encrypt(sessionKey, key)));
        send(ex, 200, "");
    }

    private static String attr(String value) {
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private void getProducts(HttpExchange ex) throws IOException {
        String body = body(ex);
        String type = field(body, "type");
        int size = Integer.parseInt(field(body, "size"));
        int start = Integer.parseInt(field(body, "start_position"));
        List<String[]> found = new ArrayList<>();
        for (String[] p : catalogue) {
            if (type.equals("hot") ? p[7].equals("1") : p[3].startsWith(type + "#")) {
                found.add(p);
            }
        }
        Comparator<String[]> order;
        switch (field(body, "order_by")) {
            case "name": order = Comparator.comparing(p -> p[1]); break;
            case "price": order = Comparator.comparingInt(p -> Integer.parseInt(p[5])); break;
            case "download": order = Comparator.comparingInt(p -> -Integer.parseInt(p[2])); break;
            default: order = Comparator.comparingInt(p -> -Integer.parseInt(p[0])); break;
        }
        found.sort(order);
        int end = Math.min(found.size(), start + size);
        StringBuilder xml = new StringBuilder("<result><products remote_version=\"1\" end_position=\"")
                .append(end - 1).append("\" total_size=\"").append(found.size()).append("\">");
        for (String[] p : found.subList(Math.min(start, end), end)) {
            xml.append("<product id=\"").append(p[0]).append("\" name=\"").append(attr(p[1]))
                    .append("\" download=\"").append(p[2]).append("\" category=\"").append(p[3])
                    .append("\" categroy_id=\"").append(p[4]).append("\" price=\"").append(p[5])
                    .append("\" pay_category=\"").append(p[6]).append("\" recommend_id=\"").append(p[7])
                    .append("\" format=\"").append(p[8]).append("\" duration=\"").append(p[9])
                    .append("\" artist=\"").append(attr(p[10])).append("\" album=\"").append(attr(p[11]))
                    .append("\" year=\"").append(p[12]).append("\" filepath=\"").append(BASE)
                    .append("/files/ring/").append(p[0]).append(".mp3\" icon_url=\"").append(BASE)
                    .append("/files/icon/").append(p[0]).append(".png\"/>");
        }
        send(ex, 200, xml.append("</products></result>").toString());
    }

    private String[] product(String id) {
        for (String[] p : catalogue) {
            if (p[0].equals(id)) {
                return p;
            }
        }
        return null;
    }

    private synchronized void purchase(HttpExchange ex) throws IOException {
        String[] p = product(field(body(ex), "pid"));
        if (p == null) {
            send(ex, 404, "");
        } else if (!p[6].equals("1") && !paid.contains(p[0])) {
            send(ex, 402, "");
        } else {
            send(ex, 200, "<result><download_info url=\"" + BASE + "/files/download/" + attr(p[1])
                    + ".mp3?id=" + p[0] + "\"/></result>");
        }
    }

    /** /files/ring/{id}.mp3, /files/icon/{id}.png and /files/download/{name}.mp3?id={id} */
    private synchronized void file(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getQuery();
        String id = query != null && query.startsWith("id=") ? query.substring(3)
                : path.substring(path.lastIndexOf('/') + 1).replaceAll("\\..*", "");
        String[] p = product(id);
        if (p == null || missingFiles.contains(id)) {
            send(ex, 404, "");
        } else if (path.startsWith("/files/icon/") && cutIcons.remove(id)) {
            // The headers promise the whole icon; the connection closes after half of it.
            ex.sendResponseHeaders(200, ICON.length);
            ex.getResponseBody().write(ICON, 0, ICON.length / 2);
            ex.getResponseBody().flush();
            ex.close();
        } else if (path.startsWith("/files/icon/")) {
            send(ex, 200, ICON);
        } else {
            // One second is about 38 frames of 26.1 ms.
            byte[] ring = Device.mp3(Integer.parseInt(p[9]) * 38);
            CountDownLatch hold = heldDownloads;
            if (hold == null || !path.startsWith("/files/download/")) {
                send(ex, 200, ring);
                return;
            }
            ex.sendResponseHeaders(200, ring.length);
            try (OutputStream out = ex.getResponseBody()) {
                hold.await();
                out.write(ring);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
