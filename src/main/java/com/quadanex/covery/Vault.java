/*
 * Keeps per-account JSON records encrypted with AES-GCM under one Android Keystore key, in the
 * private preferences file "access25". Each account lives under "u.<id>", the most recently
 * written id is kept under "last", and "drop.<id>" flags mark erased accounts until `done` clears
 * them. `read` rejects bad ids, records that fail decryption or belong to another id, and records
 * whose `until` time has passed. `users` relies on `read` and deletes any entry it cannot return.
 */
package com.quadanex.covery;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class Vault {
  private static final String KEY = "covery.accounts.v1";
  private final SharedPreferences store;
  private SecretKey key;

  Vault(Context context) {
    store = context.getSharedPreferences("access25", Context.MODE_PRIVATE);
  }

  /**
   * The key is cached after the first call. If the alias is missing, a new AES-GCM key is
   * generated, so records stored under an earlier key can no longer be decrypted.
   */
  private synchronized SecretKey key() throws Exception {
    if (key != null) return key;
    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
    ks.load(null);
    if (ks.containsAlias(KEY)) {
      key = (SecretKey) ks.getKey(KEY, null);
      return key;
    }
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(KEY,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .build());
    key = generator.generateKey();
    return key;
  }

  private byte[] bytes(String value) { return value.getBytes(StandardCharsets.UTF_8); }

  private String enc(byte[] value) { return Base64.encodeToString(value, Base64.NO_WRAP); }

  // Stored as "iv.ciphertext"; the account id is bound as associated data.
  JSONObject read(String id) {
    // Only 32 lowercase hex chars are accepted, so a malformed id never reaches the store.
    if (!id.matches("[0-9a-f]{32}")) return null;
    try {
      String[] parts = store.getString("u." + id, "").split("[.]");
      // A missing entry splits "" into one part and returns null here.
      if (parts.length != 2) return null;
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
      // The AAD must equal the id used by `write`, so a record copied under another key fails the
      // GCM check.
      cipher.updateAAD(bytes(id));
      JSONObject account = new JSONObject(new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
          StandardCharsets.UTF_8));
      // A missing `until` reads as 0, which makes the record count as expired.
      if (account.getJSONObject("profile").getString("id").equals(id)
          && account.optLong("until") >= System.currentTimeMillis()) return account;
    } catch (Exception ignored) {}
    return null;
  }

  void write(String id, JSONObject e) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // The cipher picks a fresh IV, which is read back with `getIV` and stored in front of the
    // ciphertext.
    cipher.init(Cipher.ENCRYPT_MODE, key());
    cipher.updateAAD(bytes(id));
    String packed = enc(cipher.getIV()) + "." + enc(cipher.doFinal(bytes(e.toString())));
    // Every write also makes this id the "last" account. `apply` saves to disk in the background.
    store.edit().putString("u." + id, packed).putString("last", id).apply();
  }

  String last() {
    return store.getString("last", "");
  }

  void forget(String id) {
    SharedPreferences.Editor editor = store.edit().remove("u." + id);
    if (last().equals(id)) editor.remove("last");
    editor.apply();
  }

  void unset() {
    store.edit().remove("last").apply();
  }

  JSONArray users() throws Exception {
    JSONArray data = new JSONArray();
    for (String key : store.getAll().keySet()) if (key.startsWith("u.")) {
      String id = key.substring(2);
      JSONObject account = read(id);
      if (account == null) {
        // Records that are unreadable, expired or mismatched are deleted while listing.
        forget(id);
        continue;
      }
      JSONObject profile = account.getJSONObject("profile");
      // A profile without `email` throws, and the exception leaves `users` at once.
      data.put(new JSONObject().put("id", id).put("email", profile.getString("email"))
          .put("alias", profile.optString("alias")).put("photo", profile.optString("photo")));
    }
    return data;
  }

  void erase(String id) {
    forget(id);
    // Besides deleting the record, this leaves a "drop." marker that `pending` reports until
    // `done` removes it.
    store.edit().putBoolean("drop." + id, true).apply();
  }

  JSONArray pending() {
    JSONArray data = new JSONArray();
    // "drop." is 5 chars long, so `substring(5)` yields the bare id.
    for (String key : store.getAll().keySet()) if (key.startsWith("drop.")) data.put(key.substring(5));
    return data;
  }

  void done(String id) {  store.edit().remove("drop." + id).apply(); }
}
