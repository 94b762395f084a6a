/*
 * Small JSON helper for SaveCodec and the bridges: parses text into nested LinkedHashMap,
 * ArrayList, String, Number, Boolean and null, reads typed values out of those maps with a
 * fallback, and writes the tree back as JSON text in key order. Parsing and quoting are left to
 * the platform's org.json.
 */
package com.dallanix.petquiz;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** JSON 파싱/직렬화 도우미 (org.json 기반, 키 순서 유지). */
public final class Json {
    private Json() {}

    /** JSON 텍스트 → Map/List/String/Number/Boolean/null 트리. JSON이 아니면 null. */
    public static Object tryParse(String text) {
        if (text == null) return null;
        try {
            JSONTokener t = new JSONTokener(text);
            Object v = t.nextValue();
            // Anything after the value other than white space means the text was not JSON.
            return t.nextClean() == 0 ? plain(v) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static Object plain(Object v) {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            Map<String, Object> m = new LinkedHashMap<>();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                m.put(k, plain(o.opt(k)));
            }
            return m;
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) l.add(plain(a.opt(i)));
            return l;
        }
        return v == JSONObject.NULL ? null : v;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : null;
    }

    public static Map<String, Object> child(Map<String, Object> m, String key) {
        return map(get(m, key));
    }

    @SuppressWarnings("unchecked")
    public static List<Object> arr(Map<String, Object> m, String key) {
        Object v = get(m, key);
        return v instanceof List ? (List<Object>) v : null;
    }

    /** 정수값. 숫자가 아니면 def, int 범위를 넘는 수는 끝값으로 고정. */
    public static int i(Map<String, Object> m, String key, int def) {
        Object v = get(m, key);
        // The double-to-int cast saturates at Integer.MIN_VALUE / MAX_VALUE.
        return v instanceof Number ? (int) ((Number) v).doubleValue() : def;
    }

    public static boolean b(Map<String, Object> m, String key, boolean def) {
        Object v = get(m, key);
        return v instanceof Boolean ? (Boolean) v : def;
    }

    public static String s(Map<String, Object> m, String key, String def) {
        Object v = get(m, key);
        return v instanceof String ? (String) v : def;
    }

    private static Object get(Map<String, Object> m, String key) {
        return m == null ? null : m.get(key);
    }

    /** 트리 → JSON 텍스트 (맵의 키 순서 유지). */
    public static String stringify(Object value) {
        return String.valueOf(JSONObject.wrap(value));
    }
}
