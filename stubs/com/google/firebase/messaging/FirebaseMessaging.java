// Stand-in for Firebase Cloud Messaging's client, which needs Google Play services and Google's
// servers. Only what BraderiaPush calls: this run's installation token, made once at random.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import java.security.SecureRandom;
import java.util.Base64;

public class FirebaseMessaging {
  private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
  private final String token;

  private FirebaseMessaging() {
    byte[] bytes = new byte[32];
    new SecureRandom().nextBytes(bytes);
    token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  public static FirebaseMessaging getInstance() { return INSTANCE; }

  public Task<String> getToken() { return new Task<>(token); }
}
