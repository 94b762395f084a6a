/*
 * Builds one quiz round of ten four-choice questions for addition and subtraction, multiplication
 * tables or clock reading, returned as nested maps and lists. round normalizes the subject and
 * difficulty, then calls addQuestion, mulQuestion or clockQuestion once per question. Each of
 * these produces the answer, the text, a hint and a pool of near-miss wrong answers, then hands
 * them to build, which filters the pool, shuffles the choices and records where the answer landed.
 * All randomness comes from the one seeded Random and is drawn in code order, so adding, removing
 * or reordering rnd calls changes which questions a given seed yields.
 */
package com.dallanix.petquiz;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * 문제 생성기.
 * 한 판 = 10문제. 4지선다. 숫자 답은 모두 < 100 유지.
 *
 * - add easy  : 10 이하 ±
 * - add normal: 받아올림/받아내림 + 풀이 힌트 명시
 * - mul       : 구구단. 쉬운 풀이(×1·두 배·한 번 더) 힌트 명시
 * - clock     : 시계 읽기 (정각 / 반 / 5분 / 1분)
 */
public final class QuizGen {

    /**
     * Questions per round; round loops this many times.
     */
    public static final int ROUND = 10;
    /**
     * Choices per question, answer included; build stops taking pool values once it has this many
     * and pads up to it.
     */
    public static final int CHOICE_COUNT = 4;

    // 난이도 키
    public static final String EASY = "easy";
    public static final String NORMAL = "normal";
    public static final String ALL = "all"; // 곱셈 난이도(모든 구구단)
    public static final String HALF = "half";
    public static final String FIVE = "five";
    public static final String MINUTE = "minute";

    // 과목 키
    public static final String ADD = "add";
    public static final String MUL = "mul";
    public static final String CLOCK = "clock";

    /**
     * Shared by every question, shuffle and choice-order step of this instance, so each draw
     * shifts all the draws after it.
     */
    private final Random rnd;

    /**
     * The same seed gives the same sequence of draws.
     */
    public QuizGen(long seed) {
        this.rnd = new Random(seed);
    }

    /** 새 판 생성. 결과: {subject, difficulty, questions:[...]} (Json 트리). */
    public static Map<String, Object> newRound(String subject, String difficulty, long seed) {
        // Fresh generator per call, so rounds from separate calls never share Random state.
        QuizGen g = new QuizGen(seed);
        return g.round(subject, difficulty);
    }

    public Map<String, Object> round(String subject, String difficulty) {
        // Null or unknown subjects become add.
        String subj = normalizeSubject(subject);
        // Must follow subject normalization: normalizeDifficulty branches on the normalized
        // subject, and mulQuestion parses diff as an int, which works only for the values
        // normalizeDifficulty returns.
        String diff = normalizeDifficulty(subj, difficulty);

        List<Map<String, Object>> questions = new ArrayList<>();
        for (int i = 0; i < ROUND; i++) {
            if (ADD.equals(subj)) {
                questions.add(addQuestion(diff));
            } else if (MUL.equals(subj)) {
                questions.add(mulQuestion(diff));
            } else {
                questions.add(clockQuestion(diff));
            }
        }

        // LinkedHashMap keeps subject, difficulty and questions in insertion order.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("subject", subj);
        out.put("difficulty", diff);
        out.put("questions", questions);
        return out;
    }

    /**
     * Exact, case-sensitive match; null and any other string fall back to ADD.
     */
    public static String normalizeSubject(String s) {
        if (MUL.equals(s)) return MUL;
        if (CLOCK.equals(s)) return CLOCK;
        return ADD;
    }

    /**
     * Expects an already normalized subject, since any subject other than add or clock is treated
     * as mul; unknown values map to easy for add, half for clock and all for mul.
     */
    public static String normalizeDifficulty(String subject, String d) {
        if (ADD.equals(subject)) {
            return NORMAL.equals(d) ? NORMAL : EASY;
        }
        if (CLOCK.equals(subject)) {
            if (FIVE.equals(d)) return FIVE;
            if (MINUTE.equals(d)) return MINUTE;
            return HALF;
        }
        // mul: "all" 또는 2..9
        if (ALL.equals(d)) return ALL;
        // parseInt throws NumberFormatException, a RuntimeException, for null or non-numeric text,
        // which lands on ALL; a number outside 2..9 such as "12" also falls through to ALL, and
        // returning String.valueOf(t) turns input like "05" into "5".
        try {
            int t = Integer.parseInt(d);
            if (t >= 2 && t <= 9) return String.valueOf(t);
        } catch (RuntimeException ignored) {}
        return ALL;
    }

    // ---------------------------------------------------------------- add

    private Map<String, Object> addQuestion(String diff) {
        // Easy uses one-digit operands, with plus and minus equally likely.
        if (EASY.equals(diff)) {
            boolean plus = rnd.nextBoolean();
            if (plus) {
                int a = rnd.nextInt(9) + 1; // 1..9
                int b = rnd.nextInt(9) + 1; // 1..9
                // a and b are each 1..9, so ans is 2..18, inside the 0..20 choice range.
                int ans = a + b;
                String expr = a + " + " + b + " = ?";
                String voice = a + " 더하기 " + b + "는 얼마일까요?";
                String hint = "수를 하나씩 짚으며 세어 보세요. " + a + "에서 " + b + "칸 더 가면 답이 나와요.";
                // For sums the ±10 and ±20 distractors often leave 0..20; e.g. ans 15 keeps 16,
                // 14, 17, 13 and 5 but drops 25, 35 and −5.
                return numQuestion(ADD, "add", expr, voice, hint, ans, 0, 20);
            } else {
                int a = rnd.nextInt(8) + 2; // 2..9
                int b = rnd.nextInt(a) + 1; // 1..a
                // b is at most a, so the difference is 0..8 and never negative.
                int ans = a - b;
                String expr = a + " − " + b + " = ?";
                String voice = a + " 빼기 " + b + "는 얼마일까요?";
                String hint = a + "개 중에서 " + b + "개를 빼면 몇 개가 남을까요? 손가락으로 세어 보세요.";
                // With ans 0, build drops −1, −2, −10 and −20 as below 0, leaving 1, 2, 10 and 20,
                // of which three are drawn.
                return numQuestion(ADD, "sub", expr, voice, hint, ans, 0, 20);
            }
        } else {
            // normal: 두 자리 + 두 자리 (받아올림) 또는 두 자리 − 두 자리 (받아내림). 모두 ≤ 99.
            boolean plus = rnd.nextBoolean();
            if (plus) {
                // 받아올림이 생기도록: 일의 자리 합이 10 이상
                int a, b;
                do {
                    int units = rnd.nextInt(8) + 2; // a의 일의 자리 2..9
                    // nextInt(units) adds 0..units−1, so unitsB runs from 10−units to 9 and the
                    // units digits always sum to 10 or more, forcing a carry; e.g. units 3 gives
                    // unitsB 7..9.
                    int unitsB = 10 - units + rnd.nextInt(units); // units + unitsB >= 10
                    int tens = rnd.nextInt(6) + 1; // 1..6
                    int tensB = rnd.nextInt(6) + 1;
                    a = tens * 10 + units;
                    b = tensB * 10 + unitsB;
                } while (a + b > 99);
                int ans = a + b;
                String expr = a + " + " + b + " = ?";
                String voice = a + " 더하기 " + b + "는 얼마일까요?";
                // The hint adds b's ones digit first, then b's tens one ten at a time; e.g. 37 +
                // 45 shows 37 + 5 = 42, then ten added 4 times to reach 82.
                String hint = (a + " + " + (b % 10)) + " = " + (a + b % 10)
                        + ", 거기에 10을 " + (b / 10) + "번 더하면 " + ans + "!";
                // Sums here are at least 12 + 18 = 30, so build drops only distractors above 99;
                // e.g. ans 95 loses 105 and 115.
                return numQuestion(ADD, "add", expr, voice, hint, ans, 1, 99);
            } else {
                int a, b;
                do {
                    int units = rnd.nextInt(9); // a의 일의 자리 0..8
                    // unitsB is units+1..9, strictly larger than units, so the ones column always
                    // needs a borrow.
                    int unitsB = units + 1 + rnd.nextInt(9 - units); // unitsB > units
                    int tens = rnd.nextInt(7) + 3; // 3..9
                    // tensB stays below tens, so b is at most tens·10 − 1, which keeps b below a
                    // and ans at least units + 1.
                    int tensB = rnd.nextInt(tens - 1) + 1; // 1..tens-1
                    a = tens * 10 + units;
                    b = tensB * 10 + unitsB;
                } while (a <= b);
                int ans = a - b;
                String expr = a + " − " + b + " = ?";
                String voice = a + " 빼기 " + b + "는 얼마일까요?";
                // e.g. 52 − 37: the hint splits 52 into 50 + 2 and 37 into 30 + 7, showing that 2
                // cannot give up 7 without borrowing.
                String hint = "일의 자리에서 뺄 수 없으면 앞자리에서 10을 빌려 와요. "
                        + a + "는 " + ((a / 10) * 10) + " + " + (a % 10) + ", "
                        + b + "는 " + ((b / 10) * 10) + " + " + (b % 10) + " 이에요.";
                // Differences run 1..79 here; range 1..99 drops distractors below 1, such as ans −
                // 10 for a small ans.
                return numQuestion(ADD, "sub", expr, voice, hint, ans, 1, 99);
            }
        }
    }

    /** 숫자 답 문제 생성기 */
    private Map<String, Object> numQuestion(String subject, String kind, String expr, String voice,
                                            String hint, int answer, int minV, int maxV) {
        // Eight near-miss values (±1, ±2, ±10, ±20) copy counting and place-value slips; every
        // offset is non-zero, so the answer never appears in the pool, and build keeps only values
        // inside minV..maxV.
        List<String> pool = new ArrayList<>();
        // 오답 보기: 정답 근처 값들
        pool.add(String.valueOf(answer + 1));
        pool.add(String.valueOf(answer - 1));
        pool.add(String.valueOf(answer + 2));
        pool.add(String.valueOf(answer - 2));
        pool.add(String.valueOf(answer + 10));
        pool.add(String.valueOf(answer - 10));
        pool.add(String.valueOf(answer + 20));
        pool.add(String.valueOf(answer - 20));
        String prompt = "빈칸에 들어갈 숫자는?";
        return build(subject, kind, prompt, expr, voice, hint,
                String.valueOf(answer), pool, minV, maxV);
    }

    // --------------------------------------------------------------- mul

    private Map<String, Object> mulQuestion(String diff) {
        // diff is already "all" or "2".."9" from normalizeDifficulty, so parseInt cannot fail
        // here; all picks a fresh table 2..9 for each question.
        int table = ALL.equals(diff) ? (rnd.nextInt(8) + 2) : Integer.parseInt(diff);
        int b = rnd.nextInt(9) + 1; // 1..9
        // Products run from 2·1 = 2 up to 9·9 = 81, staying below 100.
        int ans = table * b;

        List<String> pool = new ArrayList<>();
        // (b+1)·table equals ans + table and (b−1)·table equals ans − table, so build's duplicate
        // check collapses these pairs; for b = 1, (b−1)·table is 0 and falls below minV 1.
        pool.add(String.valueOf((b + 1) * table));
        pool.add(String.valueOf((b - 1) * table));
        pool.add(String.valueOf(ans + table));
        pool.add(String.valueOf(ans - table));
        pool.add(String.valueOf(ans + 1));
        pool.add(String.valueOf(ans - 1));
        pool.add(String.valueOf(ans + 10));
        pool.add(String.valueOf(ans - 10));
        pool.add(String.valueOf(ans + 2));

        String prompt = "빈칸에 들어갈 숫자는?";
        String expr = table + " × " + b + " = ?";
        String voice = table + " 곱하기 " + b + "는 얼마일까요?";

        String hint;
        // b = 1 uses the identity, even b doubles the product for b/2, and odd b adds one more
        // table to the product for b − 1.
        if (b == 1) {
            hint = "1을 곱하면 그 수 그대로예요. " + table + " × 1 = " + table;
        } else if (b % 2 == 0) {
            // e.g. 7 × 6 shows 7 × 3 twice: 21 + 21 = 42.
            hint = table + " × " + b + " = " + table + " × " + (b / 2) + " 를 두 번! "
                    + ((b / 2) * table) + " + " + ((b / 2) * table) + " = " + ans;
        } else {
            // e.g. 7 × 5 shows 7 × 4 plus one more 7: 28 + 7 = 35.
            hint = table + " × " + b + " = " + table + " × " + (b - 1) + " 에 "
                    + table + "을 한 번 더! " + ((b - 1) * table) + " + " + table + " = " + ans;
        }
        return build(MUL, "mul", prompt, expr, voice, hint, String.valueOf(ans), pool, 1, 99);
    }

    // -------------------------------------------------------------- clock

    private Map<String, Object> clockQuestion(String diff) {
        // Hours 1..12, never 0, as on a clock face.
        int hour = rnd.nextInt(12) + 1; // 1..12
        int minute;
        if (HALF.equals(diff)) {
            // half: only :00 or :30.
            minute = rnd.nextBoolean() ? 0 : 30;
        } else if (FIVE.equals(diff)) {
            // five: 0, 5, …, 55.
            minute = rnd.nextInt(12) * 5;
        } else {
            // Since diff is normalized, only MINUTE gets here and draws any minute 0..59.
            minute = rnd.nextInt(60);
        }

        String answer = ClockMath.label(hour, minute);

        List<String> pool = new ArrayList<>();
        // 근접 오답: 분 ±1/±5/±10/±15/±30/±60
        int[] shifts = {5, -5, 10, -10, 60, -60, 30, -30, 15, -15, 1, -1};
        for (int s : shifts) {
            // Minutes wrap while the hour stays the same, and adding 60 before the second % 60
            // keeps negatives in 0..59; e.g. minute 0 with −5 gives 55, 55 with +10 gives 5, and
            // ±60 gives back the answer's own minute.
            int m = ((minute + s) % 60 + 60) % 60;
            pool.add(ClockMath.label(hour, m));
        }
        // 시를 다르게 (±1시)
        pool.add(ClockMath.label(hour % 12 + 1, minute));
        // Previous hour, with 1 wrapping to 12: hour 1 gives ((−1 % 12) + 12) % 12 + 1 = 12, and
        // hour 12 gives 11.
        pool.add(ClockMath.label((((hour - 2) % 12) + 12) % 12 + 1, minute));

        String hint;
        // :00 and :30 are checked before difficulty, so every difficulty uses these hints at those
        // minutes, and half never reaches the later branches.
        if (minute == 0) {
            hint = "정각이에요. 긴바늘이 12를 가리키면 " + hour + "시 정각이에요.";
        } else if (minute == 30) {
            hint = "30분이면 긴바늘이 6을 가리켜요. 짧은바늘은 "
                    + hour + "시와 " + ((hour % 12) + 1) + "시 사이에 있어요.";
        } else if (FIVE.equals(diff)) {
            // Minute 0 is handled above, so minute / 5 here is 1..11; e.g. 35 minutes names 7.
            hint = "긴바늘이 숫자 " + ((minute / 5) == 0 ? 12 : minute / 5)
                    + "을 가리키면 " + minute + "분이에요. 한 칸은 5분!";
        } else {
            hint = "1칸은 5분, 작은 눈금 하나는 1분이에요. 긴바늘이 지나온 작은 눈금을 세어 보세요.";
        }

        // With minV and maxV both 0, build skips its numeric range filter, which would otherwise
        // drop every label that does not parse as an integer; expr is empty and voice is a fixed
        // spoken prompt.
        Map<String, Object> q = build(CLOCK, "clock",
                "시계는 몇 시 몇 분일까요?", "", "시계를 보고 몇 시 몇 분인지 맞혀 보세요.",
                hint, answer, pool, 0, 0);
        // 시계 그림을 그릴 데이터 추가
        q.put("hour", hour);
        q.put("minute", minute);
        // Hand angles come from the same hour and minute as the answer, so the drawn face matches
        // it; label repeats the answer text.
        q.put("hourAngle", ClockMath.hourAngle(hour, minute));
        q.put("minuteAngle", ClockMath.minuteAngle(minute));
        q.put("label", answer);
        return q;
    }

    // -------------------------------------------------------------- build

    /**
     * 객관식 보기 생성 + 문제 객체 빌드.
     * minV/maxV: 숫자 답이면 범위. 둘 다 0 이면 무제한(시계).
     */
    private Map<String, Object> build(String subject, String kind, String prompt, String expr,
                                      String voice, String hint, String answer,
                                      List<String> pool, int minV, int maxV) {
        // The answer goes in first, so the contains checks below also stop a pool value equal to
        // the answer from being added again.
        List<String> picks = new ArrayList<>();
        picks.add(answer);
        // pool 을 셔플한 뒤 중복/범위 밖 값 제거
        List<String> shuffled = new ArrayList<>(pool);
        // 수동 셔플 (Random 기반)
        for (int i = shuffled.size() - 1; i > 0; i--) {
            int j = rnd.nextInt(i + 1);
            String t = shuffled.get(i);
            shuffled.set(i, shuffled.get(j));
            shuffled.set(j, t);
        }
        for (String v : shuffled) {
            // Stops at CHOICE_COUNT, so later pool values are never examined.
            if (picks.size() >= CHOICE_COUNT) break;
            if (v == null) continue;
            if (picks.contains(v)) continue;
            // The range filter runs only when minV or maxV is non-zero, and while it is active,
            // values that do not parse as an int are skipped too.
            if (minV != 0 || maxV != 0) {
                try {
                    int n = Integer.parseInt(v);
                    if (n < minV || n > maxV) continue;
                } catch (NumberFormatException e) { continue; }
            }
            picks.add(v);
        }
        // 보기 부족 시 채우기
        if (picks.size() < CHOICE_COUNT) {
            // MIN_VALUE marks a non-numeric answer; a numeric answer is padded with answer+1,
            // answer+2, … until there are four choices, skipping values already present.
            int base = Integer.MIN_VALUE;
            try { base = Integer.parseInt(answer); } catch (NumberFormatException ignored) {}
            if (base != Integer.MIN_VALUE) {
                int i = 1;
                while (picks.size() < CHOICE_COUNT) {
                    String c = String.valueOf(base + i);
                    i++;
                    if (!picks.contains(c)) picks.add(c);
                }
            } else {
                // 시계처럼 라벨 보기가 비었을 때
                for (int h = 1; h <= 12 && picks.size() < CHOICE_COUNT; h++) {
                    for (int m = 0; m < 60 && picks.size() < CHOICE_COUNT; m += 5) {
                        String c = ClockMath.label(h, m);
                        if (!picks.contains(c)) picks.add(c);
                    }
                }
            }
        }
        // 정답 위치 셔플
        for (int i = picks.size() - 1; i > 0; i--) {
            int j = rnd.nextInt(i + 1);
            String t = picks.get(i);
            picks.set(i, picks.get(j));
            picks.set(j, t);
        }

        Map<String, Object> q = new LinkedHashMap<>();
        q.put("subject", subject);
        q.put("kind", kind);
        q.put("prompt", prompt);
        q.put("expr", expr);
        q.put("voice", voice);
        q.put("hint", hint);
        q.put("choices", picks);
        // Never −1, because the answer was added first and only swaps move it afterwards.
        q.put("answerIdx", picks.indexOf(answer));
        q.put("answer", answer);
        return q;
    }
}
