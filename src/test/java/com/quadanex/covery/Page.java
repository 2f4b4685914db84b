package com.quadanex.covery;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView runs no script; this keeps every script the app evaluates in its page, in order. */
@Implements(WebView.class)
public class Page extends ShadowWebView {
    static final List<String> scripts = new CopyOnWriteArrayList<>();
    static volatile Consumer<String> out = script -> {};

    @Implementation @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
        out.accept(script);
    }
}
