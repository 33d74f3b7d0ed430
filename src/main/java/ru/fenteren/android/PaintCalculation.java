/*
 * Turns paint-calculator inputs into litres, whole cans and litres to buy, and builds a transfer
 * path that encodes those inputs. Numbers are handled as fixed point with four decimals, so a
 * scaled value of 10,000 means 1. isTransferPath accepts a path only if recalculating its six
 * values reproduces the identical path.
 */
package ru.fenteren.android;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Side-effect-free paint calculation. Transfer paths accept only canonical fixed-point
 * tokens and must match a recalculated result exactly.
 */
final class PaintCalculation {
    static final String TRANSFER_PREFIX =
        "/calculator-transfer?utm_source=paint_android&utm_medium=app"
            + "&utm_campaign=paint_calculator#paint=";
    private static final int PRECISION = 4;
    /**
     * Allows an integer part without leading zeros of up to six digits and one to four optional
     * decimals, so signs, exponents and empty values never reach calculate.
     */
    private static final Pattern TOKEN = Pattern.compile("(?:0|[1-9]\\d{0,5})(?:\\.\\d{1,4})?");

    private PaintCalculation() {}

    static Result calculate(String areaText, int unit, String consumptionText,
                            String layersText, String reserveText, String volumeText) {
        // The area runs from 0.001 up to 100,000 m² in scaled units.
        long area = positive(areaText, "Площадь без проёмов, м²", 1_000_000_000L);
        if (unit != 0 && unit != 1) throw new IllegalArgumentException("Выберите единицу расхода");
        // Unit 0 is capped at 10 per square metre and unit 1 at 1,000.
        long maximumConsumption = unit == 0 ? 100_000L : 10_000_000L;
        long consumption = positive(consumptionText, "Расход на один слой", maximumConsumption);
        // Accepts 1 to 9 with an optional leading zero, or 10.
        if (!layersText.trim().matches("0?[1-9]|10")) throw new IllegalArgumentException("Укажите целое количество слоёв от 1 до 10");

        int layers = Integer.parseInt(layersText.trim());
        // The reserve may be zero and goes up to 100 per cent.
        long reserve = parseField(reserveText, "Запас, %", 0L, 1_000_000L);
        long tankVolume = positive(volumeText, "Объём банки, л", 10_000_000L);
        double litresPerSquareMetre = consumption / 10_000d;
        double tank = tankVolume / 10_000d;
        // Unit 1 is square metres per litre, so it is inverted to litres per square metre.
        double squareMetresPerLitre = 1d / (consumption / 10_000d);
        double consumptionPerSquareMetre = unit == 1 ? squareMetresPerLitre : litresPerSquareMetre;
        // Example: area 50, unit 0, consumption 0.12, 2 layers and a 10 per cent reserve give 50 ×
        // 0.12 × 2 × 1.1 = 13.2 litres.
        double litres = area / 10_000d * consumptionPerSquareMetre * layers
            * (1d + (reserve / 10_000d) / 100d);
        // The epsilon keeps floating-point noise from adding a can: 13.2 / 2.7 ≈ 4.89 gives 5
        // cans, while a quotient meant to be exactly 4 that comes out a hair above stays 4.
        long cans = (long) Math.ceil(litres / tank - 1e-10d);
        double purchaseLitres = cans * tank;
        if (cans > 1_000_000 || litres > 1_000_000_000d || purchaseLitres > 1_000_000_000d)
            throw new IllegalArgumentException("Слишком большой результат. Проверьте расход и фасовку.");

        // Unit and layers are written as parsed ints, so layers entered as "05" come out as 5, and
        // a path spelling it "05" fails isTransferPath.
        String fragment = decimal(area) + "," + unit + "," + decimal(consumption) + "," + layers + ","
            + decimal(reserve) + "," + decimal(tankVolume);
        return new Result(litres, cans, purchaseLitres, TRANSFER_PREFIX + fragment);
    }

    static boolean isTransferPath(String path) {
        if (path == null || path.length() > TRANSFER_PREFIX.length() + 90
            || !path.startsWith(TRANSFER_PREFIX)) return false;
        // The -1 limit keeps trailing empty fields, so a path ending in a comma fails the count or
        // TOKEN check.
        String[] values = path.substring(TRANSFER_PREFIX.length()).split(",", -1);
        if (values.length != 6) return false;
        for (String value : values) if (!TOKEN.matcher(value).matches()) return false;
        try {
            Result result = calculate(values[0], Integer.parseInt(values[1]), values[2], values[3],
                values[4], values[5]);
            return path.equals(result.transferPath());
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    /**
     * Uses Russian grouping and a decimal comma with up to three fraction digits, so 13.5 becomes
     * "13,5".
     */
    static String format(double value) {
        NumberFormat format = NumberFormat.getNumberInstance(Locale.forLanguageTag("ru-RU"));
        format.setMaximumFractionDigits(3);
        return format.format(value);
    }

    private static long positive(String value, String label, long maximum) {
        return parseField(value, label, 10L, maximum);
    }

    private static long parseField(String value, String label, long minimum, long maximum) {
        try {
            long parsed = Amounts.parse(value, PRECISION, maximum);
            if (parsed >= minimum) return parsed;
        } catch (IllegalArgumentException ignored) {
        }
        // Any parse failure or value below the minimum produces the same message naming the field
        // and its allowed range with decimal commas.
        throw new IllegalArgumentException("«" + label + "»: от " + decimal(minimum).replace('.', ',')
            + " до " + decimal(maximum).replace('.', ','));
    }

    private static String decimal(long fixed) {
        return Amounts.decimal(fixed, PRECISION);
    }

    record Result(double litres, long cans, double purchaseLitres, String transferPath) {
    }
}
