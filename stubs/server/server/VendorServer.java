// Stand-in for the vendor's API server (the mm* methods the app calls, and download.aspx of its
// stats server), for tests and the local start. Its TCP session endpoint stands in for the
// remote-configuration server. Written from the app's callers; not the vendor's code.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VendorServer {
    private static final String STRING_OPEN = "<string xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\">";
    private static final long DAY = 86400000L;
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    private static class Service { int id, dayQuan, quan, price; String name, info; }
    private static class Account { String email, passHash, accountNo, code, tempPass; boolean activated; }
    private static class Payment { int id, quanProvided; long datePaid; String email; Service service; }
    private static class Request { int id, paymentId; long created, requiredTime; String email, subject, body, phone, personName, state; }
    private static class Config { int requestId, deviceType; long date; String email; final ByteArrayOutputStream data = new ByteArrayOutputStream(); }

    private final Map<Integer, Service> services = new LinkedHashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final List<Payment> payments = new ArrayList<>();
    private final List<Request> requests = new ArrayList<>();
    private final List<Config> configs = new ArrayList<>();
    private final Map<String, Integer> calls = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int firmwareVersion = 1, oldBoardFirmwareVersion = 1;

    private HttpServer http;
    private ExecutorService pool;
    // Port p serves Magnum30 devices, p + 1 Old-protocol ones (the app adds one for those).
    private ServerSocket[] sessionSockets;
    private Socket session;
    private ByteArrayOutputStream received = new ByteArrayOutputStream();
    private Config pendingConfig;

    /** Starts the HTTP server and the TCP session endpoint on free ports of 127.0.0.1. */
    public synchronized void start() throws IOException {
        try (InputStream in = VendorServer.class.getResourceAsStream("services.txt")) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                String[] f = line.trim().split("\\|");
                if (line.startsWith("#") || f.length < 6) continue;
                Service s = new Service();
                s.id = Integer.parseInt(f[0]); s.name = f[1]; s.dayQuan = Integer.parseInt(f[2]);
                s.quan = Integer.parseInt(f[3]); s.price = Integer.parseInt(f[4]); s.info = f[5];
                services.put(s.id, s);
            }
        }
        for (int i = 0; i < 20 && sessionSockets == null; i++) {
            ServerSocket first = new ServerSocket(0, 1, LOOPBACK);
            try {
                sessionSockets = new ServerSocket[]{first, new ServerSocket(first.getLocalPort() + 1, 1, LOOPBACK)};
            } catch (IOException | IllegalArgumentException e) {
                first.close();
            }
        }
        if (sessionSockets == null) throw new IOException("no free port pair for the session endpoint");
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; });
        for (ServerSocket socket : sessionSockets) pool.execute(() -> acceptLoop(socket));
        http = HttpServer.create(new InetSocketAddress(LOOPBACK, 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** Stops the HTTP server and closes the session endpoint. */
    public void stop() {
        if (http != null) http.stop(0);
        synchronized (this) { sessionClose(); }
        for (ServerSocket socket : sessionSockets) {
            try { socket.close(); } catch (IOException ignored) { }
        }
        pool.shutdownNow();
    }

    /** Root of the stand-in, "http://127.0.0.1:<port>/": the value for both AppState.serverUrl and statsUrl. */
    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

    /** The port mmGetSession answers (a Magnum30 device connects there, an Old-protocol one to the next port). */
    public int sessionPort() { return sessionSockets[0].getLocalPort(); }

    /** Adds an account with a plain password (stored hashed), activated or waiting for its code. */
    public synchronized void addAccount(String email, String password, String accountNo, boolean activated) {
        Account a = new Account();
        a.email = email; a.passHash = sha256(password); a.accountNo = accountNo; a.activated = activated;
        if (!activated) a.code = newCode();
        accounts.put(email, a);
    }

    /** A new valid token for a known account, as a login would give. */
    public synchronized String issueToken(String email) { return newToken(account(email).email); }

    /** The activation code kept for the account (null once activated). */
    public synchronized String activationCode(String email) { return account(email).code; }

    /** The plain temporary password set by the last mmRestorePass (null if none). */
    public synchronized String temporaryPassword(String email) { return account(email).tempPass; }

    /** A new unpaid payment of a catalogue service (as mmNewPayment makes); returns its id. */
    public synchronized int addPayment(String email, int serviceId) {
        return newPayment(account(email).email, services.get(serviceId)).id;
    }

    /** Marks a payment paid now (the only way a payment gets paid). */
    public synchronized void markPaid(int paymentId) {
        for (Payment p : payments) if (p.id == paymentId) p.datePaid = System.currentTimeMillis();
    }

    /** A new request ("Открыта") charged as mmNewRequest does; returns its id, throws IllegalStateException when nothing is left to charge. */
    public synchronized int addRequest(String email, String subject) {
        Request r = newRequest(account(email).email, subject, "", "", "", System.currentTimeMillis());
        if (r == null) throw new IllegalStateException("no paid payment with quantity left");
        return r.id;
    }

    /** Sets a request's state, e.g. "В работе" or "Закрыта". */
    public synchronized void setRequestState(int requestId, String state) {
        for (Request r : requests) if (r.id == requestId) r.state = state;
    }

    /** Sets the firmware versions info.xml offers for the current board and the MagnumMobileOldBoard (both 1 at start). */
    public synchronized void setFirmwareVersions(int version, int oldBoardVersion) {
        firmwareVersion = version;
        oldBoardFirmwareVersion = oldBoardVersion;
    }

    /** How many times a method (e.g. "mmRepeatCode", "download.aspx") was requested. */
    public synchronized int calls(String method) { return calls.getOrDefault(method, 0); }

    /** Waits up to timeoutMillis for a client connected to the session endpoint; true if one is. */
    public synchronized boolean awaitSession(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (session == null && System.currentTimeMillis() < end) wait(Math.max(1, end - System.currentTimeMillis()));
        return session != null;
    }

    /** Sends bytes to the connected session client (waits up to 5 s for one). */
    public synchronized void sessionSend(byte[] data) throws IOException, InterruptedException {
        if (!awaitSession(5000)) throw new IllegalStateException("no session client connected");
        OutputStream out = session.getOutputStream();
        out.write(data);
        out.flush();
    }

    /** Waits up to timeoutMillis until the current session received at least atLeast bytes; returns all it received. */
    public synchronized byte[] sessionReceived(int atLeast, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (received.size() < atLeast && System.currentTimeMillis() < end) wait(Math.max(1, end - System.currentTimeMillis()));
        return received.toByteArray();
    }

    /** Closes the current session connection, as the remote-configuration server ends a session. */
    public synchronized void sessionClose() {
        if (session != null) {
            try { session.close(); } catch (IOException ignored) { }
            session = null;
        }
    }

    private void acceptLoop(ServerSocket server) {
        try {
            while (true) {
                Socket client = server.accept();
                ByteArrayOutputStream buffer;
                synchronized (this) {
                    sessionClose();
                    session = client;
                    received = pendingConfig != null ? pendingConfig.data : new ByteArrayOutputStream();
                    pendingConfig = null;
                    buffer = received;
                    notifyAll();
                }
                try {
                    InputStream in = client.getInputStream();
                    byte[] chunk = new byte[256];
                    for (int n; (n = in.read(chunk)) != -1; ) {
                        synchronized (this) { buffer.write(chunk, 0, n); notifyAll(); }
                    }
                } catch (IOException ignored) { }
                synchronized (this) {
                    if (session == client) sessionClose();
                    notifyAll();
                }
            }
        } catch (IOException ignored) { }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> q = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        int status = 200;
        String type = "text/xml; charset=utf-8";
        byte[] body;
        synchronized (this) {
            calls.merge(method, 1, Integer::sum);
            try {
                if (method.equals("download.aspx") && !"info.xml".equals(q.get("name"))) {
                    body = firmware(q.get("name"));
                    if (body == null) { status = 404; body = msg("Error: Файл не найден").getBytes(StandardCharsets.UTF_8); }
                    else type = "application/zip";
                } else {
                    if (method.equals("pay")) type = "text/html; charset=utf-8";
                    body = answer(method, q).getBytes(StandardCharsets.UTF_8);
                }
            } catch (RuntimeException e) {
                body = msg("Error: Неверные параметры запроса").getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    private String answer(String method, Map<String, String> q) throws IOException {
        long now = System.currentTimeMillis();
        Account a;
        switch (method) {
            case "download.aspx":
                return "<?xml version=\"1.0\" encoding=\"utf-8\"?><ArrayOfMagnumMobleItem>"
                        + "<MagnumMobleItem><Type>MagnumMobile</Type><File>" + firmwareFile(false) + "</File><Version>" + firmwareVersion + "</Version></MagnumMobleItem>"
                        + "<MagnumMobleItem><Type>MagnumMobileOldBoard</Type><File>" + firmwareFile(true) + "</File><Version>" + oldBoardFirmwareVersion + "</Version></MagnumMobleItem>"
                        + "</ArrayOfMagnumMobleItem>";
            case "pay":
                for (Payment p : payments) if (String.valueOf(p.id).equals(q.get("id")))
                    return "<html><body>Оплата №" + p.id + ": " + esc(p.service.name) + ", " + p.service.price + " руб. "
                            + (p.datePaid > 0 ? "Оплачено" : "Ожидает оплаты") + "</body></html>";
                return "<html><body>Платёж не найден</body></html>";
            case "mmRegistration":
                if (accounts.containsKey(q.get("email"))) return msg("Error: Пользователь с такой почтой уже зарегистрирован");
                a = new Account();
                a.email = q.get("email"); a.passHash = q.get("passEnc"); a.accountNo = q.getOrDefault("accountNo", ""); a.code = newCode();
                accounts.put(a.email, a);
                return msg("OK: Код активации отправлен на " + a.email);
            case "mmActivation":
                a = accounts.get(q.get("email"));
                if (a == null) return msg("Error: Пользователь не найден");
                if (a.code == null || !a.code.equals(q.get("code"))) return msg("Error: Неверный код активации");
                a.activated = true;
                a.code = null;
                return msg("Token: " + newToken(a.email));
            case "mmRepeatCode":
                a = accounts.get(q.get("email"));
                if (a == null) return msg("Error: Пользователь не найден");
                if (a.activated) return msg("Error: Пользователь уже активирован");
                a.code = newCode();
                return msg("OK: Новый код отправлен на " + a.email);
            case "mmGetToken":
                a = accounts.get(q.get("login"));
                if (a == null || !a.passHash.equals(q.get("passEnc"))) return msg("Error: Неверный логин или пароль");
                if (!a.activated) return msg("NoActivate: Пользователь не активирован");
                return msg((a.tempPass != null ? "TokenNewPass: " : "Token: ") + newToken(a.email));
            case "mmRestorePass":
                a = accounts.get(q.get("email"));
                if (a == null) return msg("Error: Пользователь не найден");
                a.tempPass = Integer.toHexString(0x10000000 + random.nextInt(0x70000000));
                a.passHash = sha256(a.tempPass);
                return msg("OK: Временный пароль отправлен на " + a.email);
        }
        List<String> tokenMethods = List.of("mmCheckToken", "mmGetUserInfo", "mmGetPaymentsTotal", "mmGetPayments", "mmGetPaymentRequests",
                "mmGetServiceItems", "mmGetOfferFile", "mmNewPayment", "mmGetRequests", "mmNewRequest", "mmGetSession", "mmGetConfigFiles");
        if (!tokenMethods.contains(method)) return msg("Error: Неизвестный метод " + method);
        String email = tokens.get(q.get("token"));
        if (email == null) return msg("Error: Токен не найден");
        StringBuilder sb = new StringBuilder();
        switch (method) {
            case "mmCheckToken":
                return msg("OK: Токен действителен");
            case "mmGetUserInfo":
                a = accounts.get(email);
                return "<UserInfo><Login>" + esc(a.email) + "</Login><Email>" + esc(a.email) + "</Email><AccountNo>" + esc(a.accountNo) + "</AccountNo></UserInfo>";
            case "mmGetPaymentsTotal": {
                int days = 0, quan = 0;
                long dayExpiry = 0, quanExpiry = 0;
                for (Payment p : payments) if (p.email.equals(email) && active(p, now)) {
                    days += daysLeft(p, now);
                    quan += quanLeft(p, now);
                    if (p.service.dayQuan > 0) dayExpiry = Math.max(dayExpiry, expiry(p));
                    else if (quanLeft(p, now) > 0) quanExpiry = Math.max(quanExpiry, expiry(p));
                }
                long expiry = dayExpiry > 0 ? dayExpiry : quanExpiry;
                return "<PaymentsTotal><AvalibleDayQuan>" + days + "</AvalibleDayQuan><AvalibleQuan>" + quan + "</AvalibleQuan><QuanExpiredDateStr>"
                        + (expiry > 0 ? date(expiry, "dd.MM.yyyy") : "") + "</QuanExpiredDateStr></PaymentsTotal>";
            }
            case "mmGetPayments":
                for (Payment p : payments) {
                    if (!p.email.equals(email) || p.datePaid == 0) continue;
                    if ("1".equals(q.get("onlyactive")) && daysLeft(p, now) + quanLeft(p, now) == 0) continue;
                    sb.append("<Payment><ID>").append(p.id).append("</ID><ServiceID>").append(p.service.id)
                            .append("</ServiceID><Name>").append(esc(p.service.name)).append("</Name><Info>").append(esc(p.service.info))
                            .append("</Info><PriceRUR>").append(p.service.price).append("</PriceRUR><FullDayQuan>").append(p.service.dayQuan)
                            .append("</FullDayQuan><FullQuan>").append(p.service.quan).append("</FullQuan><QuanProvided>").append(p.quanProvided)
                            .append("</QuanProvided><AvalibleDayQuan>").append(daysLeft(p, now)).append("</AvalibleDayQuan><AvalibleQuan>")
                            .append(quanLeft(p, now)).append("</AvalibleQuan><DatePayment>").append(p.datePaid).append("</DatePayment><DatePaymentStr>")
                            .append(date(p.datePaid, "dd.MM.yyyy HH:mm")).append("</DatePaymentStr><QuanExpiredDate>").append(expiry(p))
                            .append("</QuanExpiredDate><QuanExpiredDateStr>").append(date(expiry(p), "dd.MM.yyyy")).append("</QuanExpiredDateStr></Payment>");
                }
                return list("Payment", sb);
            case "mmGetPaymentRequests": {
                int paymentId = Integer.parseInt(q.get("paymentID"));
                boolean own = false;
                for (Payment p : payments) own |= p.id == paymentId && p.email.equals(email);
                if (!own) return msg("Error: Платёж не найден");
                for (Request r : requests) if (r.paymentId == paymentId) appendRequest(sb, r);
                return list("Request", sb);
            }
            case "mmGetServiceItems":
                for (Service s : services.values())
                    sb.append("<ServiceItem><ID>").append(s.id).append("</ID><Name>").append(esc(s.name)).append("</Name><Info>").append(esc(s.info))
                            .append("</Info><PriceRUR>").append(s.price).append("</PriceRUR><FullDayQuan>").append(s.dayQuan)
                            .append("</FullDayQuan><FullQuan>").append(s.quan).append("</FullQuan></ServiceItem>");
                return "<ArrayOfServiceItem>" + sb + "</ArrayOfServiceItem>";
            case "mmGetOfferFile":
                sb.append("<html><h3>Договор-оферта</h3><p>Исполнитель оказывает услуги удалённой настройки противокражных систем ")
                        .append("по заявкам Заказчика. Услуга считается приобретённой после оплаты.</p><ul>");
                for (Service s : services.values()) sb.append("<li>").append(esc(s.name)).append(": ").append(s.price).append(" руб.</li>");
                return msg(sb.append("</ul></html>").toString());
            case "mmNewPayment": {
                Service s = services.get(Integer.parseInt(q.get("serviceID")));
                if (s == null) return msg("Error: Услуга не найдена");
                Payment p = newPayment(email, s);
                return "<NewPayment><ID>" + p.id + "</ID><URL>" + url() + "pay?id=" + p.id + "</URL></NewPayment>";
            }
            case "mmGetRequests":
                for (int i = requests.size() - 1; i >= 0; i--) if (requests.get(i).email.equals(email)) appendRequest(sb, requests.get(i));
                return list("Request", sb);
            case "mmNewRequest": {
                String time = q.get("RequiredTime");
                Request r = newRequest(email, q.getOrDefault("subject", ""), q.getOrDefault("body", ""), q.getOrDefault("phone", ""),
                        q.getOrDefault("personName", ""), time == null ? 0 : Long.parseLong(time));
                if (r == null) return msg("Error: Нет доступных настроек, приобретите пакет услуг");
                return msg("OK: Заявка №" + r.id + " принята");
            }
            case "mmGetSession":
                for (Request r : requests) if (String.valueOf(r.id).equals(q.get("requestID")) && r.email.equals(email)) {
                    if (!r.state.contains("В работе")) return msg("Error: Заявка не в работе");
                    Config c = new Config();
                    c.requestId = r.id; c.deviceType = Integer.parseInt(q.get("deviceType")); c.date = now; c.email = email;
                    configs.add(c);
                    pendingConfig = c;
                    return "<Session><Host>127.0.0.1</Host><Port>" + sessionPort() + "</Port></Session>";
                }
                return msg("Error: Заявка не найдена");
            default: // mmGetConfigFiles: one file per session opened for this device type, holding what the endpoint received
                for (Config c : configs) if (c.email.equals(email) && String.valueOf(c.deviceType).equals(q.get("deviceType")))
                    sb.append("<ConfigFile><RequestID>").append(c.requestId).append("</RequestID><ConfigDate>").append(c.date)
                            .append("</ConfigDate><ConfigDateStr>").append(date(c.date, "dd.MM.yyyy HH:mm")).append("</ConfigDateStr><FileData>")
                            .append(Base64.getEncoder().encodeToString(c.data.toByteArray())).append("</FileData></ConfigFile>");
                return list("ConfigFile", sb);
        }
    }

    private byte[] firmware(String name) throws IOException {
        if (!firmwareFile(false).equals(name) && !firmwareFile(true).equals(name)) return null;
        try (InputStream in = VendorServer.class.getResourceAsStream("firmware.zip")) { return in.readAllBytes(); }
    }

    private String firmwareFile(boolean oldBoard) {
        return oldBoard ? "MagnumMobileOldBoard_v" + oldBoardFirmwareVersion + ".zip" : "MagnumMobile_v" + firmwareVersion + ".zip";
    }

    private Payment newPayment(String email, Service service) {
        Payment p = new Payment();
        p.id = payments.size() + 1; p.email = email; p.service = service;
        payments.add(p);
        return p;
    }

    // Charges an unlimited-days payment first, else one with requests left; null when none is.
    private Request newRequest(String email, String subject, String body, String phone, String personName, long requiredTime) {
        long now = System.currentTimeMillis();
        Payment charged = null;
        for (Payment p : payments) if (charged == null && p.email.equals(email) && daysLeft(p, now) > 0) charged = p;
        for (Payment p : payments) if (charged == null && p.email.equals(email) && quanLeft(p, now) > 0) { charged = p; p.quanProvided++; }
        if (charged == null) return null;
        Request r = new Request();
        r.id = requests.size() + 1; r.paymentId = charged.id; r.email = email; r.created = now; r.requiredTime = requiredTime;
        r.subject = subject; r.body = body; r.phone = phone; r.personName = personName; r.state = "Открыта";
        requests.add(r);
        return r;
    }

    private static void appendRequest(StringBuilder sb, Request r) {
        sb.append("<Request><ID>").append(r.id).append("</ID><Subject>").append(esc(r.subject)).append("</Subject><Body>").append(esc(r.body))
                .append("</Body><Phone>").append(esc(r.phone)).append("</Phone><PersonName>").append(esc(r.personName))
                .append("</PersonName><State>").append(esc(r.state)).append("</State><DateCreated>").append(r.created)
                .append("</DateCreated><DateCreatedStr>").append(date(r.created, "dd.MM.yyyy HH:mm")).append("</DateCreatedStr><RequiredTime>")
                .append(r.requiredTime).append("</RequiredTime></Request>");
    }

    // A day package lasts its days from payment, a package of requests a year.
    private static long expiry(Payment p) { return p.datePaid + (p.service.dayQuan > 0 ? p.service.dayQuan : 365) * DAY; }

    private static boolean active(Payment p, long now) { return p.datePaid > 0 && expiry(p) > now; }

    private static int daysLeft(Payment p, long now) {
        return active(p, now) && p.service.dayQuan > 0 ? (int) ((expiry(p) - now + DAY - 1) / DAY) : 0;
    }

    private static int quanLeft(Payment p, long now) { return active(p, now) ? p.service.quan - p.quanProvided : 0; }

    private Account account(String email) {
        Account a = accounts.get(email);
        if (a == null) throw new IllegalArgumentException("no account " + email);
        return a;
    }

    private String newCode() { return String.valueOf(100000 + random.nextInt(900000)); }

    private String newToken(String email) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        tokens.put(token.toString(), email);
        return token.toString();
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String date(long millis, String pattern) { return new SimpleDateFormat(pattern).format(new Date(millis)); }

    private static String esc(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A list reply; an empty list is an error, as the screens expect. */
    private static String list(String name, StringBuilder items) {
        return items.length() == 0 ? msg("Error: Список пуст") : "<ArrayOf" + name + ">" + items + "</ArrayOf" + name + ">";
    }

    private static String msg(String text) { return STRING_OPEN + esc(text) + "</string>"; }
}
