// Stand-in for Firestore's value handling: objects <-> stored maps, comparison and field paths.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class Mapper {
    private Mapper() {}

    private static final int MAX_DEPTH = 500;

    // ---- writing: any value to a stored value (String, Long, Double, Boolean, Timestamp, DocumentReference, List, Map)

    static Object serialize(Object value) {
        return serialize(value, 0);
    }

    @SuppressWarnings("unchecked")
    private static Object serialize(Object v, int depth) {
        if (depth > MAX_DEPTH) throw new IllegalArgumentException("Exceeded maximum depth, the object may have a cycle");
        if (v == null || v instanceof String || v instanceof Boolean || v instanceof Long || v instanceof Double
                || v instanceof Timestamp || v instanceof DocumentReference || v instanceof FieldValue) return v;
        // Short and Byte are widened to Long here, whereas Firestore's own mapper throws
        // IllegalArgumentException for numbers of those types and accepts only int, long, float
        // and double.
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return ((Number) v).longValue();
        if (v instanceof Float) return Double.valueOf(v.toString());
        if (v instanceof Number) return ((Number) v).doubleValue();
        // A Character becomes a one-letter String in this stub, unlike Firestore, which throws and
        // asks for a String instead.
        if (v instanceof Character) return v.toString();
        if (v instanceof Date) return new Timestamp((Date) v);
        if (v instanceof Enum) return ((Enum<?>) v).name();
        if (v instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            // Keys are turned into text with String.valueOf, so a key of 1 is stored as "1";
            // Firestore instead throws for maps whose keys are not strings.
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) out.put(String.valueOf(e.getKey()), serialize(e.getValue(), depth + 1));
            return out;
        }
        if (v instanceof Collection) {
            List<Object> out = new ArrayList<>();
            for (Object o : (Collection<Object>) v) out.add(serialize(o, depth + 1));
            return out;
        }
        // Object arrays are stored as Lists here, while Firestore refuses to serialize arrays and
        // asks for Lists.
        if (v instanceof Object[]) {
            List<Object> out = new ArrayList<>();
            for (Object o : (Object[]) v) out.add(serialize(o, depth + 1));
            return out;
        }
        // A class with no readable property gives an empty map in this stub, unlike Firestore,
        // which throws "No properties to serialize found on class".
        Map<String, Object> out = new LinkedHashMap<>();
        for (Prop p : info(v.getClass()).props.values()) {
            if (p.excluded || !p.readable()) continue;
            out.put(p.name, serialize(p.read(v), depth + 1));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> serializeData(Object data) {
        Object m = serialize(data);
        if (!(m instanceof Map)) throw new IllegalArgumentException("Invalid data. Data must be a Map or a suitable POJO object, but it was " + data);
        return (Map<String, Object>) m;
    }

    // ---- reading: stored map to an object of the given class

    static <T> T toObject(Map<String, Object> data, Class<T> cls) {
        return cls.cast(convert(data, cls, ""));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object convert(Object v, Type type, String path) {
        if (v == null) return null;
        Class<?> raw = rawClass(type);
        if (raw == Object.class) return deepCopy(v);
        if (raw == String.class) {
            if (v instanceof String) return v;
            throw fail(v, raw, path);
        }
        // intValue narrows with no range check, so a stored 3000000000 becomes -1294967296;
        // Firestore throws for a value outside the 32-bit integer range.
        if (raw == Integer.class || raw == int.class) return number(v, raw, path).intValue();
        if (raw == Long.class || raw == long.class) return number(v, raw, path).longValue();
        if (raw == Double.class || raw == double.class) return number(v, raw, path).doubleValue();
        if (raw == Float.class || raw == float.class) return number(v, raw, path).floatValue();
        // Short and byte targets are filled here, whereas Firestore throws "Deserializing values
        // to short is not supported", and does the same for byte.
        if (raw == Short.class || raw == short.class) return number(v, raw, path).shortValue();
        if (raw == Byte.class || raw == byte.class) return number(v, raw, path).byteValue();
        if (raw == Number.class) return number(v, raw, path);
        if (raw == Boolean.class || raw == boolean.class) {
            if (v instanceof Boolean) return v;
            throw fail(v, raw, path);
        }
        if (raw.isEnum()) {
            if (v instanceof String) return Enum.valueOf((Class<Enum>) raw, (String) v);
            throw fail(v, raw, path);
        }
        if (raw == Timestamp.class) {
            if (v instanceof Timestamp) return v;
            if (v instanceof Date) return new Timestamp((Date) v);
            throw fail(v, raw, path);
        }
        if (raw == Date.class) {
            if (v instanceof Timestamp) return ((Timestamp) v).toDate();
            if (v instanceof Date) return v;
            throw fail(v, raw, path);
        }
        if (raw == DocumentReference.class) {
            if (v instanceof DocumentReference) return v;
            throw fail(v, raw, path);
        }
        if (Collection.class.isAssignableFrom(raw) || raw == Iterable.class) {
            if (!(v instanceof List)) throw fail(v, raw, path);
            Type elem = typeArg(type, 0);
            Collection<Object> out = Set.class.isAssignableFrom(raw) ? new LinkedHashSet<>() : new ArrayList<>();
            int i = 0;
            for (Object o : (List<Object>) v) out.add(convert(o, elem, path + "[" + (i++) + "]"));
            return out;
        }
        if (Map.class.isAssignableFrom(raw)) {
            if (!(v instanceof Map)) throw fail(v, raw, path);
            Type val = typeArg(type, 1);
            Map<String, Object> out = raw.isInterface() || Modifier.isAbstract(raw.getModifiers()) || raw.isAssignableFrom(LinkedHashMap.class)
                    ? new LinkedHashMap<>() : (Map<String, Object>) newInstance(raw);
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet())
                out.put(e.getKey(), convert(e.getValue(), val, sub(path, e.getKey())));
            return out;
        }
        if (!(v instanceof Map)) throw fail(v, raw, path);
        Object obj = newInstance(raw);
        ClassInfo info = info(raw);
        for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
            Prop p = info.props.get(e.getKey());
            // A stored key with no matching property is dropped silently; Firestore logs a warning
            // for each such key unless the class has @IgnoreExtraProperties, and throws if it has
            // @ThrowOnExtraProperties.
            if (p == null || p.excluded || !p.writable()) continue;
            Type t = p.writeType();
            Object value = convert(e.getValue(), t, sub(path, e.getKey()));
            if (value == null && rawClass(t).isPrimitive()) continue;
            p.write(obj, value);
        }
        return obj;
    }

    private static String sub(String path, String key) {
        return path.isEmpty() ? key : path + "." + key;
    }

    private static Number number(Object v, Class<?> raw, String path) {
        if (v instanceof Number) return (Number) v;
        throw fail(v, raw, path);
    }

    private static RuntimeException fail(Object v, Class<?> raw, String path) {
        return new RuntimeException("Could not deserialize object. Failed to convert value of type "
                + v.getClass().getName() + " to " + raw.getSimpleName() + (path.isEmpty() ? "" : " (found in field '" + path + "')"));
    }

    private static Object newInstance(Class<?> raw) {
        try {
            Constructor<?> c = raw.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Could not deserialize object. Class " + raw.getName() + " does not define a no-argument constructor.");
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object. Could not create " + raw.getName() + ": " + e, e);
        }
    }

    static Class<?> rawClass(Type t) {
        if (t instanceof Class) return (Class<?>) t;
        if (t instanceof ParameterizedType) return rawClass(((ParameterizedType) t).getRawType());
        if (t instanceof WildcardType) return rawClass(((WildcardType) t).getUpperBounds()[0]);
        if (t instanceof TypeVariable) return rawClass(((TypeVariable<?>) t).getBounds()[0]);
        if (t instanceof GenericArrayType) return Object[].class;
        return Object.class;
    }

    private static Type typeArg(Type t, int i) {
        if (t instanceof WildcardType) t = ((WildcardType) t).getUpperBounds()[0];
        if (t instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) t).getActualTypeArguments();
            if (i < args.length) return args[i];
        }
        return Object.class;
    }

    // ---- class introspection: properties by stored name, from getters, setters and fields

    private static final Map<Class<?>, ClassInfo> INFOS = new ConcurrentHashMap<>();

    private static ClassInfo info(Class<?> cls) {
        ClassInfo i = INFOS.get(cls);
        if (i == null) {
            i = new ClassInfo(cls);
            INFOS.put(cls, i);
        }
        return i;
    }

    private static final class ClassInfo {
        final Map<String, Prop> props = new LinkedHashMap<>();

        ClassInfo(Class<?> cls) {
            Map<String, Prop> byBase = new LinkedHashMap<>();
            for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    int mod = m.getModifiers();
                    if (Modifier.isStatic(mod) || !Modifier.isPublic(mod) || m.isSynthetic() || m.isBridge() || m.getName().indexOf('$') >= 0) continue;
                    String n = m.getName();
                    int params = m.getParameterTypes().length;
                    if (params == 0 && m.getReturnType() != void.class) {
                        String base;
                        if (n.startsWith("get") && n.length() > 3) base = decap(n.substring(3));
                        else if (n.startsWith("is") && n.length() > 2 && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) base = decap(n.substring(2));
                        else continue;
                        Prop p = prop(byBase, base);
                        if (p.getter == null) p.getter = m;
                    } else if (params == 1 && n.startsWith("set") && n.length() > 3) {
                        Prop p = prop(byBase, decap(n.substring(3)));
                        if (p.setter == null) p.setter = m;
                    }
                }
                for (Field f : c.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()) continue;
                    String base = f.getName();
                    if (base.length() > 2 && base.startsWith("is") && Character.isUpperCase(base.charAt(2))) {
                        Prop k = byBase.get(decap(base.substring(2)));
                        if (k != null && k.getter != null && k.getter.getName().equals(base)) base = decap(base.substring(2));
                    }
                    Prop p = byBase.get(base);
                    if (p == null) {
                        if (!Modifier.isPublic(mod)) continue;
                        p = prop(byBase, base);
                    }
                    if (p.field == null) p.field = f;
                }
            }
            for (Map.Entry<String, Prop> e : byBase.entrySet()) {
                Prop p = e.getValue();
                p.excluded = has(p.getter, Exclude.class) || has(p.setter, Exclude.class) || (p.field != null && p.field.isAnnotationPresent(Exclude.class));
                String n = name(p.getter);
                if (n == null) n = name(p.setter);
                if (n == null && p.field != null && p.field.isAnnotationPresent(PropertyName.class)) n = p.field.getAnnotation(PropertyName.class).value();
                p.name = n != null ? n : e.getKey();
                if (p.getter != null && p.getter.getName().equals("getClass")) continue;
                if (!props.containsKey(p.name)) props.put(p.name, p);
            }
        }

        private static Prop prop(Map<String, Prop> byBase, String base) {
            Prop p = byBase.get(base);
            if (p == null) {
                p = new Prop();
                byBase.put(base, p);
            }
            return p;
        }

        private static boolean has(Method m, Class<? extends java.lang.annotation.Annotation> a) {
            return m != null && m.isAnnotationPresent(a);
        }

        private static String name(Method m) {
            return m != null && m.isAnnotationPresent(PropertyName.class) ? m.getAnnotation(PropertyName.class).value() : null;
        }
    }

    private static String decap(String s) {
        if (s.length() > 1 && Character.isUpperCase(s.charAt(0)) && Character.isUpperCase(s.charAt(1))) return s;
        return Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    private static final class Prop {
        Method getter;
        Method setter;
        Field field;
        boolean excluded;
        String name;

        boolean readable() {
            return getter != null || (field != null && Modifier.isPublic(field.getModifiers()));
        }

        // A field without setter is written when it is public, or when a public getter shows it is a read-only property.
        boolean writable() {
            return setter != null || (field != null && (Modifier.isPublic(field.getModifiers()) || getter != null));
        }

        Type writeType() {
            return setter != null ? setter.getGenericParameterTypes()[0] : field.getGenericType();
        }

        Object read(Object target) {
            try {
                if (getter != null) return getter.invoke(target);
                return field.get(target);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Could not serialize property " + name + ": " + e, e);
            }
        }

        void write(Object target, Object value) {
            try {
                if (setter != null) setter.invoke(target, value);
                else {
                    field.setAccessible(true);
                    field.set(target, value);
                }
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Could not deserialize property " + name + ": " + e, e);
            }
        }
    }

    // ---- stored values

    @SuppressWarnings("unchecked")
    static Object deepCopy(Object v) {
        if (v instanceof Map) {
            HashMap<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) out.put(e.getKey(), deepCopy(e.getValue()));
            return out;
        }
        if (v instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object o : (List<Object>) v) out.add(deepCopy(o));
            return out;
        }
        return v;
    }

    /** Value at a dotted field path ("a.b.c"), or MISSING. */
    @SuppressWarnings("unchecked")
    static Object getPath(Map<String, Object> data, String fieldPath) {
        Object cur = data;
        for (String part : fieldPath.split("\\.")) {
            if (!(cur instanceof Map) || !((Map<String, Object>) cur).containsKey(part)) return MISSING;
            cur = ((Map<String, Object>) cur).get(part);
        }
        return cur;
    }

    static final Object MISSING = new Object();

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof Timestamp) return 3;
        if (v instanceof String) return 4;
        if (v instanceof DocumentReference) return 5;
        if (v instanceof List) return 6;
        return 7;
    }

    static boolean sameKind(Object a, Object b) {
        return rank(a) == rank(b);
    }

    @SuppressWarnings("unchecked")
    static int compare(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        switch (ra) {
            case 0: return 0;
            case 1: return Boolean.compare((Boolean) a, (Boolean) b);
            case 2:
                if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
                // Double.compare puts NaN above every other number, while Firestore orders NaN
                // before all other numbers.
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 3: return ((Timestamp) a).compareTo((Timestamp) b);
            case 4: return ((String) a).compareTo((String) b);
            case 5: return ((DocumentReference) a).getPath().compareTo(((DocumentReference) b).getPath());
            case 6: {
                List<Object> la = (List<Object>) a, lb = (List<Object>) b;
                for (int i = 0; i < Math.min(la.size(), lb.size()); i++) {
                    int c = compare(la.get(i), lb.get(i));
                    if (c != 0) return c;
                }
                return Integer.compare(la.size(), lb.size());
            }
            // Maps are ordered by the text of their toString here; Firestore compares maps by
            // their keys and then by their values.
            default: return String.valueOf(a).compareTo(String.valueOf(b));
        }
    }

    @SuppressWarnings("unchecked")
    static boolean valueEquals(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return compare(a, b) == 0;
        if (a instanceof List && b instanceof List) {
            List<Object> la = (List<Object>) a, lb = (List<Object>) b;
            if (la.size() != lb.size()) return false;
            for (int i = 0; i < la.size(); i++) if (!valueEquals(la.get(i), lb.get(i))) return false;
            return true;
        }
        if (a instanceof Map && b instanceof Map) {
            Map<String, Object> ma = (Map<String, Object>) a, mb = (Map<String, Object>) b;
            if (!ma.keySet().equals(mb.keySet())) return false;
            for (String k : ma.keySet()) if (!valueEquals(ma.get(k), mb.get(k))) return false;
            return true;
        }
        return a == null ? b == null : a.equals(b);
    }
}
