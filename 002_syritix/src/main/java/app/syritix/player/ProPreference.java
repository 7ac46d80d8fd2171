/*
 * Settings entry with a fixed title and summary that opens the Pro screen through MivoAccess when
 * tapped.
 */
package app.syritix.player;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

public final class ProPreference extends Preference {
    public ProPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTitle("MIVO TUBE PRO");
        setSummary("REKLAMSIZ İZLƏMƏK — HƏMİŞƏ PULSUZ!");
    }

    @Override protected void onClick() {
        MivoAccess.openPro(getContext());
    }
}
