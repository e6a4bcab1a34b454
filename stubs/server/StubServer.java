/*
 * Stand-in for the app's backend server (and for the collector of its data-collection SDK): a small
 * in-memory HTTP/1.1 server written from the app's own client code. Not the real service.
 * It is a plain ServerSocket rather than com.sun.net.httpserver because that server always writes
 * "Content-length", while the app's download check matches "Content-Length" case-sensitively.
 *
 * The collector answers over HTTPS too (the app's config fetch opens an HTTPS connection), on a second port with a
 * self-signed certificate for 127.0.0.1 (and localhost) made at each start, which a client trusts through certificate().
 *
 * Start: java -cp <classes>:gson-2.10.1.jar server.StubServer [port=8085] [dataDir]
 * Point the app at it with -Decard.server=http://127.0.0.1:<port> -Decard.collector=https://127.0.0.1:<tlsPort>.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.BufferedInputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class StubServer {

    /** One HTTP request, its parameters from query, form or multipart body, and its uploads. */
    public static class Req {
        String method, path, body = "", base;
        final Map<String, String> headers = new HashMap<>();
        final Map<String, String> p = new LinkedHashMap<>();
        final Map<String, String> files = new LinkedHashMap<>(); // part name -> served URL

        String get(String k) { String v = p.get(k); return v == null ? "" : v; }
        boolean has(String k) { return p.get(k) != null && !p.get(k).isEmpty(); }
    }

    private static volatile StubServer current;

    final Api api;
    private final ServerSocket socket, tlsSocket;
    private X509Certificate certificate;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });

    private StubServer(int port, File dataDir) throws IOException {
        api = new Api(dataDir);
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        try {
            tlsSocket = selfSigned().getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        for (ServerSocket ss : new ServerSocket[] {socket, tlsSocket}) {
            Thread t = new Thread(() -> acceptLoop(ss), "stub-server-accept");
            t.setDaemon(true);
            t.start();
        }
        current = this;
    }

    /** Starts a server on the loopback address; port 0 picks a free port. dataDir may be null. */
    public static StubServer start(int port, File dataDir) throws IOException {
        return new StubServer(port, dataDir);
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        StubServer s = start(port, args.length > 1 ? new File(args[1]) : null);
        log("listening on http://127.0.0.1:" + s.port() + " and https://127.0.0.1:" + s.tlsPort() + " (set -Decard.server=http://127.0.0.1:"
                + s.port() + " -Decard.collector=https://127.0.0.1:" + s.tlsPort() + ")");
        Thread.currentThread().join();
    }

    public int port() { return socket.getLocalPort(); }

    /** The HTTPS port (the data-collection collector's address). */
    public int tlsPort() { return tlsSocket.getLocalPort(); }

    /** The collector's self-signed certificate, for a client that is to trust it. */
    public X509Certificate certificate() { return certificate; }

    public void stop() throws IOException {
        socket.close();
        tlsSocket.close();
        pool.shutdownNow();
    }

    static void log(String s) {
        System.out.println("[stub-server] " + s);
    }

    // ---- hooks for a test's own calls (no HTTP endpoint reaches these) ----

    /** Gives the account (mobile or clientid) VIP until the given time; capacity <= 0 keeps it. */
    public static void setVip(String who, long untilMillis, int cardCapacity) {
        current.api.setVip(who, untilMillis, cardCapacity);
    }

    /** The last SMS code made for this mobile, or null. */
    public static String lastSmsCode(String mobile) { return current.api.lastSmsCode(mobile); }

    /** Publishes a release that /sysupdate offers to older versions. */
    public static void setRelease(String version, String apkUrl, String message, int force) {
        current.api.setRelease(version, apkUrl, message, force);
    }

    /** Adds a help entry of the given type (1: a FAQ question, 2: a "Getting started" manual) to /faq/question. */
    public static void addFaq(int typeid, String question, String answer) { current.api.addFaq(typeid, question, answer); }

    public static void addProduct(String title, String price, int type, int num) {
        current.api.addProduct(title, price, type, num);
    }

    /** Adds a merchant's card template to /admin/orange/getmembershipcard (cardtype: the card bag's type code; its pictures). */
    public static void addCardTemplate(String description, int cardtype, String rule, byte[] front, byte[] back) {
        String base = "http://127.0.0.1:" + current.port();
        current.api.addCardTemplate(description, cardtype, rule, base + current.api.saveFile(front, "front.png"),
                base + current.api.saveFile(back, "back.png"));
    }

    /** Adds a member account of a merchant (its company id) to the merchants' card cloud. */
    public static void addCloudMember(String companyId, String username, String password) {
        current.api.addCloudMember(companyId, username, password);
    }

    /** Adds a bank to /admin/apistore/orapaybank (customer: its service phone; debit/credit card flags). */
    public static void addBank(String name, String customer, String logo, String debitcard, String creditcard) {
        current.api.addBank(name, customer, logo, debitcard, creditcard);
    }

    /** Queues a push message of the given type for the account, read by /accountbiz/pushmessage; returns its id. */
    public static String pushMessage(String who, int type, String contactJson) {
        return current.api.pushMessage(who, type, contactJson);
    }

    public static List<String> feedback() { return current.api.feedback(); }

    public static int collectedActions() { return current.api.collected; }

    // ---- HTTP ----

    private void acceptLoop(ServerSocket socket) {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                pool.execute(() -> serve(s, socket == tlsSocket));
            } catch (IOException e) {
                if (!socket.isClosed()) log("accept failed: " + e);
            }
        }
    }

    private void serve(Socket s, boolean tls) {
        try (Socket sock = s) {
            InputStream in = new BufferedInputStream(sock.getInputStream());
            OutputStream out = sock.getOutputStream();
            String line = readLine(in);
            if (line == null || line.isEmpty()) return;
            String[] rl = line.split(" ");
            Req r = new Req();
            r.method = rl[0].toUpperCase();
            String target = rl.length > 1 ? rl[1] : "/";
            if (target.startsWith("http")) target = target.substring(target.indexOf('/', target.indexOf("//") + 2));
            for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                int c = h.indexOf(':');
                if (c > 0) r.headers.put(h.substring(0, c).trim().toLowerCase(), h.substring(c + 1).trim());
            }
            if ("100-continue".equalsIgnoreCase(r.headers.get("expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            byte[] body = readBody(in, r.headers);
            r.base = (tls ? "https://" : "http://") + r.headers.getOrDefault("host", "127.0.0.1:" + port());
            int q = target.indexOf('?');
            r.path = URLDecoder.decode(q < 0 ? target : target.substring(0, q), StandardCharsets.UTF_8);
            if (r.path.length() > 1 && r.path.endsWith("/")) r.path = r.path.substring(0, r.path.length() - 1);
            if (q >= 0) parseForm(target.substring(q + 1), r.p);
            String type = r.headers.getOrDefault("content-type", "").toLowerCase();
            if (type.startsWith("multipart/")) {
                Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(r.headers.get("content-type"));
                if (m.find()) parseMultipart(body, m.group(1), r);
            } else if (type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), r.p);
            } else {
                r.body = new String(body, StandardCharsets.UTF_8);
            }
            if (r.method.equals("GET") && r.path.startsWith("/files/")) {
                byte[] data = api.file(r.path);
                if (data == null) send(out, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else send(out, 200, contentType(r.path), data);
                return;
            }
            if (r.method.equals("GET") && r.path.startsWith("/h5/")) {
                String page = api.page(r);
                log(r.method + " " + r.path + " " + masked(r.p) + (page == null ? " -> 404" : " -> page"));
                if (page == null) send(out, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else send(out, 200, "text/html;charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
                return;
            }
            Api.Result res = api.handle(r);
            log(r.method + " " + r.path + " " + masked(r.p) + " -> " + res.json.length() + " bytes"
                    + (res.json.length() < 400 ? " " + res.json : ""));
            send(out, res.httpStatus, "application/json;charset=utf-8", res.json.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            log("request failed: " + e);
        }
    }

    /**
     * A TLS context whose key and self-signed certificate (CN and IP address 127.0.0.1, and the name localhost, which a
     * client that looks the address up checks; a month valid) are made now.
     */
    private SSLContext selfSigned() throws GeneralSecurityException, IOException {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair key = gen.generateKeyPair();
        X500Name name = new X500Name("CN=127.0.0.1");
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 86400000L),
                new Date(now + 30 * 86400000L), name, key.getPublic())
                .addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
                        new GeneralName(GeneralName.iPAddress, "127.0.0.1"), new GeneralName(GeneralName.dNSName, "localhost")}));
        X509Certificate cert;
        try {
            cert = certificate = new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate())));
        } catch (OperatorCreationException e) {
            throw new GeneralSecurityException(e);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        char[] password = "stub".toCharArray();
        store.setKeyEntry("stub", key.getPrivate(), password, new Certificate[] {cert});
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static String masked(Map<String, String> p) {
        Map<String, String> m = new LinkedHashMap<>(p);
        for (String k : new String[] {"passwd", "password", "newpasswd"}) if (m.containsKey(k)) m.put(k, "***");
        String s = m.toString();
        return s.length() > 300 ? s.substring(0, 300) + "...}" : s;
    }

    private static void send(OutputStream out, int code, String type, byte[] data) throws IOException {
        String head = "HTTP/1.1 " + code + (code == 200 ? " OK" : code == 404 ? " Not Found" : " Error") + "\r\n"
                + "Content-Type: " + type + "\r\nContent-Length: " + data.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(data);
        out.flush();
    }

    private static String contentType(String path) {
        String p = path.toLowerCase();
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".zip")) return "application/zip";
        return "application/octet-stream";
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') if (c != '\r') b.write(c);
        return c == -1 && b.size() == 0 ? null : b.toString(StandardCharsets.ISO_8859_1);
    }

    private static byte[] readBody(InputStream in, Map<String, String> h) throws IOException {
        if ("chunked".equalsIgnoreCase(h.get("transfer-encoding"))) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) {
                b.write(in.readNBytes(n));
            }
            for (String t = readLine(in); t != null && !t.isEmpty(); t = readLine(in)) { /* trailers */ }
            return b.toByteArray();
        }
        String len = h.get("content-length");
        return len == null ? new byte[0] : in.readNBytes(Integer.parseInt(len.trim()));
    }

    static void parseForm(String s, Map<String, String> into) {
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int e = kv.indexOf('=');
            String k = URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), StandardCharsets.UTF_8);
            into.put(k, e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
        }
    }

    private void parseMultipart(byte[] b, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(b, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 >= b.length || (b[start] == '-' && b[start + 1] == '-')) break;
            start += 2;
            int next = indexOf(b, delim, start);
            int hdrEnd = indexOf(b, crlf2, start);
            if (next < 0 || hdrEnd < 0 || hdrEnd > next) break;
            String hdrs = new String(b, start, hdrEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(b, hdrEnd + 4, Math.max(hdrEnd + 4, next - 2));
            String name = attr(hdrs, "name"), filename = attr(hdrs, "filename");
            if (name != null) {
                if (filename != null) {
                    String url = r.base + api.saveFile(data, filename);
                    r.files.put(r.files.containsKey(name) ? name + "#" + r.files.size() : name, url); // several files under one name (resource[]) are all kept
                    r.p.put(name, url);
                } else {
                    r.p.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String attr(String headers, String name) {
        Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + name + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] a, byte[] k, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - k.length; i++) {
            for (int j = 0; j < k.length; j++) if (a[i + j] != k[j]) continue outer;
            return i;
        }
        return -1;
    }
}
