/*
 * Shows the offer page, where account closes the dialog and opens the Pro screen, pay opens
 * PAYMENT_URL in a browser and leaves the dialog open, and any other command is rejected.
 */
package app.syritix.player;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

final class ProDialog {
	static Dialog show(Activity activity) {
		return PlayerWebDialog.show(activity, "offer", new JSONObject(), (dialog, type, payload) -> {
			if (type.equals("account")) {
				dialog.dismiss();
				MivoAccess.openPro(activity);
			} else if (type.equals("pay")) {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PAYMENT_URL)).addCategory(Intent.CATEGORY_BROWSABLE));
			} else {
				throw new IllegalArgumentException();
			}
		});
	}

	static final String PAYMENT_URL = "https://pay.example/";
	private ProDialog() {}
}
