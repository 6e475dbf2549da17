package app.brarenix.remote

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: runs the app with the Drive and sign-in stand-ins and a person's actions, one a line,
 * and prints the screen after each (see the README):
 * mvn -q test -Dtest=Start -Dfolder=DIR -Dactions=FILE
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() = Host(File(System.getProperty("folder", "drive")).apply { mkdirs() }).use { host ->
        println(host.screen())
        File(System.getProperty("actions")).readLines().map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
            val (action, rest) = (line.split(" ", limit = 2) + "").take(2)
            when (action) {
                "tap" -> host.tap(rest)
                "type" -> rest.split(" = ", limit = 2).let { host.type(it[0], it.getOrElse(1) { "" }) }
                "pick" -> host.pick(rest.split(" ").map(::File))
                "pull" -> host.pull()
                "wait" -> host.wait(rest.toInt())
                "screen" -> {}
                else -> error("unknown action: $line")
            }
            println("> $line\n${host.screen()}")
        }
    }
}
