/*
 * Stores a byte count as an exact integer: the factories multiply the amount by the base (1000 or
 * 1024) raised to the unit's ordinal, and to() divides back with half-even rounding at the given
 * scale. The human-readable methods pick the largest unit whose base power still fits, capped at
 * the last unit, and join the locale-formatted value to the unit name with a non-breaking space.
 */
package cz.dorvezo.commons.units;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

public final class Size extends BigInteger {

    /**
     * SI non-binary definitions
     */
    public enum Decimal {
        B,
        kB,
        MB,
        GB,
        TB,
        PB,
        EB,
        ZB,
        YB
    }

    /**
     * IEC binary definitions
     */
    public enum Binary {
        B,
        KiB,
        MiB,
        GiB,
        TiB,
        PiB,
        EiB,
        ZiB,
        YiB
    }

    private static final String DECIMAL_BASE = "1000";
    private static final String BINARY_BASE = "1024";
    private static final String NON_BREAKING_SPACE = "\u00A0";

    /**
     * The unit's ordinal is the exponent, so B (ordinal 0) gives 1, and the amount passes through
     * unchanged.
     */
    private static BigInteger operand(String base, int exponent) {
        return new BigInteger(base).pow(exponent);
    }

    private static String convert(String amount, String base, int exponent) {
        return new BigInteger(amount).multiply(operand(base, exponent)).toString();
    }

    private Size(String amount) {
        super(amount);
    }

    public static Size of(String amount, Decimal unit) {
        // The amount must be an integer string; BigInteger parsing rejects fractions. For example,
        // "2" with KiB on the binary path gives 2048.
        return new Size(convert(amount, DECIMAL_BASE, unit.ordinal()));
    }

    public static Size of(String amount, Binary unit) {
        return new Size(convert(amount, BINARY_BASE, unit.ordinal()));
    }

    /**
     * The result carries exactly the requested scale. For example, 1500 bytes to kB at scale 3
     * gives 1.500.
     */
    public BigDecimal to(Decimal unit, int scale) {
        return new BigDecimal(this)
                .divide(new BigDecimal(operand(DECIMAL_BASE, unit.ordinal())), scale, RoundingMode.HALF_EVEN);
    }

    public BigDecimal to(Binary unit, int scale) {
        return new BigDecimal(this).divide(new BigDecimal(operand(BINARY_BASE, unit.ordinal())), scale, RoundingMode.HALF_EVEN);
    }

    /**
     * Divides at scale 0, truncating, and counts the steps while the value is still at least the
     * base. For 1500 with base 1000, one step leaves 1, so the factor is 1.
     */
    private int getFactor(String base) {
        BigDecimal size = new BigDecimal(this);
        BigDecimal divisor = new BigDecimal(base);
        int factor = 0;
        while (size.compareTo(divisor) >= 0) {
            size = size.divide(divisor, RoundingMode.DOWN);
            ++factor;
        }
        return factor;
    }

    public String toHumanReadableDecimal(Locale locale) {
        Decimal[] units = Decimal.values();
        // Capping at the last index keeps values at or above YB (YiB) in that unit, with a larger
        // number, instead of indexing out of range.
        Decimal unit = units[Math.min(getFactor(DECIMAL_BASE), units.length - 1)];
        BigDecimal size = to(unit, 3);
        return NumberFormat.getInstance(locale).format(size) + NON_BREAKING_SPACE + unit.name();
    }

    public String toHumanReadableBinary(Locale locale) {
        Binary[] units = Binary.values();
        Binary unit = units[Math.min(getFactor(BINARY_BASE), units.length - 1)];
        BigDecimal size = to(unit, 3);
        return NumberFormat.getInstance(locale).format(size) + NON_BREAKING_SPACE + unit.name();
    }
}
