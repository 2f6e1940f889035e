package com.dalverex.nebesht.ui;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Today's date as text, in the Persian (solar hijri) or the Gregorian calendar.
 */
public class DateFormatter {

    private static final String[] PERSIAN_MONTHS = {"فروردین", "اردیبهشت", "خرداد", "تیر",
            "مرداد", "شهریور", "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"};

    /**
     * @param calendar   1 = Persian calendar, 2 = Gregorian
     * @param longFormat true gives day, month name and year ("15 مهر 1402", "7 October 2023"),
     *                   false gives "1402/07/15"
     * @param digits     1 = Persian digits, 2 = English digits
     */
    public static String formatDate(byte calendar, boolean longFormat, byte digits) {
        Calendar now = Calendar.getInstance();
        int y = now.get(Calendar.YEAR), m = now.get(Calendar.MONTH) + 1, d = now.get(Calendar.DAY_OF_MONTH);
        String text;
        if (calendar == 1) {
            int[] j = toJalali(y, m, d);
            // The Persian month number is 1-based, hence the -1 when indexing PERSIAN_MONTHS.
            text = longFormat ? j[2] + " " + PERSIAN_MONTHS[j[1] - 1] + " " + j[0]
                    : String.format(Locale.ENGLISH, "%04d/%02d/%02d", j[0], j[1], j[2]);
        } else {
            text = longFormat ? new SimpleDateFormat("d MMMM yyyy", Locale.ENGLISH).format(now.getTime())
                    : String.format(Locale.ENGLISH, "%04d/%02d/%02d", y, m, d);
        }
        // Any digits value other than 1 gives English digits. In the same way, any calendar value
        // other than 1 gives Gregorian.
        return digits == 1 ? AppUtils.toPersianDigits(text) : AppUtils.toEnglishDigits(text);
    }

    /**
     * Converts a Gregorian date (month 1..12) to {year, month, day} of the Persian calendar,
     * counting days from 1 Farvardin of the cycle that starts in 1600 or 621 CE.
     */
    static int[] toJalali(int gy, int gm, int gd) {
        int[] daysBeforeMonth = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        // Dates up to 1600 count from 621 CE. Later dates count from 1600, which is Persian year
        // 979.
        int jy = gy <= 1600 ? 0 : 979;
        gy -= gy <= 1600 ? 621 : 1600;
        int gy2 = gm > 2 ? gy + 1 : gy;
        // Days since the chosen epoch. gy2 adds this year's leap day once February is past, and
        // -80 moves day 0 to 1 Farvardin.
        int days = 365 * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400
                - 80 + gd + daysBeforeMonth[gm - 1];
        // 12053 days are 33 Persian years (33 × 365 + 8 leap days), and 1461 days are 4 years. In
        // each 4-year block the first year has 366 days, hence the -1 below.
        jy += 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        // The first six months have 31 days (186 in all), the rest 30. Example: 7 October 2023
        // leaves days = 200, which gives month 7, day 15, year 1402.
        int jm = days < 186 ? 1 + days / 31 : 7 + (days - 186) / 30;
        int jd = 1 + (days < 186 ? days % 31 : (days - 186) % 30);
        return new int[]{jy, jm, jd};
    }
}
