package app.syritix.web;

import android.content.Intent;
import android.net.Uri;

public final class AuthReturnFlow {
    public enum Step { READY, WAITING, SIGN_IN }

    public interface Checks {
        boolean pending();
        boolean signedIn();
        boolean complete() throws Exception;
    }

    private AuthReturnFlow() {}

    public static boolean accepts(String action, Uri uri) {
        return Intent.ACTION_VIEW.equals(action)
                && uri != null
                && !uri.isOpaque()
                && "mivotube".equals(uri.getScheme())
                && "auth".equals(uri.getHost())
                && "/complete".equals(uri.getPath())
                && uri.getPort() == -1
                && uri.getUserInfo() == null
                && uri.getQuery() == null
                && uri.getFragment() == null;
    }

    public static Step step(Checks checks) throws Exception {
        // While a flow is pending, only complete() decides between READY and WAITING, and
        // signedIn() is not consulted. Any exception from complete() propagates to the caller.
        if (checks.pending()) return checks.complete() ? Step.READY : Step.WAITING;
        return checks.signedIn() ? Step.READY : Step.SIGN_IN;
    }
}
