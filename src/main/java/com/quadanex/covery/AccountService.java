/*
 * Talks to the account server: each operation is one blocking HTTPS POST of a JSON body to
 * API + op, carrying the session token when signed in. An answer with an "error" field, or a
 * failed call, becomes Failure with its code. The helpers derive the password proof, normalise
 * addresses and make the browser sign-in secret and its challenge.
 */
package com.quadanex.covery;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

import org.json.JSONObject;

final class AccountService {
    static final String API = "https://login.example/apps/covery/api/";

    private AccountService() {}

    static final class Failure extends Exception {
        final String code;

        Failure(String code) {
            super(code);
            this.code = code;
        }
    }

    static JSONObject send(String op, String token, JSONObject body) throws Failure {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(API + op).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            if (token != null && !token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) try (InputStream stream = in) {
                byte[] buffer = new byte[8192];
                for (int n; (n = stream.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            }
            JSONObject answer = new JSONObject(bytes.size() == 0 ? "{}" : bytes.toString("UTF-8"));
            if (answer.has("error")) throw new Failure(answer.optString("error"));
            if (code >= 400) throw new Failure("server");
            return answer;
        } catch (Failure error) {
            throw error;
        } catch (Exception e) {
            throw new Failure("offline");
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** The server never sees the password: it keeps and compares this digest of address and password. */
    static String proof(String email, String password) {
        return hex(digest(mail(email) + "\n" + password));
    }

    static String mail(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    static String random() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return hex(bytes);
    }

    static String hash(String secret) {
        return Base64.encodeToString(digest(secret), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private static byte[] digest(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }
}
