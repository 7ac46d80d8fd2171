/*
 * Checks how MivoWebAssets picks the folder its pages are served from: the bundled copy, named
 * after BUILD, or a downloaded remote-N build under mivo-web-v2 that a signed current.json
 * describes. Private fields of the singleton are reset by reflection, current before each test and
 * scheduled before each refresh, so a choice or pending refresh from an earlier step does not
 * carry over. Remote builds are either written straight to disk or fetched by opening
 * MivoProActivity and waiting for a MIVOWebUI log line. A last test drives MivoWebPanel's route
 * through Compose state.
 */
package app.pelbetix.manager.mivo

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import app.syritix.stubs.StubServers
import app.syritix.test.Page
import app.syritix.test.Screen
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MivoWebAssetsTest {
    private val application = RuntimeEnvironment.getApplication()
    /** Each test is a fresh install; the folder chosen in an earlier one is forgotten. */
    @Before
    fun freshProcess() {
        // current is set to null on the object itself, so the next directory call chooses again.
        MivoWebAssets::class.java.getDeclaredField("current").apply { isAccessible = true }.set(MivoWebAssets, null)
    }

    @After fun clear() = StubServers.clear()

    /**
     * A build must hold all six of these files; the first test checks that each one exists.
     */
    private val names = listOf("index.html", "app.css", "app.js", "logo.png", "manrope.ttf", "license.txt")

    /**
     * Maps each file name to the bytes of the bundled asset.
     */
    private fun bundled() = names.associateWith { name -> application.assets.open("mivo-web/$name").use { it.readBytes() } }

    /** A signed build 44 made of the bundled files, as a refresh leaves it on disk. */
    private fun remoteBuild(): File {
        val root = File(application.noBackupFilesDir, "mivo-web-v2")
        val build = File(root, "remote-44").apply { mkdirs() }
        bundled().forEach { (name, bytes) -> File(build, name).writeBytes(bytes) }
        // current.json lists build 44 with the hashes of the bundled bytes, so these files match
        // it until one is changed.
        File(root, "current.json").writeText(StubServers.webUiManifest(44, bundled()))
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

    /** Opens the PRO screen, which asks for a refresh, and waits for the refresh to end. */
    private fun openAScreenThatRefreshes() {
        // Clearing scheduled lets the new activity ask for a refresh again.
        MivoWebAssets::class.java.getDeclaredField("scheduled").apply { isAccessible = true }.setBoolean(MivoWebAssets, false)
        ShadowLog.clear()
        Robolectric.buildActivity(MivoProActivity::class.java).setup()
        // The first MIVOWebUI log entry marks the end of the refresh.
        Screen.runUntil { ShadowLog.getLogsForTag("MIVOWebUI").isNotEmpty() }
        freshProcess()
    }

    @Test
    fun aNewerBuildFromTheWebUiServerIsChosenOnlyWhenEveryFileMatches() {
        Page.currentRelease()
        // app.js gets an extra line, so build 45 differs from the bundled files; + joins the two
        // byte arrays.
        val files = bundled().let { it + ("app.js" to it.getValue("app.js") + "\n// build 45".toByteArray()) }
        StubServers.serveWebUi(45, files)
        // app.css at this path gets one extra byte, and the assertion that follows expects the
        // bundled folder to stay chosen.
        StubServers.serve("ui-host.example", "/app-ui/v2/app.css", files.getValue("app.css") + " ".toByteArray())
        openAScreenThatRefreshes()
        assertEquals("bundled-${MivoWebAssets.BUILD}", MivoWebAssets.directory(application).name)

        // Serves build 45 again, with app.css as it was listed, so the second refresh accepts it.
        StubServers.serveWebUi(45, files)
        openAScreenThatRefreshes()
        val chosen = MivoWebAssets.directory(application)
        assertEquals("remote-45", chosen.name)
        assertTrue(File(chosen, "app.js").readText().endsWith("// build 45"))
    }

    @Test
    fun aDownloadedBuildWithAnAlteredFileIsRefused() {
        // current.json still holds the original hash for app.js, so build 44 on disk is refused
        // and the bundled folder is used.
        File(remoteBuild(), "app.js").appendText("\n// altered")
        assertEquals("bundled-${MivoWebAssets.BUILD}", MivoWebAssets.directory(application).name)
    }

    @Test
    fun aPanelGivenAnotherRouteShowsThatRoutesPage() {
        val route = mutableStateOf("prepare")
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The panel reads route.value, so changing the state recomposes it with the new route.
        activity.setContent { MivoWebPanel(route.value, JSONObject()) { _, _ -> } }
        Screen.runUntil { runCatching { Page.web(activity) }.isSuccess }
        assertTrue(Page.web(activity).url!!.endsWith("#prepare"))
        route.value = "pro"
        // Waits up to 5 s for the WebView to move to the new fragment.
        Screen.runUntil(5_000) { Page.web(activity).url!!.endsWith("#pro") }
    }
}
