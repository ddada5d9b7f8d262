package ru.zenrenix.taxophone.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Округление и вывод сумм и расстояний: два знака после запятой, без лишних нулей.
 */
public class MoneyFormatter {

    public static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    /**
     * 12.5 gives "12.5", 12.0 gives "12".
     */
    public static String format(double value) {
        return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }
}
