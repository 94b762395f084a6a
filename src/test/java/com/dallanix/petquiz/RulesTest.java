/*
 * The rules the jobs rest on: save repair, pet levels, clock maths and quiz generation.
 */
package com.dallanix.petquiz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Plain JUnit without Robolectric: SaveCodec, PetLevel, ClockMath and QuizGen are tested here
 * without Android classes.
 */
public class RulesTest {

    @Test
    public void saveCodecRepairsASave() {
        // The raw save mixes coins above the cap, negative snacks, an unknown key, an unknown
        // active pet, a non-boolean owned flag, a level of 99, duplicate and non-string items,
        // thirty placed items, a non-boolean setting and an unknown setting.
        String raw = "{\"coins\":1500000,\"snacks\":-3,\"extra\":\"keep\",\"activePet\":\"ghost\","
                + "\"pets\":{\"navi\":{\"level\":4,\"exp\":75,\"owned\":\"yes\"},\"max\":{\"level\":99,\"exp\":500}},"
                + "\"owned\":[\"a\",\"a\",3,\"b\"],\"placed\":[" + list(30) + "],"
                + "\"settings\":{\"autoRead\":\"no\",\"theme\":\"dark\"}}";
        // normalize returns JSON text, so it is parsed back into a map before fields are read.
        Map<String, Object> s = Json.map(Json.tryParse(SaveCodec.normalize(raw)));
        // Coins are capped at 999,999 and negative snacks are raised to 0.
        assertEquals(999_999, Json.i(s, "coins", -1));
        assertEquals(0, Json.i(s, "snacks", -1));
        // Keys the codec does not know are kept as they are.
        assertEquals("keep", Json.s(s, "extra", null));
        Map<String, Object> pets = Json.child(s, "pets");
        // level 4 with 75: 50 to level 5, 25 left of 60
        Map<String, Object> navi = Json.child(pets, "navi");
        assertEquals(5, Json.i(navi, "level", 0));
        assertEquals(25, Json.i(navi, "exp", -1));
        // Stage follows the repaired level: 5 gives "kid", as stageKey(5) does; "yes" is not a
        // boolean, so owned becomes false.
        assertEquals("kid", Json.s(navi, "stage", null));
        assertEquals(false, Json.b(navi, "owned", true));
        Map<String, Object> max = Json.child(pets, "max");
        // Level 99 is capped at 30, and exp is dropped to 0 because the cap needs no more exp.
        assertEquals(30, Json.i(max, "level", 0));
        assertEquals(0, Json.i(max, "exp", -1));
        // Pets from the save keep their order, and default pets missing from it are added after
        // them.
        assertEquals(Arrays.asList("navi", "max", "choco", "mong", "byeol"), List.copyOf(pets.keySet()));
        // The unknown active pet "ghost" is replaced by "navi", the first pet here.
        assertEquals("navi", Json.s(s, "activePet", null));
        // The repeated "a" and the number 3 are both dropped, leaving "a" then "b".
        assertEquals(Arrays.asList("a", "b"), Json.arr(s, "owned"));
        // Thirty placed items are cut to MAX_ITEMS.
        assertEquals(SaveCodec.MAX_ITEMS, Json.arr(s, "placed").size());
        Map<String, Object> settings = Json.child(s, "settings");
        // The string "no" is not a boolean, so autoRead takes its default of true; the missing
        // sound setting is added, and theme is kept.
        assertEquals(true, settings.get("autoRead"));
        assertEquals(true, settings.get("sound"));
        assertEquals("dark", settings.get("theme"));
        // Text that is not JSON normalizes to the default save.
        assertEquals(Json.stringify(SaveCodec.defaults()), SaveCodec.normalize("not json"));
        // 1e12 is still a number, so it is capped rather than rejected.
        assertEquals(999_999, Json.i(Json.map(Json.tryParse(SaveCodec.normalize("{\"coins\":1e12}"))), "coins", -1));
    }

    /**
     * Builds n quoted items for the placed list: list(3) gives "i0","i1","i2".
     */
    private static String list(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(i == 0 ? "" : ",").append("\"i").append(i).append('"');
        return b.toString();
    }

    @Test
    public void petLevelRules() {
        // Levels below 1 count as level 1, and level 30 is the cap, needing 0.
        assertEquals(20, PetLevel.expNeed(1));
        assertEquals(300, PetLevel.expNeed(29));
        assertEquals(0, PetLevel.expNeed(30));
        assertEquals(20, PetLevel.expNeed(-4));
        // applyExp(1, 15, 40) has 55 exp: 20 takes it to level 2 with 35, then 30 takes it to
        // level 3 with 5 left.
        assertArrayEquals(new int[]{3, 5}, PetLevel.applyExp(1, 15, 40));
        assertArrayEquals(new int[]{30, 0}, PetLevel.applyExp(29, 0, 1000));
        assertArrayEquals(new int[]{30, 0}, PetLevel.applyExp(99, 5, 0));
        // Total exp at the start of each level must map back to that same level, and a negative
        // total maps to level 1.
        for (int level = 1; level <= 30; level++) {
            assertEquals(level, PetLevel.levelFromTotalExp(PetLevel.totalExpAtLevel(level, 0)));
        }
        assertEquals(1, PetLevel.levelFromTotalExp(-10));
        // Stages change at levels 5 and 10.
        assertEquals("baby", PetLevel.stageKey(4));
        assertEquals("kid", PetLevel.stageKey(5));
        assertEquals("kid", PetLevel.stageKey(9));
        assertEquals("adult", PetLevel.stageKey(10));
        // Progress is exp divided by the exp needed, held between 0 and 1: level 2 needs 30, so 15
        // gives 0.5; at the cap it is 1.
        assertEquals(0.5, PetLevel.progress(2, 15), 1e-9);
        assertEquals(0.0, PetLevel.progress(2, -15), 1e-9);
        assertEquals(1.0, PetLevel.progress(2, 99), 1e-9);
        assertEquals(1.0, PetLevel.progress(30, 0), 1e-9);
    }

    @Test
    public void clockMath() {
        // Six degrees per minute, wrapped into 0 to 360: -5 gives -30, so 330; 65 gives 390, so
        // 30.
        assertEquals(90.0, ClockMath.minuteAngle(15), 1e-9);
        assertEquals(330.0, ClockMath.minuteAngle(-5), 1e-9);
        assertEquals(30.0, ClockMath.minuteAngle(65), 1e-9);
        // Thirty degrees per hour plus half a degree per minute: 3:15 gives 90 + 7.5 = 97.5; 12
        // wraps to 0 and -1 to 330.
        assertEquals(97.5, ClockMath.hourAngle(3, 15), 1e-9);
        assertEquals(0.0, ClockMath.hourAngle(12, 0), 1e-9);
        assertEquals(330.0, ClockMath.hourAngle(-1, 0), 1e-9);
        // The label leaves out minutes when they are zero.
        assertEquals("3시", ClockMath.label(3, 0));
        assertEquals("3시 15분", ClockMath.label(3, 15));
        // The dial number the minute hand points at is minutes / 5, wrapped: 15 gives 3 and -5
        // gives 11.
        assertEquals(3.0, ClockMath.minuteHandNumber(15), 1e-9);
        assertEquals(11.0, ClockMath.minuteHandNumber(-5), 1e-9);
    }

    @Test
    public void quizNormalizesItsKeys() {
        // null and the upper-case "MUL" both fall back to "add".
        assertEquals("add", QuizGen.normalizeSubject(null));
        assertEquals("add", QuizGen.normalizeSubject("MUL"));
        // Difficulties are checked against the subject: "hard" is not kept for add, clock defaults
        // to "half", mul reads "05" as "5", and "12" or null give "all".
        assertEquals("easy", QuizGen.normalizeDifficulty("add", "hard"));
        assertEquals("half", QuizGen.normalizeDifficulty("clock", null));
        assertEquals("5", QuizGen.normalizeDifficulty("mul", "05"));
        assertEquals("all", QuizGen.normalizeDifficulty("mul", "12"));
        assertEquals("all", QuizGen.normalizeDifficulty("mul", null));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void quizRoundsFollowTheirSubject() {
        // For mul at "7", each expression starts with "7 × " and its choices lie between 1 and 99.
        for (Map<String, Object> q : questions("mul", "7", 1)) {
            assertTrue(((String) q.get("expr")).startsWith("7 × "));
            assertUniqueChoicesIn(q, 1, 99);
        }
        for (Map<String, Object> q : questions("clock", "half", 2)) {
            int m = (Integer) q.get("minute");
            assertTrue(m == 0 || m == 30);
        }
        for (Map<String, Object> q : questions("add", "easy", 3)) assertUniqueChoicesIn(q, 0, 20);
        for (Map<String, Object> q : questions("add", "normal", 4)) assertUniqueChoicesIn(q, 1, 99);
        // The same seed must give the same round, down to the JSON text.
        assertEquals(Json.stringify(QuizGen.newRound("clock", "minute", 42)),
                Json.stringify(QuizGen.newRound("clock", "minute", 42)));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> questions(String subject, String difficulty, long seed) {
        return (List<Map<String, Object>>) QuizGen.newRound(subject, difficulty, seed).get("questions");
    }

    /**
     * The four choices must be distinct numbers between lo and hi, with the answer at answerIdx.
     */
    @SuppressWarnings("unchecked")
    private static void assertUniqueChoicesIn(Map<String, Object> q, int lo, int hi) {
        List<String> choices = (List<String>) q.get("choices");
        assertEquals(4, new HashSet<>(choices).size());
        for (String c : choices) {
            int n = Integer.parseInt(c);
            assertTrue(c + " in " + lo + ".." + hi, n >= lo && n <= hi);
        }
        assertEquals(q.get("answer"), choices.get((Integer) q.get("answerIdx")));
    }
}
