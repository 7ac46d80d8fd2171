package app.syritix.web;

import android.content.Context;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class MivoWebView extends WebView {
    /**
     * Supplies the stream for a name that has already passed the checks; any exception it throws
     * becomes a 403 response.
     */
    public interface Files { InputStream open(String name) throws Exception; }
    /**
     * Receives every action except ready that passes command's checks; an exception from it
     * triggers showMessage.
     */
    public interface Actions { void run(String action, JSONObject args) throws Exception; }
    public static final String ORIGIN = "https://webui.example";
    public static final String PREFIX = "/app-ui/v2/";
    // Actions that may run without a user gesture
    private static final Set<String> READ_ONLY = new HashSet<>(Arrays.asList("ready", "layout.height", "player.layout"));
    private final Files files;
    private final Actions actions;
    private String page;
    /**
     * Holds the last object given to update; showMessage adds a "message" key to it.
     */
    private JSONObject state = new JSONObject();
    /**
     * ready holds back flush until the index page finishes loading or the page sends ready; closed
     * stops all later work.
     */
    private boolean ready, closed;
    /**
     * Holds the JSON last pushed to the page, so an identical state is not sent twice.
     */
    private String previous = "";

    public MivoWebView(Context context, Files files, String page, boolean translucent, Actions actions) {
        super(context);
        this.files = files;
        this.actions = actions;
        this.page = page;

        setBackgroundColor(translucent ? 0x00000000 : 0xff09090b);
        setImportantForAutofill(IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setGeolocationEnabled(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Follows the system font scale as a percentage; for example, fontScale 1.15 gives a text
        // zoom of 115.
        settings.setTextZoom(Math.round(context.getResources().getConfiguration().fontScale * 100f));
        settings.setUserAgentString(settings.getUserAgentString() + " MIVO-Native/1");
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, false);

        setWebChromeClient(new WebChromeClient() {
            // Denies every web permission request, such as camera or microphone.
            @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }
        });
        setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return resource(request.getUrl());
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return command(request.getUrl(), request.isForMainFrame(), request.hasGesture());
            }
            // This overload passes main as false, so command refuses it without running any
            // action.
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return command(Uri.parse(url), false, false);
            }
            @Override public void onPageFinished(WebView view, String url) {
                // Only the index page sets ready; the fragment that carries the page name is not
                // part of the check.
                if (trusted(Uri.parse(url))) {
                    ready = true;
                    flush();
                }
            }
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancels the load on any certificate error instead of going ahead.
                handler.cancel();
            }
        });
        // The page name and an optional /dialog suffix go in the fragment; for example, page
        // "home" with translucent set loads index.html#home/dialog.
        loadUrl(ORIGIN + PREFIX + "index.html#" + page + (translucent ? "/dialog" : ""));
    }

    /**
     * Accepts only https on the fixed host, with the default port or 443, no user info, and
     * exactly the index.html path; the query and fragment are not checked.
     */
    public static boolean trusted(Uri uri) {
        return "https".equals(uri.getScheme()) && "webui.example".equals(uri.getHost())
            && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getUserInfo() == null
            && "/app-ui/v2/index.html".equals(uri.getPath());
    }

    /**
     * Allows one flat name made of letters, digits, _ or -, with a listed extension and at most 80
     * chars, so slashes and ".." segments never reach Files.
     */
    public static boolean safePath(String path) {
        return path != null && path.matches("[a-zA-Z0-9_-]+\\.(html|css|js|png|svg|ttf|txt)")
            && path.length() <= 80;
    }

    /**
     * Returns an empty 403 response with no-store, used for every refused or failed request.
     */
    private WebResourceResponse denied() {
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked", Collections.singletonMap("Cache-Control", "no-store"), new ByteArrayInputStream(new byte[0]));
    }

    public WebResourceResponse resource(Uri uri) {
        // Every intercepted request is answered here, so only names under the prefix on the fixed
        // origin are passed to Files.
        if (!"https".equals(uri.getScheme()) || !"webui.example".equals(uri.getHost())
            || (uri.getPort() != -1 && uri.getPort() != 443) || uri.getUserInfo() != null
            || !uri.getPath().startsWith(PREFIX)) return denied();
        String name = uri.getPath().substring(PREFIX.length());
        // Refuses query strings; for example, app.js?v=2 gets a 403.
        if (!safePath(name) || uri.getQuery() != null) return denied();
        try {
            InputStream input = files.open(name);
            // Chooses the content type from the extension that safePath already limited; .txt
            // falls through to text/plain.
            String type = name.endsWith(".html") ? "text/html" : name.endsWith(".css") ? "text/css"
                : name.endsWith(".js") ? "application/javascript" : name.endsWith(".svg") ? "image/svg+xml"
                : name.endsWith(".png") ? "image/png" : name.endsWith(".ttf") ? "font/ttf" : "text/plain";
            Map<String, String> headers = new HashMap<>();
            headers.put("Cache-Control", "no-store");
            headers.put("X-Content-Type-Options", "nosniff");
            headers.put("Content-Security-Policy",
                "default-src 'none'; script-src 'self'; style-src 'self'; img-src 'self' data:; font-src 'self'; "
                    + "connect-src 'self'; frame-src 'none'; object-src 'none'; base-uri 'none'; form-action 'none'");
            // Text, script and SVG responses get UTF-8; PNG and TTF responses get no charset.
            return new WebResourceResponse(type, type.startsWith("text/") || type.contains("javascript") || type.contains("svg") ? "UTF-8" : null, 200, "OK", headers, input);
        } catch (Exception error) {
            Log.w("MIVOWebUI", "Verified UI resource unavailable: " + name);
            return denied();
        }
    }

    public boolean command(Uri uri, boolean main, boolean gesture) {
        // Every path through this method returns true, so the navigation is always cancelled and
        // the WebView stays on the loaded page.
        if (closed) return true;
        if (!"mivo-ui".equals(uri.getScheme()) || !"action".equals(uri.getHost())) return true;
        Uri current = getUrl() == null ? Uri.EMPTY : Uri.parse(getUrl());
        // Only a main-frame navigation made while the index page is shown may issue actions.
        if (!main || !trusted(current)) return true;
        try {
            String raw = uri.getQueryParameter("data");
            // Limits the encoded payload to 8192 chars before JSON parsing.
            if (raw == null || raw.length() > 8192) return true;
            JSONObject data = new JSONObject(raw);
            String action = data.getString("action");
            // Action names start with a lowercase letter and run to at most 49 chars of lowercase
            // letters, digits and dots, such as "player.layout".
            if (!action.matches("[a-z][a-z0-9.]{0,48}")) return true;
            if (!gesture && !READ_ONLY.contains(action)) return true;
            JSONObject args = data.optJSONObject("args");
            if (args == null) args = new JSONObject();
            // ready is handled here and is never passed to Actions.
            if (action.equals("ready")) {
                ready = true;
                flush();
            } else {
                actions.run(action, args);
            }
        } catch (Exception error) {
            showMessage("Не удалось выполнить действие. Повторите попытку.");
            Log.w("MIVOWebUI", "Native UI action rejected: " + error.getClass().getSimpleName());
        }
        return true;
    }

    public void update(JSONObject next) {
        // Replaces the state instead of merging it, so an earlier message is dropped unless next
        // carries it.
        state = next;
        flush();
    }

    public void showMessage(String text) {
        try {
            state.put("message", text);
        } catch (Exception ignored) {
        }
        // Clearing previous makes flush resend even when the JSON matches the last push.
        previous = "";
        flush();
    }

    private void flush() {
        if (!ready || closed) return;
        String next = state.toString();
        // A payload over 300000 chars is not sent, and previous keeps its old value.
        if (next.length() > 300000 || next.equals(previous)) return;
        previous = next;
        // quote turns the JSON into a JavaScript string literal for the page to parse; the call
        // does nothing if window.Mivo is absent.
        evaluateJavascript("window.Mivo&&window.Mivo.update(JSON.parse(" + JSONObject.quote(next) + "))", null);
    }

    public void close() {
        // closed is set before teardown, so repeat calls and any later callbacks return early.
        if (closed) return;
        closed = true;
        stopLoading();
        setWebChromeClient(null);
        // Swaps in a plain client before loading about:blank, which detaches the request and
        // navigation handlers.
        setWebViewClient(new WebViewClient());
        loadUrl("about:blank");
        removeAllViews();
        destroy();
    }
}
