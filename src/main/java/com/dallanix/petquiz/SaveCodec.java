/*
 * Repairs a save document on load: it parses the raw JSON, keeps top-level keys it does not
 * handle, and rewrites the known fields into valid ranges before serializing again. Input that
 * does not yield a map gives defaults(). Otherwise currencies and stats are clamped, each pet's
 * surplus exp is rolled into levels, missing default pets are added, item lists are cut down to
 * unique strings and activePet is pointed at a pet that exists. LinkedHashMap keeps copied keys in
 * their original positions and appends new ones.
 */
package com.dallanix.petquiz;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 세이브(JSON) 정규화/마이그레이션/캡.
 * 비정상 값(음수, 과도한 코인, 레벨과 맞지 않는 스테이지)이 남지 않도록
 * 불러올 때 한 번 통과시킵니다.
 */
public final class SaveCodec {

    /**
     * Caps for coins, snacks and the length of the owned and placed lists.
     */
    public static final int MAX_COINS = 999_999;
    public static final int MAX_SNACKS = 999;
    public static final int MAX_ITEMS = 24;

    private SaveCodec() {}

    /** 임의 JSON 세이브를 정규화한 JSON 문자열로 반환. 실패하면 기본값. */
    public static String normalize(String raw) {
        Object parsed = Json.tryParse(raw);
        Map<String, Object> root = Json.map(parsed);
        // Whenever Json.map gives null, the result is a fresh default save.
        if (root == null) return Json.stringify(defaults());

        // Copy of the original, so keys this method does not touch survive; known keys are
        // overwritten below.
        Map<String, Object> out = new LinkedHashMap<>(root);
        out.put("v", 1);

        // 재화 캡
        out.put("coins", clamp(Json.i(root, "coins", 0), 0, MAX_COINS));
        // Negatives become 0 and large values become the cap; e.g. coins of 1,500,000 become
        // 999,999.
        out.put("snacks", clamp(Json.i(root, "snacks", 0), 0, MAX_SNACKS));

        // 펫 진행도
        Map<String, Object> petsIn = Json.child(root, "pets");
        Map<String, Object> petsOut = new LinkedHashMap<>();
        if (petsIn != null) {
            for (Map.Entry<String, Object> e : petsIn.entrySet()) {
                Map<String, Object> p = Json.map(e.getValue());
                if (p == null) continue;
                Map<String, Object> np = new LinkedHashMap<>(p);
                int level = PetLevel.clampLevel(Json.i(p, "level", 1));
                int exp = Math.max(0, Json.i(p, "exp", 0));
                // 레벨에 맞게 exp가 다시 상한을 넘지 않도록 보정
                int need = PetLevel.expNeed(level);
                // Rolls surplus exp into levels by subtracting the requirement, moving up one
                // level and fetching the next requirement; need > 0 stops the loop if expNeed
                // returns 0 or less, and the level 30 bound stops it at the cap.
                while (level < PetLevel.MAX_LEVEL && need > 0 && exp >= need) {
                    exp -= need;
                    level += 1;
                    need = PetLevel.expNeed(level);
                }
                // No exp is kept at level 30 or above.
                if (level >= PetLevel.MAX_LEVEL) exp = 0;
                np.put("level", level);
                np.put("exp", exp);
                // stage is recomputed from the final level, replacing whatever the save held.
                np.put("stage", PetLevel.stageKey(level));
                np.put("owned", Json.b(p, "owned", false));
                petsOut.put(e.getKey(), np);
            }
        }
        // 누락된 펫 기본값 채움
        Map<String, Object> defPets = Json.child(defaults(), "pets");
        if (defPets != null) {
            for (Map.Entry<String, Object> e : defPets.entrySet()) {
                if (!petsOut.containsKey(e.getKey())) {
                    Map<String, Object> dp = Json.map(e.getValue());
                    petsOut.put(e.getKey(), dp == null ? new LinkedHashMap<String, Object>() : new LinkedHashMap<>(dp));
                }
            }
        }
        out.put("pets", petsOut);

        // 보유/배치 목록
        out.put("owned", strings(root, "owned"));
        out.put("placed", strings(root, "placed"));

        // 설정
        Map<String, Object> settingsIn = Json.child(root, "settings");
        Map<String, Object> settings = new LinkedHashMap<>();
        if (settingsIn != null) settings.putAll(settingsIn);
        // autoRead and sound become booleans that default to true; other settings keys pass
        // through unchanged.
        settings.put("autoRead", Json.b(settingsIn, "autoRead", true));
        settings.put("sound", Json.b(settingsIn, "sound", true));
        out.put("settings", settings);

        // 누적 통계
        out.put("totalCorrect", clamp(Json.i(root, "totalCorrect", 0), 0, 9_999_999));
        out.put("cleared", clamp(Json.i(root, "cleared", 0), 0, 9_999_999));
        out.put("bestCombo", clamp(Json.i(root, "bestCombo", 0), 0, 9_999));

        // 활성 펫은 펫 목록에 있어야 함
        String act = Json.s(root, "activePet", "choco");
        // Falls back to the first pet in insertion order, which is the first pet from the save or
        // else the first default added; choco is used only when there are no pets at all.
        if (!petsOut.containsKey(act)) act = petsOut.isEmpty() ? "choco" : petsOut.keySet().iterator().next();
        out.put("activePet", act);

        return Json.stringify(out);
    }

    private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }

    private static List<Object> strings(Map<String, Object> root, String key) {
        List<Object> in = Json.arr(root, key);
        List<Object> out = new ArrayList<>();
        if (in == null) return out;
        for (Object o : in) {
            // Keeps only String entries, drops repeats and stops adding at MAX_ITEMS, preserving
            // order; a missing list becomes empty.
            if (o instanceof String && !out.contains(o) && out.size() < MAX_ITEMS) out.add(o);
        }
        return out;
    }

    /** 기본 세이브(첫 실행). */
    public static Map<String, Object> defaults() {
        // Only choco starts owned; all four pets start at level 1 with 0 exp at stage baby.
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("v", 1);
        d.put("coins", 60);
        d.put("snacks", 3);
        d.put("activePet", "choco");

        Map<String, Object> pets = new LinkedHashMap<>();
        String[] ids = {"choco", "navi", "mong", "byeol"};
        for (String id : ids) {
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("owned", "choco".equals(id)); // 기본은 초코만
            p.put("level", 1);
            p.put("exp", 0);
            p.put("stage", "baby");
            pets.put(id, p);
        }
        d.put("pets", pets);
        d.put("owned", new ArrayList<Object>());
        d.put("placed", new ArrayList<Object>());
        Map<String, Object> settings = new LinkedHashMap<>();
        settings.put("autoRead", true);
        settings.put("sound", true);
        d.put("settings", settings);
        d.put("totalCorrect", 0);
        d.put("cleared", 0);
        d.put("bestCombo", 0);
        return d;
    }
}
