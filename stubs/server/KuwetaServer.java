// Stands in for the litter-box app's cloud server, the box's set-up endpoint (/urzadzenie/) and the
// command socket, which can't be had. For by-hand runs: java stubs/server/KuwetaServer.java
// [httpPort socketPort]; tests start it inside the test JVM (new KuwetaServer().start(h, s), stop()).
// Plain JDK only; all state is in memory and every answer is computed from it and the request.

import com.sun.net.httpserver.*;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.io.*;
import java.net.*;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public class KuwetaServer {

    static final String API_VERSION = "1.0";
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    static class Account {
        String id, imie, nazwisko, email, haslo;
        Account(String... f) { id = f[0]; imie = f[1]; nazwisko = f[2]; email = f[3]; haslo = f[4]; }
    }

    static class Box {
        String id, serial, nazwa, owner; // owner: account id, null = nobody
        int status, zwirek;              // status 1 online, 0 offline; zwirek: litter spinner position
        String dosypanie = "5", czyste = "3";
        LocalDateTime lastCommand, lastCleaning, lastCatDetected; // null = never
        Box(String id, String serial, String nazwa, int status, String owner) {
            this.id = id; this.serial = serial; this.nazwa = nazwa; this.status = status; this.owner = owner;
        }
    }

    record Answer(int code, String body) {}

    /** A piece of JSON text, inserted into other JSON as it is. */
    record Raw(String json) { public String toString() { return json; } }

    private final Map<String, Account> accounts = new LinkedHashMap<>(); // by id
    private final Map<String, Box> boxes = new LinkedHashMap<>();        // by id, in id order
    private final Map<String, String> tokens = new HashMap<>();          // access token -> account id
    private final SecureRandom random = new SecureRandom();
    private final String apiKey = randomString(32), sysKey = randomString(16);
    private int nextAccountId = 2;
    private String wifiSsid, wifiPassword; // last set-up; ssid null = never set up
    private int statusReads;               // status reads since the last set-up

    private HttpServer http;
    private ServerSocket socketServer;
    private final List<Socket> clients = new ArrayList<>();
    private int httpPort, socketPort;

    public KuwetaServer() {
        accounts.put("1", new Account("1", "Jan", "Kowalski", "jan@example.com", "kot1234"));
        for (Box b : List.of(new Box("1", "SK0000000001", "Lazienka", 1, "1"),
                new Box("2", "SK0000000002", "Balkon", 0, "1"),
                new Box("3", "SK0000000003", "", 1, null), new Box("4", "SK0000000004", "", 1, null)))
            boxes.put(b.id, b);
    }

    public static void main(String[] args) throws Exception {
        int h = args.length > 0 ? Integer.parseInt(args[0]) : 8180;
        int s = args.length > 1 ? Integer.parseInt(args[1]) : 8181;
        new KuwetaServer().start(h, s);
        System.out.println("KuwetaServer: HTTP http://127.0.0.1:" + h + "/ , socket 127.0.0.1:" + s);
        Thread.currentThread().join(); // the server threads are daemons: keep the JVM up
    }

    public void start(int httpPort, int socketPort) throws IOException {
        InetAddress lo = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
        http.createContext("/", this::serve);
        http.setExecutor(r -> daemon(r, "kuweta-http").start()); // a thread per request
        socketServer = new ServerSocket();
        socketServer.setReuseAddress(true);
        socketServer.bind(new InetSocketAddress(lo, socketPort));
        this.httpPort = http.getAddress().getPort(); // the real ports, also when 0 was asked for
        this.socketPort = socketServer.getLocalPort();
        // Threads inherit daemon-ness, so the dispatcher is started from a daemon thread.
        Thread starter = daemon(http::start, "kuweta-http-start");
        starter.start();
        try { starter.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        daemon(this::acceptLoop, "kuweta-socket").start();
    }

    public void stop() {
        if (http != null) http.stop(0);
        try { if (socketServer != null) socketServer.close(); } catch (IOException ignored) { }
        synchronized (clients) {
            for (Socket c : clients) try { c.close(); } catch (IOException ignored) { }
            clients.clear();
        }
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true); // never keeps a test JVM alive
        return t;
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        Answer a;
        try {
            String name = ex.getRequestURI().getPath().substring(1); // the method is not checked
            Map<String, String> p = parseForm(new String(ex.getRequestBody().readAllBytes(), UTF_8));
            a = answer(name, p, ex.getRequestHeaders().getFirst("Authorization"));
        } catch (Exception e) {
            a = fail(500, "Blad serwera: " + e);
        }
        byte[] out = a.body().getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(a.code(), out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> p = new HashMap<>() { // a missing param reads as empty
            public String get(Object k) { return getOrDefault(k, ""); }
        };
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (!pair.isEmpty()) p.put(URLDecoder.decode(kv[0], UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], UTF_8));
        }
        return p;
    }

    /** 200 with {"status":true or false, then the given keys and values}. */
    private static Answer ok(Object... kv) { return reply(true, kv); }

    private static Answer no(Object... kv) { return reply(false, kv); }

    private static Answer reply(boolean status, Object[] kv) {
        String rest = obj(kv).json().substring(1); // drop the '{'
        return new Answer(200, "{\"status\":" + status + (kv.length > 0 ? "," : "") + rest);
    }

    private static Answer fail(int code, String mess) { return new Answer(code, obj("status", false, "mess", mess).json()); }

    private synchronized Answer answer(String name, Map<String, String> p, String auth) throws Exception {
        switch (name) {
            case "api-auth": return apiAuth(p.get("api-ver"), p.get("s"));
            case "login": return login(p.get("login"), p.get("haslo"));
            case "register": return register(p);
            case "restorePassword": return restorePassword(p.get("email"));
            case "urzadzenie/setup":
                wifiSsid = p.get("wifi_ssid");
                wifiPassword = p.get("wifi_password");
                statusReads = 0;
                return ok();
            case "urzadzenie/status": return new Answer(200, obj("status", deviceStatus()).json());
            case "getAllKuwetyUsera": case "addNewKuweta": case "accountChangeData": case "changePassword":
            case "getKuwetaKomunikaty": case "getKuwetaSettings": case "getKuwetaSettingsSave":
                break;
            default: return fail(404, "Nie ma takiej metody.");
        }
        // Everything below needs "Authorization: Bearer <token>".
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
        Account me = token == null ? null : accounts.get(tokens.get(token));
        if (me == null) return fail(401, "Brak autoryzacji.");

        switch (name) {
            case "getAllKuwetyUsera": {
                StringJoiner list = new StringJoiner(",", "[", "]");
                for (Box b : boxes.values())
                    if (me.id.equals(b.owner))
                        list.add(obj("id", b.id, "serialID", b.serial, "status", b.status, "nazwa", b.nazwa).json());
                return ok("kuwety", new Raw(list.toString()));
            }
            case "addNewKuweta": {
                if (!me.id.equals(p.get("userID")))
                    return no("kod", 1, "message", "To nie jest Twoje konto.");
                Box b = boxBySerial(p.get("ksid"));
                if (b == null) return no("kod", 2, "message", "Nie ma kuwety o tym numerze.");
                if (b.owner != null) return no("kod", 3, "message", "Ta kuweta ma juz wlasciciela.");
                b.owner = me.id;
                return ok();
            }
            case "accountChangeData": {
                String imie = p.get("imie").trim(), nazwisko = p.get("nazwisko").trim();
                if (imie.length() <= 2 || nazwisko.length() <= 2)
                    return no("mess", "Imie i nazwisko: ponad 2 znaki.");
                me.imie = imie; me.nazwisko = nazwisko;
                return ok("user_data", userData(me));
            }
            case "changePassword": {
                if (!me.haslo.equals(p.get("aktualne_haslo"))) return no("kod", 2, "mess", "Zle aktualne haslo.");
                if (p.get("nowe_haslo").isEmpty()) return no("kod", 3, "mess", "Nowe haslo jest puste.");
                me.haslo = p.get("nowe_haslo");
                return ok();
            }
        }
        // The three box screens: the box must be the caller's.
        Box b = boxes.get(p.get("kid"));
        if (b == null || !me.id.equals(b.owner)) return no();
        switch (name) {
            case "getKuwetaKomunikaty":
                return ok("komunikaty", obj("ostatnie_polaczenie", time(b.lastCommand),
                        "ostatnie_czyszczenie", time(b.lastCleaning), "ostatnie_wykrycie_kota", time(b.lastCatDetected)));
            case "getKuwetaSettings":
                return ok("settings", obj("ustawienia_zwirek", b.zwirek,
                        "ustawienia_zwirek_dosypanie", b.dosypanie, "liczba_czystych_pojemnikow", b.czyste));
            default: { // getKuwetaSettingsSave
                String uz = p.get("uz").trim();
                if (!uz.matches("\\d{1,6}")) return no("mess", "Niepoprawne ustawienie zwirku.");
                b.zwirek = Integer.parseInt(uz);
                b.dosypanie = p.get("uzd"); b.czyste = p.get("lcp"); b.nazwa = p.get("nazwa");
                return ok();
            }
        }
    }

    private Answer apiAuth(String version, String s) throws Exception {
        if (!API_VERSION.equals(version))
            return ok("kod", 5, "m", "Nieobslugiwana wersja aplikacji (" + version + "). Zaktualizuj aplikacje.");
        byte[] key = s.getBytes(UTF_8);
        if (key.length != 16) return no("kod", 0, "m", "Niepoprawny klucz sesji.");
        String config = obj( // the app's settings, read back after decryption
                "api-user-agent", "Kuweta/" + API_VERSION, "api-key", apiKey,
                "api-address", "http://127.0.0.1:" + httpPort + "/urzadzenie/", "sys-address", "127.0.0.1",
                "sys-port", socketPort, "sys-version", API_VERSION, "sys-key", sysKey).json();
        String padded = config + " ".repeat((16 - config.getBytes(UTF_8).length % 16) % 16);
        Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        byte[] enc = c.doFinal(padded.getBytes(UTF_8));
        return ok("kod", 2, "m", Base64.getEncoder().encodeToString(enc));
    }

    private Answer login(String email, String haslo) {
        Account a = accountByEmail(email);
        if (a == null) return no("kod", 3);
        if (!a.haslo.equals(haslo)) return no("kod", 2);
        String token = randomString(32);
        tokens.put(token, a.id);
        return ok("kod", 1, "user_data", userData(a), "accessToken", token, "refreshToken", randomString(32));
    }

    private Answer register(Map<String, String> p) {
        String imie = p.get("imie").trim(), nazwisko = p.get("nazwisko").trim(), email = p.get("email").trim();
        if (imie.isEmpty() || nazwisko.isEmpty() || email.isEmpty() || p.get("haslo").isEmpty())
            return no("mess", "Wszystkie pola sa wymagane.");
        if (accountByEmail(email) != null) return no("mess", "Konto z tym adresem e-mail juz istnieje.");
        Account a = new Account(String.valueOf(nextAccountId++), imie, nazwisko, email, p.get("haslo"));
        accounts.put(a.id, a);
        return ok();
    }

    private Answer restorePassword(String email) {
        Account a = accountByEmail(email);
        if (a == null) return no("mess", "Nie ma konta z tym adresem e-mail.");
        a.haslo = randomString(8);
        System.out.println("[e-mail do " + a.email + "] Twoje nowe haslo: " + a.haslo);
        return ok();
    }

    /** 0 before any set-up, 2 for a bad ssid/password, else 1 (joining) on the first read, then 5. */
    private int deviceStatus() {
        if (wifiSsid == null) return 0;
        if (wifiSsid.isEmpty() || wifiPassword.length() < 8) return 2;
        return statusReads++ == 0 ? 1 : 5;
    }

    // E-mails and serials match ignoring case and surrounding spaces.
    private Account accountByEmail(String e) {
        return accounts.values().stream().filter(a -> a.email.equalsIgnoreCase(e.trim())).findFirst().orElse(null);
    }

    private Box boxBySerial(String s) {
        return boxes.values().stream().filter(b -> b.serial.equalsIgnoreCase(s.trim())).findFirst().orElse(null);
    }

    private static Raw userData(Account a) {
        return obj("id", a.id, "imie", a.imie, "nazwisko", a.nazwisko, "email", a.email);
    }

    private static String time(LocalDateTime t) { return t == null ? "brak" : TIME.format(t); }

    private String randomString(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
        return sb.toString();
    }

    // ---- command socket ----

    private void acceptLoop() {
        try {
            while (true) {
                Socket c = socketServer.accept();
                synchronized (clients) {
                    if (socketServer.isClosed()) c.close(); // stop() came in between
                    clients.add(c);
                }
                daemon(() -> talk(c), "kuweta-client").start();
            }
        } catch (IOException e) { // closed by stop()
        }
    }

    private void talk(Socket c) {
        try (c; BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), UTF_8));
             Writer out = new OutputStreamWriter(c.getOutputStream(), UTF_8)) {
            String accountId = tokenOwner(in.readLine());
            if (accountId == null) send(out, "ab");
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;
                if (accountId == null) { send(out, "ab"); continue; }
                for (String reply : command(accountId, line)) send(out, reply);
            }
        } catch (IOException ignored) { // connection dropped
        } finally {
            synchronized (clients) { clients.remove(c); }
        }
    }

    private synchronized String tokenOwner(String token) { return token == null ? null : tokens.get(token.trim()); }

    /** mp clean, md homing, ms service position, mu renamed; each followed by a serial. */
    private synchronized List<String> command(String accountId, String line) {
        String cmd = line.length() >= 2 ? line.substring(0, 2) : line;
        String serial = line.length() > 2 ? line.substring(2).trim() : "";
        Box b = serial.isEmpty() ? null : boxBySerial(serial);
        if (!List.of("mp", "md", "ms", "mu").contains(cmd) || b == null || !accountId.equals(b.owner))
            return List.of("0" + (serial.isEmpty() ? line : serial));
        if (b.status != 1) return List.of("r0");
        b.lastCommand = LocalDateTime.now();
        if (cmd.equals("mp")) b.lastCleaning = b.lastCommand;
        return List.of("r1", "1" + b.serial);
    }

    private static void send(Writer out, String line) throws IOException {
        out.write(line + "\n");
        out.flush();
    }

    // ---- tiny JSON writer ----

    /** {"k1":v1,"k2":v2,...}: strings quoted, numbers/booleans/null bare, Raw inserted as is. */
    static Raw obj(Object... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            if (i > 0) sb.append(',');
            sb.append(quote((String) kv[i])).append(':').append(value(kv[i + 1]));
        }
        return new Raw(sb.append('}').toString());
    }

    static String value(Object v) {
        if (v == null || v instanceof Number || v instanceof Boolean || v instanceof Raw) return String.valueOf(v);
        return quote(v.toString());
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }
}
