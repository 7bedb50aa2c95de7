package com.prilefen.voiceroom;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the page's side of the web view: a fully loaded page, and every script the bridge
 * evaluates, in order, with its callback (Robolectric keeps only the last).
 */
@Implements(WebView.class)
public class PageWebViewShadow extends ShadowWebView {
    public static final List<String> scripts = new ArrayList<>();
    public static final List<ValueCallback<String>> callbacks = new ArrayList<>();

    @Implementation
    protected int getProgress() {
        return 100;
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        synchronized (scripts) {
            scripts.add(script);
            callbacks.add(callback);
        }
    }

    /** Runs the main looper until the page has been sent message name; returns its script's index. */
    public static int awaitMessage(String name) {
        return awaitMessage(name, 0);
    }

    /** The same, for the message's count-th sending (0 for the first). */
    public static int awaitMessage(String name, int count) {
        String prefix = "JsNativeBridge.OnMessageReceived(\"" + name + "\"";
        for (int tries = 0; tries < 300; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (scripts) {
                int seen = 0;
                for (int i = 0; i < scripts.size(); i++) {
                    if (scripts.get(i).startsWith(prefix) && seen++ == count) {
                        return i;
                    }
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("the page was not sent " + name + "; it got " + scripts);
    }

    public static String message(String name) {
        return scripts.get(awaitMessage(name));
    }

    /** Runs what the bridge has already sent off to the main thread. */
    public static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void clear() {
        settle();
        synchronized (scripts) {
            scripts.clear();
            callbacks.clear();
        }
    }
}
