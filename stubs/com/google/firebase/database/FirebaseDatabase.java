// Stand-in for the unserved Firebase Realtime Database client: only the members this app calls, done in-process.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The database, held in this process as one JSON tree that every reference shares. On first use
 * the tree is read from the class-path resource /firebase-seed.json. Top-level keys starting with
 * "_" are not app data: they are kept apart for other stand-ins (see seedSection).
 *
 * <p>The tree is never changed in place: a write builds new maps along its path, so snapshots
 * stay as they were. Objects are TreeMaps in key order; leaves are Long, Double, String, Boolean.
 * After each write every listener whose view changed gets its events, posted to the main thread:
 * child removed, added, moved, changed, then value events.
 */
public class FirebaseDatabase {
    /** Base of the URLs that references print; only its path part is read back. */
    static final String BASE_URL = System.getProperty("firebase.database.url", "http://localhost:9000");

    /** Firebase key order: keys that are 32-bit integers first, by number, then the rest as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = intKey(a), y = intKey(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return a.compareTo(b);
    };

    private static final Pattern INT_KEY = Pattern.compile("-?(0|[1-9][0-9]{0,9})");
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    /**
     * Under .info only connected exists, and it always reads true. In Firebase it follows the live
     * connection, and other .info children such as serverTimeOffset read null here.
     */
    private static final Map<String, Object> INFO = Collections.singletonMap("connected", true);
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new Random();
    private static final int[] lastPushRandom = new int[12];
    private static long lastPushTime;

    private static boolean loaded;
    private static Object root;
    private static Map<String, Object> sections = new HashMap<>();
    private static final List<Registration> registrations = new ArrayList<>();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        synchronized (FirebaseDatabase.class) {
            if (!loaded) {
                try (InputStream in = FirebaseDatabase.class.getResourceAsStream("/firebase-seed.json")) {
                    if (in == null) throw new IllegalStateException("firebase-seed.json is not on the class path");
                    load(in);
                } catch (IOException e) {
                    throw new IllegalStateException("Cannot read firebase-seed.json", e);
                }
            }
        }
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    /** Takes a URL printed by DatabaseReference.toString(); the host is not checked. */
    public DatabaseReference getReferenceFromUrl(String url) {
        int host = url.indexOf("://");
        int slash = url.indexOf('/', host < 0 ? 0 : host + 3);
        String path = slash < 0 ? "" : url.substring(slash).replaceAll("[?#].*", "");
        StringBuilder decoded = new StringBuilder();
        try {
            for (String segment : segments(path))
                decoded.append(decoded.length() == 0 ? "" : "/").append(URLDecoder.decode(segment, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return new DatabaseReference(decoded.toString());
    }

    /** Data already lives in memory, so there is no disk cache to turn on. */
    public void setPersistenceEnabled(boolean enabled) {
    }

    /**
     * Replaces the whole tree with the JSON read from {@code in} (same shape as firebase-seed.json)
     * and detaches every listener, as for a fresh start. Tests call this to set up their own data.
     */
    public static synchronized void load(InputStream in) throws IOException {
        Map<String, Object> json;
        try {
            json = fromJson(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IOException("Seed data is not a JSON object", e);
        }
        sections = new HashMap<>();
        for (String key : new ArrayList<>(json.keySet()))
            if (key.startsWith("_")) sections.put(key, json.remove(key));
        root = toTree(json);
        for (Registration registration : registrations) registration.active = false;
        registrations.clear();
        loaded = true;
    }

    /** A top-level "_" section of the seed (e.g. "_auth" for the auth stand-in) as plain maps, or null. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> seedSection(String name) {
        getInstance();
        synchronized (FirebaseDatabase.class) {
            return (Map<String, Object>) toPlain(toTree(sections.get(name)));
        }
    }

    // ---- paths and the tree ----

    static String[] segments(String path) {
        List<String> out = new ArrayList<>();
        for (String segment : path.split("/")) if (!segment.isEmpty()) out.add(segment);
        return out.toArray(new String[0]);
    }

    static Object get(Object node, String[] segments) {
        for (String segment : segments) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(segment);
        }
        return node;
    }

    private static Object read(String path) {
        String[] segments = segments(path);
        if (segments.length > 0 && segments[0].equals(".info"))
            return get(INFO, Arrays.copyOfRange(segments, 1, segments.length));
        return get(root, segments);
    }

    /** A copy of {@code node} with {@code value} (already a tree, or null) at the path; empty objects vanish. */
    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] segments, int index, Object value) {
        if (index == segments.length) return value;
        TreeMap<String, Object> map = node instanceof Map ? new TreeMap<>((TreeMap<String, Object>) node) : new TreeMap<>(KEY_ORDER);
        Object child = put(map.get(segments[index]), segments, index + 1, value);
        if (child == null) map.remove(segments[index]);
        else map.put(segments[index], child);
        return map.isEmpty() ? null : map;
    }

    static Map<String, Object> prefixed(String path, Map<String, ?> update) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, ?> entry : update.entrySet())
            out.put(path + "/" + entry.getKey(), entry.getValue());
        return out;
    }

    /** Converts what the app writes into tree form: TreeMaps, Long, Double, String, Boolean, or null. */
    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (value instanceof Double || value instanceof Float)
                return d == Math.rint(d) && Math.abs(d) < 9.0e15 ? (Object) (long) d : (Object) d;
            return ((Number) value).longValue();
        }
        if (value instanceof Enum) return ((Enum<?>) value).name();
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            // ServerValue.TIMESTAMP is filled from this device's clock at write time. Firebase
            // fills it with the server's time.
            if (map.size() == 1 && "timestamp".equals(map.get(".sv"))) return System.currentTimeMillis();
            TreeMap<String, Object> tree = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                Object child = toTree(entry.getValue());
                if (child != null) tree.put(String.valueOf(entry.getKey()), child);
            }
            return tree.isEmpty() ? null : tree;
        }
        if (value instanceof Collection) {
            Map<String, Object> indexed = new HashMap<>();
            int index = 0;
            for (Object item : (Collection<?>) value) indexed.put(String.valueOf(index++), item);
            return toTree(indexed);
        }
        return toTree(beanToMap(value));
    }

    /** A bean's properties: public getters (getX / isX) and public fields. */
    private static Map<String, Object> beanToMap(Object bean) {
        Map<String, Object> map = new HashMap<>();
        // Unlike Firebase's class mapper, this ignores annotations such as @Exclude and
        // @PropertyName. Every public non-static getter and public field is written under its
        // plain derived name.
        for (Method method : bean.getClass().getMethods()) {
            String name = method.getName();
            int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
            if (prefix == 0 || name.length() == prefix || method.getParameterCount() != 0
                    || Modifier.isStatic(method.getModifiers()) || method.getDeclaringClass() == Object.class)
                continue;
            try {
                map.put(Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1), method.invoke(bean));
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot read " + name + " of " + bean.getClass().getName(), e);
            }
        }
        for (Field field : bean.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers())) continue;
            try {
                map.put(field.getName(), field.get(bean));
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException("Cannot read " + field.getName(), e);
            }
        }
        return map;
    }

    private static Map<String, Object> fromJson(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, fromJson(object.get(key)));
        }
        return map;
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) return fromJson((JSONObject) value);
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(fromJson(array.get(i)));
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    /** Tree to what the app reads: HashMap, or ArrayList where the keys are mostly 0..n, and leaves. */
    static Object toPlain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<?, ?> map = (Map<?, ?>) node;
        int max = -1;
        for (Object key : map.keySet()) {
            Integer index = intKey((String) key);
            if (index == null || index < 0) {
                max = -1;
                break;
            }
            max = Math.max(max, index);
        }
        if (max >= 0 && map.size() * 2 > max + 1) {
            ArrayList<Object> list = new ArrayList<>(Collections.nCopies(max + 1, null));
            for (Map.Entry<?, ?> entry : map.entrySet()) list.set(intKey((String) entry.getKey()), toPlain(entry.getValue()));
            return list;
        }
        HashMap<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) out.put((String) entry.getKey(), toPlain(entry.getValue()));
        return out;
    }

    private static Integer intKey(String key) {
        if (!INT_KEY.matcher(key).matches()) return null;
        long value = Long.parseLong(key);
        return value == (int) value ? (int) value : null;
    }

    /** Push keys: 8 characters of time in milliseconds, then 12 random ones bumped within the same millisecond. */
    static synchronized String pushKey() {
        long now = System.currentTimeMillis();
        boolean sameTime = now == lastPushTime;
        lastPushTime = now;
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--, now /= 64) key[i] = PUSH_CHARS.charAt((int) (now % 64));
        if (!sameTime) {
            for (int i = 0; i < 12; i++) lastPushRandom[i] = RANDOM.nextInt(64);
        } else {
            int i = 11;
            for (; i >= 0 && lastPushRandom[i] == 63; i--) lastPushRandom[i] = 0;
            if (i >= 0) lastPushRandom[i]++;
        }
        for (int i = 0; i < 12; i++) key[8 + i] = PUSH_CHARS.charAt(lastPushRandom[i]);
        return new String(key);
    }

    // ---- queries, listeners and events ----

    /** The children a query selects, in its order, and the value its snapshot holds. */
    private static final class View {
        final Object data;
        final List<String> keys;

        View(Object data, List<String> keys) {
            this.data = data;
            this.keys = keys;
        }
    }

    private static final class Registration {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        View last;
        boolean active = true;

        Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
        }
    }

    private static Object indexed(Query query, String key, Object child) {
        return Query.BY_KEY.equals(query.orderBy) ? key : get(child, segments(query.orderBy));
    }

    /** Firebase value order: null, false, true, numbers, strings, objects. */
    private static int compareValues(Object a, Object b) {
        int rankA = rank(a), rankB = rank(b);
        if (rankA != rankB) return Integer.compare(rankA, rankB);
        if (rankA == 3) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (rankA == 4) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return (Boolean) value ? 2 : 1;
        if (value instanceof Number) return 3;
        return value instanceof String ? 4 : 5;
    }

    @SuppressWarnings("unchecked")
    private static View view(Query query) {
        Object node = read(query.path);
        if (!(node instanceof Map)) return new View(query.isDefault() ? node : null, Collections.emptyList());
        Map<String, Object> map = (Map<String, Object>) node;
        if (query.isDefault()) return new View(map, new ArrayList<>(map.keySet()));
        boolean byKey = query.orderBy == null || Query.BY_KEY.equals(query.orderBy);
        List<String> keys = new ArrayList<>(map.keySet());
        if (!byKey) keys.sort((a, b) -> {
            int c = compareValues(indexed(query, a, map.get(a)), indexed(query, b, map.get(b)));
            return c != 0 ? c : KEY_ORDER.compare(a, b);
        });
        List<String> selected = new ArrayList<>();
        for (String key : keys) {
            Object index = byKey ? key : indexed(query, key, map.get(key));
            if (query.start != Query.NONE && compareBound(byKey, index, query.start) < 0) continue;
            if (query.end != Query.NONE && compareBound(byKey, index, query.end) > 0) continue;
            selected.add(key);
        }
        if (query.limitLast > 0 && selected.size() > query.limitLast)
            selected = new ArrayList<>(selected.subList(selected.size() - query.limitLast, selected.size()));
        TreeMap<String, Object> data = new TreeMap<>(KEY_ORDER);
        for (String key : selected) data.put(key, map.get(key));
        return new View(data.isEmpty() ? null : data, selected);
    }

    private static int compareBound(boolean byKey, Object index, Object bound) {
        return byKey ? KEY_ORDER.compare((String) index, String.valueOf(bound)) : compareValues(index, bound);
    }

    static void attach(Query query, ValueEventListener valueListener, ChildEventListener childListener) {
        getInstance();
        List<Runnable> events = new ArrayList<>();
        synchronized (FirebaseDatabase.class) {
            Registration registration = new Registration(query, valueListener, childListener);
            registration.last = view(query);
            registrations.add(registration);
            View empty = new View(null, Collections.emptyList());
            if (childListener != null) events(registration, empty, registration.last, events, events);
            else events.add(valueEvent(registration, registration.last));
        }
        post(events);
    }

    static synchronized void detach(String path, Object listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration registration = it.next();
            if (registration.query.path.equals(path)
                    && (registration.valueListener == listener || registration.childListener == listener)) {
                registration.active = false;
                it.remove();
            }
        }
    }

    /**
     * Applies absolute path -> value writes, and what the server's triggers write in turn
     * (ServerTriggers), as one change, then posts the events it causes.
     */
    static void write(Map<String, Object> writes) {
        getInstance();
        List<Runnable> childEvents = new ArrayList<>(), valueEvents = new ArrayList<>();
        synchronized (FirebaseDatabase.class) {
            List<String> paths = new ArrayList<>();
            Object before = root;
            apply(writes, paths);
            // The real client sends only the app's own writes. Here whatever ServerTriggers.writes
            // returns is applied in the same locked change, so listeners get both in one round of
            // events and never see the tree between them.
            apply(ServerTriggers.writes(before, root), paths);
            for (Registration registration : registrations) {
                if (!touches(registration.query.path, paths)) continue;
                View next = view(registration.query);
                events(registration, registration.last, next, childEvents, valueEvents);
                registration.last = next;
            }
        }
        childEvents.addAll(valueEvents);
        post(childEvents);
    }

    private static void apply(Map<String, Object> writes, List<String> paths) {
        for (Map.Entry<String, Object> entry : writes.entrySet()) {
            String path = String.join("/", segments(entry.getKey()));
            root = put(root, segments(path), 0, toTree(entry.getValue()));
            paths.add(path);
        }
    }

    private static boolean touches(String listened, List<String> written) {
        for (String path : written)
            if (path.isEmpty() || listened.isEmpty() || path.equals(listened)
                    || path.startsWith(listened + "/") || listened.startsWith(path + "/"))
                return true;
        return false;
    }

    /** Events turning {@code before} into {@code after} for one listener. */
    private static void events(Registration registration, View before, View after, List<Runnable> childEvents, List<Runnable> valueEvents) {
        if (registration.valueListener != null) {
            if (!Objects.equals(before.data, after.data)) valueEvents.add(valueEvent(registration, after));
            return;
        }
        Map<?, ?> old = before.data instanceof Map ? (Map<?, ?>) before.data : Collections.emptyMap();
        Map<?, ?> now = after.data instanceof Map ? (Map<?, ?>) after.data : Collections.emptyMap();
        ChildEventListener listener = registration.childListener;
        List<Runnable> added = new ArrayList<>(), moved = new ArrayList<>(), changed = new ArrayList<>();
        for (String key : before.keys)
            if (!now.containsKey(key)) {
                DataSnapshot snapshot = childSnapshot(registration, key, old.get(key));
                childEvents.add(guarded(registration, () -> listener.onChildRemoved(snapshot)));
            }
        for (int i = 0; i < after.keys.size(); i++) {
            String key = after.keys.get(i), previous = i == 0 ? null : after.keys.get(i - 1);
            DataSnapshot snapshot = childSnapshot(registration, key, now.get(key));
            if (!old.containsKey(key)) {
                added.add(guarded(registration, () -> listener.onChildAdded(snapshot, previous)));
            } else if (!Objects.equals(old.get(key), now.get(key))) {
                Query query = registration.query;
                if (query.orderBy != null && !Query.BY_KEY.equals(query.orderBy)
                        && compareValues(indexed(query, key, old.get(key)), indexed(query, key, now.get(key))) != 0)
                    moved.add(guarded(registration, () -> listener.onChildMoved(snapshot, previous)));
                changed.add(guarded(registration, () -> listener.onChildChanged(snapshot, previous)));
            }
        }
        childEvents.addAll(added);
        childEvents.addAll(moved);
        childEvents.addAll(changed);
    }

    private static DataSnapshot childSnapshot(Registration registration, String key, Object value) {
        return new DataSnapshot(new DatabaseReference(registration.query.path).child(key), value, null);
    }

    private static Runnable valueEvent(Registration registration, View view) {
        DataSnapshot snapshot = new DataSnapshot(new DatabaseReference(registration.query.path), view.data, view.keys);
        return guarded(registration, () -> registration.valueListener.onDataChange(snapshot));
    }

    /** Skips the event if the listener was removed before it ran. */
    private static Runnable guarded(Registration registration, Runnable event) {
        return () -> {
            if (registration.active) event.run();
        };
    }

    private static void post(List<Runnable> events) {
        if (events.isEmpty()) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Runnable event : events) event.run();
        });
    }
}
