/*
 * Builds estimate exports on the device: a paginated PDF drawn with Android's PdfDocument and a
 * semicolon-separated UTF-8 CSV. Both entry points validate the estimate JSON first, then walk its
 * items array, summing each line with Amounts.line and deriving discount and tax from
 * Estimate.subtotal using basis-point rates. Output goes to an exports folder in the app cache,
 * where files older than a day are removed on every export. The private Writer holds the open
 * page, its canvas and a vertical cursor y; each drawing step advances y, and ensure starts a new
 * page when the next piece would pass the bottom limit.
 */
package ru.fenteren.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** PDF и CSV создаются полностью на устройстве, без внешних зависимостей. */
public final class Documents {
    public static File pdf(Context context, JSONObject estimate) throws Exception {
        // Uses DocumentAppearance.free(), so the header and footer show the fixed branding instead
        // of white-label fields.
        return pdf(context, estimate, DocumentAppearance.free());
    }

    public static File pdf(Context context, JSONObject estimate, DocumentAppearance appearance) throws Exception {
        // Validation runs before exportFile, so invalid input never creates an export file.
        Estimate.validate(estimate);
        File output = exportFile(context, "pdf");
        PdfDocument document = new PdfDocument();
        try {
            // Constructing the Writer already opens page 1 with y at 42; a logo drawn next moves y
            // to 110.
            Writer page = new Writer(document, context, appearance.white);
            if (appearance.white && appearance.logo != null) page.logo(appearance.logo);
            // White label prints the company name, or the generic title Смета when it is empty;
            // otherwise the fixed brand text is shown.
            page.block(appearance.white
                    ? (appearance.company.isEmpty() ? "Смета" : appearance.company) : "ДемоСофт", 13, true);
            page.gap(6);
            if (appearance.white) {
                for (String line : new String[]{appearance.contact, appearance.details, appearance.comment}) {
                    if (!line.isEmpty()) { page.block(line, 9, false); page.gap(4); }
                }
            }
            page.gap(8);
            page.block(estimate.getString("title"), 22, true);
            page.gap(6);
            // The date must be in ISO year-month-day form or parse throws; it is reprinted as
            // day.month.year.
            String date = LocalDate.parse(estimate.getString("date"))
                    .format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
            String number = estimate.optString("number").isEmpty() ? "" :
                    "№ " + estimate.optString("number") + " · ";
            page.block("Смета " + number + date, 10, false);
            if (!estimate.optString("client").isEmpty())
                page.block("Заказчик: " + estimate.optString("client"), 10, false);
            if (!estimate.optString("address").isEmpty())
                page.block("Объект: " + estimate.optString("address"), 10, false);
            page.gap(14);
            // Reserves 80 points so the 30-point table header is followed by room for at least one
            // 29-point row on the same page.
            page.ensure(80, false);
            page.header();

            JSONArray items = estimate.getJSONArray("items");
            String currentGroup = "";
            long works = 0;
            long materials = 0;
            int incompleteItems = 0;
            // Works and materials are summed here from line amounts, separately from
            // Estimate.subtotal; any kind other than material counts as work.
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.getJSONObject(index);
                long amount = Amounts.line(item.getLong("quantityMilli"), item.getLong("priceCents"));
                if ("material".equals(item.optString("kind"))) materials += amount; else works += amount;
                // A zero price marks the line unpriced; it counts as incomplete unless
                // priceIncluded is set, and in both cases a text label replaces the price and the
                // amount.
                boolean unpriced = item.getLong("priceCents") == 0;
                if (unpriced && !item.optBoolean("priceIncluded")) incompleteItems++;
                String priceText = unpriced ? (item.optBoolean("priceIncluded") ? "Включено" : "Не указана")
                        : Amounts.money(item.getLong("priceCents"));
                // A group heading is passed only when the group differs from the previous item's,
                // so consecutive items share one heading; items without a group fall under Работы.
                String group = item.optString("group", "Работы");
                page.row(new String[]{
                        String.valueOf(index + 1),
                        item.getString("name"),
                        item.getString("unit"),
                        Amounts.decimal(item.getLong("quantityMilli"), 3).replace('.', ','),
                        priceText,
                        unpriced ? priceText : Amounts.money(amount)
                }, group.equals(currentGroup) ? null : group);
                currentGroup = group;
            }
            long subtotal = Estimate.subtotal(estimate);
            // Discount is taken from the subtotal and tax from the subtotal after discount, so tax
            // never applies to the discounted part.
            long discount = Amounts.percent(subtotal, estimate.optInt("discountBps"));
            long tax = Amounts.percent(subtotal - discount, estimate.optInt("taxBps"));
            page.gap(18);
            page.total("Работы", works, false);
            page.total("Материалы", materials, false);
            // The discount is drawn as a negative amount; the Итого line comes from Estimate.total
            // rather than from these figures.
            if (discount > 0) page.total("Скидка "
                    + Amounts.decimal(estimate.optInt("discountBps"), 2) + "%", -discount, false);
            if (tax > 0) page.total("НДС "
                    + Amounts.decimal(estimate.optInt("taxBps"), 2) + "%", tax, false);
            page.total("Итого", Estimate.total(estimate), true);
            // With a zero tax rate a note is placed in the totals label column after reserving 25
            // points for it.
            if (estimate.optInt("taxBps") == 0) {
                page.ensure(25, false); page.at("Без НДС", Writer.LEFT + 250, page.y, 261, 9, false, false); page.gap(25);
            }
            if (incompleteItems > 0) {
                page.gap(10);
                page.block("Неполный расчёт: " + incompleteItems
                        + " позиций без цены. В итог включены только оценённые позиции.", 10, true);
            }
            if (!estimate.optString("note").isEmpty()) {
                page.gap(14);
                page.block("Примечание", 10, true);
                page.block(estimate.optString("note"), 9, false);
            }
            // finish closes the last open page with its footer and must come before writeTo; the
            // finally block closes the document even when writing fails.
            page.finish();
            try (FileOutputStream stream = new FileOutputStream(output)) { document.writeTo(stream); }
        } finally { document.close(); }
        return output;
    }

    public static File csv(Context context, JSONObject estimate) throws Exception {
        Estimate.validate(estimate);
        // The leading byte order mark and CRLF line ends let Excel read the UTF-8 text and rows
        // correctly.
        StringBuilder csv = new StringBuilder("\uFEFFРаздел;Вид;Наименование;Ед.;Количество;Цена, руб.;Сумма, руб.\r\n");
        JSONArray items = estimate.getJSONArray("items");
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.getJSONObject(index);
            // Unlike the PDF, numbers keep a dot separator, and unpriced items are written with
            // their zero price and amount.
            String[] cells = {
                    item.optString("group"),
                    item.optString("kind").equals("material") ? "Материал" : "Работа",
                    item.getString("name"),
                    item.getString("unit"),
                    Amounts.decimal(item.getLong("quantityMilli"), 3),
                    Amounts.decimal(item.getLong("priceCents"), 2),
                    Amounts.decimal(Amounts.line(item.getLong("quantityMilli"), item.getLong("priceCents")), 2)
            };
            // Item cells are quoted through csvCell; the summary rows below are unquoted and start
            // with five empty cells so the label falls in the price column.
            for (int cellIndex = 0; cellIndex < cells.length; cellIndex++) {
                if (cellIndex > 0) csv.append(';');
                csv.append(csvCell(cells[cellIndex]));
            }
            csv.append("\r\n");
        }
        long subtotal = Estimate.subtotal(estimate);
        long discount = Amounts.percent(subtotal, estimate.optInt("discountBps"));
        csv.append(";;;;;Скидка;").append(Amounts.decimal(discount, 2)).append("\r\n")
                .append(";;;;;НДС;").append(Amounts.decimal(Amounts.percent(subtotal - discount,
                        estimate.optInt("taxBps")), 2)).append("\r\n")
                .append(";;;;;ИТОГО;").append(Amounts.decimal(Estimate.total(estimate), 2));
        File output = exportFile(context, "csv");
        try (FileOutputStream stream = new FileOutputStream(output)) {
            stream.write(csv.toString().getBytes(StandardCharsets.UTF_8));
        }
        return output;
    }

    /** Нейтрализация формул и совместимость с Excel. */
    public static String csvCell(String value) {
        // A cell starting with =, +, -, @, tab or carriage return gets a leading apostrophe so
        // spreadsheets treat it as text; quotes are doubled and the value is wrapped, e.g. a"b
        // becomes "a""b".
        boolean neutralize = !value.isEmpty() && "=+-@\t\r".indexOf(value.charAt(0)) >= 0;
        return "\"" + (neutralize ? "'" : "") + value.replace("\"", "\"\"") + "\"";
    }

    private static File exportFile(Context context, String extension) throws IOException {
        File directory = new File(context.getCacheDir(), "exports");
        // Only a failed mkdirs raises an error; delete results in the cleanup below are ignored.
        if (!directory.exists() && !directory.mkdirs()) throw new IOException("Не удалось создать файл");
        File[] old = directory.listFiles();
        if (old != null) {
            // Anything last modified more than 24 hours ago is deleted on each export.
            long limit = System.currentTimeMillis() - 24L * 60L * 60L * 1000L;
            for (File candidate : old) if (candidate.lastModified() < limit) candidate.delete();
        }
        // A random UUID name keeps separate exports from overwriting each other.
        return new File(directory, "estimate-" + UUID.randomUUID() + "." + extension);
    }

    private static final class Writer {
        /**
         * Units are PDF points on a 595 by 842 page; LEFT and WIDTH leave 42-point margins on both
         * sides (42 + 511 = 553), and BOTTOM is the lowest y content may reach.
         */
        static final float LEFT = 42, WIDTH = 511, BOTTOM = 760;
        final PdfDocument doc; final boolean white; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Typeface regular, bold;
        /**
         * Six table columns where each start is the previous start plus its width, e.g. 68 + 254 =
         * 322; the widths add up to WIDTH, 511.
         */
        final float[] columns = {42, 68, 322, 366, 415, 479}, widths = {26, 254, 44, 49, 64, 74};
        /**
         * y is the top of the next item on the current page; number is the 1-based page count used
         * for page info and the footer.
         */
        PdfDocument.Page page; Canvas canvas; float y; int number;
        Writer(PdfDocument document, Context context, boolean whiteLabel) {
            doc = document; white = whiteLabel;
            regular = Typeface.createFromAsset(context.getAssets(), "fonts/NotoSans-Regular.ttf");
            bold = Typeface.createFromAsset(context.getAssets(), "fonts/NotoSans-Bold.ttf");
            next();
        }
        void style(float size, boolean strong) { paint.setTextSize(size); paint.setTypeface(strong ? bold : regular); paint.setColor(0xFF183E35); paint.setStyle(Paint.Style.FILL); }
        /**
         * The open page is finished first, so only one page is ever open as PdfDocument requires.
         */
        void next() { if (page != null) finish(); page = doc.startPage(new PdfDocument.PageInfo.Builder(595, 842, ++number).create()); canvas = page.getCanvas(); y = 42; }
        /**
         * The footer sits at y 802, below BOTTOM, with the page number right-aligned to 553; page
         * is set to null so a later next does not finish it twice.
         */
        void finish() { style(8, false); paint.setColor(0xFF7C8E85); canvas.drawText((white ? "Смета" : "ДемоСофт — demosoft.example") + " · Данные указаны составителем", 42, 802, paint); String no = String.valueOf(number); canvas.drawText(no, 553 - paint.measureText(no), 802, paint); doc.finishPage(page); page = null; }
        void ensure(float height, boolean tableHeader) { if (y + height > BOTTOM) { next(); if (tableHeader) header(); } }
        void gap(float amount) { y += amount; }
        List<String> lines(String text, float maxWidth) {
            List<String> result = new ArrayList<>();
            // The -1 limit keeps trailing empty strings, so blank lines stay as empty output
            // lines.
            for (String paragraph : text.split("\n", -1)) {
                if (paragraph.isEmpty()) result.add("");
                while (!paragraph.isEmpty()) {
                    // breakText counts the characters fitting maxWidth; at least one is taken so a
                    // too-wide character cannot loop forever, and the cut moves back to the last
                    // space when one exists past index 0.
                    int count = Math.max(1, paint.breakText(paragraph, true, maxWidth, null));
                    if (count < paragraph.length()) { int lastSpace = paragraph.lastIndexOf(' ', count); if (lastSpace > 0) count = lastSpace; }
                    result.add(paragraph.substring(0, count).trim()); paragraph = paragraph.substring(count).trim();
                }
            }
            return result;
        }
        void at(String text, float x, float top, float maxWidth, float size, boolean strong, boolean rightAligned) {
            style(size, strong); float line = size * 1.45f;
            // Text is drawn at its baseline, so subtracting the negative ascent puts the glyph
            // tops at top; at neither calls ensure nor moves y.
            for (String each : lines(text, maxWidth)) { canvas.drawText(each, rightAligned ? x + maxWidth - paint.measureText(each) : x, top - paint.ascent(), paint); top += line; }
        }
        void block(String text, float size, boolean strong) {
            style(size, strong);
            // ensure runs per line so long blocks break across pages, and style is reapplied
            // because a page break draws the footer with another style.
            for (String line : lines(text, WIDTH)) { ensure(size * 1.45f, false); style(size, strong); canvas.drawText(line, LEFT, y - paint.ascent(), paint); y += size * 1.45f; }
        }
        void logo(byte[] imageBytes) {
            Bitmap image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length); if (image == null) return;
            // The scale fits the image inside 140 by 55 points keeping its aspect ratio, e.g. 280
            // by 55 scales by 0.5 to 140 by 27.5; an undecodable image leaves y unchanged.
            float scale = Math.min(140f / image.getWidth(), 55f / image.getHeight());
            canvas.drawBitmap(image, null, new RectF(LEFT, LEFT, LEFT + image.getWidth() * scale, LEFT + image.getHeight() * scale), paint);
            image.recycle(); y = 110;
        }
        /**
         * The shaded band is 25 points tall but y advances 30; columns from index 3 on (quantity,
         * price, sum) are right-aligned.
         */
        void header() { paint.setColor(0xFFEDF2EC); canvas.drawRect(LEFT, y, LEFT + WIDTH, y + 25, paint); String[] names = {"№", "Работа / материал", "Ед.", "Кол-во", "Цена", "Сумма"}; for (int i = 0; i < names.length; i++) at(names[i], columns[i] + 4, y + 5, widths[i] - 8, 8, true, i >= 3); y += 30; }
        void row(String[] values, String group) {
            // Row height is the tallest wrapped cell plus 16, at least 29; a name wrapping to 3
            // lines gives 3 × 8.5 × 1.45 + 16 ≈ 53.
            style(8.5f, false); float rowHeight = 29; for (int i = 0; i < values.length; i++) rowHeight = Math.max(rowHeight, lines(values[i], widths[i] - 8).size() * 8.5f * 1.45f + 16);
            // The 10-point style must be set first because breakText measures with the current
            // paint; 14.5 is the 10-point line spacing, with a 27-point minimum.
            style(10, true); float groupHeight = group == null ? 0 : Math.max(27, lines(group, WIDTH - 8).size() * 14.5f + 12);
            // The heading and its first row are checked together, so a heading is never left at
            // the foot of a page, and a new page repeats the column header.
            ensure(rowHeight + groupHeight, true); if (group != null) { at(group, LEFT + 4, y + 5, WIDTH - 8, 10, true, false); y += groupHeight; }
            for (int i = 0; i < values.length; i++) at(values[i], columns[i] + 4, y + 5, widths[i] - 8, 8.5f, false, i >= 3);
            y += rowHeight; paint.setColor(0xFFE1E8DF); paint.setStrokeWidth(0.6f); canvas.drawLine(LEFT, y, LEFT + WIDTH, y, paint);
        }
        /**
         * Totals use a 140-point label column at 292 and a right-aligned 121-point amount column
         * from 432, ending at the right margin 553.
         */
        void total(String label, long cents, boolean strong) { float size = strong ? 14 : 10; style(size, strong); float rowHeight = Math.max(29, Math.max(lines(label, 140).size(), lines(Amounts.money(cents), 121).size()) * size * 1.45f + 9); ensure(rowHeight, false); at(label, LEFT + 250, y, 140, size, strong, false); at(Amounts.money(cents), LEFT + 390, y, 121, size, strong, true); y += rowHeight; }
    }
}
