package app.brarenix.remote

import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.DriveStub

/** Each test runs MainActivity with the stand-ins on a new Drive folder, where it plays Chrome. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val tmp = TemporaryFolder()
    lateinit var host: Host

    @Before fun start() { host = Host(tmp.newFolder("drive")) }
    @After fun stop() = host.close()

    /** Chrome writes a file into the app data folder. */
    fun chrome(name: String, json: String) = File(host.folder, name).writeText(json)

    fun status(json: String) = chrome("brarenix-status.json", json)

    /** The command files the app wrote, oldest first. */
    fun commands() = host.folder.listFiles { f -> f.name.startsWith("brarenix-cmd-") }!!
        .map { JSONObject(it.readText()) }.sortedBy { it.getLong("at") }

    fun message() = host.text(R.id.msg)

    fun signIn() {
        host.tap("Sign in")
        host.until("signed in") { host.text(R.id.headerSub) == DriveStub.EMAIL }
    }
}
