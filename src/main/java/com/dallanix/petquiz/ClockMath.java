/*
 * Turns clock times into hand rotation angles in degrees, dial positions and answer labels,
 * wrapping out-of-range or negative inputs into a single rotation first.
 */
package com.dallanix.petquiz;

/** 아날로그 시계 계산 */
public final class ClockMath {
    private ClockMath() {}

    /** 분침 회전각(도) */
    public static double minuteAngle(int minute) {
        // The double modulo also wraps negative values, so -5 becomes ((-5 % 60) + 60) % 60 = 55,
        // which gives 330 degrees.
        int m = ((minute % 60) + 60) % 60;
        return m * 6.0;
    }

    /** 시침 회전각(도) — 시계방향 30도×시 + 0.5도×분 */
    public static double hourAngle(int hour, int minute) {
        int h = ((hour % 12) + 12) % 12;
        int m = ((minute % 60) + 60) % 60;
        return h * 30.0 + m * 0.5;
    }

    /** 퀴즈 표시용 정답 라벨 — minute == 0 이면 '3시', 아니면 '3시 15분' */
    public static String label(int hour, int minute) {
        if (minute == 0 ) {
            return hour + "시";
        }
        return hour + "시 " + minute + "분";
    }

    /** 분을 시계 숫자 눈금으로 변환 (0 이상 12 미만) */
    public static double minuteHandNumber(int minute) {
        return (((minute % 60) + 60) % 60) / 5.0;
    }
}
