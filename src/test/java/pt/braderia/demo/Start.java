package pt.braderia.demo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as the launcher does: README, mvn -q test -Dtest=Start. With
 * -Dlink=… the link is resolved and delivered as a tapped link; with -Dnotification=true the launch
 * carries the notification extra. Prints what the WebView loads and what the app serves for it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  static Intent launcherIntent() {
    Context app = RuntimeEnvironment.getApplication();
    return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
  }

  static ActivityController<MainActivity> launch(Intent intent) {
    // As the system does: the manifest must name an activity for the intent.
    intent.setComponent(Objects.requireNonNull(intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()), intent.toString()));
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  static WebView web(Activity activity) {
    return (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
  }

  static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  @Test public void start() throws Exception {
    String link = System.getProperty("link", "");
    Intent intent = link.isEmpty() ? launcherIntent()
      : new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
    if (Boolean.getBoolean("notification")) intent.putExtra("braderia_notification", true);
    WebView web = web(launch(intent).get());
    String url = shadowOf(web).getLastLoadedUrl();
    WebResourceResponse page = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url, true));
    Matcher title = Pattern.compile("<title>(.*?)</title>")
      .matcher(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8));
    System.out.println("Intent: " + intent + "\nURL: " + url + "\nResposta: " + page.getStatusCode() + " "
      + page.getMimeType() + (title.find() ? ", título " + title.group(1) : "")
      + "\nAviso: " + ShadowToast.getTextOfLatestToast());
  }
}
