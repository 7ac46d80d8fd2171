/*
 * These tests check two decisions of AuthReturnFlow under Robolectric: which incoming intents
 * count as the sign-in return link, and which Step follows from the three answers of a Checks.
 */
package app.syritix.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthReturnFlowTest {
    @Test
    public void acceptsOnlyThePlainReturnLink() {
        assertTrue(AuthReturnFlow.accepts(Intent.ACTION_VIEW, Uri.parse("mivotube://auth/complete")));
        // Each link changes one part of the accepted one: a query, a fragment, a port, user info,
        // another path, another scheme, or no "//" at all.
        for (String link : new String[] {"mivotube://auth/complete?token=1", "mivotube://auth/complete#x",
                "mivotube://auth:81/complete", "mivotube://u@auth/complete", "mivotube://auth/start",
                "https://auth/complete", "mivotube:auth/complete"}) {
            // The link is the failure message, so a failing case names itself.
            assertFalse(link, AuthReturnFlow.accepts(Intent.ACTION_VIEW, Uri.parse(link)));
        }
        // The accepted link under ACTION_SEND is refused, so the action counts as well as the
        // link.
        assertFalse(AuthReturnFlow.accepts(Intent.ACTION_SEND, Uri.parse("mivotube://auth/complete")));
    }

    @Test
    public void pendingSignInDecidesByCompletion() throws Exception {
        // Rows run (pending, signedIn, complete): pending and complete gives READY, pending and
        // signed in without completion gives WAITING, not pending but signed in gives READY, and
        // neither gives SIGN_IN.
        assertEquals(AuthReturnFlow.Step.READY, AuthReturnFlow.step(checks(true, false, true)));
        assertEquals(AuthReturnFlow.Step.WAITING, AuthReturnFlow.step(checks(true, true, false)));
        assertEquals(AuthReturnFlow.Step.READY, AuthReturnFlow.step(checks(false, true, false)));
        assertEquals(AuthReturnFlow.Step.SIGN_IN, AuthReturnFlow.step(checks(false, false, true)));
    }

    /**
     * Returns fixed answers, in the order pending, signedIn, complete.
     */
    private static AuthReturnFlow.Checks checks(boolean pending, boolean signedIn, boolean complete) {
        return new AuthReturnFlow.Checks() {
            @Override public boolean pending() { return pending; }
            @Override public boolean signedIn() { return signedIn; }
            @Override public boolean complete() { return complete; }
        };
    }
}
