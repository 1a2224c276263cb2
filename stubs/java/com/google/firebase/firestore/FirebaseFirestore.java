// Stand-in for Cloud Firestore: a small in-memory document database with queries, transactions and live listeners.
// Data set: the JSON file named by system property stub.firestore.data (or every *.json file of that folder, in name order), {"collection/docId[/sub/docId]": {"field": value, ...}, ...}; {"$timestamp": "2023-01-31T10:00:00Z"} is a Timestamp, {"$ref": "collection/docId"} a DocumentReference. With system property stub.firestore.today (the day the data set describes), every date in it (timestamps, yyyyMMdd and yyyy-MM-dd in values, keys and paths) moves by the days from that day to today.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.Timestamp;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    final TreeMap<String, Map<String, Object>> docs = new TreeMap<>();
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();
    private final Random random = new Random();

    private FirebaseFirestore() {
        load();
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    /** Drops all listeners and reloads the data set, for tests sharing one JVM. */
    public static synchronized void reset() {
        if (instance == null) return;
        for (Registration r : instance.registrations) r.remove();
        synchronized (instance) {
            instance.load();
        }
    }

    public CollectionReference collection(String collectionPath) {
        String path = checkPath(collectionPath, true);
        return new CollectionReference(this, path);
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(this, checkPath(documentPath, false));
    }

    public <TResult> Task<TResult> runTransaction(Transaction.Function<TResult> updateFunction) {
        // The function runs once, on the calling thread, and its writes commit after it returns;
        // Firestore runs it on a background thread and reruns it when a document it read changes
        // before commit.
        Transaction transaction = new Transaction();
        try {
            TResult result = updateFunction.apply(transaction);
            commit(transaction.writes);
            return done(result);
        } catch (Exception e) {
            return failed(e);
        }
    }

    // ---- paths and ids

    static String checkPath(String path, boolean collection) {
        if (path == null || path.isEmpty()) throw new IllegalArgumentException("Provided path must not be empty.");
        String p = path;
        while (p.startsWith("/")) p = p.substring(1);
        while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        String[] parts = p.split("/", -1);
        for (String s : parts) if (s.isEmpty()) throw new IllegalArgumentException("Invalid path (" + path + "). Paths must not contain // in them.");
        if ((parts.length % 2 == 1) != collection)
            throw new IllegalArgumentException("Invalid " + (collection ? "collection" : "document") + " reference. "
                    + (collection ? "Collection" : "Document") + " references must have an " + (collection ? "odd" : "even")
                    + " number of segments, but " + path + " has " + parts.length);
        return p;
    }

    synchronized String newId() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 20; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    // ---- tasks: real Tasks, already complete; their listeners run on the main looper

    static <T> Task<T> done(T result) {
        // Tasks here complete before they are returned; a Firestore write task completes only once
        // the server acknowledges the write, and stays pending while offline.
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setResult(result);
        return source.getTask();
    }

    static <T> Task<T> failed(Exception e) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setException(e);
        return source.getTask();
    }

    static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    // ---- writes

    static final int SET = 0, MERGE = 1, UPDATE = 2, DELETE = 3;

    static final class Write {
        final String path;
        final int type;
        final Map<String, Object> data;
        final List<Object[]> updates;

        Write(String path, int type, Map<String, Object> data, List<Object[]> updates) {
            this.path = path;
            this.type = type;
            this.data = data;
            this.updates = updates;
        }
    }

    Task<Void> write(Write w) {
        try {
            commit(Collections.singletonList(w));
            return done(null);
        } catch (FirebaseFirestoreException e) {
            return failed(e);
        }
    }

    /** Applies all writes together, or none when one fails. */
    @SuppressWarnings("unchecked")
    synchronized void commit(List<Write> writes) throws FirebaseFirestoreException {
        // No security rules are checked, so every valid write lands; Firestore's server rejects a
        // write its rules deny with PERMISSION_DENIED.
        Map<String, Map<String, Object>> staged = new LinkedHashMap<>();
        for (Write w : writes) {
            Map<String, Object> cur = staged.containsKey(w.path) ? staged.get(w.path) : docs.get(w.path);
            Map<String, Object> next;
            switch (w.type) {
                case SET:
                    next = new LinkedHashMap<>();
                    // A FieldValue.delete() in a plain set silently drops the field through
                    // mergeInto; Firestore throws IllegalArgumentException, allowing delete() only
                    // in update() and in set() with merge.
                    mergeInto(next, w.data);
                    break;
                case MERGE:
                    next = cur == null ? new LinkedHashMap<>() : (Map<String, Object>) Mapper.deepCopy(cur);
                    mergeInto(next, w.data);
                    break;
                case UPDATE:
                    if (cur == null) throw new FirebaseFirestoreException("No document to update: " + w.path, FirebaseFirestoreException.Code.NOT_FOUND);
                    next = (Map<String, Object>) Mapper.deepCopy(cur);
                    for (Object[] u : w.updates) setField(next, (String) u[0], u[1]);
                    break;
                default:
                    next = null;
            }
            staged.put(w.path, next);
        }
        for (Map.Entry<String, Map<String, Object>> e : staged.entrySet()) {
            if (e.getValue() == null) docs.remove(e.getKey());
            else docs.put(e.getKey(), e.getValue());
        }
        for (Registration r : registrations) r.schedule();
    }

    @SuppressWarnings("unchecked")
    private static void mergeInto(Map<String, Object> target, Map<String, Object> src) {
        for (Map.Entry<String, Object> e : src.entrySet()) {
            String k = e.getKey();
            Object v = e.getValue();
            if (v instanceof FieldValue) {
                Object r = ((FieldValue) v).applyTo(target.containsKey(k) ? target.get(k) : Mapper.MISSING);
                if (r == Mapper.MISSING) target.remove(k);
                else target.put(k, r);
            } else if (v instanceof Map) {
                Object cur = target.get(k);
                Map<String, Object> sub = cur instanceof Map ? (Map<String, Object>) cur : new LinkedHashMap<>();
                mergeInto(sub, (Map<String, Object>) v);
                target.put(k, sub);
            } else {
                target.put(k, Mapper.deepCopy(v));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void setField(Map<String, Object> doc, String fieldPath, Object value) {
        String[] parts = fieldPath.split("\\.");
        Map<String, Object> cur = doc;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = cur.get(parts[i]);
            if (!(next instanceof Map)) {
                next = new LinkedHashMap<String, Object>();
                cur.put(parts[i], next);
            }
            cur = (Map<String, Object>) next;
        }
        String last = parts[parts.length - 1];
        if (value instanceof FieldValue) {
            Object r = ((FieldValue) value).applyTo(cur.containsKey(last) ? cur.get(last) : Mapper.MISSING);
            if (r == Mapper.MISSING) cur.remove(last);
            else cur.put(last, r);
        } else if (value instanceof Map) {
            Map<String, Object> sub = new LinkedHashMap<>();
            mergeInto(sub, (Map<String, Object>) value);
            cur.put(last, sub);
        } else {
            cur.put(last, Mapper.deepCopy(value));
        }
    }

    // ---- reads

    @SuppressWarnings("unchecked")
    synchronized DocumentSnapshot snapshot(DocumentReference ref) {
        Map<String, Object> data = docs.get(ref.getPath());
        return new DocumentSnapshot(ref, data == null ? null : (Map<String, Object>) Mapper.deepCopy(data));
    }

    @SuppressWarnings("unchecked")
    synchronized List<DocumentSnapshot> documentsOf(String collectionPath) {
        String prefix = collectionPath + "/";
        List<DocumentSnapshot> out = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : docs.tailMap(prefix).entrySet()) {
            String key = e.getKey();
            if (!key.startsWith(prefix)) break;
            if (key.indexOf('/', prefix.length()) >= 0) continue;
            out.add(new DocumentSnapshot(new DocumentReference(this, key), (Map<String, Object>) Mapper.deepCopy(e.getValue())));
        }
        return out;
    }

    // ---- snapshot listeners: each fires once at start, then whenever its result changes, on the main thread

    ListenerRegistration listen(DocumentReference doc, Query query, EventListener<?> listener) {
        Registration r = new Registration(doc, query, listener);
        registrations.add(r);
        r.schedule();
        return r;
    }

    private final class Registration implements ListenerRegistration {
        private final DocumentReference doc;
        private final Query query;
        private final EventListener<Object> listener;
        private volatile boolean removed;
        private boolean scheduled;
        private boolean delivered;
        private Object last;

        @SuppressWarnings("unchecked")
        Registration(DocumentReference doc, Query query, EventListener<?> listener) {
            this.doc = doc;
            this.query = query;
            this.listener = (EventListener<Object>) listener;
        }

        void schedule() {
            synchronized (this) {
                if (scheduled || removed) return;
                scheduled = true;
            }
            onMain(this::deliver);
        }

        private void deliver() {
            synchronized (this) {
                scheduled = false;
            }
            if (removed) return;
            Object value;
            Object signature;
            if (doc != null) {
                DocumentSnapshot s = snapshot(doc);
                value = s;
                signature = s.exists() ? s.getData() : Mapper.MISSING;
            } else {
                QuerySnapshot s = new QuerySnapshot(query.run());
                value = s;
                List<Object> sig = new ArrayList<>();
                for (DocumentSnapshot d : s.getDocuments()) {
                    sig.add(d.getReference().getPath());
                    sig.add(d.getData());
                }
                signature = sig;
            }
            if (delivered && Mapper.valueEquals(signature, last)) return;
            delivered = true;
            last = signature;
            // This call never carries an error; Firestore passes a FirebaseFirestoreException, for
            // instance when security rules deny the read, and then stops sending events.
            listener.onEvent(value, null);
        }

        @Override
        public void remove() {
            removed = true;
            registrations.remove(this);
        }
    }

    // ---- the data set

    /** Days the data set's dates move: from the day it describes (system property stub.firestore.today) to today; 0 without it. */
    public static long dataShiftDays() {
        String day = System.getProperty("stub.firestore.today");
        return day == null ? 0 : ChronoUnit.DAYS.between(LocalDate.parse(day), LocalDate.now());
    }

    private static final Pattern DATE = Pattern.compile("(?<![0-9A-Za-z])(20\\d\\d)(-?)(\\d\\d)\\2(\\d\\d)(?![0-9])");
    private long shift;

    private String shifted(String s) {
        if (shift == 0) return s;
        Matcher m = DATE.matcher(s);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String to = m.group();
            try {
                LocalDate d = LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4))).plusDays(shift);
                to = m.group(2).isEmpty() ? d.format(DateTimeFormatter.BASIC_ISO_DATE) : d.toString();
            } catch (DateTimeException notADate) {
                // digits that only look like a date stay
            }
            m.appendReplacement(out, to);
        }
        return m.appendTail(out).toString();
    }

    @SuppressWarnings("unchecked")
    private void load() {
        docs.clear();
        shift = dataShiftDays();
        String name = System.getProperty("stub.firestore.data");
        if (name == null) return;
        File[] files = new File(name).isDirectory() ? new File(name).listFiles((d, n) -> n.endsWith(".json")) : new File[]{new File(name)};
        if (files == null) return;
        Arrays.sort(files);
        for (File file : files) {
            if (!file.isFile()) continue;
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : root.entrySet())
                    docs.put(checkPath(shifted(e.getKey()), false), (Map<String, Object>) fromJson(e.getValue()));
            } catch (IOException e) {
                throw new RuntimeException("Cannot read Firestore data set " + file, e);
            }
        }
    }

    private Object fromJson(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isBoolean()) return p.getAsBoolean();
            if (p.isString()) return shifted(p.getAsString());
            String n = p.getAsString();
            if (n.indexOf('.') < 0 && n.indexOf('e') < 0 && n.indexOf('E') < 0) return Long.parseLong(n);
            return Double.parseDouble(n);
        }
        if (e.isJsonArray()) {
            List<Object> out = new ArrayList<>();
            for (JsonElement x : e.getAsJsonArray()) out.add(fromJson(x));
            return out;
        }
        JsonObject o = e.getAsJsonObject();
        if (o.size() == 1 && o.has("$timestamp")) return new Timestamp(Instant.parse(o.get("$timestamp").getAsString()).plus(shift, ChronoUnit.DAYS));
        if (o.size() == 1 && o.has("$ref")) return new DocumentReference(this, checkPath(shifted(o.get("$ref").getAsString()), false));
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> x : o.entrySet()) out.put(shifted(x.getKey()), fromJson(x.getValue()));
        return out;
    }
}
