/*
 * Robolectric tests drive MainActivity through the same surfaces the page and the system use: the
 * WebViewClient and WebChromeClient hooks, the BraderiaAndroid script bridge, activity results,
 * permission results and new intents. Each test starts from launch(), which opens the app as the
 * launcher does through Start and registers a fake "files" content provider whose type and size
 * come from each URI's query. Helpers then read back Robolectric's records, such as the last
 * loaded URL, the latest toast and the next started activity. Order matters: choose() must come
 * before pick(), and a save call before saveTo(), because each consumes the picker that the
 * earlier step queued.
 */
package pt.braderia.demo;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Fields hold the current controller, activity and WebView; open() replaces all three together, so
 * helpers always look at the most recently launched activity.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Tests expect this URL after startup and append queries to it, as "?open=notifications" or
   * "?code=…".
   */
  private static final String START = "https://appassets.androidplatform.net/assets/online.html";
  /**
   * A 20-character callback code that the app accepts; refusesBadAuthorizeUrlsAndCallbackCodes
   * shows the 5-character "short" is refused.
   */
  private static final String CODE = "abcdefghij0123456789";
  private static final String UUID = "0f8fad5b-d9cb-469f-a165-70867728950e";
  /**
   * The registration file name the app accepts; registrationRefusesBadNamesNonPdfAndASecondSave
   * shows "ficha.pdf" is refused.
   */
  private static final String FORM = "BRADERIA-Inscricao-" + UUID + ".pdf";
  /**
   * It begins with the %PDF header and runs to 109 bytes (9 header characters plus 100); the tests
   * check only that these exact bytes come back, not that they parse.
   */
  private static final byte[] PDF = ("%PDF-1.4\n" + "%".repeat(100)).getBytes(StandardCharsets.UTF_8);
  /**
   * Accept types for the payment-proof chooser; choosesProofPortraitAndRelease expects them to be
   * passed on unchanged as EXTRA_MIME_TYPES.
   */
  private static final String[] PROOF = {"application/pdf", "image/jpeg", "image/png", "image/webp"};
  /**
   * Accept types for the release chooser; the tests show that a pick must be named .apk and start
   * with the bytes PK\3\4.
   */
  private static final String[] RELEASE = {".apk", "application/vnd.android.package-archive"};
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView web;
  /**
   * Written by the chooser callback. It is null when the app refuses a pick and holds the accepted
   * URIs otherwise; pick() resets it to an empty array first, so a missing callback can be told
   * apart from a refusal.
   */
  private Uri[] chosen;

  @Before public void launch() {
    open(Start.launcherIntent());
    // A content provider that answers a file's type and size from its URI's query.
    ShadowContentResolver.registerProviderInternal("files", new ContentProvider() {
      @Override public boolean onCreate() { return true; }
      // A URI without ?type= gets null here, as the release picks do, so their acceptance must
      // rest on the name and the header.
      @Override public String getType(Uri uri) { return uri.getQueryParameter("type"); }
      @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.SIZE, OpenableColumns.DISPLAY_NAME});
        cursor.addRow(new Object[]{uri.getQueryParameter("size"), uri.getLastPathSegment()});
        return cursor;
      }
      // The tests use no writes through this provider, so these return null or 0.
      @Override public Uri insert(Uri uri, ContentValues values) { return null; }
      @Override public int delete(Uri uri, String where, String[] args) { return 0; }
      @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    });
  }

  /**
   * A test that relaunches with a new intent calls this, so that later helpers and assertions see
   * the new activity rather than the old one.
   */
  private void open(Intent intent) {
    controller = Start.launch(intent);
    activity = controller.get();
    web = Start.web(activity);
  }

  /** Calls the bridge as the page's script does: only methods the WebView exposes. */
  private Object call(String name, Object... args) throws Exception {
    Object bridge = shadowOf(web).getJavascriptInterface("BraderiaAndroid");
    for (Method method : bridge.getClass().getMethods())
      if (method.getName().equals(name) && method.isAnnotationPresent(JavascriptInterface.class)) {
        // Method.invoke checks access to the declaring class, so without this a bridge whose class
        // isn't public could not be called.
        method.setAccessible(true);
        return method.invoke(bridge, args);
      }
    // Reached when no annotated method has that name, so a misspelt or unannotated method fails
    // the test instead of being silently skipped.
    throw new NoSuchMethodException(name);
  }

  private String url() { return shadowOf(web).getLastLoadedUrl(); }
  private String toast() { return ShadowToast.getTextOfLatestToast(); }
  /**
   * getNextStartedActivity removes the intent it returns and gives null when none is left, so two
   * calls in a row see two different starts.
   */
  private Intent started() { return shadowOf(activity).getNextStartedActivity(); }
  private IntentForResult startedForResult() { return shadowOf(activity).getNextStartedActivityForResult(); }

  /**
   * The request is built as a subresource (not main frame). A null result means the WebView
   * fetches the URL itself; a response means the app served or blocked it.
   */
  private WebResourceResponse serve(String url) {
    return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, Start.request(url, false));
  }

  /**
   * A true result means the app took the link itself; false lets the WebView load it in place.
   */
  private boolean follow(String url, boolean mainFrame) {
    return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, Start.request(url, mainFrame));
  }

  /**
   * The chooser opens in single-file mode, and asserting true checks that the app kept the
   * callback. Whatever the app later delivers lands in chosen.
   */
  private void choose(String... accept) {
    assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> chosen = uris,
      new WebChromeClient.FileChooserParams() {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return accept; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        // This gives null, so the picker intents checked in the tests are built by the app from
        // getAcceptTypes.
        @Override public Intent createIntent() { return null; }
      }));
  }

  /**
   * This answers the picker that choose() queued with a result naming uri. When content is given,
   * it becomes the file's bytes for the app to read.
   */
  private Uri[] pick(String uri, String content) {
    Uri file = Uri.parse(uri);
    // Latin-1 maps each char to one byte, so "PK\3\4rest" becomes the bytes 'P', 'K', 3, 4
    // followed by "rest".
    if (content != null) shadowOf(activity.getContentResolver()).registerInputStream(file,
      new ByteArrayInputStream(content.getBytes(StandardCharsets.ISO_8859_1)));
    chosen = new Uri[0];
    // startedForResult() consumes the queued picker; without a prior choose() it returns null, and
    // this line throws.
    shadowOf(activity).receiveResult(startedForResult().intent, Activity.RESULT_OK, new Intent().setData(file));
    return chosen;
  }

  private ByteArrayOutputStream saveTo(IntentForResult picker) {
    Uri destination = Uri.parse("content://files/saved");
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    shadowOf(activity.getContentResolver()).registerOutputStream(destination, output);
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(destination));
    return output;
  }

  /**
   * The served START page must call BraderiaAndroid.openDocument. The notification extra leads to
   * START?open=notifications both for a running activity (newIntent) and for a cold launch (open).
   */
  @Test public void startsOnTheBundledPageAndOpensNotificationsFromANotification() throws Exception {
    assertEquals(START, url());
    WebResourceResponse page = serve(START);
    assertEquals(200, page.getStatusCode());
    assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("BraderiaAndroid.openDocument"));
    controller.newIntent(new Intent().putExtra("braderia_notification", true));
    assertEquals(START + "?open=notifications", url());
    open(Start.launcherIntent().putExtra("braderia_notification", true));
    assertEquals(START + "?open=notifications", url());
  }

  /**
   * The bundled PDF must come back as application/octet-stream with Cache-Control no-store, and
   * the page as text/html.
   */
  @Test public void servesBundledFilesWithTheirTypeUncached() {
    WebResourceResponse pdf = serve("https://appassets.androidplatform.net/assets/documents/manual-operacoes-braderia-2026-2027.pdf");
    assertEquals(200, pdf.getStatusCode());
    assertEquals("application/octet-stream", pdf.getMimeType());
    assertEquals("no-store", pdf.getResponseHeaders().get("Cache-Control"));
    assertEquals("text/html", serve(START).getMimeType());
  }

  /**
   * The three outcomes: 404 for a missing asset; 403 for path traversal, another host, plain http
   * or the maxresdefault thumbnail; null (the WebView loads it) for the API host, hqdefault
   * thumbnails and data: URIs.
   */
  @Test public void blocksOtherHostsAndPathsAndLetsApiAndImagesPass() {
    assertEquals(404, serve("https://appassets.androidplatform.net/assets/missing.html").getStatusCode());
    assertEquals(403, serve("https://appassets.androidplatform.net/assets/../online.html").getStatusCode());
    assertEquals(403, serve("https://example.org/assets/online.html").getStatusCode());
    assertEquals(403, serve("http://appassets.androidplatform.net/assets/online.html").getStatusCode());
    assertEquals(403, serve("https://i.ytimg.com/vi/dQw4w9WgXcQ/maxresdefault.jpg").getStatusCode());
    assertNull(serve("https://api-project.example/rest/v1/events"));
    assertNull(serve("https://i.ytimg.com/vi/dQw4w9WgXcQ/hqdefault.jpg"));
    assertNull(serve("data:image/png;base64,iVBORw0KGgo="));
  }

  /**
   * Only START itself returns false and loads in place. An https main-frame link is handed to
   * another app, while a subframe link or plain http is dropped with no intent; the single
   * assertNull covers both. The app-scheme callback becomes START?code=….
   */
  @Test public void linksLoadInPlaceOpenElsewhereOrAreDropped() {
    assertFalse(follow(START + "?open=notifications", true));
    assertTrue(follow("https://example.org/", true));
    assertEquals("https://example.org/", started().getDataString());
    assertTrue(follow("https://example.org/", false));
    assertTrue(follow("http://example.org/", true));
    assertNull(started());
    assertTrue(follow("pt.braderia.demo://auth/callback?code=" + CODE, true));
    assertEquals(START + "?code=" + CODE, url());
    // From here on, Robolectric starts only activities that an installed app resolves; none
    // handles tel:, so the app shows its no-app toast.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    follow("tel:253000000", true);
    assertEquals("Não existe uma aplicação para abrir esta ligação.", toast());
    boolean[] cancelled = {false};
    shadowOf(web).getWebViewClient().onReceivedSslError(web, new SslErrorHandler() {
      @Override public void cancel() { cancelled[0] = true; }
    }, null);
    assertTrue(cancelled[0]);
  }

  /**
   * An authorize URL the app accepts; the refusal test changes one part at a time: the provider,
   * the method, the port, the callback path, or drops code_challenge_method.
   */
  private static final String AUTHORIZE = "https://api-project.example/auth/v1/authorize?provider=google"
    + "&redirect_to=pt.braderia.demo%3A%2F%2Fauth%2Fcallback&code_challenge=" + "E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM"
    + "&code_challenge_method=s256";

  /**
   * A valid URL returns true and starts a VIEW whose selector carries CATEGORY_APP_BROWSER. Once
   * no browser resolves, the toast shows and the page gets a braderia-auth-browser-error event.
   * The callback becomes START with the same query, sb_flow_id kept; singleTask lets it reach the
   * running activity through newIntent.
   */
  @Test public void signInOpensABrowserAndTheCallbackReopensTheApp() throws Exception {
    assertEquals(true, call("openAuthentication", AUTHORIZE));
    Intent browser = started();
    assertEquals(AUTHORIZE, browser.getDataString());
    assertTrue(browser.getSelector().hasCategory(Intent.CATEGORY_APP_BROWSER));
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    call("openAuthentication", AUTHORIZE.replace("google", "apple"));
    assertEquals("Instala ou ativa um navegador, como o Chrome, para entrar na BRADERIA.", toast());
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("braderia-auth-browser-error"));
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("pt.braderia.demo://auth/callback?code=" + CODE + "&sb_flow_id=flow-1234")));
    assertEquals(START + "?code=" + CODE + "&sb_flow_id=flow-1234", url());
    open(new Intent(Intent.ACTION_VIEW, Uri.parse("pt.braderia.demo://auth/callback?code=" + CODE)));
    assertEquals(START + "?code=" + CODE, url());
    assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, activity.getPackageManager()
      .getActivityInfo(new ComponentName(activity, MainActivity.class), 0).launchMode);
  }

  /**
   * Each variant returns false, and the one assertNull shows that none of the five started
   * anything. A callback with code "short" leaves START without a query and shows the invalid-link
   * toast.
   */
  @Test public void refusesBadAuthorizeUrlsAndCallbackCodes() throws Exception {
    assertEquals(false, call("openAuthentication", AUTHORIZE.replace("google", "github")));
    assertEquals(false, call("openAuthentication", AUTHORIZE.replace("s256", "plain")));
    assertEquals(false, call("openAuthentication", AUTHORIZE.replace("api-project.example", "api-project.example:8443")));
    assertEquals(false, call("openAuthentication", AUTHORIZE.replace("callback", "other")));
    assertEquals(false, call("openAuthentication", AUTHORIZE.substring(0, AUTHORIZE.indexOf("&code_challenge_method"))));
    assertNull(started());
    open(new Intent(Intent.ACTION_VIEW, Uri.parse("pt.braderia.demo://auth/callback?code=short")));
    assertEquals(START, url());
    assertEquals("Ligação inválida ou expirada. Pede uma nova ligação na BRADERIA.", toast());
  }

  @Test public void choosesProofPortraitAndRelease() {
    choose(PROOF);
    IntentForResult picker = shadowOf(activity).peekNextStartedActivityForResult();
    assertEquals(8, picker.requestCode);
    assertArrayEquals(PROOF, picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    String proof = "content://files/proof.pdf?type=application/pdf&size=10485760";
    assertArrayEquals(new Uri[]{Uri.parse(proof)}, pick(proof, null));
    choose("image/*");
    assertEquals(MediaStore.ACTION_PICK_IMAGES, shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
    assertEquals(1, pick("content://files/me.heic?type=image/heic", null).length);
    choose(RELEASE);
    assertEquals(1, pick("content://files/braderia.apk?size=2048", "PK\3\4rest").length);
  }

  /**
   * Each refusal delivers null and shows a toast for its chooser: GIF type, 10485761 bytes (one
   * over the limit), SVG in the photo picker, an MZ header, 1023 bytes (2048 passed above), a .zip
   * name, and a file: URI.
   */
  @Test public void refusesFilesOfTheWrongTypeSizeOrHeader() {
    choose(PROOF);
    assertNull(pick("content://files/a.gif?type=image/gif", null));
    assertEquals("Seleciona PDF, JPG, PNG ou WebP até 10 MB.", toast());
    choose(PROOF);
    assertNull(pick("content://files/a.pdf?type=application/pdf&size=10485761", null));
    choose("image/*");
    // %2B decodes to '+', so the provider reports image/svg+xml.
    assertNull(pick("content://files/a.svg?type=image/svg%2Bxml", null));
    assertEquals("Escolhe uma fotografia da galeria até 10 MB.", toast());
    choose(RELEASE);
    assertNull(pick("content://files/braderia.apk?size=2048", "MZ\3\4rest"));
    assertEquals("Seleciona um ficheiro APK até 100 MB.", toast());
    choose(RELEASE);
    assertNull(pick("content://files/braderia.apk?size=1023", "PK\3\4rest"));
    choose(RELEASE);
    assertNull(pick("content://files/braderia.zip?size=2048", "PK\3\4rest"));
    choose(PROOF);
    assertNull(pick("file:///sdcard/a.pdf", null));
  }

  /**
   * With false, a create-document picker with request code 21 and FORM as title receives the
   * decoded bytes. With true, the bytes are printed, and the print shadow leaves them at
   * <cache>/print/<FORM>.
   */
  @Test public void registrationPdfIsSavedOrPrinted() throws Exception {
    call("registrationPdf", Base64.getEncoder().encodeToString(PDF), FORM, 1, false);
    IntentForResult picker = startedForResult();
    assertEquals(21, picker.requestCode);
    assertEquals(FORM, picker.intent.getStringExtra(Intent.EXTRA_TITLE));
    assertArrayEquals(PDF, saveTo(picker).toByteArray());
    assertEquals("Ficha de inscrição guardada.", toast());
    call("registrationPdf", Base64.getEncoder().encodeToString(PDF), FORM, 1, true);
    assertArrayEquals(PDF, Files.readAllBytes(new File(activity.getCacheDir(), "print/" + FORM).toPath()));
  }

  /**
   * A name unlike FORM fails with a toast, and non-PDF bytes sent to print show a toast and start
   * nothing. While the first save's picker has no result, a second save starts no picker: the
   * second started() is null.
   */
  @Test public void registrationRefusesBadNamesNonPdfAndASecondSave() throws Exception {
    call("registrationPdf", Base64.getEncoder().encodeToString(PDF), "ficha.pdf", 1, false);
    assertEquals("Não foi possível guardar a ficha.", toast());
    call("registrationPdf", Base64.getEncoder().encodeToString("<html>".repeat(20).getBytes()), FORM, 1, true);
    assertEquals("Impressão indisponível. Usa Guardar PDF.", toast());
    assertNull(started());
    call("registrationPdf", Base64.getEncoder().encodeToString(PDF), FORM, 1, false);
    call("registrationPdf", Base64.getEncoder().encodeToString(PDF), FORM, 1, false);
    assertNotNull(started());
    assertNull(started());
  }

  /**
   * Request code 7 with the given title; the JSON text must reach the chosen URI as UTF-8.
   */
  @Test public void backupIsSavedThroughTheDocumentPicker() throws Exception {
    call("saveBackup", "{\"evento\":\"Braderia\"}", "braderia-backup-2026-12-16.json");
    IntentForResult picker = startedForResult();
    assertEquals(7, picker.requestCode);
    assertEquals("braderia-backup-2026-12-16.json", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
    assertEquals("{\"evento\":\"Braderia\"}", saveTo(picker).toString(StandardCharsets.UTF_8));
    assertEquals("Cópia de segurança guardada.", toast());
  }

  /**
   * The first call only requests POST_NOTIFICATIONS with code 19 and runs no script. After the
   * grant, the result for code 19 dispatches braderia-push-token carrying 43 URL-safe Base64
   * characters, the unpadded length of 32 bytes: ceil(32 × 4 / 3) = 43.
   */
  @Test public void notificationsHandThePageThePushTokenOncePermitted() throws Exception {
    call("enableNotifications");
    assertEquals(19, shadowOf(activity).getLastRequestedPermission().requestCode);
    assertNull(shadowOf(web).getLastEvaluatedJavascript());
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    activity.onRequestPermissionsResult(19, new String[]{Manifest.permission.POST_NOTIFICATIONS},
      new int[]{PackageManager.PERMISSION_GRANTED});
    String event = shadowOf(web).getLastEvaluatedJavascript();
    assertTrue(event.matches("window\\.dispatchEvent\\(new CustomEvent\\('braderia-push-token',\\{detail:\"[A-Za-z0-9_-]{43}\"\\}\\)\\)"));
    // An empty script resets the last-evaluated record, so the next assertion sees only what
    // syncNotifications ran.
    web.evaluateJavascript("", null);
    call("syncNotifications");
    assertEquals(event, shadowOf(web).getLastEvaluatedJavascript());
    NotificationManager notifications = activity.getSystemService(NotificationManager.class);
    notifications.notify(1, new Notification());
    // Once clearNotifications has cancelled the posted notification, the next syncNotifications
    // runs no script, as the final assertion shows.
    call("clearNotifications");
    assertEquals(0, shadowOf(notifications).size());
    web.evaluateJavascript("", null);
    call("syncNotifications");
    assertEquals("", shadowOf(web).getLastEvaluatedJavascript());
  }

  /**
   * An id with "&x" is refused. A second call while the dialog shows adds no dialog, so exactly
   * one is recorded. Back dismisses it, and pausing and stopping the activity dismisses a newly
   * opened one.
   */
  @Test public void eventVideoOpensOneDialogThatBackAndStopClose() throws Exception {
    assertEquals(false, call("openEventVideo", "dQw4w9WgXcQ&x"));
    assertEquals(true, call("openEventVideo", "dQw4w9WgXcQ"));
    call("openEventVideo", "dQw4w9WgXcQ");
    assertEquals(1, ShadowDialog.getShownDialogs().size());
    Dialog dialog = ShadowDialog.getLatestDialog();
    activity.onBackPressed();
    assertFalse(dialog.isShowing());
    call("openEventVideo", "dQw4w9WgXcQ");
    controller.pause().stop();
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
  }

  /**
   * The expected JSON carries the test build's version code and name.
   */
  @Test public void appVersionComesFromThePackage() throws Exception {
    assertEquals("{\"code\":1,\"name\":\"1.0.0\"}", call("appVersion"));
  }

  /**
   * Only the signed storage link to braderia.apk under braderia-app-releases/<uuid>/ starts a VIEW
   * with that exact URL; other.apk starts nothing.
   */
  @Test public void appUpdateOpensOnlySignedReleaseLinks() throws Exception {
    String release = "https://api-project.example/storage/v1/object/sign/braderia-app-releases/" + UUID + "/braderia.apk?token=t";
    call("openAppUpdate", release.replace("braderia.apk", "other.apk"));
    assertNull(started());
    call("openAppUpdate", release);
    assertEquals(release, started().getDataString());
  }

  /**
   * Plain http is refused; the https signed link under braderia-payment-proofs/<uuid>.pdf opens
   * unchanged.
   */
  @Test public void privateProofOpensOnlySignedProofLinks() throws Exception {
    String proof = "https://api-project.example/storage/v1/object/sign/braderia-payment-proofs/" + UUID + ".pdf?token=t";
    call("openPrivateProof", proof.replace("https", "http"));
    assertNull(started());
    call("openPrivateProof", proof);
    assertEquals(proof, started().getDataString());
  }

  @Test public void documentsShowTheBundledPdfPageByPage() throws Exception {
    call("openDocument", "regulation");
    MainActivity.DocumentActivity reader = Robolectric.buildActivity(MainActivity.DocumentActivity.class, started()).setup().get();
    // The reader's layout is content → first child → third child, a row holding previous (0), the
    // counter (1) and next (2).
    ViewGroup controls = (ViewGroup) ((ViewGroup) ((ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2);
    Button previous = (Button) controls.getChildAt(0), next = (Button) controls.getChildAt(2);
    TextView counter = (TextView) controls.getChildAt(1);
    // The bundled regulation has 3 pages. previous is disabled on page 1 and next on page 3, and
    // each click moves the counter by one.
    assertEquals("1 / 3", counter.getText().toString());
    assertFalse(previous.isEnabled());
    next.performClick();
    next.performClick();
    assertEquals("3 / 3", counter.getText().toString());
    assertFalse(next.isEnabled());
    previous.performClick();
    assertEquals("2 / 3", counter.getText().toString());
  }

  /**
   * The page must define modal-overlay, sidebar, closeModal and setMobileMenu, which back relies
   * on. Back first runs script containing closeModal(). "true" means the page handled it; with
   * "false" the WebView goes back when it can (one goBack, no finish), and otherwise the activity
   * finishes.
   */
  @Test public void backClosesThePagesModalOrMenuElseGoesBackOrLeaves() throws Exception {
    String page = new String(serve(START).getData().readAllBytes(), StandardCharsets.UTF_8);
    for (String name : new String[]{"id=\"modal-overlay\"", "id=\"sidebar\"", "function closeModal(", "function setMobileMenu("})
      assertTrue(name, page.contains(name));
    activity.onBackPressed();
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("closeModal()"));
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    shadowOf(web).setCanGoBack(true);
    activity.onBackPressed();
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertFalse(activity.isFinishing());
    shadowOf(web).setCanGoBack(false);
    activity.onBackPressed();
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertTrue(activity.isFinishing());
  }
}
