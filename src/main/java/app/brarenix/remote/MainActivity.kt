/*
 * Runs a phone-side remote for a browser extension. It gets a Google access token with the Drive
 * app-data scope, reads a status JSON on a timer, draws it, and passes commands plus the token to
 * helper functions. onCreate builds every card and control once, then either re-authorizes
 * silently or renders the signed-out view; render depends on views made in buildSections. Polling
 * runs every 20 seconds only between onResume and onPause. render reports acknowledgements for
 * request ids held in pending. Photo uploads, search results and cross-listing hand their waiting
 * to helpers that call back into this activity.
 */
package app.brarenix.remote

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.Scope
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.materialswitch.MaterialSwitch
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Remote control for the Chrome extension: signs in with Google, reads the
 * extension's status from Google Drive and sends it commands.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Access token from the last successful authorization. Null means signed out: send, photoForm,
     * crossStart and the poller all check it before doing anything, and refresh clears it when the
     * helper throws AuthExpired.
     */
    var token: String? = null
    /**
     * Signed-in account address, shown in the header and dialogs. It is restored from prefs in
     * onCreate and cleared on sign-out.
     */
    private var email: String? = null
    /**
     * Last status object read by refresh. It stays null until the first successful read and is
     * reset on sign-out; render and openPayLink treat null as "Chrome hasn't checked in".
     */
    private var status: JSONObject? = null
    /**
     * Request ids still waiting for an acknowledgement in the status "acks" object. render removes
     * an id as soon as it reports it, so each outcome is shown once.
     */
    val pending = mutableMapOf<String, String>() // reqId -> label
    /**
     * The single polling coroutine. startPolling cancels any earlier one before starting, so two
     * loops never run side by side.
     */
    private var poller: Job? = null

    private lateinit var tvStatus: TextView
    private lateinit var tvMsg: TextView
    private lateinit var tvLog: TextView
    private lateinit var tvPlan: TextView
    private lateinit var btnAccount: MaterialButton
    private lateinit var swipe: SwipeRefreshLayout
    /**
     * Maps a toggle key to its switch, so render can set each switch from the status "toggles"
     * object by the same key that toggle() sends.
     */
    private val switches = mutableMapOf<String, MaterialSwitch>()
    /**
     * Every control tied to a feature key. render enables or dims these as a group from the status
     * "features" object.
     */
    private val gated = mutableListOf<Pair<View, String>>() // view -> feature key
    private lateinit var searchBox: LinearLayout

    /**
     * Set only while render changes switches in code. Setting isChecked fires the change listener,
     * and without this flag each refresh would send the same toggle commands back to Chrome.
     */
    private var updatingSwitches = false // guard so programmatic check isn't sent

    /**
     * Lazy, so it is first opened after the activity has a context. It stores "signedIn", "email"
     * and the photo-form defaults.
     */
    val prefs by lazy { getSharedPreferences("lv", MODE_PRIVATE) }

    // Result of the Google consent screen started by authorize().
    val authLauncher = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        try {
            // If the user backs out, getAuthorizationResultFromIntent throws, and any failure here
            // lands in the catch below with one message.
            val res = Identity.getAuthorizationClient(this)
                .getAuthorizationResultFromIntent(result.data)
            onAuthorized(res)
        } catch (e: Exception) {
            say("Sign-in was cancelled.")
        }
    }

    // Photo pickers for "Photos to listings"; up to 50 photos at once.
    private val pickOne = registerForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri -> if (uri != null) photoForm(listOf(uri)) }
    /**
     * The picker is capped at 50 items. Both pickers ignore an empty or null result, so cancelling
     * the picker opens no form.
     */
    private val pickMany = registerForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(50)
    ) { uris -> if (uris.isNotEmpty()) photoForm(uris) }
    /**
     * Keyed by image URL. A null bitmap is stored as well, so once an entry exists that URL is not
     * fetched again for the life of this activity.
     */
    private val imgCache = mutableMapOf<String, android.graphics.Bitmap?>()

    /**
     * A linked map keeps insertion order. crossPickPlatforms relies on this: dialog positions in
     * names line up with the same positions in keys.
     */
    val PLAT = linkedMapOf(
        "ebay" to "eBay", "etsy" to "Etsy", "facebook" to "Facebook Marketplace",
        "vinted" to "Vinted", "grailed" to "Grailed", "mercari" to "Mercari",
        "depop" to "Depop", "kijiji" to "Kijiji", "whatnot" to "Whatnot"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Views are looked up right after inflation. They must exist before buildSections and
        // render touch them.
        setContentView(R.layout.activity_main)

        tvStatus = findViewById(R.id.status)
        tvMsg = findViewById(R.id.msg)
        tvLog = findViewById(R.id.log)
        btnAccount = findViewById(R.id.btnAccount)
        swipe = findViewById(R.id.swipe)
        swipe.setColorSchemeColors(
            ContextCompat.getColor(this, R.color.lv_primary),
            ContextCompat.getColor(this, R.color.lv_pink)
        )
        // A pull-to-refresh is not quiet, so it shows the spinner and reports Drive errors, unlike
        // the timer refreshes.
        swipe.setOnRefreshListener { refresh() }
        btnAccount.setOnClickListener {
            // Before sign-in the button starts the consent flow; after sign-in it opens the
            // switch/sign-out dialog.
            if (token == null) authorize(interactive = true) else switchAccount()
        }

        // Must run before render. render writes tvPlan and walks switches and gated, and all three
        // are filled here; tvPlan is lateinit and would throw if read first.
        buildSections()

        email = prefs.getString("email", null)
        // A user who signed in before is re-authorized without a consent screen. If consent is
        // needed again, authorize only shows a hint, and the button takes it from there.
        if (prefs.getBoolean("signedIn", false)) authorize(interactive = false)
        else render()
    }

    override fun onResume() {
        super.onResume()
        // Polling starts on every resume and is cancelled on pause, so status is only fetched
        // while the screen is visible.
        startPolling()
    }

    override fun onPause() {
        super.onPause()
        poller?.cancel()
    }

    fun authorize(interactive: Boolean) {
        // Requests the Drive app-data scope plus email and openid. tokenEmail later reads the
        // account address with this same token.
        val request = AuthorizationRequest.builder()
            .setRequestedScopes(
                listOf(
                    Scope("https://www.googleapis.com/auth/drive.appdata"),
                    Scope("email"), Scope("openid")
                )
            )
            .build()
        Identity.getAuthorizationClient(this).authorize(request)
            .addOnSuccessListener { res ->
                if (res.hasResolution()) {
                    // hasResolution means Google still needs the user's consent. Only an
                    // interactive call may open that screen; its result comes back through
                    // authLauncher into onAuthorized.
                    if (interactive) {
                        val pi = res.pendingIntent!!
                        authLauncher.launch(IntentSenderRequest.Builder(pi.intentSender).build())
                    } else say("Tap to sign in to Sellwise Remote.")
                } else onAuthorized(res)
            }
            .addOnFailureListener { e ->
                say(
                    "Google sign-in failed: ${e.message}. " +
                        "Check the Android OAuth client in Google Cloud (package app.brarenix.remote " +
                        "and this app's SHA-1)."
                )
            }
    }

    fun onAuthorized(res: AuthorizationResult) {
        // The "signedIn" flag mirrors whether a token actually arrived, so a result without a
        // token does not trigger auto sign-in on the next launch.
        token = res.accessToken
        prefs.edit().putBoolean("signedIn", token != null).apply()
        lifecycleScope.launch {
            // The email lookup runs on the IO dispatcher. The saved email is replaced only when
            // the lookup returns a value, and refresh runs either way.
            val e = withContext(Dispatchers.IO) { tokenEmail() }
            if (e != null) { email = e; prefs.edit().putString("email", e).apply() }
            refresh()
        }
    }

    /** Lets the user switch Google account or sign out. */
    private fun switchAccount() {
        // The positive and neutral buttons both sign out locally first. Only "Switch account" asks
        // finishSignOut to start signing in again.
        AlertDialog.Builder(this)
            .setTitle("Google account")
            .setMessage(
                "Signed in as ${email ?: "your Google account"}.\n\n" +
                "Use the same account you connected in Chrome (Sellwise > Tools > Android remote)."
            )
            .setPositiveButton("Switch account") { _, _ -> signOut(thenSignIn = true) }
            .setNeutralButton("Sign out") { _, _ -> signOut(thenSignIn = false) }
            .setNegativeButton("Close", null)
            .show()
    }

    /** Clears local auth and cached state, then finishes signing out in the background. */
    private fun signOut(thenSignIn: Boolean) {
        // Keep the old token so finishSignOut can still use it after the in-memory token is
        // cleared. Pending requests are dropped so acks for the previous account are never
        // reported.
        val old = token
        token = null
        status = null
        email = null
        pending.clear()
        // Removing "email" and clearing "signedIn" means the next launch starts signed out and
        // does not attempt silent authorization.
        prefs.edit().putBoolean("signedIn", false).remove("email").apply()
        lifecycleScope.launch {
            finishSignOut(old, this@MainActivity, thenSignIn)
        }
    }

    // ── status polling (every 20 s while resumed) ────────────────────────────

    private fun startPolling() {
        poller?.cancel()
        // The loop lives in lifecycleScope, so it also ends when the activity is destroyed. The
        // first pass refreshes at once, then every 20 seconds.
        poller = lifecycleScope.launch {
            while (true) {
                // A signed-out loop keeps ticking but does nothing until a token appears.
                if (token != null) refresh(quiet = true)
                delay(20_000)
            }
        }
    }

    fun refresh(quiet: Boolean = false) {
        // With no token, the spinner is stopped and the signed-out text is drawn, so a
        // pull-to-refresh never spins forever.
        val t = token ?: run { swipe.isRefreshing = false; render(); return }
        if (!quiet) swipe.isRefreshing = true
        lifecycleScope.launch {
            try {
                // t is the token captured before launch. A sign-out during the read does not
                // change the token this read uses.
                status = withContext(Dispatchers.IO) { readStatus(t) }
                render()
            } catch (e: AuthExpired) {
                // On AuthExpired the token is dropped and a silent re-auth is tried. If consent is
                // required, the user only sees the sign-in hint.
                token = null
                authorize(interactive = false) // silent re-auth where possible
            } catch (e: Exception) {
                // Timer refreshes fail silently. Only user-started refreshes show the error text.
                if (!quiet) say("Couldn't reach Google Drive: ${e.message}")
            }
            // Runs after every outcome, including both catches, so the spinner always stops.
            swipe.isRefreshing = false
        }
    }

    /** Sends a command to Chrome, asking first when [confirm] is set. onSent
     *  receives the request id. */
    internal fun send(label: String, type: String, args: JSONObject = JSONObject(),
                     confirm: String? = null, onSent: ((String) -> Unit)? = null) {
        // The token is captured here. A confirmation dialog answered later still sends with the
        // token held when send was called.
        val t = token ?: return say("Sign in first.")
        val go = {
            say("Sending \"$label\" to Chrome...")
            lifecycleScope.launch { sendAndNotify(this@MainActivity, label, onSent, t, type, args) }
        }
        // With a confirm text, nothing is sent until "Run" is tapped. Cancel drops the command
        // without a message.
        if (confirm == null) go()
        else AlertDialog.Builder(this).setTitle(label).setMessage(confirm)
            .setPositiveButton("Run") { _, _ -> go() }
            .setNegativeButton("Cancel", null).show()
    }

    // ── UI ───────────────────────────────────────────────────────────────────

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Adds a card to the sections container, in call order, and returns its inner vertical column.
     * Callers add their controls to that column, under the title and optional subtitle.
     */
    private fun card(title: String, sub: String? = null): LinearLayout {
        val card = MaterialCardView(this, null,
            com.google.android.material.R.attr.materialCardViewElevatedStyle).apply {
            radius = dp(16).toFloat()
            cardElevation = dp(1).toFloat()
            setCardBackgroundColor(ContextCompat.getColor(context, R.color.lv_card))
            setContentPadding(dp(16), dp(14), dp(16), dp(14))
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, height fitted to content,
            // with a 12 dp gap below each card. For example, on a 2.625 density screen dp(12)
            // gives 31 px.
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(12) }
        }
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        col.addView(TextView(this).apply {
            text = title; textSize = 16f; setTypeface(typeface, Typeface.BOLD)
            setTextColor(ContextCompat.getColor(context, R.color.lv_ink))
        })
        if (sub != null) col.addView(TextView(this).apply {
            text = sub; textSize = 12.5f
            setTextColor(ContextCompat.getColor(context, R.color.lv_muted))
            setPadding(0, dp(2), 0, dp(6))
        })
        card.addView(col)
        findViewById<LinearLayout>(R.id.sections).addView(card)
        return col
    }

    /** Rows of filled/outlined buttons; optional feature key gates them. */
    private fun buttons(parent: LinearLayout, vararg items: Triple<String, String, () -> Unit>) {
        // Items are laid out two per row. With three items, the first row holds two outlined
        // buttons and the second a single filled button.
        items.toList().chunked(2).forEach { row ->
            val r = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(-1, -2)
            }
            row.forEachIndexed { i, (label, feature, action) ->
                val b = MaterialButton(this, null,
                    if (i == 0 && row.size == 1) com.google.android.material.R.attr.materialButtonStyle
                    else com.google.android.material.R.attr.materialButtonOutlinedStyle)
                b.text = label; b.isAllCaps = false
                b.setOnClickListener { action() }
                // Zero width with weight 1 splits a row evenly. The first of a pair gets an 8 dp
                // end margin as the gap.
                b.layoutParams = LinearLayout.LayoutParams(0, -2, 1f).apply {
                    if (i == 0 && row.size == 2) marginEnd = dp(8)
                }
                // An empty feature key leaves the button always enabled, as with the subscribe,
                // stop and re-detect buttons.
                if (feature.isNotEmpty()) gated += b to feature
                r.addView(b)
            }
            parent.addView(r)
        }
    }

    /** A switch that sends a "toggle" command when the user flips it. */
    private fun toggle(parent: LinearLayout, key: String, label: String, feature: String) {
        val sw = MaterialSwitch(this).apply {
            text = label; textSize = 14f
            layoutParams = LinearLayout.LayoutParams(-1, -2)
        }
        sw.setOnCheckedChangeListener { _, on ->
            if (updatingSwitches) return@setOnCheckedChangeListener
            // Sends the key with the new state, e.g. {"key":"relistEnabled","on":false}, labelled
            // "Scheduled relisting: off".
            send("$label: ${if (on) "on" else "off"}", "toggle",
                JSONObject().put("key", key).put("on", on))
        }
        switches[key] = sw
        // Unlike buttons, every switch is gated, since each toggle call passes a non-empty feature
        // key.
        gated += sw to feature
        parent.addView(sw)
    }

    private fun buildSections() {
        // Subscription
        val subCard = card("Subscription",
            "Lite, Elite or Pro: pay with PayPal on sellwise.example; Chrome activates your plan by itself")
        // Starts with no text; render fills it with the plan line on every pass.
        tvPlan = TextView(this).apply {
            textSize = 14f
            setTextColor(ContextCompat.getColor(context, R.color.lv_ink))
            setPadding(0, 0, 0, dp(6))
        }
        subCard.addView(tvPlan)
        // Needs no feature key, so the plan link works even when status disables other features.
        buttons(subCard, Triple("Subscribe / manage plan", "") { openPayLink() })

        // Photos to listings
        val photoCard = card("Photos to listings",
            "Pick photos on this phone. Chrome identifies, prices and saves them as Poshmark drafts or listings")
        buttons(photoCard,
            Triple("One photo", "photoListings") {
                // Both photo buttons limit the pickers to images, so loadJpeg only ever sees image
                // URIs.
                pickOne.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            },
            Triple("Several photos", "photoListings") {
                pickMany.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            })

        // Smart Search
        val search = card("Smart Search", "Find items across marketplaces from your phone")
        val q = EditText(this).apply {
            hint = "e.g. Lululemon Align leggings size 6 black"
            setSingleLine()
            layoutParams = LinearLayout.LayoutParams(-1, -2)
        }
        search.addView(q)
        buttons(search, Triple("Search", "search") {
            // The query is trimmed, so whitespace alone counts as empty and is never sent.
            val query = q.text.toString().trim()
            if (query.isEmpty()) say("Type something to search.")
            else smartSearch(query)
        })
        // Holds the search progress line or results. smartSearch and showResults clear it before
        // refilling.
        searchBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        search.addView(searchBox)

        // Cross-list
        val cl = card("Cross-list", "Copy your Poshmark listings to eBay, Etsy, " +
            "Facebook, Vinted, Grailed, Mercari, Depop, Kijiji and Whatnot")
        buttons(cl, Triple("Choose listings to cross-list", "crosslist") { crossStart() })

        // Poshmark: share, relist and offers
        val share = card("Poshmark", "Share your closet, relist and send offers")
        buttons(share,
            Triple("Share first third", "share") { send("Share first third", "share", JSONObject().put("part", "third1")) },
            Triple("Share second third", "share") { send("Share second third", "share", JSONObject().put("part", "third2")) },
            Triple("Share last third", "share") { send("Share last third", "share", JSONObject().put("part", "third3")) },
            Triple("Share whole closet", "share") { send("Share whole closet", "share", JSONObject().put("part", "all")) },
            Triple("Relist now", "relist") { send("Relist now", "relist", confirm = "Relist your oldest listings now?") },
            Triple("Check likes", "offers") { send("Check likes and send offers", "checkLikes") },
            Triple("Bundle offers", "bundles") { send("Bundle offers", "bundles") },
            Triple("Share to party", "party") { send("Share to live party", "party") },
        )
        // Added as its own buttons call, so this single button gets a row to itself and the filled
        // style.
        buttons(share, Triple("Stop current run", "") {
            send("Stop current run", "stop", confirm = "Stop the run that's in progress in Chrome?")
        })

        // Automations
        val auto = card("Automations", "Turn scheduled features on or off in Chrome")
        // The first argument is the key in the status "toggles" object and in the sent command;
        // the last is the feature key that gates the switch.
        toggle(auto, "enabled", "Scheduled sharing", "share")
        toggle(auto, "relistEnabled", "Scheduled relisting", "relist")
        toggle(auto, "otlEnabled", "Offers to likers", "offers")
        toggle(auto, "bundleEnabled", "Bundle offers", "bundles")
        toggle(auto, "partyEnabled", "Party sharing", "party")
        toggle(auto, "salesSyncEnabled", "Sales sync and auto-delist", "sales")

        // eBay (Elite/Pro)
        val ebay = card("eBay", "Elite and Pro plans")
        toggle(ebay, "ebayOffers", "Daily offers to watchers", "ebayOffers")
        // Three items give one outlined pair and one filled button. Each asks for confirmation,
        // because the job acts on live listings.
        buttons(ebay,
            Triple("Send offers now", "ebayOffers") {
                send("Send eBay offers", "ebay", JSONObject().put("job", "offers"),
                    confirm = "Send offers to interested buyers on your eligible eBay listings, using the discount set in Chrome?")
            },
            Triple("Bundle discounts", "ebayBundle") {
                send("Set eBay bundle discounts", "ebay", JSONObject().put("job", "bundle"),
                    confirm = "Set up volume (bundle) discounts on eBay using the tiers set in Chrome? This needs an eBay Store.")
            },
            Triple("General promotion", "ebayPromo") {
                send("Create eBay General campaign", "ebay", JSONObject().put("job", "promo"),
                    confirm = "Create a General (cost per sale) promoted listings campaign using the rate set in Chrome?")
            },
        )

        // Promote
        val promo = card("Promote", "Daily social posts and auto-posting")
        toggle(promo, "promoEnabled", "Build posts every day", "promote")
        toggle(promo, "autoPost", "Auto-post to Instagram and TikTok", "autoPost")
        // Four items fill two rows of outlined pairs. "Re-detect account" has no feature key and
        // is never disabled.
        buttons(promo,
            Triple("Build today's posts", "promote") { send("Build today's posts", "promoBuild") },
            Triple("Post next item now", "autoPost") { send("Post next item now", "autoPost") },
            Triple("Sync sales", "sales") { send("Sync sales", "salesSync") },
            Triple("Re-detect account", "") { send("Re-detect Poshmark account", "detect") },
        )
    }

    /**
     * Turns an epoch-millis time into a relative label, using whole-unit integer division. 125 s
     * gives "2 min ago" and 7300 s gives "2 h ago". From one day on it shows a short date and
     * time; a time in the future gives a negative count and reads "just now".
     */
    fun ago(ms: Long): String {
        val s = (System.currentTimeMillis() - ms) / 1000
        return when {
            s < 60 -> "just now"
            s < 3600 -> "${s / 60} min ago"
            s < 86400 -> "${s / 3600} h ago"
            else -> DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(ms))
        }
    }

    /**
     * Short, locale-formatted clock time with no date, used for run start and next-share times.
     */
    private fun time(t: Long) = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(t))

    fun render() {
        btnAccount.text = if (token == null) "Sign in" else "Account"
        val s = status
        val plan = s?.optJSONObject("plan")
        // The plan line needs both a status and a "plan" object. An empty plan name shows as
        // "none", and the trial suffix appears only when "trial" is true.
        tvPlan.text = if (s != null && plan != null) {
            val name = plan.optString("name").ifEmpty { "none" }
            val trial = if (plan.optBoolean("trial"))
                " (trial, ${plan.optInt("trialDaysLeft")} days left)" else ""
            "Current plan: $name$trial\nInstall ID: ${s.optString("installId") ?: ""}"
        } else "Connect Chrome to see your plan."
        findViewById<TextView>(R.id.headerSub).text = email ?: "Remote control"
        // The signed-out state returns before the status block, so switches and gated views keep
        // their last state.
        if (token == null) {
            tvStatus.text = "Sign in with the same Google account you connected in the " +
                "Sellwise Chrome extension (Tools > Android remote)."
            return
        }
        if (s == null) {
            tvStatus.text = "Signed in as ${email ?: "Google"}, but Chrome hasn't checked in yet.\n\n" +
                "In Chrome open Sellwise > Tools > Android remote > Connect Google account, " +
                "and choose this same account."
            return
        }
        val account = s.optJSONObject("account")
        val running = s.optJSONObject("running"); val last = s.optJSONObject("last")
        // Chrome counts as online if it wrote status within the last 3 minutes. A missing "at"
        // reads as 0, so it shows offline with a last-seen date.
        val online = System.currentTimeMillis() - s.optLong("at") < 3 * 60_000
        tvStatus.text = buildString {
            append(if (online) "Chrome online" else "Chrome last seen ${ago(s.optLong("at"))} (Chrome must be open to run commands)").append("\n")
            plan?.let { append("Plan: ${it.optString("name")}${if (it.optBoolean("trial")) " trial, ${it.optInt("trialDaysLeft")} days left" else ""}").append("\n") }
            append("Poshmark: " + (account?.optString("handle")?.let { "@$it" } ?: "not detected") + "\n")
            // A running job with an empty "what" is called "a job". The start time comes from
            // "since", shown in short clock form.
            if (running != null) append("Running now: ${running.optString("what").ifEmpty { "a job" }} (since ${time(running.optLong("since"))})\n")
            else append("Idle\n")
            if (s.optLong("nextRun") > 0) append("Next share: ${time(s.optLong("nextRun"))}\n")
            // The shared/planned counts are added only when "shared" is present. This keeps "0/0
            // shared" off results that never shared anything.
            if (last != null) append("Last run: ${last.optString("result")}${if (last.has("shared")) " · ${last.optInt("shared")}/${last.optInt("planned")} shared" else ""}\n")
            s.optJSONObject("ebayLast")?.let { append("Last eBay job: ${it.optString("job")} ${it.optString("result")}\n") }
            s.optJSONObject("promo")?.let { append("Posts queued today: ${it.optInt("queued")}\n") }
            append("Extension ${s.optString("version")}")
        }
        // Toggle states + feature availability
        val sched = s.optJSONObject("toggles")
        // The guard wraps only the switch updates, so the listeners skip sending. A key missing
        // from "toggles" leaves its switch as the user last set it.
        updatingSwitches = true
        switches.forEach { (key, sw) -> if (sched?.has(key) == true) sw.isChecked = sched.optBoolean(key) }
        updatingSwitches = false
        val feats = s.optJSONObject("features")
        gated.forEach { (view, feature) ->
            val avail = feats == null || !feats.has(feature) || feats.optBoolean(feature)
            view.isEnabled = avail
            view.alpha = if (avail) 1f else 0.45f
        }
        // Acknowledgements for commands we sent (dedupe by clearing seen ids).
        val acks = s.optJSONObject("acks")
        acks?.let {
            // Walks a copy of the keys, because matched ids are removed from pending inside the
            // loop. Ids without an ack stay for a later refresh.
            for (id in pending.keys.toList()) {
                val a = it.optJSONObject(id) ?: continue
                val label = pending[id]
                val msg = if (a.optBoolean("ok")) "done in Chrome" else
                    "didn't run" + (a.optString("reason").let { r -> if (r.isNotEmpty()) " ($r)" else "" })
                say("$label: $msg")
                pending.remove(id)
            }
        }
        val logArr = s.optJSONArray("log")
        // Each entry is its time trimmed to 16 characters with "T" replaced by a space, then
        // action and result. A second line is indented with the stats result and, when present,
        // shared/planned counts. Entries are separated by blank lines.
        tvLog.text = if (logArr == null || logArr.length() == 0) "Nothing yet." else
            (0 until logArr.length()).joinToString("\n\n") { i ->
                val e = logArr.getJSONObject(i); val st = e.optJSONObject("stats")
                val sub = st?.let { l: JSONObject -> "      " + l.optString("result") + if (l.has("shared")) " (${l.optInt("shared")}/${l.optInt("planned")} shared)" else "" } ?: ""
                "${e.optString("time").take(16).replace("T", " ")}  ${e.optString("action")} ${e.optString("result")}\n$sub"
            }
    }

    // ── subscription ─────────────────────────────────────────────────────────

    /** Opens the subscribe page with the install id and current tier prefilled. */
    private fun openPayLink() {
        val s = status
        // A "siteUrl" is used only if it starts with "http"; otherwise the built-in default site
        // is used.
        val site = s?.optString("siteUrl")?.takeIf { it.startsWith("http") } ?: "https://sellwise.example"
        val installId = s?.optString("installId") ?: ""
        // Any tier other than lite, elite or pro, including a missing plan, falls back to "elite"
        // on the pricing page.
        val tier = s?.optJSONObject("plan")?.optString("tier")
            ?.takeIf { it in listOf("lite", "elite", "pro") } ?: "elite"
        // Builds the site without its trailing slash, then a query. install_id is URI-encoded and
        // included only when known, followed by plan and billing=m, and the link ends with the
        // #pricing fragment.
        val link = "${site.trimEnd('/')}/?" +
            (if (installId.isNotEmpty()) "install_id=${Uri.encode(installId)}&" else "") +
            "plan=$tier&billing=m#pricing"
        if (token != null && s != null) lifecycleScope.launch {
            // Sent only when signed in with a status. Any error is swallowed, so a failure never
            // blocks opening the page.
            try { withContext(Dispatchers.IO) { sendPayWatch() } } catch (_: Exception) {}
        }
        if (installId.isEmpty()) say("Tip: connect Chrome first so your Install ID is filled in for you on the subscribe page.")
        else say("After PayPal confirms your payment, Chrome activates your plan automatically within a few minutes.")
        // Opens the page in whatever app handles ACTION_VIEW. The hint messages above are shown
        // first.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }

    // ── photo listings ───────────────────────────────────────────────────────

    /** Decodes a picked photo down to at most [max] px on its longer side and
     *  JPEG-encodes it. */
    internal fun loadJpeg(u: Uri, max: Int = 1600): ByteArray {
        // On API 28 and up, ImageDecoder scales while decoding. Older versions use BitmapFactory
        // in two passes. Both paths end with the longer side at or below max.
        val bmp: android.graphics.Bitmap = if (android.os.Build.VERSION.SDK_INT >= 28) {
            // Decode straight to the target size into a software bitmap.
            android.graphics.ImageDecoder.decodeBitmap(
                android.graphics.ImageDecoder.createSource(contentResolver, u)
            ) { d, info, _ ->
                val side = maxOf(info.size.width, info.size.height)
                // Scale factor capped at 1, so small photos are never enlarged. For a 4000x3000
                // photo with max 1600, s is 0.4 and the target is 1600x1200.
                val s = minOf(1f, max.toFloat() / side)
                // coerceAtLeast(1) keeps a very thin image from rounding a side down to zero
                // pixels.
                d.setTargetSize((info.size.width * s).toInt().coerceAtLeast(1),
                                (info.size.height * s).toInt().coerceAtLeast(1))
                // Asks for a software (heap) bitmap instead of the decoder's default allocator.
                d.allocator = android.graphics.ImageDecoder.ALLOCATOR_SOFTWARE
            }
        } else {
            // The first pass reads only the size; no pixels are allocated.
            val bounds = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
            contentResolver.openInputStream(u)!!.use { android.graphics.BitmapFactory.decodeStream(it, null, bounds) }
            var sample = 1
            // Doubles the sample size while the halved longer side is still at least max. For 4000
            // px and max 1600, 2000 ≥ 1600 gives sample 2, and 1000 stops the loop.
            while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= max) sample *= 2
            val opts = android.graphics.BitmapFactory.Options().apply { inSampleSize = sample }
            val part = contentResolver.openInputStream(u)!!.use { android.graphics.BitmapFactory.decodeStream(it, null, opts) }!!
            // The exact fit comes after sampling. The 2000x1500 sampled bitmap scales by 0.8 to
            // 1600x1200; a bitmap already within max is kept as is.
            val s = minOf(1f, max.toFloat() / maxOf(part.width, part.height))
            if (s < 1f) android.graphics.Bitmap.createScaledBitmap(
                part, (part.width * s).toInt(), (part.height * s).toInt(), true) else part
        }
        val out = java.io.ByteArrayOutputStream()
        // JPEG quality 86. The whole encoded image is returned in memory.
        bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 86, out)
        return out.toByteArray()
    }

    /**
     * Adds a muted label above a full-width EditText in parent and returns the field, so the
     * caller can read it when the dialog is confirmed.
     */
    private fun field(parent: LinearLayout, label: String, value: String,
                      hint: String = "", numeric: Boolean = false): EditText {
        parent.addView(TextView(this).apply {
            text = label; textSize = 13f
            setTextColor(ContextCompat.getColor(context, R.color.lv_muted))
            setPadding(0, dp(10), 0, 0)
        })
        val e = EditText(this).apply {
            setText(value); this.hint = hint
            if (numeric) inputType = InputType.TYPE_CLASS_NUMBER
            layoutParams = LinearLayout.LayoutParams(-1, -2)
        }
        parent.addView(e)
        return e
    }

    /** Setup dialog for turning the picked photos into listings; the settings
     *  are remembered on this phone. */
    private fun photoForm(uris: List<Uri>) {
        // Checks sign-in before building the form, though uploadPhotos reads the token again when
        // the dialog is confirmed.
        token ?: return say("Sign in first.")
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), dp(8))
        }
        col.addView(TextView(this).apply {
            text = "${uris.size} photo${if (uris.size > 1) "s" else ""}: one listing per " +
                "photo. Add details the photo can't show (brand, size, NWT, flaws)."
            textSize = 13.5f
        })
        // One row per photo: thumbnail plus its own notes field.
        val perNotes = mutableListOf<EditText>()
        // Rows follow the picker's order, so perNotes[i] is always the note for uris[i] when the
        // lists are passed on.
        uris.forEachIndexed { i, u ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, dp(8), 0, 0)
            }
            val thumb = ImageView(this).apply {
                layoutParams = LinearLayout.LayoutParams(dp(56), dp(56)).apply { marginEnd = dp(10) }
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
            // Each thumbnail loads in its own coroutine and can fill in after the dialog is
            // already showing.
            lifecycleScope.launch { showPhoto(thumb, this@MainActivity, u) }
            val note = EditText(this).apply {
                hint = "Photo ${i + 1} notes (optional)"
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
                textSize = 14f
            }
            row.addView(thumb); row.addView(note)
            col.addView(row)
            perNotes += note
        }
        val note = field(col, "Notes for every photo (optional)", "", "e.g. all from a smoke-free home")
        // Pre-filled with the last saved markup, or 115 on first use. The others likewise recall
        // their last values from prefs.
        val markup = field(col, "Price markup, % of sold comps (50–200)",
            prefs.getInt("markup", 115).toString(), numeric = true)
        val sig = field(col, "Closing line added to descriptions (optional)",
            prefs.getString("signature", "") ?: "", "e.g. Bundle 2+ for a discount")
        val bg = MaterialSwitch(this).apply {
            text = "Remove photo backgrounds"; isChecked = prefs.getBoolean("bgAuto", true)
            setPadding(0, dp(10), 0, 0)
        }
        val direct = MaterialSwitch(this).apply {
            text = "Publish directly (Elite) instead of saving drafts"
            isChecked = prefs.getBoolean("directList", false)
        }
        col.addView(bg); col.addView(direct)

        AlertDialog.Builder(this).setTitle("Create listings").setView(ScrollView(this).apply { addView(col) })
            .setPositiveButton("Upload & create") { _, _ ->
                val pct = markup.text.toString().toIntOrNull()?.coerceIn(50, 200) ?: 115
                // The settings are saved before upload starts, so they become the next form's
                // defaults even if the upload fails.
                prefs.edit().putInt("markup", pct).putString("signature", sig.text.toString())
                    .putBoolean("bgAuto", bg.isChecked).putBoolean("directList", direct.isChecked).apply()
                val meta = JSONObject().put("markup", pct).put("signature", sig.text.toString())
                    .put("bgAuto", bg.isChecked).put("directList", direct.isChecked)
                    .put("note", note.text.toString().trim())
                val perList = perNotes.map { it.text.toString().trim() }
                // The per-photo notes travel as a separate list. The shared note goes into meta
                // under "note".
                uploadPhotos(uris, perList, meta)
            }
            .setNegativeButton("Cancel", null).show()
    }

    // ── photo upload ─────────────────────────────────────────────────────────

    private fun uploadPhotos(uris: List<Uri>, notes: List<String>, meta: JSONObject) {
        // If signed out meanwhile, nothing is uploaded and no message is shown.
        val t = token ?: return
        // Both the token and the start time are fixed here, before the coroutine starts. The
        // five-argument uploadPhotos overload gets these values, not later ones.
        val tsNew = System.currentTimeMillis()
        lifecycleScope.launch { uploadPhotos(uris, meta, notes, t, tsNew) }
    }

    /**
     * Waits for a result with a 30-minute default. It starts the five-argument watchResult
     * overload in lifecycleScope, so the wait ends if the activity is destroyed.
     */
    internal fun watchResult(kind: String, id: String, label: String, minutes: Int = 30,
                             onResult: ((JSONObject) -> Unit)? = null) {
        lifecycleScope.launch { watchResult(minutes, id, onResult, label, kind) }
    }

    // ── Smart Search (Chrome searches; we show + open results) ───────────────

    fun smartSearch(q: String) {
        // Earlier results are cleared at once, so a new search never shows old matches under the
        // new query.
        searchBox.removeAllViews()
        searchBox.addView(TextView(this).apply {
            text = "Searching for \"$q\" in Chrome… results usually arrive in 1–3 minutes."
            textSize = 13f
            setTextColor(ContextCompat.getColor(context, R.color.lv_muted))
            setPadding(0, dp(8), 0, 0)
        })
        // The 10-minute watch starts only after send reports a request id. If send stops because
        // the user is signed out, no watch begins.
        send("Smart Search: $q", "search", JSONObject().put("q", q), onSent = { reqId ->
            watchResult("search", reqId, "Smart Search", minutes = 10) { result -> showResults(result) }
        })
    }

    fun showResults(r: JSONObject) {
        searchBox.removeAllViews()
        // A missing "results" array is treated as empty, and the status line then shows "No
        // matches." followed by any "note".
        val results = r.optJSONArray("results") ?: JSONArray()
        searchBox.addView(TextView(this).apply {
            text = if (results.length() == 0) "No matches. " + r.optString("note") else
                "${results.length()} matches for \"${r.optString("q")}\" (tap to open)"
            textSize = 13f; setPadding(0, dp(10), 0, dp(4))
        })
        for (i in 0 until results.length()) {
            // Non-object entries are skipped. The match count above still includes them, because
            // it uses results.length().
            val item = results.optJSONObject(i) ?: continue
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, dp(8), 0, dp(8))
                isClickable = true
                setBackgroundResource(android.R.drawable.list_selector_background)
            }
            val thumb = ImageView(this).apply {
                layoutParams = LinearLayout.LayoutParams(dp(64), dp(64)).apply { marginEnd = dp(10) }
                scaleType = ImageView.ScaleType.CENTER_CROP
                setBackgroundColor(0xFFF1EEFB.toInt())
            }
            loadImg(item.optString("img"), thumb)
            val text = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
            }
            // Title, then price · size · platform · match score.
            text.addView(TextView(this).apply {
                this.text = item.optString("title"); textSize = 14f; maxLines = 2
                setTextColor(ContextCompat.getColor(context, R.color.lv_ink))
            })
            val platform = try {
                Uri.parse(item.optString("url")).host?.removePrefix("www.") ?: ""
            } catch (e: Exception) { "" }
            // Values that are empty or the literal text "null" are dropped. The currency symbol
            // defaults to "$".
            val price = item.optString("price").takeIf { it.isNotEmpty() && it != "null" }
                ?.let { "${item.optString("sym").ifEmpty { "$" }}$it" }
            text.addView(TextView(this).apply {
                this.text = listOfNotNull(
                    price,
                    item.optString("size").takeIf { it.isNotEmpty() && it != "null" }?.let { "size $it" },
                    platform,
                    item.optString("match").takeIf { it.isNotEmpty() && it != "null" }?.let { "match $it" },
                ).filter { it.isNotEmpty() }.joinToString(" · ")
                textSize = 12.5f
                setTextColor(ContextCompat.getColor(context, R.color.lv_primary))
            })
            item.optString("reason").takeIf { it.isNotEmpty() && it != "null" }?.let { reason ->
                text.addView(TextView(this).apply {
                    this.text = reason; textSize = 12f; maxLines = 2
                    setTextColor(ContextCompat.getColor(context, R.color.lv_muted))
                })
            }
            row.addView(thumb); row.addView(text)
            val url = item.optString("url")
            row.setOnClickListener {
                // Only URLs starting with "http" are opened. A row with any other URL does nothing
                // on tap.
                if (url.startsWith("http")) startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
            searchBox.addView(row)
        }
    }

    private fun loadImg(url: String, iv: ImageView) {
        // URLs that don't start with "http" are skipped, leaving the thumbnail's plain background.
        if (!url.startsWith("http")) return
        if (imgCache.containsKey(url)) { iv.setImageBitmap(imgCache[url]); return }
        lifecycleScope.launch {
            val bmp = withContext(Dispatchers.IO) { loadBitmapFromUrl(url) }
            // Cached even when the bitmap is null. The fetch runs on IO, and the view is set back
            // on the main thread.
            imgCache[url] = bmp
            iv.setImageBitmap(bmp)
        }
    }

    // ── cross-listing ────────────────────────────────────────────────────────

    private fun crossStart() {
        // The token is checked here, but the send below reads it again when it runs.
        val t = token ?: return say("Sign in first.")
        say("Asking Chrome for your Poshmark listings…")
        lifecycleScope.launch {
            // Reads the closet result already stored, before asking for a new one. Its "at" (0 if
            // none or the read fails) goes to CrossStartCallback along with the request id.
            val prev = try { withContext(Dispatchers.IO) { readClosetResult(t) } } catch (e: Exception) { null }
            send("Load my Poshmark listings", "closet",
                onSent = CrossStartCallback(this@MainActivity, prev?.optLong("at") ?: 0L))
        }
    }

    fun crossPickListings(r: JSONObject) {
        val items = r.optJSONArray("items") ?: JSONArray()
        // An empty or missing "items" array ends the flow here with a message and no dialog.
        if (items.length() == 0) { say("No available listings found in your Poshmark closet."); return }
        val arr = (0 until items.length()).mapNotNull { items.optJSONObject(it) }
        // Each label shows the title and price, with "$" when no symbol is given. Labels are
        // index-aligned with arr and checked.
        val labels = arr.map { "${it.optString("title")}  ·  ${it.optString("sym").ifEmpty { "$" }}${it.optString("price")}" }.toTypedArray()
        val checked = BooleanArray(arr.size)
        say("Loaded ${arr.size} listings.")
        AlertDialog.Builder(this).setTitle("Pick listings (1 = many marketplaces, 2–25 = one marketplace)")
            .setMultiChoiceItems(labels, checked) { _, i, on -> checked[i] = on }
            .setPositiveButton("Next") { _, _ ->
                val ids = arr.filterIndexed { i, _ -> checked[i] }.map { it.optString("id") }
                // The batch must hold 1 to 25 listings. A count outside that range shows a message
                // and the picker closes without going on.
                if (ids.isEmpty()) say("Pick at least one listing.")
                else if (ids.size > 25) say("Up to 25 listings per batch.")
                else crossPickPlatforms(ids)
            }.setNegativeButton("Cancel", null).show()
    }

    private fun crossPickPlatforms(ids: List<String>) {
        val keys = PLAT.keys.toList(); val names = PLAT.values.toTypedArray()
        // One listing may go to several marketplaces; two or more go to a single one. The dialog
        // type, the "mode" value and the plural in the label all follow from this.
        val oneMarketplace = ids.size > 1  // several listings go to a single marketplace
        val go = { sel: List<String> ->
            if (sel.isEmpty()) say("Pick a marketplace.") else {
                // Marketplace keys are turned back into display names for the label, and unknown
                // keys are shown as they are. The command sends the ids, the keys and autoDraft
                // true.
                send("Cross-list ${ids.size} listing${if (oneMarketplace) "s" else ""} to ${sel.joinToString { PLAT[it] ?: it }}", "crosslist",
                    JSONObject().put("mode", if (oneMarketplace) "many" else "one")
                        .put("ids", JSONArray(ids)).put("platforms", JSONArray(sel))
                        .put("autoDraft", true),
                    onSent = CrossListPickHandler(this))
            }
        }
        val b = AlertDialog.Builder(this).setNegativeButton("Cancel", null)
        if (oneMarketplace) {
            // Starts at 0 to match the preselected first item, so tapping "Cross-list" without a
            // choice picks the first marketplace.
            var pick = 0
            b.setTitle("Cross-list to which marketplace?")
                .setSingleChoiceItems(names, 0) { _, w -> pick = w }
                .setPositiveButton("Cross-list") { _, _ -> go(listOf(keys[pick])) }
        } else {
            // Only the first marketplace starts checked. Unchecking everything ends in the "Pick a
            // marketplace." message.
            val checked = BooleanArray(keys.size) { it == 0 }
            b.setTitle("Cross-list to which marketplaces?")
                .setMultiChoiceItems(names, checked) { _, i, on -> checked[i] = on }
                .setPositiveButton("Cross-list") { _, _ ->
                    go(keys.filterIndexed { i, _ -> checked[i] })
                }
        }
        b.show()
    }

    /**
     * Shows a single status message, replacing the last one and aligning it to the start.
     */
    fun say(t: String) { tvMsg.text = t; tvMsg.gravity = Gravity.START }
}
