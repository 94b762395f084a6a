/*
 * Pet level and experience rules as pure integer math: the cost of each level, carrying surplus
 * experience into later levels, converting between per-level and cumulative experience, growth
 * stage and progress fraction. Level inputs are clamped to 1..30, and negative experience counts
 * as zero.
 */
package com.dallanix.petquiz;

/**
 * SH 펫 퀴즈 하우스 펫 레벨·경험치 규칙 (순수 로직).
 * - 레벨업에 필요한 경험치: 20 + (현재레벨-1)*10  (1업 20, 2업 30, 3업 40, 4업 50, ...)
 * - 최대 레벨: 30.
 */
public final class PetLevel {
    private PetLevel() {}

    public static final int MAX_LEVEL = 30;

    public static final int SNACK_EXP = 14;

    /** 레벨에서 다음 레벨로 갈 때 필요한 경험치. 최대치면 0(더 못 오름). */
    public static int expNeed(int level) {
        int l = clampLevel(level);
        if (l >= MAX_LEVEL) return 0;
        return 20 + (l - 1) * 10;
    }

    /** 레벨 범위 보정 (1~MAX_LEVEL) */
    public static int clampLevel(int level) {
        if (level < 1) return 1;
        return Math.min(level, MAX_LEVEL);
    }

    /**
     * 경험치를 더한 뒤 결과 [level, exp] 반환.
     * 필요치만큼 차면 다음 레벨로 이월, 최대 레벨이면 더 오르지 않고 경험치는 0 (퍼센트 100%).
     */
    public static int[] applyExp(int level, int exp, int gain) {
        int l = clampLevel(level);
        // Example: level 1, exp 15, gain 40 gives e = 55. Needing 20 leaves level 2 with 35.
        // Needing 30 leaves level 3 with 5. Needing 40 stops the loop, so the result is [3, 5].
        int e = Math.max(0, exp) + Math.max(0, gain);
        while (l < MAX_LEVEL) {
            int need = expNeed(l);
            if (e < need) break;
            e -= need;
            l++;
        }
        // Any surplus at the cap is discarded.
        if (l >= MAX_LEVEL) e = 0; // 최대 = 퍼센트 100%, 고정
        return new int[]{l, e};
    }

    /** 누적 경험치 → 레벨. 최대치면 MAX_LEVEL. */
    public static int levelFromTotalExp(int totalExp) {
        int l = 1;
        int e = Math.max(0, totalExp);
        // Example: a total of 55 spends 20 and 30 and stops at level 3 with 5 left over.
        while (l < MAX_LEVEL && e >= expNeed(l)) {
            e -= expNeed(l);
            l++;
        }
        return l;
    }

    /** 특정 레벨·경험치의 누적 경험치 */
    public static int totalExpAtLevel(int level, int exp) {
        int l = clampLevel(level);
        int t = Math.max(0, exp);
        // Adds the cost of every level below. Level 3 with exp 5 gives 20 + 30 + 5 = 55, which
        // matches the levelFromTotalExp example.
        for (int k = 1; k < l; k++) t += expNeed(k);
        return t;
    }

    /** 성장 단계 (아기 1~4 / 꼬마 5~9 / 어른 10~30) */
    public static String stageKey(int level) {
        int l = clampLevel(level);
        if (l >= 10) return "adult";
        if (l >= 5) return "kid";
        return "baby";
    }

    /** 경험치 진행률 0~1 (최대=1, 0나누기/음수는 보정) */
    public static double progress(int level, int exp) {
        int l = clampLevel(level);
        if (l >= MAX_LEVEL) return 1.0;
        int need = expNeed(l);
        if (need <= 0) return 1.0;
        // Example: level 2 with exp 15 gives 15 / 30 = 0.5. Experience at or above the requirement
        // clamps to 1.
        double p = (double) Math.max(0, exp) / need;
        return Math.max(0.0, Math.min(1.0, p));
    }
}
