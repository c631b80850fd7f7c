/*
 * Stand-in for the EchoScribe company's server behind ApiClient's base URL, which can't be had here
 * (shared/SERVER.md). It answers the calls the app makes, keeps its state in memory and listens on
 * 127.0.0.1 on a free port. SMS, the image code, billing and transcription inside it are plain
 * stand-ins: their codes are read, and orders paid, finished or closed, only through this object's methods.
 */
package echoscribe.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public final class EchoScribeServer {
    private static final Gson GSON = new Gson();
    private static final int[] GEAR_PRICES = {25, 40, 50};  // fen a started minute, machine gears 1, 2, 3
    private static final int HUMAN_PRICE = 300;
    private static final int MISSING = -1000;

    private final HttpServer http;
    private final Random random = new Random();
    private long nextId = 1;
    private final Map<String, User> users = new HashMap<>();  // by mobile
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();  // by mobile
    private final Map<String, String> imageCodes = new HashMap<>();  // by imgKey
    private final Map<String, TreeMap<Integer, byte[]>> chunks = new HashMap<>();  // by userId/md5
    private final Map<String, FileInfo> files = new HashMap<>();  // by userId/md5
    private final Map<Long, Order> orders = new LinkedHashMap<>();
    private final List<String[]> feedback = new ArrayList<>();
    private final Map<String, Integer> failing = new HashMap<>();  // by call pattern, as "DELETE file/*"
    private final List<String> calls = new ArrayList<>();  // each call as "POST file/check/{md5}/{convertType}"

    public EchoScribeServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/api/", this::handle);
        http.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/";
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized String smsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    public synchronized String imageCode(String imgKey) {
        return imageCodes.get(imgKey);
    }

    public synchronized void markPaid(long orderId) {
        Order o = orders.get(orderId);
        o.orderState = 40;
        o.doneDate = date(System.currentTimeMillis() + 24 * 3600 * 1000L);
    }

    public synchronized void finishOrder(long orderId) {
        Order o = orders.get(orderId);
        o.orderState = 60;
        o.doneDate = date(System.currentTimeMillis());
    }

    public synchronized void closeOrder(long orderId, int state) {
        orders.get(orderId).orderState = state;
    }

    /** A test's own call: the calls that match the pattern answer that HTTP error status; a null pattern ends them all. */
    public synchronized void fail(String pattern, int status) {
        if (pattern == null) failing.clear();
        else failing.put(pattern, status);
    }

    /** The calls answered so far, oldest first. */
    public synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    /** Each entry: content, contactMobile, the sender's mobile ("" when sent logged out). */
    public synchronized List<String[]> feedback() {
        return new ArrayList<>(feedback);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String[] p = ex.getRequestURI().getPath().substring("/api/".length()).split("/");
        String call = ex.getRequestMethod() + " " + String.join("/", p);
        boolean bytes = call.endsWith("/doc") || call.startsWith("GET dashboard/caption/") || call.equals("GET user/img-code");
        byte[] body = read(ex.getRequestBody());
        calls.add(call);
        for (Map.Entry<String, Integer> f : failing.entrySet()) {
            if (at(call, f.getKey())) {
                sendJson(ex, f.getValue(), answer(f.getValue(), "服务器错误", JsonNull.INSTANCE));
                ex.close();
                return;
            }
        }
        try {
            route(ex, call, p, body);
        } catch (RuntimeException e) {
            int code = e instanceof Refusal ? ((Refusal) e).code : 1;
            String message = e instanceof Refusal ? e.getMessage() : "参数错误: " + e;
            sendJson(ex, bytes || code == 404 ? 404 : 200, answer(code, message, JsonNull.INSTANCE));
        }
        ex.close();
    }

    private void route(HttpExchange ex, String call, String[] p, byte[] body) throws IOException {
        if (call.equals("GET user/img-code/get-img-key")) {
            String key = UUID.randomUUID().toString();
            imageCodes.put(key, digits(4));
            ok(ex, new JsonPrimitive(key));
            return;
        }
        if (call.equals("GET user/img-code")) {
            String code = imageCodes.get(query(ex, "imgKey"));
            if (code == null) throw new Refusal(1, "图形验证码已失效");
            send(ex, "image/png", Documents.png(code));
            return;
        }
        if (call.startsWith("POST user/")) {
            user(ex, p[1], json(body));
            return;
        }
        String token = ex.getRequestHeaders().getFirst("auth-token");
        User u = tokens.get(token);
        if (call.equals("POST feedback") && (u != null || token == null || token.isEmpty())) {
            JsonObject in = json(body);
            feedback.add(new String[]{str(in, "content"), str(in, "contactMobile"), u == null ? "" : u.mobile});
            ok(ex, JsonNull.INSTANCE);
            return;
        }
        if (u == null) throw new Refusal(401, "登录已失效，请重新登录");

        if (at(call, "GET dashboard/logout")) {
            tokens.remove(token);
            ok(ex, JsonNull.INSTANCE);
        } else if (at(call, "POST dashboard/order")) {
            JsonObject in = json(body);
            String state = str(in, "orderState");
            int size = in.get("pageSize").getAsInt();
            int from = in.get("pageIndex").getAsInt() * size;
            List<Order> mine = new ArrayList<>();
            for (Order o : orders.values()) {
                if (o.userId == u.id && (state.isEmpty() || Integer.parseInt(state) == o.orderState)) mine.add(0, o);
            }
            ok(ex, GSON.toJsonTree(mine.subList(Math.min(from, mine.size()), Math.min(from + size, mine.size()))));
        } else if (at(call, "GET dashboard/order/*")) {
            Order o = own(u, p[2]);
            JsonArray details = new JsonArray();
            for (Item it : o.items) {
                JsonObject d = new JsonObject();
                d.add("orderItem", GSON.toJsonTree(it));
                details.add(d);
            }
            JsonObject data = new JsonObject();
            data.add("order", GSON.toJsonTree(o));
            data.add("details", details);
            data.addProperty("doneDate", o.doneDate);
            ok(ex, data);
        } else if (at(call, "DELETE dashboard/order/*")) {
            orders.remove(own(u, p[2]).id);
            ok(ex, JsonNull.INSTANCE);
        } else if (at(call, "GET dashboard/order/*/doc")) {
            Order o = finished(own(u, p[2]));
            if (o.items.size() == 1) {
                sendDoc(ex, o.items.get(0));
            } else {
                Map<String, byte[]> docs = new LinkedHashMap<>();
                for (Item it : o.items) docs.put(it.id + "_" + Documents.baseName(it.sourceName) + Documents.ext(it.docGenType), doc(it));
                send(ex, "application/zip", Documents.zip(docs));
            }
        } else if (at(call, "GET dashboard/order/*/item/*/doc")) {
            Order o = finished(own(u, p[2]));
            for (Item it : o.items) {
                if (String.valueOf(it.id).equals(p[4])) {
                    sendDoc(ex, it);
                    return;
                }
            }
            throw new Refusal(1, "记录不存在");
        } else if (at(call, "GET dashboard/caption/txt/*")) {
            for (Order o : orders.values()) {
                for (Item it : o.items) {
                    if (o.userId == u.id && String.valueOf(it.id).equals(p[3])) {
                        finished(o);
                        send(ex, "text/plain; charset=utf-8", Documents.txt(it.sourceName, it.timeLength));
                        return;
                    }
                }
            }
            throw new Refusal(1, "记录不存在");
        } else if (at(call, "POST file/check/*/*")) {
            FileInfo f = files.get(key(u, p[2]));
            if (f == null) throw new Refusal(MISSING, "文件未上传");
            ok(ex, GSON.toJsonTree(f));
        } else if (at(call, "GET file/chunk/*/*")) {
            TreeMap<Integer, byte[]> held = chunks.get(key(u, p[2]));
            if (held == null || !held.containsKey(Integer.parseInt(p[3]))) throw new Refusal(MISSING, "分片不存在");
            ok(ex, JsonNull.INSTANCE);
        } else if (at(call, "POST file/chunkupload")) {
            Map<String, byte[]> parts = multipart(ex, body);
            String k = key(u, text(parts.get("identifier")));
            if (!chunks.containsKey(k)) chunks.put(k, new TreeMap<Integer, byte[]>());
            chunks.get(k).put(Integer.parseInt(text(parts.get("chunkNumber"))), parts.get("file"));
            ok(ex, JsonNull.INSTANCE);
        } else if (at(call, "POST file/merge")) {
            JsonObject in = json(body);
            String k = key(u, str(in, "identifier"));
            TreeMap<Integer, byte[]> held = chunks.remove(k);
            if (held == null) throw new Refusal(1, "文件分片不存在");
            ByteArrayOutputStream joined = new ByteArrayOutputStream();
            for (byte[] c : held.values()) joined.write(c);
            if (!md5(joined.toByteArray()).equalsIgnoreCase(str(in, "identifier"))) throw new Refusal(1, "文件校验失败");
            FileInfo f = new FileInfo();
            f.id = nextId++;
            f.name = str(in, "fileName");
            f.timeLength = seconds(joined.toByteArray());
            f.userId = u.id;
            files.put(k, f);
            ok(ex, GSON.toJsonTree(f));
        } else if (at(call, "DELETE file/*")) {
            chunks.remove(key(u, p[1]));
            files.remove(key(u, p[1]));
            ok(ex, JsonNull.INSTANCE);
        } else if (at(call, "POST order/get-machine-total-price") || at(call, "POST order/get-human-total-price")) {
            long[] price = price(u, json(body), call.contains("machine"));
            JsonObject data = new JsonObject();
            data.addProperty("unitPrice", price[0]);
            data.addProperty("totalPrice", price[1]);
            ok(ex, data);
        } else if (at(call, "POST order")) {
            ok(ex, GSON.toJsonTree(createOrder(u, json(body))));
        } else if (at(call, "POST order/app-to-pay")) {
            own(u, str(json(body), "orderId"));
            sendJson(ex, 200, answer(0, "未支付", new JsonPrimitive(false)));
        } else if (at(call, "GET order/*/paystatus")) {
            ok(ex, new JsonPrimitive(own(u, p[1]).orderState >= 40));
        } else {
            throw new Refusal(404, "接口不存在");
        }
    }

    private void user(HttpExchange ex, String action, JsonObject in) throws IOException {
        String mobile = str(in, action.equals("login") ? "loginMobile" : "mobile");
        User user = users.get(mobile);
        if (action.equals("login")) {
            if (user == null || !user.password.equals(str(in, "loginPwd"))) {
                sendJson(ex, 200, answer(0, "手机号或密码错误", JsonNull.INSTANCE));
                return;
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, user);
            JsonObject data = new JsonObject();
            data.addProperty("token", token);
            data.addProperty("userId", user.id);
            ok(ex, data);
        } else if (action.equals("sendsms")) {
            if (!str(in, "imgCode").equalsIgnoreCase(imageCodes.get(str(in, "imgKey")))) throw new Refusal(1, "图形验证码错误");
            smsCodes.put(mobile, digits(6));
            ok(ex, JsonNull.INSTANCE);
        } else if (action.equals("reg") || action.equals("findpwd")) {
            if (action.equals("reg") && user != null) throw new Refusal(1, "该手机号已注册");
            if (action.equals("findpwd") && user == null) throw new Refusal(1, "该手机号未注册");
            if (!str(in, "smsCode").equals(smsCodes.get(mobile))) throw new Refusal(1, "短信验证码错误");
            smsCodes.remove(mobile);
            if (user == null) {
                user = new User();
                user.id = nextId++;
                user.mobile = mobile;
                users.put(mobile, user);
            }
            user.password = str(in, "password");
            ok(ex, JsonNull.INSTANCE);
        } else {
            throw new Refusal(404, "接口不存在");
        }
    }

    private Order createOrder(User u, JsonObject in) {
        Order o = new Order();
        o.id = nextId++;
        o.userId = u.id;
        o.createDate = System.currentTimeMillis();
        o.orderNum = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(o.createDate)) + o.id;
        o.orderState = 10;
        o.docGenType = in.get("docGenType").getAsInt();
        o.convertType = in.get("convertType").getAsInt();
        o.productType = in.get("productType").getAsInt();
        o.lang = str(in, "lang");
        o.totalPrice = price(u, in, o.convertType == 0)[1];
        for (JsonElement id : in.getAsJsonArray("fileIds")) {
            FileInfo f = file(u, id.getAsLong());
            Item it = new Item();
            it.id = nextId++;
            it.orderId = o.id;
            it.orderNum = o.orderNum + "-" + (o.items.size() + 1);  // each recording its own number: the app names its documents by it
            it.docGenType = o.docGenType;
            it.sourceName = f.name;
            it.timeLength = f.timeLength;
            it.convertType = o.convertType;
            it.productType = o.productType;
            o.items.add(it);
            o.totalTime += f.timeLength;
        }
        o.sourceFileName = o.items.get(0).sourceName;
        orders.put(o.id, o);
        return o;
    }

    private long[] price(User u, JsonObject in, boolean machine) {
        long seconds = 0;
        for (JsonElement id : in.getAsJsonArray("fileIds")) seconds += file(u, id.getAsLong()).timeLength;
        long unit = machine ? GEAR_PRICES[in.get("audioGear").getAsInt() - 1] : HUMAN_PRICE;
        return new long[]{unit, unit * ((seconds + 59) / 60)};
    }

    private FileInfo file(User u, long id) {
        for (FileInfo f : files.values()) {
            if (f.id == id && f.userId == u.id) return f;
        }
        throw new Refusal(1, "文件不存在");
    }

    private Order own(User u, String orderId) {
        Order o = orders.get(Long.parseLong(orderId));
        if (o == null || o.userId != u.id) throw new Refusal(1, "订单不存在");
        return o;
    }

    private static Order finished(Order o) {
        if (o.orderState != 60) throw new Refusal(1, "订单未完成");
        return o;
    }

    private static byte[] doc(Item it) {
        if (it.docGenType == 1) return Documents.docx(it.sourceName, it.timeLength);
        if (it.docGenType == 2) return Documents.srt(it.sourceName, it.timeLength);
        return Documents.txt(it.sourceName, it.timeLength);
    }

    private static void sendDoc(HttpExchange ex, Item it) throws IOException {
        send(ex, it.docGenType == 1 ? "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
                : "text/plain; charset=utf-8", doc(it));
    }

    private static long seconds(byte[] audio) {
        try {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(new ByteArrayInputStream(audio));
            return Math.max(0, Math.round(format.getFrameLength() / format.getFormat().getFrameRate()));
        } catch (UnsupportedAudioFileException | IOException e) {
            return 0;  // not WAV: javax.sound can't read its length
        }
    }

    private static Map<String, byte[]> multipart(HttpExchange ex, byte[] body) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        Map<String, byte[]> parts = new HashMap<>();
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int gap = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("; name=\"([^\"]*)\"").matcher(gap < 0 ? "" : part.substring(0, gap));
            if (name.find()) {
                parts.put(name.group(1), part.substring(gap + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }

    private static boolean at(String call, String pattern) {
        return call.matches(pattern.replace("*", "[^/]+"));
    }

    private static String key(User u, String md5) {
        return u.id + "/" + md5.toLowerCase();
    }

    private static String str(JsonObject in, String name) {
        JsonElement e = in.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String text(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }

    private static JsonObject json(byte[] body) {
        return JsonParser.parseString(text(body)).getAsJsonObject();
    }

    private static String query(HttpExchange ex, String name) throws IOException {
        String q = ex.getRequestURI().getRawQuery();
        for (String pair : q == null ? new String[0] : q.split("&")) {
            if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
        }
        return "";
    }

    private String digits(int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) s.append(random.nextInt(10));
        return s.toString();
    }

    private static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
    }

    private static String md5(byte[] b) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(b)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static JsonObject answer(int code, String message, JsonElement data) {
        JsonObject a = new JsonObject();
        a.addProperty("code", code);
        a.addProperty("message", message);
        a.add("data", data);
        return a;
    }

    private static void ok(HttpExchange ex, JsonElement data) throws IOException {
        sendJson(ex, 200, answer(0, "成功", data));
    }

    private static void sendJson(HttpExchange ex, int status, JsonObject answer) throws IOException {
        byte[] b = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        write(ex, b);
    }

    private static void send(HttpExchange ex, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, b.length);
        write(ex, b);
    }

    private static void write(HttpExchange ex, byte[] b) throws IOException {
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    static final class Refusal extends RuntimeException {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final class User {
        long id;
        String mobile;
        String password;
    }

    static final class FileInfo {
        long id;
        String name;
        long timeLength;
        transient long userId;
    }

    static final class Order {
        long id;
        String orderNum;
        int orderState;
        int docGenType;
        int convertType;
        String lang;
        int productType;
        long totalPrice;
        long totalTime;
        long createDate;
        String sourceFileName;
        transient long userId;
        transient String doneDate = "";
        transient List<Item> items = new ArrayList<>();
    }

    static final class Item {
        long id;
        long orderId;
        String orderNum;
        int docGenType;
        String sourceName;
        long timeLength;
        int convertType;
        int productType;
    }
}
