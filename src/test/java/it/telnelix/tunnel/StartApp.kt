// The app's start under Robolectric: the stand-in panel/relay/exit-IP servers on loopback, then the
// real MainActivity opened by a telnelix://pair link. Prints the screen's texts and saves
// target/screen.png. Not a test (its name does not end in Test, so `mvn test` skips it). Run after
// the normal build with:
//   mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dlink='telnelix://pair?server=...&code=...']
// Without -Dlink it issues a code on the stand-in and builds the link itself.
package it.telnelix.tunnel

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties.EditableText
import androidx.compose.ui.semantics.SemanticsProperties.Text
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        prepareScreen(app)
        startStandIns().use { standIns ->
            val link = System.getProperty("link")?.takeIf { it.isNotBlank() }
                ?: pairingLink(standIns, standIns.issueCode())
            ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(app.packageName)).use { screen ->
                compose.waitForIdle()
                println("Link: $link")
                val texts = SemanticsMatcher("has text") { Text in it.config || EditableText in it.config }
                compose.onAllNodes(texts).fetchSemanticsNodes().forEach { node ->
                    node.config.getOrNull(Text)?.forEach { println(it.text) }
                    node.config.getOrNull(EditableText)?.let { println(it.text) }
                }
                screen.onActivity { activity ->
                    val root = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                    root.draw(Canvas(bitmap))
                    val file = File("target/screen.png").absoluteFile
                    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("Screenshot: $file")
                }
            }
        }
    }
}
