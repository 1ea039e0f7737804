// Stand-in for the face API server, which can't be had; used by runs and tests.
// Serves /uploadBaseImg, /uploadOtherImg, /register, /matchOne, /createSet and /matchN on
// 127.0.0.1, keeping frames, persons and sets in memory.
package stubs.faceapi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Answers every POST with HTTP 200 and {"code":..,"message":..,"data":..}. Success is code
 * 10000 with data.ec 0; a business error is code 10000 with data {"ec":..}; a request error is
 * another code with data null.
 */
public final class FaceApiServer {
    public static final int CODE_OK = 10000, CODE_SERVER = 10001, CODE_PARAMS = 10002;
    public static final int CODE_APP_ID = 10003, CODE_IMAGE = 10004;
    public static final int EC_PERSON_ID = 10012, EC_SET_ID = 10023, EC_BASE_FRAME = 10027;

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private static final Set<String> PATHS = new HashSet<>(Arrays.asList(
            "/uploadBaseImg", "/uploadOtherImg", "/register", "/matchOne", "/createSet", "/matchN"));

    private final HttpServer http;
    private final ExecutorService pool;
    private final Set<String> appIds;
    private final Map<String, byte[]> frames = new ConcurrentHashMap<>();  // guid -> image bytes
    private final Map<String, Person> persons = new ConcurrentHashMap<>();
    private final Map<String, String> sets = new ConcurrentHashMap<>();    // setId -> appId

    private static final class Person {
        final String appId;
        final FaceImage base;  // the base frame's measures

        Person(String appId, FaceImage base) {
            this.appId = appId;
            this.base = base;
        }
    }

    /** Ends a request: code != 10000 is a request error, else a business error with ec. */
    private static final class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        final int code, ec;

        Failure(int code, int ec, String message) {
            super(message, null, false, false);
            this.code = code;
            this.ec = ec;
        }
    }

    private FaceApiServer(int port, String... appIds) throws IOException {
        this.appIds = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(appIds)));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on 127.0.0.1 (port 0 picks a free one) accepting the given app ids. */
    public static FaceApiServer start(int port, String... appIds) throws IOException {
        return new FaceApiServer(port, appIds);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** args[0] = port, args[1..] = accepted app ids. */
    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: FaceApiServer <port> <appId>...");
            System.exit(2);
        }
        FaceApiServer server = start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("face API stand-in listening on http://127.0.0.1:" + server.getPort()
                + " for app ids " + server.appIds);
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = CODE_OK;
        String message = "success";
        Map<String, Object> data = null;
        try {
            data = dispatch(ex);
        } catch (Failure f) {
            code = f.code;
            message = f.getMessage();
            if (f.code == CODE_OK) {
                data = new LinkedHashMap<>();
                data.put("ec", f.ec);
            }
        } catch (IllegalArgumentException e) {
            code = CODE_PARAMS;
            message = e.getMessage();
        } catch (RuntimeException e) {
            code = CODE_SERVER;
            message = "server error: " + e;
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("code", code);
        body.put("message", message);
        body.put("data", data);
        byte[] out = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Map<String, Object> dispatch(HttpExchange ex) throws Failure, IOException {
        String path = ex.getRequestURI().getPath();
        if (!PATHS.contains(path)) {
            throw new Failure(CODE_PARAMS, 0, "unknown path " + path);
        }
        if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
            throw new Failure(CODE_PARAMS, 0, "POST only");
        }
        byte[] raw = ex.getRequestBody().readAllBytes();
        FaceRequest req = FaceRequest.parse(ex.getRequestHeaders().getFirst("Content-Type"), raw);
        String appId = req.params.get("appId");
        if (appId == null || !appIds.contains(appId)) {
            throw new Failure(CODE_APP_ID, 0, "invalid appId");
        }
        switch (path) {
            case "/uploadBaseImg":
                return uploadBaseImg(req);
            case "/uploadOtherImg":
                return uploadOtherImg(req);
            case "/register":
                return register(req, appId);
            case "/matchOne":
                return matchOne(req, appId);
            case "/createSet":
                String setId = newId("s");
                sets.put(setId, appId);
                return ok("setId", setId);
            default:
                return matchN(req, appId);
        }
    }

    private Map<String, Object> uploadBaseImg(FaceRequest req) throws Failure {
        if (req.files.isEmpty()) {
            throw new IllegalArgumentException("file missing");
        }
        byte[] img = req.files.get(0);
        if (FaceImage.decode(img) == null) {
            throw new Failure(CODE_OK, EC_BASE_FRAME, "base frame can't be decoded");
        }
        List<String> guids = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            guids.add(newId("g"));  // g0 is this frame, g1..g4 are kept for the other frames
        }
        frames.put(guids.get(0), img);
        return ok("guids", guids);
    }

    private Map<String, Object> uploadOtherImg(FaceRequest req) {
        List<String> guids = FaceRequest.parseStringArray(req.require("guids"));
        if (guids == null) {
            throw new IllegalArgumentException("guids is not a JSON array of strings");
        }
        if (req.files.size() > Math.max(0, guids.size() - 1)) {
            throw new IllegalArgumentException("more files than guids after the base frame's");
        }
        for (int i = 0; i < req.files.size(); i++) {
            frames.put(guids.get(i + 1), req.files.get(i));
        }
        return ok("guids", guids);
    }

    private Map<String, Object> register(FaceRequest req, String appId) throws Failure {
        List<Map.Entry<String, byte[]>> imgs = FaceRequest.unpack(req.require("imgMsg"));
        if (imgs == null) {
            throw new IllegalArgumentException("imgMsg is malformed");
        }
        if (imgs.isEmpty()) {
            throw new Failure(CODE_OK, EC_BASE_FRAME, "imgMsg holds no base frame");
        }
        FaceImage base = FaceImage.decode(imgs.get(0).getValue());
        if (base == null) {
            base = FaceImage.decode(frames.get(imgs.get(0).getKey()));  // the uploaded frame of that id
        }
        if (base == null) {
            throw new Failure(CODE_OK, EC_BASE_FRAME, "base frame can't be decoded");
        }
        String personId = newId("p");
        persons.put(personId, new Person(appId, base));
        return ok("personId", personId);
    }

    private Map<String, Object> matchOne(FaceRequest req, String appId) throws Failure {
        String personId = req.require("personId");
        int type = (int) req.number("type", true);
        if (type < 1 || type > 3) {
            throw new IllegalArgumentException("unsupported type " + type);
        }
        requireImage(req, type);
        Person person = person(personId, appId);
        FaceImage query = query(req, type);
        return ok("score", FaceImage.similarity(person.base, query), "beautyScore", query.beauty(),
                "qualityCode", query.quality());
    }

    private Map<String, Object> matchN(FaceRequest req, String appId) throws Failure {
        int type = (int) req.number("type", true);
        if (type < 1 || type > 4) {
            throw new IllegalArgumentException("unsupported type " + type);
        }
        String setId = req.require("setId");
        double threshold = req.number("threshold", false);
        int topN = (int) req.number("topN", true);
        if (topN < 1) {
            throw new IllegalArgumentException("topN must be positive");
        }
        if (type == 4) {
            req.require("personId");
        } else {
            requireImage(req, type);
        }
        if (!appId.equals(sets.get(setId))) {
            throw new Failure(CODE_OK, EC_SET_ID, "unknown setId");
        }
        FaceImage query = type == 4 ? person(req.params.get("personId"), appId).base : query(req, type);
        List<Map<String, Object>> results = new ArrayList<>();
        for (Map.Entry<String, Person> e : persons.entrySet()) {
            double score = FaceImage.similarity(e.getValue().base, query);
            if (e.getValue().appId.equals(appId) && score >= threshold) {
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("personId", e.getKey());
                r.put("score", score);
                results.add(r);
            }
        }
        results.sort(Comparator.comparing((Map<String, Object> r) -> (Double) r.get("score")).reversed()
                .thenComparing(r -> (String) r.get("personId")));
        results = new ArrayList<>(results.subList(0, Math.min(topN, results.size())));
        return ok("qualityCode", query.quality(), "results", results);
    }

    private static void requireImage(FaceRequest req, int type) {
        if (type == 1) {
            req.require("imgUrl");
        } else if (type == 2) {
            req.require("imgMsg");
        } else if (req.files.isEmpty()) {
            throw new IllegalArgumentException("file missing");
        }
    }

    private Person person(String personId, String appId) throws Failure {
        Person p = persons.get(personId);
        if (p == null || !p.appId.equals(appId)) {
            throw new Failure(CODE_OK, EC_PERSON_ID, "unknown personId");
        }
        return p;
    }

    /** The query image of type 1 (imgUrl), 2 (first image of imgMsg) or 3 (the file). */
    private static FaceImage query(FaceRequest req, int type) throws Failure {
        byte[] bytes = null;
        if (type == 1) {
            bytes = fetch(req.params.get("imgUrl"));
        } else if (type == 2) {
            List<Map.Entry<String, byte[]>> imgs = FaceRequest.unpack(req.params.get("imgMsg"));
            bytes = imgs == null || imgs.isEmpty() ? null : imgs.get(0).getValue();
        } else {
            bytes = req.files.get(0);
        }
        FaceImage img = FaceImage.decode(bytes);
        if (img == null) {
            throw new Failure(CODE_IMAGE, 0, "image can't be read");
        }
        return img;
    }

    private static byte[] fetch(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static String newId(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "");
    }

    /** data with "ec":0 first, then the given key/value pairs. */
    private static Map<String, Object> ok(Object... kv) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("ec", 0);
        for (int i = 0; i + 1 < kv.length; i += 2) {
            data.put((String) kv[i], kv[i + 1]);
        }
        return data;
    }
}
