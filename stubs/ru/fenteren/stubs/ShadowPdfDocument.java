/*
 * Stand-in for Android's PDF renderer, which Robolectric lacks (PdfDocument's native calls do
 * nothing there): a Robolectric shadow of android.graphics.pdf.PdfDocument, registered in
 * robolectric.properties. Each page is a Canvas on a Bitmap of the page's size, and writeTo writes
 * a minimal valid PDF with every finished page as one JPEG image (DCTDecode).
 */
package ru.fenteren.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
  private final List<Bitmap> pages = new ArrayList<>();
  private Bitmap open;

  @Implementation
  protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
    if (open != null) throw new IllegalStateException("Previous page not finished!");
    open = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
    open.eraseColor(Color.WHITE);
    return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
        ClassParameter.from(Canvas.class, new Canvas(open)), ClassParameter.from(PdfDocument.PageInfo.class, info));
  }

  @Implementation
  protected void finishPage(PdfDocument.Page page) {
    // Android's PdfDocument throws on a null page, on a page that is not the current one, and
    // after close; this stub ignores its argument and checks only that a page is open.
    if (open == null) throw new IllegalStateException("current page not started!");
    pages.add(open);
    open = null;
  }

  @Implementation
  protected void writeTo(OutputStream out) throws IOException {
    // Android's writeTo throws once the document is closed, while here close only clears the
    // pages, so a later call writes a PDF with no pages.
    if (open != null) throw new IllegalStateException("Current page not finished!");
    ByteArrayOutputStream pdf = new ByteArrayOutputStream();
    List<Integer> offsets = new ArrayList<>();
    write(pdf, "%PDF-1.4\n");
    StringBuilder kids = new StringBuilder();
    for (int i = 0; i < pages.size(); i++) kids.append(3 + 3 * i).append(" 0 R ");
    object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
    object(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
    for (int i = 0; i < pages.size(); i++) {
      Bitmap page = pages.get(i);
      int width = page.getWidth(), height = page.getHeight(), first = 3 + 3 * i;
      object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height + "] /Resources << /XObject << /Im0 "
          + (first + 2) + " 0 R >> >> /Contents " + (first + 1) + " 0 R >>");
      byte[] draw = ("q " + width + " 0 0 " + height + " 0 0 cm /Im0 Do Q").getBytes(StandardCharsets.US_ASCII);
      stream(pdf, offsets, "<< /Length " + draw.length + " >>", draw);
      ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
      page.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
      stream(pdf, offsets, "<< /Type /XObject /Subtype /Image /Width " + width + " /Height " + height
          + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpeg.size() + " >>", jpeg.toByteArray());
    }
    int xref = pdf.size();
    StringBuilder table = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
    for (int offset : offsets) table.append(String.format("%010d 00000 n \n", offset));
    table.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
    write(pdf, table.toString());
    pdf.writeTo(out);
  }

  @Implementation
  protected void close() {
    pages.clear();
    open = null;
  }

  private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String body) {
    offsets.add(pdf.size());
    write(pdf, offsets.size() + " 0 obj\n" + body + "\nendobj\n");
  }

  private static void stream(ByteArrayOutputStream pdf, List<Integer> offsets, String dictionary, byte[] data) {
    offsets.add(pdf.size());
    write(pdf, offsets.size() + " 0 obj\n" + dictionary + "\nstream\n");
    pdf.write(data, 0, data.length);
    write(pdf, "\nendstream\nendobj\n");
  }

  private static void write(ByteArrayOutputStream pdf, String text) {
    byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
    pdf.write(bytes, 0, bytes.length);
  }
}
