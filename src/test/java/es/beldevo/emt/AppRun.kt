package es.beldevo.emt

import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (see README): runs the app from its manifest against the server replacement, takes
 * the steps of the file named by -Dsteps (one a line: `tap <id name or text>`, `type <id name> <text>`, `submit <id name> <text>` (a search),
 * `menu <id name>`, `back`, `wait [ms]`; `#` starts a comment), then prints the screen and saves
 * target/screen.png. Not a test: surefire runs it only when asked for by name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun {

    companion object {
        @BeforeClass @JvmStatic fun server() { println("server replacement at " + AppDriver.startServer()) }
    }

    @Test
    fun run() {
        val app = AppDriver().start()
        val steps = System.getProperty("steps")?.takeIf { it.isNotBlank() }?.let { File(it).readLines() } ?: emptyList()
        for (line in steps.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val word = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "").trim()
            println("> $line")
            when (word) {
                "tap" -> app.tap(rest)
                "type" -> app.type(rest.substringBefore(' '), rest.substringAfter(' ', ""))
                "submit" -> app.submit(rest.substringBefore(' '), rest.substringAfter(' ', ""))
                "menu" -> app.menu(rest)
                "back" -> app.back()
                "wait" -> app.waitFor(rest.toLongOrNull() ?: 1000)
                else -> error("unknown step: $line")
            }
        }
        println("SCREEN " + app.screen())
        println("PNG " + app.png(File("target/screen.png")).absolutePath)
    }
}
