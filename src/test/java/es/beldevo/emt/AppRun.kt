package es.beldevo.emt

import es.beldevo.emt.recharge.ShadowMifareCard
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.server.StubServer
import java.io.File
import java.time.LocalDate

/**
 * The start command (see README): runs the app from its manifest against the server replacement, takes
 * the steps of the file named by -Dsteps (one a line, as the README lists them; `#` starts a comment) on
 * a phone with a back camera, orientation sensors, NFC and Bluetooth, then prints the screen and saves
 * target/screen.png. Not a test: surefire runs it only when asked for by name.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMifareCard::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun {

    companion object {
        @BeforeClass @JvmStatic fun server() { println("server replacement at " + AppDriver.startServer()) }
    }

    @Test
    fun run() {
        AppDriver.phone()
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
                "later" -> app.later((rest.toDouble() * 1000).toLong())
                "allow" -> app.allow()
                "position" -> rest.split(' ').let { AppDriver.position(it[0].toDouble(), it[1].toDouble(), it.getOrNull(2)?.toDouble() ?: 0.0); app.waitFor(500) }
                "push" -> rest.split('|').let { app.push(it[0], it.getOrElse(1) { "" }, it.getOrNull(2)) }
                "card" -> app.card(card(rest))
                "beacon" -> app.beacon(rest.toInt())
                "scan" -> app.scan(rest)
                "face" -> app.face(rest.toDouble())
                "date" -> app.date(LocalDate.parse(rest))
                "say" -> app.say(rest)
                else -> error("unknown step: $line")
            }
        }
        println("SCREEN " + app.screen())
        println("PNG " + app.png(File("target/screen.png")).absolutePath)
    }

    /** The MIFARE Classic card [uidHex], with the keys that the card service holds for it (a card it doesn't know: the factory keys). */
    private fun card(uidHex: String): ShadowMifareCard.Card {
        val keys = StubServer.cardKeys(uidHex.toLong(16)) ?: arrayOf("FFFFFFFFFFFF", "FFFFFFFFFFFF")
        val (uid, a, b) = listOf(uidHex, keys[0], keys[1]).map { h -> ByteArray(h.length / 2) { h.substring(it * 2, it * 2 + 2).toInt(16).toByte() } }
        return ShadowMifareCard.Card(uid, a, b)
    }
}
