package com.calnelia.ravza;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;
import android.webkit.WebView;
import com.getcapacitor.JSObject;
import java.lang.reflect.Method;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Starts MainActivity as the launcher would and calls its plugins as the web layer does. */
final class Uygulama {
    private Uygulama() {}

    static ActivityController<MainActivity> baslat(Intent niyet) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "124.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class, niyet).setup();
    }

    /** Runs r as on API 30, then gives the sandbox its own API level back. */
    static void api30(Runnable r) {
        int api = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            r.run();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", api);
        }
    }

    /** Posts a plugin call to the bridge and returns the answer's "data" (or "error") object, {} for none. */
    static JSONObject cagir(MainActivity a, String eklenti, String yontem, JSObject secenek) throws Exception {
        WebView wv = a.getBridge().getWebView();
        Object kopru = shadowOf(wv).getJavascriptInterface("androidBridge");
        JSObject ileti = new JSObject();
        ileti.put("type", "message").put("callbackId", "7").put("pluginId", eklenti)
                .put("methodName", yontem).put("options", secenek == null ? new JSObject() : secenek);
        Method post = kopru.getClass().getMethod("postMessage", String.class);
        post.invoke(kopru, ileti.toString());
        for (int i = 0; i < 5; i++) {
            for (Looper l : ShadowLooper.getAllLoopers()) shadowOf(l).idle();
        }
        JSONObject yanit = son(a);
        JSONObject veri = yanit.optJSONObject(yanit.optBoolean("success") ? "data" : "error");
        return veri == null ? new JSONObject() : veri; // a bare resolve() carries no data
    }

    /** The last answer or event the bridge handed to the web layer; null before any. */
    static JSONObject son(MainActivity a) throws JSONException {
        String js = shadowOf(a.getBridge().getWebView()).getLastEvaluatedJavascript();
        return js == null ? null : new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }
}
