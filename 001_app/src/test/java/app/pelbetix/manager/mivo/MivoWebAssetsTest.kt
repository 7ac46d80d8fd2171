package app.pelbetix.manager.mivo

import app.syritix.stubs.StubServers
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MivoWebAssetsTest {
    private val application = RuntimeEnvironment.getApplication()
    /** Each test is a fresh install; the folder chosen in an earlier one is forgotten. */
    @Before
    fun freshProcess() {
        MivoWebAssets::class.java.getDeclaredField("current").apply { isAccessible = true }.set(MivoWebAssets, null)
    }

    private val names = listOf("index.html", "app.css", "app.js", "logo.png", "manrope.ttf", "license.txt")

    /** A signed build 44 made of the bundled files, as the web-UI server would publish it. */
    private fun remoteBuild(): File {
        val root = File(application.noBackupFilesDir, "mivo-web-v2")
        val build = File(root, "remote-44").apply { mkdirs() }
        val files = JSONObject()
        names.forEach { name ->
            val bytes = application.assets.open("mivo-web/$name").use { it.readBytes() }
            File(build, name).writeBytes(bytes)
            files.put(name, JSONObject().put("size", bytes.size)
                .put("sha256", MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }))
        }
        val payload = JSONObject().put("schema", 1).put("aud", "app.syritix.tube.web-ui").put("protocol", 2).put("build", 44).put("files", files)
        val signed = JSONObject(StubServers.signed(payload))
        File(root, "current.json").writeText(signed.toString())
        assertEquals(payload.toString(), String(Base64.getUrlDecoder().decode(signed.getString("payload"))))
        return build
    }

    @Test
    fun theBundledPagesPassTheirHashesAndAreServed() {
        val directory = MivoWebAssets.directory(application)
        assertEquals("bundled-${MivoWebAssets.BUILD}", directory.name)
        names.forEach { assertTrue(it, File(directory, it).isFile) }
        val page = MivoWebAssets.source(application).open("index.html").use { String(it.readBytes()) }
        assertTrue(page.contains("app.js"))
    }

    @Test
    fun aVerifiedDownloadedBuildIsPreferred() {
        remoteBuild()
        assertEquals("remote-44", MivoWebAssets.directory(application).name)
    }

    @Test
    fun aDownloadedBuildWithAnAlteredFileIsRefused() {
        File(remoteBuild(), "app.js").appendText("\n// altered")
        assertEquals("bundled-${MivoWebAssets.BUILD}", MivoWebAssets.directory(application).name)
    }
}
