package pt.braderia.demo;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

/** Looked up by name from MainActivity.pushToken(): hands the page this installation's push token. */
public final class BraderiaPush {
  private BraderiaPush() {}

  public static void enable(Activity activity, WebView web) {
    // Without the permission, ask for it; a grant comes back as code 19 and calls this again.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
      activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 19);
      return;
    }
    FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> web.evaluateJavascript(
      "window.dispatchEvent(new CustomEvent('braderia-push-token',{detail:" + JSONObject.quote(token) + "}))", null));
  }
}
