package app.syritix.web;

import android.content.Context;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.view.View;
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

/**
 * Narrow WebView shell that serves only the verified UI assets.
 * Only mivo-ui://action URLs from the trusted page are handled; other navigation,
 * file access, popups, permissions, SSL errors and cleartext are denied.
 */
public final class MivoWebView extends WebView {
  /**
   * Supplies asset streams by bare file name; any exception makes resource answer 403.
   */
  public interface Files { InputStream open(String path) throws Exception; }
  /**
   * Receives validated action names with their args; an exception thrown here makes command show a
   * generic message.
   */
  public interface Actions { void run(String action, JSONObject args) throws Exception; }

  public static final String ORIGIN = "https://webui.example";
  public static final String PREFIX = "/app-ui/v2/";

  /**
   * Accepts only https on the fixed host with the default port or 443, no user info, and exactly
   * the index.html path; query and fragment are not checked, so a route such as
   * index.html#home/dialog still matches.
   */
  public static boolean trusted(Uri uri) {
    return "https".equals(uri.getScheme()) && "webui.example".equals(uri.getHost())
        && (uri.getPort() == -1 || uri.getPort() == 443)
        && uri.getUserInfo() == null
        && "/app-ui/v2/index.html".equals(uri.getPath());
  }

  /**
   * Allows one flat file name with a listed extension and at most 80 characters; slashes and extra
   * dots fail the pattern, so "../a.js" and "a.min.js" are both rejected.
   */
  public static boolean safePath(String value) {
    return value != null
        && value.matches("[a-zA-Z0-9_-]+\\.(html|css|js|png|svg|ttf|txt)")
        && value.length() <= 80;
  }

  private final Files files;
  private final Actions actions;
  private String page;
  /**
   * close sets closed once, which stops command and flush; ready holds flush back until the page
   * has loaded.
   */
  private boolean closed, ready;
  /**
   * Holds the last JSON text sent to the page, so identical updates are skipped.
   */
  private String previous = "";
  private JSONObject state = new JSONObject();
  /**
   * The only actions accepted without a user gesture.
   */
  private static final Set<String> READ_ONLY = new HashSet<>(Arrays.asList("ready", "layout.height", "player.layout"));

  /**
   * A 403 with an empty body and no-store, returned for every refused request.
   */
  private WebResourceResponse denied() {
    return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked",
        Collections.singletonMap("Cache-Control", "no-store"), new ByteArrayInputStream(new byte[0]));
  }

  public MivoWebView(Context context, Files assetFiles, String page, boolean dialog, Actions dispatcher) {
    super(context);
    files = assetFiles;
    actions = dispatcher;
    this.page = page;
    // A dialog page gets a transparent background, otherwise a near-black one.
    setBackgroundColor(dialog ? 0x00000000 : 0xFF09090B);
    setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);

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
    // Follows the system font scale, so 1.3 becomes a text zoom of 130.
    settings.setTextZoom(Math.round(context.getResources().getConfiguration().fontScale * 100));
    settings.setUserAgentString(settings.getUserAgentString() + " MIVO-Native/1");
    CookieManager.getInstance().setAcceptThirdPartyCookies(this, false);

    setWebChromeClient(new WebChromeClient() {
      @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }
    });
    setWebViewClient(new WebViewClient() {
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return resource(request.getUrl());
      }
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return command(request.getUrl(), request.isForMainFrame(), request.hasGesture());
      }
      @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // This overload passes mainFrame false, so command always declines anything that reaches
        // it.
        return command(Uri.parse(url), false, false);
      }
      @Override public void onPageFinished(WebView view, String url) {
        // Only the index page sets ready, so the about:blank loaded by close never does.
        if (trusted(Uri.parse(url))) {
          ready = true;
          flush();
        }
      }
      @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        handler.cancel();
      }
    });
    // For page "home" with dialog true, this loads index.html#home/dialog under PREFIX.
    loadUrl(ORIGIN + PREFIX + "index.html#" + page + (dialog ? "/dialog" : ""));
  }

  public WebResourceResponse resource(Uri uri) {
    // Every request, the main page included, passes through here; anything off the fixed origin or
    // outside PREFIX is answered with 403 instead of being fetched.
    if (!"https".equals(uri.getScheme()) || !"webui.example".equals(uri.getHost())
        || (uri.getPort() != -1 && uri.getPort() != 443)
        || uri.getUserInfo() != null
        || !uri.getPath().startsWith(PREFIX)) return denied();
    String name = uri.getPath().substring(PREFIX.length());
    // Requests with a query are refused, so app.js?v=2 fails.
    if (!safePath(name) || uri.getQuery() != null) return denied();
    try {
      InputStream input = this.files.open(name);
      // The type follows the extension, with text/plain for .txt; text, script and SVG are sent as
      // UTF-8, while PNG and TTF get no charset.
      String type = name.endsWith(".html") ? "text/html" : name.endsWith(".css") ? "text/css"
          : name.endsWith(".js") ? "application/javascript" : name.endsWith(".svg") ? "image/svg+xml"
              : name.endsWith(".png") ? "image/png" : name.endsWith(".ttf") ? "font/ttf" : "text/plain";
      Map<String, String> headers = new HashMap<>();
      headers.put("Cache-Control", "no-store");
      headers.put("X-Content-Type-Options", "nosniff");
      // Sent with every asset, this policy limits scripts, styles, images, fonts and requests to
      // the same origin, and blocks frames, objects and forms.
      headers.put("Content-Security-Policy", "default-src 'none'; script-src 'self'; style-src 'self'; img-src 'self' data:; font-src 'self'; connect-src 'self'; frame-src 'none'; object-src 'none'; base-uri 'none'; form-action 'none'");
      return new WebResourceResponse(type, type.startsWith("text/") || type.contains("javascript") || type.contains("svg") ? "UTF-8" : null, 200, "OK", headers, input);
    } catch (Exception error) {
      Log.w("MIVOWebUI", "Verified UI resource unavailable: " + name);
      return denied();
    }
  }

  public boolean command(Uri uri, boolean mainFrame, boolean userGesture) {
    if (closed) return true;
    // Returning true cancels the navigation, so every link that is not a valid action simply does
    // nothing.
    if (!"mivo-ui".equals(uri.getScheme()) || !"action".equals(uri.getHost())) return true;
    Uri current = getUrl() == null ? Uri.EMPTY : Uri.parse(getUrl());
    // Actions count only when they come from the main frame while the index page is loaded.
    if (!mainFrame || !trusted(current)) return true;
    try {
      String encoded = uri.getQueryParameter("data");
      // Data longer than 8192 characters is dropped before parsing.
      if (encoded == null || encoded.length() > 8192) return true;
      JSONObject command = new JSONObject(encoded);
      String action = command.getString("action");
      // A name starts with a lowercase letter, followed by up to 48 characters from a-z, 0-9 and
      // dots.
      if (!action.matches("[a-z][a-z0-9.]{0,48}")) return true;
      // Without a user gesture only passive actions are accepted.
      if (!userGesture && !READ_ONLY.contains(action)) return true;
      JSONObject args = command.optJSONObject("args");
      // Missing or non-object args become an empty object.
      if (args == null) args = new JSONObject();
      // ready is handled here and never reaches Actions; it forces a first flush.
      if (action.equals("ready")) {
        ready = true;
        flush();
      } else {
        actions.run(action, args);
      }
    } catch (Exception error) {
      // JSON errors and failures in actions.run both show this fixed message and log only the
      // exception class name.
      showMessage("Не удалось выполнить действие. Повторите попытку.");
      Log.w("MIVOWebUI", "Native UI action rejected: " + error.getClass().getSimpleName());
    }
    return true;
  }

  /**
   * Replaces the whole state, so fields missing from next are gone.
   */
  public void update(JSONObject next) { state = next; flush(); }
  /**
   * Adds the message to the current state and clears previous, so the message is sent again even
   * when the JSON is unchanged.
   */
  public void showMessage(String message) { try { state.put("message", message); } catch (Exception ignored) {} previous = ""; flush(); }

  private void flush() {
    if (!ready || closed) return;
    String body = state.toString();
    // A state over 300000 characters is not sent, and previous is left as it was.
    if (body.length() > 300000 || body.equals(previous)) return;
    previous = body;
    // quote turns the JSON into a JavaScript string literal, and the page call is skipped if
    // window.Mivo is missing.
    evaluateJavascript("window.Mivo&&window.Mivo.update(JSON.parse(" + JSONObject.quote(body) + "))", null);
  }

  /**
   * Repeat calls do nothing; after the first, the view is destroyed and must not be used again.
   */
  public void close() {
    if (closed) return;
    closed = true;
    stopLoading();
    setWebChromeClient(null);
    setWebViewClient(new WebViewClient());
    loadUrl("about:blank");
    removeAllViews();
    destroy();
  }
}
