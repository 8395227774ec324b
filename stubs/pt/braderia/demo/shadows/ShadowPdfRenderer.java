// Robolectric shadow standing in for Android's PDF renderer (pdfium), which Robolectric lacks at
// SDK 35: it hands on to Apache PDFBox for the page count, page size and pixels that
// MainActivity.DocumentActivity asks for. Registered in src/test/resources/robolectric.properties.
package pt.braderia.demo.shadows;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
  @RealObject private PdfRenderer real;
  private PDDocument document;

  @Implementation protected void __constructor__(ParcelFileDescriptor input) throws IOException {
    document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
  }

  @Implementation protected int getPageCount() { return document.getNumberOfPages(); }

  /**
   * The real PdfRenderer throws IllegalStateException when a page is already open or the renderer
   * is closed; this opens any page with no such check.
   */
  @Implementation protected PdfRenderer.Page openPage(int index) {
    return Shadow.newInstance(PdfRenderer.Page.class, new Class<?>[]{PdfRenderer.class, int.class}, new Object[]{real, index});
  }

  @Implementation protected void close() {
    try { document.close(); } catch (IOException ignored) {}
  }

  @Implements(PdfRenderer.Page.class)
  public static class ShadowPage {
    private ShadowPdfRenderer renderer;
    private int index;

    @Implementation protected void __constructor__(PdfRenderer outer, int index) {
      renderer = Shadow.extract(outer);
      this.index = index;
    }

    private PDRectangle box() { return renderer.document.getPage(index).getMediaBox(); }

    @Implementation protected int getWidth() { return Math.round(box().getWidth()); }

    @Implementation protected int getHeight() { return Math.round(box().getHeight()); }

    /**
     * The clip, transform and mode are ignored, and the bitmap's config is not checked, whereas
     * the real render applies them and throws for a bitmap that is not ARGB_8888.
     */
    @Implementation protected void render(Bitmap bitmap, Rect clip, Matrix transform, int mode) throws IOException {
      // Like the real renderer with no clip or transform: the page fills the bitmap.
      BufferedImage image = new PDFRenderer(renderer.document).renderImage(index, bitmap.getWidth() / box().getWidth());
      int width = Math.min(bitmap.getWidth(), image.getWidth()), height = Math.min(bitmap.getHeight(), image.getHeight());
      int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
      bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * Empty here, whereas the real Page.close releases the page so another can be opened.
     */
    @Implementation protected void close() {}
  }
}
