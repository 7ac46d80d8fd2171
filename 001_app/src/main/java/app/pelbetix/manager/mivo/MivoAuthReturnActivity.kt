/*
 * Acts as a short-lived entry point for authentication returns. If AuthReturnFlow accepts the
 * intent's action and data, it opens MivoProActivity with the mivo_auth_return extra and
 * clear-top. It finishes itself either way.
 */
package app.pelbetix.manager.mivo

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.syritix.web.AuthReturnFlow

class MivoAuthReturnActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (AuthReturnFlow.accepts(intent.action, intent.data)) {
            startActivity(
                Intent(this, MivoProActivity::class.java)
                    .putExtra("mivo_auth_return", true)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            )
        }
        finish()
    }
}
