/*
 * Hosts a single-page web app inside a WebView. The app is served from the APK's www assets under
 * a fixed https origin, and the WebView gets a small native bridge. Every request passes through a
 * WebViewClient: it serves assets, lets API calls and hqdefault thumbnails through, and answers
 * the rest with 403. Links inside the origin stay in the view; https, tel and mailto links go to
 * other apps. The bridge methods and the file chooser check that the current page is under the
 * asset origin, then start system pickers, save dialogs or print jobs. Picker and save results
 * return to onActivityResult by request code, with the pending callback or payload held in fields
 * until then.
 */
package pt.braderia.demo;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.Gravity;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;

/**
 * Holds the main WebView and the state shared by the chooser, the bridge and onActivityResult.
 * Bridge methods reach that state only inside runOnUiThread, so it is read and written on the UI
 * thread.
 */
public final class MainActivity extends Activity {
  /**
   * Virtual origin for the bundled web app; requests to it are answered from the APK's www assets
   * by localAsset.
   */
  private static final String HOST = "appassets.androidplatform.net";
  /**
   * Requests to this host on the default https port go to the network unchanged. It is also the
   * only host accepted for sign-in, app-update and payment-proof links.
   */
  private static final String API_HOST = "api-project.example";
  private static final String START = "https://" + HOST + "/assets/online.html";
  private WebView web;
  /**
   * Chooser callback kept between onShowFileChooser and onActivityResult. The paths that drop it
   * first deliver null, so the page's file input can open a chooser again.
   */
  private ValueCallback<Uri[]> proofCallback;
  /**
   * Backup bytes waiting for the request-7 save dialog; while non-null, saveBackup refuses to
   * start another save.
   */
  private byte[] pendingBackup;
  /**
   * Registration PDF waiting for the request-21 save dialog; while non-null, registrationPdf
   * ignores new calls.
   */
  private byte[] pendingRegistration;
  /**
   * Non-null while the video dialog is open; showEventVideo refuses a second dialog, and back
   * press closes this one first.
   */
  private Dialog eventVideoDialog;
  /**
   * Set by onShowFileChooser and reset by onActivityResult; selects APK checks and the APK error
   * text.
   */
  private boolean pickingRelease;
  private boolean pickingPortrait;

  @SuppressLint("SetJavaScriptEnabled")
  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(Color.rgb(16, 30, 50));
    // Pads the root by the system bar insets so the WebView is not drawn under them, and consumes
    // them so no child applies them again.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      return insets.consumeSystemWindowInsets();
    });
    web = new WebView(this);
    web.setBackgroundColor(Color.rgb(245, 246, 248));
    root.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    setContentView(root);
    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setUseWideViewPort(true);
    settings.setLoadWithOverviewMode(true);
    settings.setAllowFileAccess(false);
    // Content access stays on; every picked file reaches the page as a content URI.
    settings.setAllowContentAccess(true);
    settings.setAllowFileAccessFromFileURLs(false);
    settings.setAllowUniversalAccessFromFileURLs(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setMediaPlaybackRequiresUserGesture(true);
    settings.setSupportMultipleWindows(false);
    // Static setting, so it turns off remote debugging for every WebView in the process, including
    // the video player.
    WebView.setWebContentsDebuggingEnabled(false);
    // The page calls JavascriptBridge as window.BraderiaAndroid. Those calls arrive on a WebView
    // background thread, not the UI thread.
    web.addJavascriptInterface(new JavascriptBridge(), "BraderiaAndroid");
    web.setWebChromeClient(new WebChromeClient() {
      // Returning false lets WebView cancel the request itself, so a page outside the asset origin
      // never gets a picker.
      @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        if (!isLocalPage()) return false;
        // An earlier unanswered request gets null before its callback is replaced.
        if (proofCallback != null) proofCallback.onReceiveValue(null);
        proofCallback = callback; pickingRelease = false;
        // Any accept type naming the APK MIME type or ".apk" marks this pick as a release upload.
        for (String accepted : params.getAcceptTypes())
          if (accepted != null && (accepted.contains("android.package-archive") || accepted.equals(".apk"))) pickingRelease = true;
        String[] mimeTypes = params.getAcceptTypes();
        pickingPortrait = mimeTypes.length == 1 && "image/*".equals(mimeTypes[0]);
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
          .addCategory(Intent.CATEGORY_OPENABLE)
          .setType(pickingPortrait ? "image/*" : "*/*")
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!pickingRelease && !pickingPortrait) intent.putExtra(Intent.EXTRA_MIME_TYPES,
          new String[]{"application/pdf", "image/jpeg", "image/png", "image/webp"});
        // On API 33 and later, portraits try the system photo picker first. If it is missing, the
        // code falls through to the document picker, and both use request code 8.
        if (pickingPortrait && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          try { startActivityForResult(new Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*"), 8); return true; }
          catch (ActivityNotFoundException ignored) {}
        }
        try { startActivityForResult(intent, 8); }
        catch (ActivityNotFoundException error) {
          // With no picker app, the page gets null at once, and the field is cleared so
          // onActivityResult finds nothing to answer.
          proofCallback.onReceiveValue(null); proofCallback = null;
          Toast.makeText(MainActivity.this, "Gestor de ficheiros indisponível.", Toast.LENGTH_LONG).show();
        }
        return true;
      }
    });
    web.setWebViewClient(new WebViewClient() {
      // Runs off the UI thread for every request, main frame included; null lets WebView fetch
      // from the network. Thumbnails are checked first, then inline images, and localAsset decides
      // everything else.
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        if (!request.isForMainFrame()
            && "GET".equals(request.getMethod())
            && isEventThumbnail(uri)) return null;
        if (!request.isForMainFrame() && "data".equals(uri.getScheme())) {
          String data = uri.toString();
          // An inline image passes only as base64 PNG, JPEG, WebP or SVG with a URL of at most
          // 3,000,000 characters. Any other data URL reaches localAsset, which returns 403 because
          // its scheme is not https.
          if (data.length() <= 3_000_000 && data.matches("^data:image/(png|jpeg|webp|svg\\+xml);base64,[A-Za-z0-9+/=\\r\\n]+$")) return null;
        }
        return localAsset(uri);
      }

      // false keeps the navigation in this WebView, and true cancels it. Origin-internal links
      // stay; the app's own scheme goes to handleAuthIntent; main-frame https, tel and mailto open
      // in other apps. Every other navigation, including any subframe navigation, is dropped.
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri target = request.getUrl();
        if ("https".equals(target.getScheme()) && HOST.equals(target.getHost())) return false;
        if (request.isForMainFrame() && "pt.braderia.demo".equals(target.getScheme())) {
          handleAuthIntent(new Intent(Intent.ACTION_VIEW, target));
          return true;
        }
        if (request.isForMainFrame() && ("https".equals(target.getScheme())
            || "tel".equals(target.getScheme()) || "mailto".equals(target.getScheme()))) {
          try { startActivity(new Intent(Intent.ACTION_VIEW, target).addCategory(Intent.CATEGORY_BROWSABLE)); }
          catch (ActivityNotFoundException ignored) { Toast.makeText(MainActivity.this, "Não existe uma aplicação para abrir esta ligação.", Toast.LENGTH_SHORT).show(); }
        }
        return true;
      }

      // Any certificate error cancels the load; there is no path that proceeds.
      @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) { handler.cancel(); }
    });
    // A valid or invalid auth callback loads its own page. Otherwise the start page opens, with
    // ?open=notifications when launched from a notification.
    if (!handleAuthIntent(getIntent())) web.loadUrl(START + (getIntent().hasExtra("braderia_notification") ? "?open=notifications" : ""));
  }

  @Override protected void onNewIntent(Intent intent) {
    // setIntent keeps getIntent pointing at the newest launch intent.
    super.onNewIntent(intent); setIntent(intent);
    if (!handleAuthIntent(intent) && intent.hasExtra("braderia_notification"))
      web.loadUrl(START + "?open=notifications");
  }

  private boolean handleAuthIntent(Intent intent) {
    Uri uri = intent == null ? null : intent.getData();
    if (uri == null || !"pt.braderia.demo".equals(uri.getScheme())
        || !"auth".equals(uri.getHost()) || !"/callback".equals(uri.getPath())) return false;
    String code = uri.getQueryParameter("code");
    String flow = uri.getQueryParameter("sb_flow_id");
    // The code must be 16 to 512 URL-safe characters, and the optional flow id 8 to 64. Both are
    // still passed through Uri.encode before joining the page URL.
    if (code == null || !code.matches("[A-Za-z0-9_-]{16,512}")
        || (flow != null && !flow.matches("[A-Za-z0-9_-]{8,64}"))) {
      Toast.makeText(this, "Ligação inválida ou expirada. Pede uma nova ligação na BRADERIA.", Toast.LENGTH_LONG).show();
      web.loadUrl(START); return true;
    }
    web.loadUrl(START + "?code=" + Uri.encode(code) + (flow == null ? "" : "&sb_flow_id=" + Uri.encode(flow)));
    return true;
  }

  /**
   * Accepts only the authorize endpoint on API_HOST, over https on the default port, with no user
   * info. The provider must be google or apple, the redirect this app's callback, the method
   * exactly lowercase "s256", and the challenge 43 to 128 URL-safe characters. A missing parameter
   * fails because equals on null is false.
   */
  private boolean validAuthenticationUrl(Uri uri) {
    if (uri == null || !"https".equals(uri.getScheme()) || !API_HOST.equals(uri.getHost())
        || (uri.getPort() != -1 && uri.getPort() != 443) || uri.getUserInfo() != null
        || !"/auth/v1/authorize".equals(uri.getPath())) return false;
    String provider = uri.getQueryParameter("provider");
    String challenge = uri.getQueryParameter("code_challenge");
    return ("google".equals(provider) || "apple".equals(provider))
      && "pt.braderia.demo://auth/callback".equals(uri.getQueryParameter("redirect_to"))
      && "s256".equals(uri.getQueryParameter("code_challenge_method"))
      && challenge != null && challenge.matches("[A-Za-z0-9_-]{43,128}");
  }

  private void openAuthenticationBrowser(Uri uri) {
    try {
      // The main-selector intent limits resolution to apps in the browser category, so the sign-in
      // URL opens in a browser even if another app claims links to that host.
      Intent browser = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER);
      browser.setAction(Intent.ACTION_VIEW);
      browser.setData(uri);
      browser.addCategory(Intent.CATEGORY_BROWSABLE);
      startActivity(browser);
    } catch (ActivityNotFoundException ignored) {
      Toast.makeText(this, "Instala ou ativa um navegador, como o Chrome, para entrar na BRADERIA.", Toast.LENGTH_LONG).show();
      // openAuthentication has already returned true by now, so this window event is the page's
      // only news that no browser opened.
      web.evaluateJavascript("window.dispatchEvent(new Event('braderia-auth-browser-error'))", null);
    }
  }

  private static boolean isEventVideoId(String videoId) {
    // Exactly 11 URL-safe characters, the same shape the thumbnail path pattern expects.
    return videoId != null && videoId.matches("[A-Za-z0-9_-]{11}");
  }

  private static boolean isStandardHttps(Uri uri) {
    // Port -1 means none was given; an explicit 443 is also accepted, and user info rejects the
    // URI.
    return "https".equals(uri.getScheme()) && uri.getHost() != null && uri.getUserInfo() == null
      && (uri.getPort() == -1 || uri.getPort() == 443);
  }

  private static boolean isEventThumbnail(Uri uri) {
    String path = uri.getEncodedPath();
    // Only hqdefault thumbnails on that host pass, and only with no query or fragment. For
    // example, /vi/ followed by 11 id characters and /hqdefault.jpg passes; appending ?x=1 fails.
    return isStandardHttps(uri) && "i.ytimg.com".equals(uri.getHost()) && path != null
      && path.matches("/vi/[A-Za-z0-9_-]{11}/hqdefault\\.jpg")
      && uri.getEncodedQuery() == null && uri.getEncodedFragment() == null;
  }

  private static boolean isEventVideoResource(Uri uri) {
    if (!isStandardHttps(uri)) return false;
    // getHost is non-null here because isStandardHttps checked it, and lowercasing makes the
    // comparison case-insensitive.
    String host = uri.getHost().toLowerCase(Locale.ROOT);
    // Suffix entries such as ".googlevideo.com" match subdomains only, not the bare domain;
    // youtube.com is listed separately for that reason. Used only by the video player.
    return host.equals("www.youtube-nocookie.com") || host.equals("youtubei.googleapis.com")
      || host.equals("jnn-pa.googleapis.com") || host.equals("www.google.com")
      || host.equals("play.google.com") || host.equals("www.googleadservices.com")
      || host.equals("youtube.com") || host.endsWith(".youtube.com")
      || host.endsWith(".googlevideo.com") || host.endsWith(".ytimg.com")
      || host.endsWith(".ggpht.com") || host.endsWith(".gstatic.com")
      || host.endsWith(".doubleclick.net");
  }

  @SuppressLint("SetJavaScriptEnabled")
  private void showEventVideo(String videoId) {
    // Does nothing if the activity is closing, the main page has left the asset origin, or a video
    // dialog is already open.
    if (isFinishing() || isDestroyed() || !isLocalPage() || eventVideoDialog != null) return;
    Dialog dialog = new Dialog(this, android.R.style.Theme_Material_NoActionBar);
    // The field is set before the dialog is shown, so a quick second call finds it non-null and is
    // refused.
    eventVideoDialog = dialog;
    LinearLayout content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setBackgroundColor(Color.BLACK);
    LinearLayout actions = new LinearLayout(this);
    actions.setOrientation(LinearLayout.HORIZONTAL);
    Button close = new Button(this);
    close.setText("Fechar vídeo");
    close.setOnClickListener(view -> dialog.dismiss());
    actions.addView(close, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    Button youtube = new Button(this);
    youtube.setText("Abrir no YouTube");
    youtube.setOnClickListener(view -> {
      // The id was already limited to 11 URL-safe characters, and appendQueryParameter encodes it
      // anyway.
      Uri watch = new Uri.Builder().scheme("https").authority("www.youtube.com")
        .path("watch").appendQueryParameter("v", videoId).build();
      try { startActivity(new Intent(Intent.ACTION_VIEW, watch).addCategory(Intent.CATEGORY_BROWSABLE)); }
      catch (ActivityNotFoundException ignored) { Toast.makeText(this, "Não existe uma aplicação para abrir o YouTube.", Toast.LENGTH_SHORT).show(); }
    });
    actions.addView(youtube, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    content.addView(actions, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    WebView player = new WebView(this);
    player.setBackgroundColor(Color.BLACK);
    WebSettings settings = player.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setAllowFileAccessFromFileURLs(false);
    settings.setAllowUniversalAccessFromFileURLs(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setMediaPlaybackRequiresUserGesture(true);
    settings.setSupportMultipleWindows(false);
    // The player sends no third-party cookies, so the embedded frame gets none from other sites.
    CookieManager.getInstance().setAcceptThirdPartyCookies(player, false);
    player.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Every main-frame navigation the player page starts is cancelled, so the wrapper document
        // stays. Subframes may navigate only to listed video hosts.
        return request.isForMainFrame() || !isEventVideoResource(request.getUrl());
      }
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Subresources on listed hosts load from the network. All else, including main-frame
        // requests, gets a plain 403 body.
        if (!request.isForMainFrame() && isEventVideoResource(request.getUrl())) return null;
        return errorResponse(403, "Blocked");
      }
      @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        handler.cancel();
      }
    });
    content.addView(player, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    dialog.setContentView(content);
    dialog.setOnDismissListener(view -> {
      // The field is cleared only if it still refers to this dialog. The player is then stopped,
      // detached and destroyed to release its resources.
      if (eventVideoDialog == dialog) eventVideoDialog = null;
      player.stopLoading();
      content.removeView(player);
      player.destroy();
    });
    dialog.show();
    String origin = "https://" + getPackageName();
    String source = "https://www.youtube-nocookie.com/embed/" + videoId
      + "?playsinline=1&amp;fs=0&amp;origin=" + Uri.encode(origin);
    // The policy lets the wrapper load nothing but frames from the nocookie host and inline
    // styles.
    String html = "<!doctype html><html lang='pt-PT'><head><meta charset='utf-8'>"
      + "<meta name='viewport' content='width=device-width,initial-scale=1'>"
      + "<meta name='referrer' content='strict-origin-when-cross-origin'>"
      + "<meta http-equiv='Content-Security-Policy' content=\"default-src 'none'; frame-src https://www.youtube-nocookie.com; style-src 'unsafe-inline'\">"
      + "<style>html,body{margin:0;width:100%;height:100%;background:#000}iframe{width:100%;height:100%;border:0;display:block}</style>"
      + "</head><body><iframe title='Vídeo do evento' src='" + source
      + "' referrerpolicy='strict-origin-when-cross-origin'"
      + " allow='encrypted-media; picture-in-picture'></iframe></body></html>";
    player.loadDataWithBaseURL(origin + "/", html, "text/html", "UTF-8", null);
  }

  private void closeEventVideo() {
    if (eventVideoDialog != null) eventVideoDialog.dismiss();
  }

  @Override protected void onStop() {
    // Closing the video whenever the activity stops also destroys the player WebView through the
    // dismiss listener.
    closeEventVideo();
    super.onStop();
  }

  /**
   * Returns null only for API_HOST on the default port. Any other URL must be https on HOST under
   * /assets/, with no ".." or backslash, or it gets 403. Example: /assets/css/app.css reads
   * www/css/app.css as text/css; /assets/ alone serves index.html; a missing file gives 404.
   */
  private WebResourceResponse localAsset(Uri uri) {
    if ("https".equals(uri.getScheme()) && API_HOST.equals(uri.getHost())
        && (uri.getPort() == -1 || uri.getPort() == 443)) return null;
    String path = uri.getPath();
    if (!"https".equals(uri.getScheme()) || !HOST.equals(uri.getHost()) || path == null
        || !path.startsWith("/assets/") || path.contains("..") || path.indexOf('\\') >= 0) {
      return errorResponse(403, "Blocked");
    }
    // 8 is the length of "/assets/".
    String asset = path.substring(8);
    if (asset.length() == 0) asset = "index.html";
    try {
      // Unknown extensions are served as octet-stream, and UTF-8 is declared as the charset for
      // all types.
      String mime = "application/octet-stream";
      if (asset.endsWith(".html")) mime = "text/html";
      else if (asset.endsWith(".js")) mime = "text/javascript";
      else if (asset.endsWith(".css")) mime = "text/css";
      else if (asset.endsWith(".png")) mime = "image/png";
      else if (asset.endsWith(".jpg")) mime = "image/jpeg";
      else if (asset.endsWith(".svg")) mime = "image/svg+xml";
      else if (asset.endsWith(".webmanifest")) mime = "application/manifest+json";
      InputStream stream = getAssets().open("www/" + asset);
      return new WebResourceResponse(mime, "UTF-8", 200, "OK",
        Collections.singletonMap("Cache-Control", "no-store"), stream);
    } catch (IOException error) {
      return errorResponse(404, "Not Found");
    }
  }

  private WebResourceResponse errorResponse(int status, String message) {
    // The status text doubles as the response body.
    return new WebResourceResponse("text/plain", "UTF-8", status, message,
      Collections.emptyMap(),
      new ByteArrayInputStream(message.getBytes(StandardCharsets.UTF_8)));
  }

  @Override public void onBackPressed() {
    // Back order: close an open video, else ask the page to close its modal or mobile menu, else
    // go back in history or finish.
    if (eventVideoDialog != null) {
      closeEventVideo();
      return;
    }
    web.evaluateJavascript("(function(){var d=document.querySelector('#modal-overlay');"
      + "if(d&&!d.hidden&&typeof closeModal==='function'){closeModal();return true}"
      + "var m=document.querySelector('#sidebar');"
      + "if(m&&m.classList.contains('open')&&typeof setMobileMenu==='function'){setMobileMenu(false);return true}"
      + "return false})()", result -> {
      // evaluateJavascript delivers the result JSON-encoded, so the boolean true arrives as the
      // string "true".
      if ("true".equals(result)) return;
      if (web.canGoBack()) web.goBack(); else finish();
    });
  }

  /**
   * Request codes are 8 for the chooser, 21 for the registration save and 7 for the backup save.
   * Each branch takes and clears its pending state before anything else, so no outcome leaves it
   * set.
   */
  @Override protected void onActivityResult(int code, int result, Intent data) {
    super.onActivityResult(code, result, data);
    if (code == 8) {
      ValueCallback<Uri[]> callback = proofCallback; proofCallback = null;
      if (callback == null) return;
      Uri uri = result == RESULT_OK && data != null ? data.getData() : null;
      // The flags are copied and reset before validation, because any failure jumps to the catch.
      boolean release = pickingRelease, portrait = pickingPortrait;
      pickingRelease = false; pickingPortrait = false;
      try {
        // A cancelled pick, missing data or a non-content URI is treated as failure. The callback
        // gets null, and no toast appears since uri is null.
        if (uri == null || !"content".equals(uri.getScheme())) throw new IOException();
        String mime = getContentResolver().getType(uri);
        if (release) {
          try (Cursor info = getContentResolver().query(uri, new String[]{OpenableColumns.SIZE, OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // Release files need a provider-reported size from 1,024 to 104,857,600 bytes (100
            // MiB) and a display name ending in ".apk", ignoring case. A null cursor, empty row or
            // null column fails.
            if (info == null || !info.moveToFirst() || info.isNull(0) || info.getLong(0) < 1024 || info.getLong(0) > 104_857_600
                || info.isNull(1) || !info.getString(1).toLowerCase(Locale.ROOT).endsWith(".apk")) throw new IOException();
          }
          try (InputStream signature = getContentResolver().openInputStream(uri)) {
            // The file must start with four fixed bytes. A shorter file fails too, since read
            // returns -1.
            if (signature == null || signature.read() != 0x50 || signature.read() != 0x4b || signature.read() != 0x03 || signature.read() != 0x04) throw new IOException();
          }
        } else {
          // Portraits accept any image type except SVG; other picks accept only PDF, JPEG, PNG or
          // WebP. A null type fails both.
          boolean allowed = portrait
            ? mime != null && mime.startsWith("image/") && !"image/svg+xml".equals(mime)
            : "application/pdf".equals(mime) || "image/jpeg".equals(mime)
              || "image/png".equals(mime) || "image/webp".equals(mime);
          if (!allowed) throw new IOException();
          // Reject files larger than 10 MB.
          try (Cursor info = getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            // Only a known size above 10,485,760 bytes rejects the file; a null cursor or null
            // size lets it through.
            if (info != null && info.moveToFirst() && !info.isNull(0) && info.getLong(0) > 10 * 1024 * 1024) throw new IOException();
          }
        }
        callback.onReceiveValue(new Uri[]{uri});
      } catch (Exception error) {
        callback.onReceiveValue(null);
        if (uri != null) Toast.makeText(this, release ? "Seleciona um ficheiro APK até 100 MB."
          : portrait ? "Escolhe uma fotografia da galeria até 10 MB." : "Seleciona PDF, JPG, PNG ou WebP até 10 MB.", Toast.LENGTH_LONG).show();
      }
    } else if (code == 21) {
      byte[] pdf = pendingRegistration; pendingRegistration = null;
      if (result != RESULT_OK) return;
      Uri destination = data == null ? null : data.getData();
      try {
        if (pdf == null || destination == null || !"content".equals(destination.getScheme())) throw new IOException();
        // "wt" truncates the target, so a file replaced by a shorter PDF keeps no old trailing
        // bytes.
        try (OutputStream output = getContentResolver().openOutputStream(destination, "wt")) {
          if (output == null) throw new IOException();
          output.write(pdf);
        }
        Toast.makeText(this, "Ficha de inscrição guardada.", Toast.LENGTH_LONG).show();
      } catch (Exception error) {
        Toast.makeText(this, "Não foi possível guardar a ficha. Volta a abrir o comprovativo.", Toast.LENGTH_LONG).show();
      }
    } else if (code == 7) {
      byte[] backup = pendingBackup; pendingBackup = null;
      // A cancelled dialog or missing destination returns silently; the pending bytes were already
      // dropped above.
      if (result != RESULT_OK || data == null || data.getData() == null || backup == null) return;
      try (OutputStream output = getContentResolver().openOutputStream(data.getData(), "wt")) {
        if (output == null) throw new IOException("Sem destino");
        output.write(backup);
        Toast.makeText(this, "Cópia de segurança guardada.", Toast.LENGTH_LONG).show();
      } catch (IOException error) {
        Toast.makeText(this, "Não foi possível guardar a cópia.", Toast.LENGTH_LONG).show();
      }
    }
  }

  private boolean isLocalPage() {
    // The main WebView's URL must be read on the UI thread, which is why the bridge methods check
    // this inside runOnUiThread.
    return web != null && web.getUrl() != null && web.getUrl().startsWith("https://" + HOST + "/assets/");
  }

  private final class JavascriptBridge {
    /**
     * Checks the filename pattern, a base64 length of at most 8,388,608 characters, 1 to 100
     * pages, and decoded bytes of at least 100 beginning "%PDF-". It then prints or saves. The
     * page count is used only for the print job's info.
     */
    @JavascriptInterface public void registrationPdf(String encoded, String filename, int pages, boolean print) {
      runOnUiThread(() -> {
        // Only one save may wait at a time; a call made while one is pending is silently ignored.
        if (!isLocalPage() || pendingRegistration != null) return;
        try {
          if (filename == null || !filename.matches("BRADERIA-Inscricao-[a-f0-9-]{36}\\.pdf")
              || encoded == null || encoded.length() > 8_388_608 || pages < 1 || pages > 100) throw new IOException();
          // Malformed base64 throws IllegalArgumentException, which the catch below turns into the
          // error toast.
          byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP);
          if (bytes.length < 100 || bytes[0] != '%' || bytes[1] != 'P' || bytes[2] != 'D' || bytes[3] != 'F' || bytes[4] != '-') throw new IOException();
          if (print) {
            PrintManager manager = getSystemService(PrintManager.class);
            if (manager == null) throw new IOException();
            manager.print(filename, new RegistrationPrint(bytes, filename, pages),
              new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
          } else {
            pendingRegistration = bytes;
            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
              .addCategory(Intent.CATEGORY_OPENABLE).setType("application/pdf")
              .putExtra(Intent.EXTRA_TITLE, filename), 21);
          }
        } catch (Exception error) {
          // Also clears bytes that were stored just before startActivityForResult failed.
          pendingRegistration = null;
          Toast.makeText(MainActivity.this, print ? "Impressão indisponível. Usa Guardar PDF." : "Não foi possível guardar a ficha.", Toast.LENGTH_LONG).show();
        }
      });
    }
    /**
     * Stores the opt-in and registers at once, without checking the notification permission first.
     */
    @JavascriptInterface public void enableNotifications() {
      runOnUiThread(() -> { if (!isLocalPage()) return;
      getPreferences(MODE_PRIVATE).edit().putBoolean("push-enabled", true).apply(); pushToken(); });
    }
    @JavascriptInterface public void syncNotifications() {
      runOnUiThread(() -> {
        // Registers only when the opt-in is stored and, on API 33 and later, POST_NOTIFICATIONS is
        // granted.
        if (isLocalPage() && getPreferences(MODE_PRIVATE).getBoolean("push-enabled", false)
            && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)) pushToken();
      });
    }
    @JavascriptInterface public void clearNotifications() {
      // Runs without the local-page check; turns the opt-in off and cancels every notification
      // this app has posted.
      runOnUiThread(() -> { getPreferences(MODE_PRIVATE).edit().putBoolean("push-enabled", false).apply();
        getSystemService(NotificationManager.class).cancelAll(); });
    }
    /**
     * Validates on the bridge thread and returns at once. true means only that the URL passed; the
     * browser opens later, and only if the page is still local.
     */
    @JavascriptInterface public boolean openAuthentication(String url) {
      try {
        Uri uri = Uri.parse(url);
        if (!validAuthenticationUrl(uri)) return false;
        runOnUiThread(() -> { if (isLocalPage()) openAuthenticationBrowser(uri); });
        return true;
      } catch (Exception ignored) { return false; }
    }
    @JavascriptInterface public boolean openEventVideo(String videoId) {
      // Returns true once the id format passes, even if showEventVideo then refuses because a
      // dialog is open or the page has changed.
      if (!isEventVideoId(videoId)) return false;
      runOnUiThread(() -> showEventVideo(videoId));
      return true;
    }
    @JavascriptInterface public String appVersion() {
      try { PackageInfo p = getPackageManager().getPackageInfo(getPackageName(), 0);
        // Builds the JSON by concatenation; on any failure the page receives the text "null".
        return "{\"code\":" + p.versionCode + ",\"name\":\"" + p.versionName + "\"}";
      } catch (Exception error) { return "null"; }
    }
    @JavascriptInterface public void openAppUpdate(String value) {
      runOnUiThread(() -> {
        if (!isLocalPage() || value == null) return;
        Uri uri = Uri.parse(value);
        // Only a signed storage URL for a release file named braderia.apk, under a 36-character
        // hex-and-dash folder, is opened. Any other value is ignored without a message.
        if ("https".equals(uri.getScheme()) && API_HOST.equals(uri.getHost())
            && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getUserInfo() == null
            && uri.getPath().matches("/storage/v1/object/sign/braderia-app-releases/[a-f0-9-]{36}/braderia\\.apk")) {
          try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
          } catch (ActivityNotFoundException ignored) {
            Toast.makeText(MainActivity.this, "Não foi possível abrir a atualização.", Toast.LENGTH_LONG).show();
          }
        }
      });
    }
    @JavascriptInterface public void openPrivateProof(String value) {
      runOnUiThread(() -> {
        if (!isLocalPage() || value == null) return;
        Uri uri = Uri.parse(value);
        // Any path under the signed payment-proofs prefix on API_HOST opens in an outside viewer;
        // other values are ignored.
        if ("https".equals(uri.getScheme()) && API_HOST.equals(uri.getHost())
            && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getUserInfo() == null
            && uri.getPath().startsWith("/storage/v1/object/sign/braderia-payment-proofs/")) {
          try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
          catch (ActivityNotFoundException ignored) { Toast.makeText(MainActivity.this, "Não foi possível abrir o comprovativo.", Toast.LENGTH_LONG).show(); }
        }
      });
    }
    @JavascriptInterface public void openDocument(String document) {
      // The name is checked on the bridge thread, and the page origin on the UI thread.
      // DocumentActivity maps the name to a bundled file.
      if (!"regulation".equals(document) && !"manual".equals(document)) return;
      runOnUiThread(() -> { if (web.getUrl() != null && web.getUrl().startsWith("https://" + HOST + "/assets/"))
        startActivity(new Intent(MainActivity.this, DocumentActivity.class).putExtra("document", document)); });
    }
    @JavascriptInterface public void saveBackup(String json, String suggestedName) {
      // The limit counts characters, so UTF-8 encoding can make the saved bytes larger than 10 MiB
      // when the text is not ASCII.
      if (json == null || json.length() > 10 * 1024 * 1024) return;
      byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
      // A name that does not match the pattern falls back to braderia-backup.json.
      String filename = suggestedName != null && suggestedName.matches("braderia-backup-[0-9-]+\\.json")
        ? suggestedName : "braderia-backup.json";
      runOnUiThread(() -> {
        if (web.getUrl() == null || !web.getUrl().startsWith("https://" + HOST + "/assets/")
            || pendingBackup != null) return;
        pendingBackup = bytes;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
          .setType("application/json").putExtra(Intent.EXTRA_TITLE, filename);
        // Request 7 returns to onActivityResult, which writes pendingBackup to the chosen
        // document.
        try { startActivityForResult(intent, 7); }
        catch (ActivityNotFoundException error) { pendingBackup = null;
          Toast.makeText(MainActivity.this, "Gestor de ficheiros indisponível.", Toast.LENGTH_LONG).show(); }
      });
    }
  }

  /**
   * Hands the already-built PDF bytes to the print framework unchanged, with the page count the
   * page reported.
   */
  private static final class RegistrationPrint extends PrintDocumentAdapter {
    private final byte[] pdf;
    private final PrintDocumentInfo info;
    RegistrationPrint(byte[] pdf, String name, int pages) {
      this.pdf = pdf;
      info = new PrintDocumentInfo.Builder(name).setPageCount(pages)
        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build();
    }
    @Override public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
        CancellationSignal cancellation, LayoutResultCallback callback, Bundle metadata) {
      // The layout never depends on the attributes: the same info is returned each time, and false
      // reports the content as unchanged.
      if (cancellation.isCanceled()) callback.onLayoutCancelled();
      else callback.onLayoutFinished(info, false);
    }
    @Override public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
        CancellationSignal cancellation, WriteResultCallback callback) {
      // Writes on a new thread to keep the UI thread free. The whole PDF is written whatever
      // ranges were asked for, and ALL_PAGES is reported.
      new Thread(() -> {
        // AutoCloseOutputStream closes the destination descriptor when the stream closes.
        try (OutputStream output = new ParcelFileDescriptor.AutoCloseOutputStream(destination)) {
          if (!cancellation.isCanceled()) output.write(pdf);
        } catch (IOException error) { callback.onWriteFailed("Não foi possível preparar a impressão."); return; }
        // Cancellation is checked again after writing, so a job cancelled mid-write reports
        // cancelled rather than finished.
        if (cancellation.isCanceled()) callback.onWriteCancelled();
        else callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
      }).start();
    }
  }

  @Override protected void onDestroy() {
    closeEventVideo();
    // A chooser still waiting is answered with null before the activity goes away.
    if (proofCallback != null) { proofCallback.onReceiveValue(null); proofCallback = null; }
    // The interface is removed before destroy, so no bridge call reaches an activity being torn
    // down.
    if (web != null) { web.removeJavascriptInterface("BraderiaAndroid"); web.destroy(); }
    super.onDestroy();
  }

  /**
   * Loads the registration class by name and calls its static enable(Activity, WebView). A missing
   * class or method, or an exception inside enable, shows the toast instead.
   */
  private void pushToken() { try {
    Class.forName("pt.braderia.demo.BraderiaPush").getMethod("enable",
      Activity.class, WebView.class).invoke(null, this, web);
  } catch (Exception ignored) {
    Toast.makeText(this, "Notificações ainda indisponíveis nesta instalação.", Toast.LENGTH_SHORT).show();
  } }

  /**
   * Maps the "document" extra to a bundled PDF, copies it to the cache directory, and shows one
   * rendered page at a time with previous and next buttons. An unknown name finishes at once.
   */
  public static final class DocumentActivity extends Activity {
    private PdfRenderer renderer;
    private ParcelFileDescriptor descriptor;
    private ImageView image;
    private TextView counter;
    private Button previous, next;
    private int pageIndex;
    @Override public void onCreate(Bundle state) { super.onCreate(state);
      String item = getIntent().getStringExtra("document");
      String filename = "regulation".equals(item) ? "regulamento-braderia-2026-2027.pdf"
        : "manual".equals(item) ? "manual-operacoes-braderia-2026-2027.pdf" : null;
      if (filename == null) { finish(); return; }
      LinearLayout root = new LinearLayout(this);
      root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.WHITE);
      root.setOnApplyWindowInsetsListener((view, insets) -> {
        view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
          insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        return insets.consumeSystemWindowInsets();
      });
      Button close = new Button(this); close.setText("Voltar à BRADERIA");
      close.setOnClickListener(view -> finish()); root.addView(close);
      ScrollView reader = new ScrollView(this);
      image = new ImageView(this); image.setAdjustViewBounds(true);
      reader.addView(image, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
      root.addView(reader, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
      LinearLayout controls = new LinearLayout(this);
      previous = new Button(this); previous.setText("Anterior"); counter = new TextView(this);
      counter.setGravity(Gravity.CENTER); next = new Button(this); next.setText("Seguinte");
      controls.addView(previous, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
      controls.addView(counter, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
      controls.addView(next, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); root.addView(controls); setContentView(root);
      try {
        // PdfRenderer needs a seekable file descriptor, which an asset stream does not give, hence
        // the copy. Each open overwrites the cached copy.
        File copy = new File(getCacheDir(), filename);
        try (InputStream asset = getAssets().open("www/documents/" + filename);
             OutputStream output = new FileOutputStream(copy)) {
          byte[] buffer = new byte[8192]; int read;
          while ((read = asset.read(buffer)) != -1) output.write(buffer, 0, read);
        }
        descriptor = ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_READ_ONLY);
        renderer = new PdfRenderer(descriptor);
        // Both buttons check bounds before moving, then scroll the reader back to the top of the
        // new page.
        previous.setOnClickListener(view -> { if (pageIndex > 0) { pageIndex--; showPage(); reader.fullScroll(ScrollView.FOCUS_UP); } });
        next.setOnClickListener(view -> { if (pageIndex + 1 < renderer.getPageCount()) { pageIndex++; showPage(); reader.fullScroll(ScrollView.FOCUS_UP); } });
        showPage();
      } catch (IOException error) {
        Toast.makeText(this, "Não foi possível abrir o documento.", Toast.LENGTH_LONG).show(); finish();
      }
    }
    private void showPage() {
      // PdfRenderer allows one open page at a time, and try-with-resources closes it before the
      // next page is opened.
      try (PdfRenderer.Page page = renderer.openPage(pageIndex)) {
        // Width is the screen width clamped to 800 to 1,600 pixels: 720 becomes 800, 1,080 stays
        // 1,080, 2,560 becomes 1,600. Height keeps the page ratio; a 595 by 842 point page at
        // width 1,080 gives round(1,528.3) = 1,528.
        int width = Math.min(1600, Math.max(800, getResources().getDisplayMetrics().widthPixels));
        Bitmap bitmap = Bitmap.createBitmap(width, Math.round(width * (float) page.getHeight() / page.getWidth()), Bitmap.Config.ARGB_8888);
        // A new bitmap is transparent, so it is filled white first to give the page a white
        // background.
        bitmap.eraseColor(Color.WHITE); page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        image.setImageBitmap(bitmap); counter.setText((pageIndex + 1) + " / " + renderer.getPageCount());
        previous.setEnabled(pageIndex > 0); next.setEnabled(pageIndex + 1 < renderer.getPageCount());
      }
    }
    @Override protected void onDestroy() {
      // The renderer is closed before the descriptor it reads from.
      if (renderer != null) renderer.close();
      try { if (descriptor != null) descriptor.close(); } catch (IOException ignored) {}
      super.onDestroy();
    }
  }

  @Override public void onRequestPermissionsResult(int code, String[] names, int[] results) {
    super.onRequestPermissionsResult(code, names, results);
    // Request 19 registers only if the first permission was granted and the page is still local; a
    // denial does nothing.
    if (code == 19 && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED && isLocalPage()) pushToken();
  }
}
