package standin;

import app.sync.JsonConverter;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import de.ixvirex.rpdb.shared.models.*;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.*;

/**
 * Stand-in for the entry server, which commands other machines and is not rebuilt here.
 * Plain and in memory, built on MockWebServer: the REST API under /api/ and the web socket at
 * /socket, with JSON read and written by the client's own converter.
 */
public class EntryServer {

    private static final Logger MOCK_LOG = Logger.getLogger(MockWebServer.class.getName());
    private static final Gson GSON = new Gson();
    private static final Set<String> ROUTES = Set.of("/socket", "/api/ping", "/api/update", "/api/attributes",
            "/api/entries", "/api/entries/push");
    private static final Comparator<Entry> BY_DATE = Comparator
            .comparing((Entry e) -> e.dateTime, Comparator.nullsLast(Comparator.naturalOrder()))
            .thenComparing(e -> e.id, Comparator.nullsLast(Comparator.naturalOrder()));

    /** Requests and socket events are printed only when started from main. */
    private static volatile boolean verbose = false;

    private final JsonConverter json = new JsonConverter();
    private final Set<String> apiKeys;
    private final Map<Long, Attribute> attributes = new LinkedHashMap<>();
    private final MockWebServer server = new MockWebServer();
    private final ScheduledExecutorService sweeper = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "entry-sweep");
        thread.setDaemon(true);
        return thread;
    });
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private final Map<Long, PendingExec> pending = new ConcurrentHashMap<>();
    private final AtomicInteger clientCount = new AtomicInteger();
    private final LocalDateTime startTime = now();

    // The fields below are guarded by lock.
    private final Object lock = new Object();
    /** Every entry ever stored, by id; deleted ones stay as tombstones. */
    private final Map<Long, Stored> stored = new LinkedHashMap<>();
    private long version = 1;
    private LocalDateTime versionDate = startTime;
    private long nextId = 1;

    /** A stored entry with the versions it was created, last changed and deleted (-1: alive) at. */
    private static final class Stored {
        Entry entry;
        final long created;
        long changed;
        long deleted = -1;

        Stored(Entry entry, long created) {
            this.entry = entry;
            this.created = created;
            this.changed = created;
        }
    }

    /** An entry sent out for execution: the first reply answers the HTTP call, later ones are relayed. */
    private record PendingExec(CompletableFuture<SocketExecutionResponse> first, long relayUntil) {
    }

    /** An error answered as ErrorResponse JSON. */
    private static final class ApiError extends IllegalArgumentException {
        final int code;
        final String id;

        ApiError(int code, String id, String message) {
            super(message);
            this.code = code;
            this.id = id;
        }
    }

    public EntryServer(Path attributesFile, String... apiKeys) throws IOException {
        this.apiKeys = Set.of(apiKeys);
        for (Attribute attribute : json.fromJson(Files.readString(attributesFile), Attribute[].class)) {
            attributes.put(attribute.id, attribute);
        }
        MOCK_LOG.setLevel(Level.WARNING);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return handle(request);
            }
        });
    }

    /** Starts on 127.0.0.1; port 0 takes any free port. */
    public void start(int port) throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), port);
        sweeper.scheduleWithFixedDelay(this::sweep, 1, 1, TimeUnit.SECONDS);
    }

    public String apiUrl() {
        return "http://127.0.0.1:" + server.getPort() + "/api/";
    }

    public String webSocketUrl() {
        return "ws://127.0.0.1:" + server.getPort() + "/socket";
    }

    public void close() {
        sweeper.shutdownNow();
        pending.values().forEach(p -> p.first().complete(null));
        clients.forEach(c -> c.socket.close(1001, "server stops"));
        try {
            server.shutdown();
        } catch (IOException e) {
            log("shutdown: " + e.getMessage());
        }
    }

    /** Creates an entry as POST /api/entries does; bad input throws IllegalArgumentException. */
    public Entry add(Entry entry) {
        return create(entry);
    }

    // ---- HTTP -------------------------------------------------------------------------------

    private MockResponse handle(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        MockResponse response;
        try {
            if (!apiKeys.contains(String.valueOf(request.getHeader("X-Api-Key")))) {
                throw new ApiError(401, "unauthorized", "Invalid API key");
            }
            response = route(request, url, path);
        } catch (ApiError e) {
            response = error(e, path);
        } catch (RuntimeException e) {
            response = error(bad("Bad request: " + e.getMessage()), path);
        }
        String status = response.getWebSocketListener() != null ? "101" : response.getStatus().split(" ")[1];
        log(request.getMethod() + " " + request.getPath() + " -> " + status);
        return response;
    }

    private MockResponse route(RecordedRequest request, HttpUrl url, String path) {
        String method = request.getMethod();
        String body = request.getBody().readUtf8();
        switch (method + " " + path) {
            case "GET /socket":
                return upgrade(request);
            case "GET /api/ping":
                return ok("{}");
            case "GET /api/update":
                return update(url);
            case "GET /api/attributes":
                return ok(json.toJson(attributes.values().toArray(new Attribute[0])));
            case "GET /api/entries":
                return ok(listEntries(url));
            case "POST /api/entries":
                return postEntry(url, body);
            case "PUT /api/entries":
                return ok(json.toJson(change(json.fromJson(body, Entry[].class))));
            case "DELETE /api/entries":
                return ok(GSON.toJson(delete(url)));
            case "POST /api/entries/push":
                return ok(push(json.fromJson(body, Long[].class)));
            default:
                boolean oneEntry = path.matches("/api/entries/\\d+");
                if (oneEntry && method.equals("PUT")) {
                    Entry in = json.fromJson(body, Entry.class);
                    if (in == null) {
                        throw bad("An entry is needed");
                    }
                    in.id = Long.parseLong(path.substring("/api/entries/".length()));
                    return ok(json.toJson(change(new Entry[]{in})[0]));
                }
                if (oneEntry || ROUTES.contains(path)) {
                    throw new ApiError(405, "method_not_allowed", "Method " + method + " not allowed on " + path);
                }
                throw new ApiError(404, "not_found", "Unknown route " + path);
        }
    }

    private static MockResponse ok(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(body);
    }

    private static MockResponse error(ApiError e, String path) {
        Map<String, Object> error = object("message", e.getMessage(), "id", e.id, "path", path, "code", e.code);
        return ok(GSON.toJson(object("error", error))).setResponseCode(e.code);
    }

    private MockResponse update(HttpUrl url) {
        long since = parseLong(url.queryParameter("version"), "version");
        String date = url.queryParameter("versionDate");
        synchronized (lock) {
            long from = wantsAll(since, date == null ? null : parseDate(date, "versionDate")) ? -1 : since;
            Map<String, Object> update = from >= version ? null : updateSince(from);
            return update == null ? new MockResponse().setResponseCode(204) : ok(GSON.toJson(update));
        }
    }

    /** Everything for -1, and for a client ahead of this server or with a state older than its start. */
    private boolean wantsAll(long since, LocalDateTime date) {
        return since < 0 || since > version || (date != null && date.isBefore(startTime));
    }

    private String listEntries(HttpUrl url) {
        List<Entry> list;
        synchronized (lock) {
            list = select(url);
        }
        List<String> fields = url.queryParameterNames().stream().filter(n -> n.startsWith("fields["))
                .sorted().map(url::queryParameter).toList();
        if (fields.isEmpty()) {
            return json.toJson(list.toArray(new Entry[0]));
        }
        List<JsonObject> parts = new ArrayList<>();
        for (Entry entry : list) {
            JsonObject full = tree(entry).getAsJsonObject();
            JsonObject part = new JsonObject();
            fields.stream().filter(full::has).forEach(f -> part.add(f, full.get(f)));
            parts.add(part);
        }
        return GSON.toJson(parts);
    }

    /** With ?timeout the entry is not stored but run by the normal sockets; the first reply comes back in it. */
    private MockResponse postEntry(HttpUrl url, String body) {
        Entry in = json.fromJson(body, Entry.class);
        String timeout = url.queryParameter("timeout");
        if (timeout == null) {
            return ok(json.toJson(create(in)));
        }
        long seconds = Math.max(0, parseLong(timeout, "timeout"));
        Entry entry = prepare(in);
        synchronized (lock) {
            entry.id = nextId++;
        }
        PendingExec exec = new PendingExec(new CompletableFuture<>(), System.currentTimeMillis() + (seconds + 60) * 1000);
        pending.put(entry.id, exec);
        if (sendTo(c -> !c.execOnly, message("exec_response", "exec_response", tree(entry))) > 0) {
            try {
                exec.first().get(seconds, TimeUnit.SECONDS);
            } catch (Exception e) {
                // no reply in time: the entry is answered without one
            }
        }
        exec.first().complete(null);
        entry.socketExecutionResponse = exec.first().join();
        return ok(json.toJson(entry));
    }

    /** Takes the ids of execute-always entries that passed on a client; the known ones are deleted. Answers
     * BulkResponse JSON with one item per id that is or was stored. */
    private String push(Long[] ids) {
        synchronized (lock) {
            List<Long> known = Arrays.stream(ids == null ? new Long[0] : ids).filter(stored::containsKey).toList();
            List<Stored> alive = known.stream().map(stored::get).filter(s -> s.deleted < 0).toList();
            if (!alive.isEmpty()) {
                bump();
                alive.forEach(s -> s.deleted = version);
                publish();
            }
            return GSON.toJson(object("response", known.stream().map(id -> object("data", id)).toList()));
        }
    }

    // ---- entries ----------------------------------------------------------------------------

    private Entry create(Entry in) {
        Entry entry = prepare(in);
        synchronized (lock) {
            entry.id = nextId++;
            if (entry.attribute.noDB) {
                sendTo(c -> !c.execOnly, message("no_db", "noDB", tree(new Entry[]{entry})));
                return entry;
            }
            bump();
            stored.put(entry.id, new Stored(entry, version));
            publish();
            return entry.copy();
        }
    }

    /** A new entry from the request, with attribute, parameters and date resolved; no id yet. */
    private Entry prepare(Entry in) {
        if (in == null) {
            throw bad("An entry is needed");
        }
        Entry entry = new Entry();
        entry.attribute = attribute(in.attribute);
        entry.parameters = resolveParameters(entry.attribute, in.parameters == null ? List.of() : in.parameters);
        entry.setDateTime(resolveDate(in, true));
        entry.datePattern = in.datePattern;
        entry.keepDate = in.keepDate;
        entry.fullMinutes = in.fullMinutes;
        entry.creationTime = now();
        return entry;
    }

    /** Changes what each given entry sets on the stored entry of its id: all of them or, on error, none. */
    private Entry[] change(Entry[] given) {
        if (given == null) {
            throw bad("A JSON array of entries is needed");
        }
        synchronized (lock) {
            List<Entry> changed = new ArrayList<>();
            for (Entry in : given) {
                Stored old = in == null || in.id == null ? null : stored.get(in.id);
                if (old == null || old.deleted >= 0) {
                    throw new ApiError(404, "not_found", "Unknown entry " + (in == null ? null : in.id));
                }
                Entry entry = old.entry.copy();
                if (in.attribute != null) {
                    entry.attribute = attribute(in.attribute);
                }
                if (in.parameters != null) {
                    entry.parameters = resolveParameters(entry.attribute, in.parameters);
                }
                LocalDateTime date = resolveDate(in, false);
                if (date != null) {
                    entry.setDateTime(date);
                    entry.datePattern = in.datePattern;
                    entry.keepDate = in.keepDate;
                    entry.fullMinutes = in.fullMinutes;
                } else if (in.keepDate) {
                    entry.keepDate = true;
                }
                changed.add(entry);
            }
            if (changed.isEmpty()) {
                return new Entry[0];
            }
            bump();
            for (Entry entry : changed) {
                stored.get(entry.id).entry = entry;
                stored.get(entry.id).changed = version;
            }
            publish();
            return changed.stream().map(Entry::copy).toArray(Entry[]::new);
        }
    }

    private List<Long> delete(HttpUrl url) {
        boolean filtered = "true".equalsIgnoreCase(url.queryParameter("oldDates")) || url.queryParameterNames()
                .stream().anyMatch(n -> n.startsWith("parameters[")
                        || List.of("ids", "attributes", "datePattern", "earlierThan", "laterThan").contains(n));
        if (!filtered) {
            throw bad("Deleting needs a filter: ids, attributes, parameters, datePattern, oldDates, earlierThan or laterThan");
        }
        synchronized (lock) {
            List<Entry> selected = select(url);
            if (!selected.isEmpty()) {
                bump();
                selected.forEach(e -> stored.get(e.id).deleted = version);
                publish();
            }
            return selected.stream().map(e -> e.id).toList();
        }
    }

    /** Copies of the alive entries that the query selects, sorted by dateTime and id. Under lock. */
    private List<Entry> select(HttpUrl url) {
        Predicate<Entry> filter = e -> true;
        if (url.queryParameter("ids") != null) {
            List<Long> ids = parseIds(url.queryParameter("ids"), "ids");
            filter = filter.and(e -> ids.contains(e.id));
        }
        if (url.queryParameter("attributes") != null) {
            List<Long> ids = parseIds(url.queryParameter("attributes"), "attributes");
            filter = filter.and(e -> ids.contains(e.attribute.id));
        }
        for (int i = 0; url.queryParameter("parameters[" + i + "]") != null; i++) {
            int index = i;
            String wanted = url.queryParameter("parameters[" + i + "]");
            filter = filter.and(e -> parameterMatches(e, index, wanted));
        }
        String pattern = url.queryParameter("datePattern");
        if (pattern != null) {
            filter = filter.and(e -> pattern.equals(e.datePattern));
        }
        LocalDateTime now = now();
        if ("true".equalsIgnoreCase(url.queryParameter("oldDates"))) {
            filter = filter.and(e -> e.dateTime.isBefore(now));
        }
        if (url.queryParameter("earlierThan") != null) {
            LocalDateTime date = parseDate(url.queryParameter("earlierThan"), "earlierThan");
            filter = filter.and(e -> e.dateTime.isBefore(date));
        }
        if (url.queryParameter("laterThan") != null) {
            LocalDateTime date = parseDate(url.queryParameter("laterThan"), "laterThan");
            filter = filter.and(e -> e.dateTime.isAfter(date));
        }
        String max = url.queryParameter("max");
        long limit = max == null ? Long.MAX_VALUE : Math.max(0, parseLong(max, "max"));
        return stored.values().stream().filter(s -> s.deleted < 0).map(s -> s.entry)
                .filter(filter).sorted(BY_DATE).limit(limit).map(Entry::copy).toList();
    }

    /** "*" matches anything; else the parameter at that position has the value or a preset of that name. */
    private static boolean parameterMatches(Entry entry, int index, String wanted) {
        if (EntryFilter.PARAMETER_ANY.equals(wanted)) {
            return true;
        }
        if (entry.parameters == null || entry.parameters.size() <= index || entry.parameters.get(index) == null) {
            return false;
        }
        EntryParameter parameter = entry.parameters.get(index);
        return wanted.equals(parameter.getValue()) || wanted.equalsIgnoreCase(parameter.preset);
    }

    private Attribute attribute(Attribute given) {
        if (given == null || given.id == null) {
            throw bad("The entry needs an attribute with an id");
        }
        Attribute attribute = attributes.get(given.id);
        if (attribute == null) {
            throw new ApiError(404, "not_found", "Unknown attribute " + given.id);
        }
        return attribute;
    }

    /** A value that names a preset of the attribute's parameter at its position becomes that preset. */
    private static List<EntryParameter> resolveParameters(Attribute attribute, List<EntryParameter> given) {
        if (given == null) {
            return null;
        }
        List<AttributeParameter> defined = attribute.getParameters();
        List<EntryParameter> out = new ArrayList<>();
        for (int i = 0; i < given.size(); i++) {
            EntryParameter parameter = given.get(i) == null ? new EntryParameter(null) : given.get(i);
            String value = parameter.getValue();
            List<ParameterPreset> presets = i < defined.size() ? defined.get(i).presets : null;
            ParameterPreset preset = presets == null || value == null ? null
                    : presets.stream().filter(p -> value.equalsIgnoreCase(p.name)).findFirst().orElse(null);
            if (preset != null) {
                parameter = new EntryParameter(preset.value);
                parameter.preset = preset.name;
            }
            out.add(parameter);
        }
        return out;
    }

    /** The date that dateTime, offset or datePattern asks for; without any, now on create and null on update. */
    private static LocalDateTime resolveDate(Entry in, boolean creating) {
        int given = (in.dateTime != null ? 1 : 0) + (in.offset != null ? 1 : 0) + (in.datePattern != null ? 1 : 0);
        if (given > 1) {
            throw bad("Give only one of dateTime, offset and datePattern");
        }
        LocalDateTime now = now();
        if (given == 0) {
            return creating ? now : null;
        } else if (in.dateTime != null) {
            return in.dateTime.truncatedTo(ChronoUnit.SECONDS);
        } else if (in.offset != null) {
            long seconds = parseLong(in.offset.trim(), "offset");
            if (seconds < 0) {
                throw bad("offset must not be negative: " + in.offset);
            }
            LocalDateTime at = now.plusSeconds(seconds);
            return in.fullMinutes && at.getSecond() != 0 ? at.truncatedTo(ChronoUnit.MINUTES).plusMinutes(1) : at;
        }
        LocalTime time;
        try {
            time = LocalTime.parse(in.datePattern, DateTimeFormatter.ofPattern(in.datePattern.length() <= 5 ? "HH:mm" : "HH:mm:ss"));
        } catch (RuntimeException e) {
            throw bad("datePattern must be HH:mm or HH:mm:ss: " + in.datePattern);
        }
        LocalDateTime at = now.toLocalDate().atTime(time);
        return at.isAfter(now) ? at : at.plusDays(1);
    }

    /** Runs every second: entries more than 5 seconds past are deleted, keepDate ones move on by a day; execute-always
     * ones wait for a client to push them. */
    private void sweep() {
        try {
            long millis = System.currentTimeMillis();
            pending.values().removeIf(p -> p.relayUntil() < millis);
            while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) {
                // drops the requests that MockWebServer records
            }
            LocalDateTime limit = now().minusSeconds(5);
            synchronized (lock) {
                List<Stored> due = stored.values().stream()
                        .filter(s -> s.deleted < 0 && !s.entry.attribute.executeAlways && s.entry.dateTime.isBefore(limit))
                        .toList();
                if (due.isEmpty()) {
                    return;
                }
                bump();
                for (Stored s : due) {
                    if (!s.entry.keepDate) {
                        s.deleted = version;
                        continue;
                    }
                    Entry moved = s.entry.copy();
                    while (moved.dateTime.isBefore(limit)) {
                        moved.setDateTime(moved.dateTime.plusDays(1));
                    }
                    s.entry = moved;
                    s.changed = version;
                }
                publish();
            }
        } catch (Exception e) {
            log("sweep failed: " + e);
        }
    }

    // ---- versions and updates ---------------------------------------------------------------

    private void bump() {
        version++;
        versionDate = now();
    }

    /** The Update JSON of the changes since a version (-1: everything); null when there are none. Under lock. */
    private Map<String, Object> updateSince(long since) {
        List<Entry> created = new ArrayList<>();
        List<Entry> updated = new ArrayList<>();
        List<Entry> deleted = new ArrayList<>();
        for (Stored s : stored.values()) {
            if (s.deleted < 0 && s.created > since) {
                created.add(s.entry);
            } else if (s.deleted < 0 && s.changed > since) {
                updated.add(s.entry);
            } else if (s.deleted > since && s.created <= since) {
                deleted.add(s.entry);
            }
        }
        List<Attribute> newAttributes = since < 0 ? List.copyOf(attributes.values()) : List.of();
        if (created.isEmpty() && updated.isEmpty() && deleted.isEmpty() && newAttributes.isEmpty()) {
            return null;
        }
        return object("version", version, "versionDate", versionDate.format(Entry.FORMATTER),
                "entry", details(created, updated, deleted), "attribute", details(newAttributes, List.of(), List.of()));
    }

    private Map<String, Object> details(List<?> created, List<?> updated, List<?> deleted) {
        return object("created", tree(created.toArray()), "updated", tree(updated.toArray()),
                "deleted", tree(deleted.toArray()), "deletedPre", List.of());
    }

    /** Sends every normal socket the changes since its version. Under lock. */
    private void publish() {
        clients.stream().filter(c -> !c.execOnly).forEach(c -> catchUp(c, c.version));
    }

    private void catchUp(Client client, long since) {
        Map<String, Object> update = updateSince(since);
        if (update != null) {
            client.socket.send(message("update", "update", update));
        }
        client.version = version;
    }

    // ---- web socket -------------------------------------------------------------------------

    private MockResponse upgrade(RecordedRequest request) {
        if (!"websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) {
            throw bad("Web socket upgrade expected");
        }
        String date = request.getHeader("Version-Date");
        return new MockResponse().withWebSocketUpgrade(new Client(parseLong(request.getHeader("Version"), "Version header"),
                date == null ? null : parseDate(date, "Version-Date header")));
    }

    /** One socket; Version -1 marks one that only wants exec responses. */
    private final class Client extends WebSocketListener {
        final String name = "client-" + clientCount.incrementAndGet();
        final long requested;
        final LocalDateTime requestedDate;
        final boolean execOnly;
        volatile WebSocket socket;
        long version;

        Client(long requested, LocalDateTime requestedDate) {
            this.requested = requested;
            this.requestedDate = requestedDate;
            this.execOnly = requested == -1;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            socket = webSocket;
            synchronized (lock) {
                if (!execOnly) {
                    catchUp(this, wantsAll(requested, requestedDate) ? -1 : requested);
                }
                clients.add(this);
            }
            log("WS open " + name + (execOnly ? " (exec responses only)" : " (version " + requested + ")"));
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            onReply(this, text);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            gone();
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            gone();
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            gone();
        }

        private void gone() {
            if (clients.remove(this)) {
                log("WS closed " + name);
            }
        }
    }

    /** A client's {"exec_response":{...}}: the first for an entry answers its HTTP call, later ones are relayed. */
    private void onReply(Client from, String text) {
        SocketResponse reply;
        try {
            reply = json.fromJson(text, SocketResponse.class);
        } catch (RuntimeException e) {
            reply = null;
        }
        if (reply == null || reply.executionResponse == null) {
            log("WS " + from.name + ": ignored " + text);
            return;
        }
        SocketExecutionResponse response = reply.executionResponse;
        if (response.clientName == null || response.clientName.isEmpty()) {
            response.clientName = from.name;
        }
        PendingExec exec = pending.get(response.entryId);
        if (exec != null && !exec.first().complete(response) && exec.relayUntil() > System.currentTimeMillis()) {
            sendTo(c -> c.execOnly, message("exec_response_response", "execResponseResponse", tree(response)));
        }
    }

    private int sendTo(Predicate<Client> which, String message) {
        return (int) clients.stream().filter(which).filter(c -> c.socket.send(message)).count();
    }

    /** A SocketMessage: {"type": type, field: value}. */
    private static String message(String type, String field, Object value) {
        return GSON.toJson(object("type", type, field, value));
    }

    // ---- helpers ----------------------------------------------------------------------------

    /** A value as a JSON tree, as the client's converter writes it. */
    private JsonElement tree(Object value) {
        return GSON.fromJson(json.toJson(value), JsonElement.class);
    }

    /** A JSON object with the keys in the order given: object("id", 1, "name", "x"). */
    private static Map<String, Object> object(Object... keysAndValues) {
        Map<String, Object> object = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }

    private static ApiError bad(String message) {
        return new ApiError(400, "bad_request", message);
    }

    private static long parseLong(String text, String what) {
        try {
            return Long.parseLong(text);
        } catch (RuntimeException e) {
            throw bad(what + " must be a number: " + text);
        }
    }

    private static List<Long> parseIds(String text, String what) {
        return Arrays.stream(text.split(",")).map(s -> parseLong(s.trim(), what)).toList();
    }

    private static LocalDateTime parseDate(String text, String what) {
        try {
            return LocalDateTime.parse(text, Entry.FORMATTER);
        } catch (RuntimeException e) {
            throw bad(what + " must look like yyyy-MM-dd HH:mm:ss: " + text);
        }
    }

    private static LocalDateTime now() {
        return LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
    }

    /** java standin.EntryServer port attributes.json apiKey[,apiKey...] */
    private static void log(String line) {
        if (verbose) {
            System.out.println(line);
        }
    }

    public static void main(String[] args) throws Exception {
        verbose = true;
        if (args.length < 3) {
            System.out.println("usage: EntryServer <port> <attributes.json> <apiKey>[,<apiKey>...]");
            System.exit(2);
        }
        EntryServer server = new EntryServer(Path.of(args[1]), args[2].split(","));
        server.start(Integer.parseInt(args[0]));
        Runtime.getRuntime().addShutdownHook(new Thread(server::close));
        System.out.println("Entry server stand-in on " + server.apiUrl() + " (web socket " + server.webSocketUrl() + ")");
        new CountDownLatch(1).await();
    }
}
