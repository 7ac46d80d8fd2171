package app.syritix.web;

import android.content.Intent;
import android.net.Uri;

/** Rules for accepting the sign-in return link and choosing the next step. */
public final class AuthReturnFlow {
    public enum Step { READY, WAITING, SIGN_IN }
    public interface Checks { boolean signedIn(); boolean pending(); boolean complete() throws Exception; }
    public static boolean accepts(String action, Uri data) {
        return Intent.ACTION_VIEW.equals(action) && data != null && !data.isOpaque() &&
                "mivotube".equals(data.getScheme()) && "auth".equals(data.getHost()) &&
                "/complete".equals(data.getPath()) && data.getPort() == -1 && data.getUserInfo() == null &&
                data.getQuery() == null && data.getFragment() == null;
    }
    /**
     * A pending sign-in wins, and complete() is called only then, giving READY or WAITING. With
     * nothing pending, the signed-in state decides between READY and SIGN_IN.
     */
    public static Step step(Checks checks) throws Exception {
        if (checks.pending()) return checks.complete() ? Step.READY : Step.WAITING;
        return checks.signedIn() ? Step.READY : Step.SIGN_IN;
    }
    private AuthReturnFlow() {}
}
