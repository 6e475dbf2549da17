package app.brarenix.remote

import android.app.Activity
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.DriveStub

/**
 * Plays the host's part for the start and the tests: runs MainActivity under Robolectric with the
 * Drive stand-in on [folder] (the sign-in stand-in is a shadow) and acts as a person would.
 */
class Host(val folder: File) : AutoCloseable {
    private val drive = DriveStub(folder).also { System.setProperty("brarenix.google", it.url) }
    lateinit var controller: ActivityController<MainActivity>
    val activity get() = controller.get()

    init { launch() }

    /** Starts MainActivity as the launcher does (again, after a first launch). */
    fun launch() {
        if (::controller.isInitialized) controller.pause().stop().destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
    }

    /** Runs what is due on the main thread while the app's IO threads finish their work. */
    fun settle(rounds: Int = 30) = repeat(rounds) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }

    /** Settles until [done] holds, for at most ten seconds. */
    fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "never happened: $what\n${screen()}" }
            settle(1)
        }
    }

    private fun dialog() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

    private fun buttons(d: AlertDialog) = listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE)
        .mapNotNull { d.getButton(it) }.filter { it.visibility == View.VISIBLE }

    private fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    private fun shown() = views((dialog()?.window ?: activity.window).decorView)

    fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** The button, switch or text that shows [label], in the open dialog or else on the screen. */
    fun find(label: String): View = shown().firstOrNull { it is TextView && it !is EditText && it.text.toString() == label }
        ?: error("nothing shows \"$label\"\n${screen()}")

    /** Clicks the dialog button or list item, or the button, switch or row, that shows [label]. */
    fun tap(label: String) {
        val d = dialog()
        val button = d?.let(::buttons)?.firstOrNull { it.text.toString() == label }
        val list = d?.listView
        val item = list?.let { l -> (0 until l.count).firstOrNull { l.adapter.getItem(it).toString() == label } }
        when {
            button != null -> button.performClick()
            item != null -> list.performItemClick(list.getChildAt(item - list.firstVisiblePosition), item, item.toLong())
            else -> {
                var v = find(label)
                while (!v.isClickable) v = v.parent as View
                v.performClick()
            }
        }
        settle()
    }

    /** The text fields shown, each by its hint, or else by the label above it. */
    private fun fields(): List<Pair<String, EditText>> {
        var label = ""
        return shown().mapNotNull { v ->
            if (v is EditText) v.hint?.toString().orEmpty().ifEmpty { label } to v
            else { if (v is TextView) label = v.text.toString(); null }
        }
    }

    fun type(hint: String, text: String) {
        (fields().firstOrNull { it.first == hint } ?: error("no field \"$hint\"\n${screen()}")).second.setText(text)
        settle(1)
    }

    /** Answers the open photo picker with [files]. */
    fun pick(files: List<File>) {
        val started = shadowOf(activity).nextStartedActivityForResult ?: error("no photo picker is open")
        val clip = ClipData.newRawUri(null, Uri.fromFile(files[0]))
        files.drop(1).forEach { clip.addItem(ClipData.Item(Uri.fromFile(it))) }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        settle()
    }

    /** Pulls to refresh, as the swipe gesture does. */
    fun pull() {
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipe)
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        settle()
    }

    /** Lets [seconds] pass on the app's clock, a second at a time. */
    fun wait(seconds: Int) = repeat(seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        settle(3)
    }

    /** The page the app last opened in the browser, if any. */
    fun opened(): String? = shadowOf(activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString

    private fun field(name: String) = MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(activity)

    fun searchRows() = views(field("searchBox") as LinearLayout).filterIsInstance<TextView>().map { it.text.toString() }

    fun dialogShown() = dialog() != null

    /** What the screen shows: header, status, message, log, plan line, search rows, an open dialog. */
    fun screen() = buildString {
        appendLine("header:  ${text(R.id.headerSub)}   [${text(R.id.btnAccount)}]")
        appendLine("status:  ${text(R.id.status).replace("\n", "\n         ")}")
        appendLine("message: ${text(R.id.msg)}")
        appendLine("plan:    ${(field("tvPlan") as TextView).text.toString().replace("\n", " / ")}")
        appendLine("log:     ${text(R.id.log).replace("\n", "\n         ")}")
        searchRows().forEach { appendLine("search:  $it") }
        dialog()?.let { d ->
            appendLine("dialog:  ${d.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text}")
            d.findViewById<TextView>(android.R.id.message)?.let { appendLine("         ${it.text}") }
            d.listView?.let { l -> (0 until l.count).forEach { appendLine("  ${if (l.isItemChecked(it)) "[x]" else "[ ]"} ${l.adapter.getItem(it)}") } }
            fields().forEach { (label, e) -> appendLine("  field \"$label\" = ${e.text}") }
            views(d.window!!.decorView).filterIsInstance<CompoundButton>().forEach { appendLine("  ${if (it.isChecked) "(on) " else "(off)"} ${it.text}") }
            appendLine("  buttons: " + buttons(d).joinToString(" | ") { it.text })
        }
        opened()?.let { appendLine("opened:  $it") }
    }

    override fun close() {
        controller.pause().stop().destroy()
        drive.close()
    }
}
