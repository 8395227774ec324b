// Robolectric shadow standing in for Android's print spooler, which Robolectric lacks: print()
// lays the document out through the adapter, then has it write into <cache>/print/<job name>, the
// file a printer would get. Registered in src/test/resources/robolectric.properties.
package pt.braderia.demo.shadows;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class ShadowPrintManager {
  @Implementation protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
    PrintDocumentInfo[] layout = new PrintDocumentInfo[1];
    // Layout and write run at once on the calling thread, whereas the real PrintManager shows the
    // print dialog and calls the adapter later.
    adapter.onStart();
    adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
      @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) { layout[0] = info; }
    }, new Bundle());
    if (layout[0] != null) {
      File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "print");
      folder.mkdirs();
      CountDownLatch written = new CountDownLatch(1);
      try {
        adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, ParcelFileDescriptor.open(new File(folder, name),
          ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE),
          new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
            @Override public void onWriteFinished(PageRange[] pages) { written.countDown(); }
            @Override public void onWriteFailed(CharSequence error) { written.countDown(); }
          });
        written.await(10, TimeUnit.SECONDS);
      } catch (IOException | InterruptedException ignored) {}
    }
    adapter.onFinish();
    // Returns null, whereas the real print returns a PrintJob.
    return null;
  }
}
