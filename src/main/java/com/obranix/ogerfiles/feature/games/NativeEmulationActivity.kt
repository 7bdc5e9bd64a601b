package com.obranix.ogerfiles.feature.games

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.hardware.input.InputManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.SystemClock
import android.view.Choreographer
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.work.WorkInfo
import androidx.work.WorkManager

import com.obranix.ogerfiles.OgerFilesApplication
import com.obranix.ogerfiles.R
import com.obranix.ogerfiles.core.emulation.CloudSaves
import com.obranix.ogerfiles.core.emulation.ControlSettings
import com.obranix.ogerfiles.core.emulation.EmulatorSystem
import com.obranix.ogerfiles.core.emulation.InstalledCores
import com.obranix.ogerfiles.core.emulation.NativeCore
import com.obranix.ogerfiles.core.emulation.NativePaths
import com.obranix.ogerfiles.core.emulation.NativePlan
import com.obranix.ogerfiles.core.emulation.PadSystem
import com.obranix.ogerfiles.core.emulation.RomCache
import com.obranix.ogerfiles.core.emulation.SaveBackups
import com.obranix.ogerfiles.core.emulation.SaveHash
import com.obranix.ogerfiles.core.emulation.SaveSync
import com.obranix.ogerfiles.core.emulation.SyncRecord
import com.obranix.ogerfiles.core.emulation.TouchWithController
import com.obranix.ogerfiles.core.emulation.cloudSaveId
import com.obranix.ogerfiles.core.emulation.writeStableSave
import com.obranix.ogerfiles.core.native_.NativeHost
import com.obranix.ogerfiles.core.work.SAVE_UPLOAD_ENQUEUED_GRACE_MILLIS
import com.obranix.ogerfiles.core.work.SaveUploadScheduler
import com.obranix.ogerfiles.core.work.saveUploadToast

import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.UUID

import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Plays a game on an installed libretro core: fetches the ROM (and BIOS), syncs the cloud save
 * before boot, runs the [EmulatorSession] under the touch overlay and physical controllers, and
 * keeps the save on pause and uploads it on stop.
 */
class NativeEmulationActivity : ComponentActivity() {
    private val container get() = (application as OgerFilesApplication).container
    private val cloudSaves by lazy { CloudSaves(container.okHttp, container.apiBaseUrl, container.json) }
    private val paths by lazy { NativePaths(filesDir) }
    private val inputManager by lazy { getSystemService(INPUT_SERVICE) as InputManager }
    private lateinit var plan: NativePlan
    private lateinit var root: InputFrame
    private lateinit var surface: GameSurfaceView
    private lateinit var aspectBox: AspectFitLayout
    private var session: EmulatorSession? = null

    /** The touch overlay, mounted once the game runs. */
    var touchControls: TouchControlsView? = null
        private set

    /** The control settings the preferences delivered last. */
    var latestControls = ControlSettings()

    val physicalPad = PhysicalPad()

    /** The cloud side of a save conflict still waiting for the player's choice. */
    private var conflict: CloudSaves.Remote? = null

    /** Whether the save file existed when the game booted. */
    private var hadSaveFile = false
    private var uploadWatch: Job? = null
    private var shownSaveToast: Pair<UUID, Int>? = null

    /** Paces the core and the turbo phase to the display. */
    private val frameCallback = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            session?.onDisplayFrame(frameTimeNanos)
            touchControls?.onEmulatedFrame(frameTimeNanos)
            Choreographer.getInstance().postFrameCallback(this)
        }
    }

    private val deviceListener = object : InputManager.InputDeviceListener {
        override fun onInputDeviceAdded(deviceId: Int) = applyTouchVisibility()

        override fun onInputDeviceRemoved(deviceId: Int) {
            physicalPad.forget(deviceId, session?.pad)
            applyTouchVisibility()
        }

        override fun onInputDeviceChanged(deviceId: Int) = applyTouchVisibility()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        plan = planOf(intent)
        title = intent.getStringExtra(EXTRA_TITLE)
        surface = GameSurfaceView(this)
        aspectBox = AspectFitLayout(this).apply { addView(surface) }
        root = InputFrame(this).apply {
            setBackgroundColor(Color.BLACK)
            isFocusableInTouchMode = true
            keyHandler = ::handleKey
            addView(aspectBox, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        setContentView(root)
        root.requestFocus()
        inputManager.registerInputDeviceListener(deviceListener, null)
        lifecycleScope.launch { collectControls(container.controlPreferences, this@NativeEmulationActivity) }
        lifecycleScope.launch { boot() }
    }

    /** Core check, downloads and save sync, then the session. */
    private suspend fun boot() {
        val corePath = InstalledCores.path(this, plan.core.id)
        if (corePath == null) {
            fail(getString(R.string.games_core_missing))
            return
        }
        val id = plan.gameId
        val romPath: String
        val synced: String
        try {
            romPath = withContext(Dispatchers.IO) {
                val rom = downloadLocalRom(paths, plan.romUrl)
                val biosUrl = plan.biosUrl
                val biosFile = plan.biosFileName
                if (biosUrl != null && biosFile != null) fetchCached(biosUrl, File(paths.systemDir(id), biosFile))
                rom
            }
            synced = withContext(Dispatchers.IO) { syncForToast(paths) }
        } catch (e: IOException) {
            fail(e.message ?: getString(R.string.games_load_failed))
            return
        }
        if (conflict != null) {
            val keepLocal = askConflict()
            withContext(Dispatchers.IO) { resolveConflictLater(paths, keepLocal) }
            toast(getString(if (keepLocal) R.string.games_kept_device else R.string.games_loaded_cloud))
        } else if (synced.isNotEmpty()) {
            toast(synced)
        }

        val saveFile = paths.saveFile(id)
        val stateFile = paths.autoState(id)
        val (sram, state) = withContext(Dispatchers.IO) {
            (if (saveFile.isFile) saveFile.readBytes() else null) to (if (stateFile.isFile) stateFile.readBytes() else null)
        }
        hadSaveFile = sram != null
        lateinit var started: EmulatorSession
        started = EmulatorSession(
            corePath = corePath,
            romPath = romPath,
            systemDir = paths.systemDir(id).path,
            saveDir = paths.gameDir(id).path,
            options = plan.coreOptions,
            initialSram = sram,
            initialState = state,
            onReady = { info -> runOnUiThread { onReady(started, info, state != null) } },
            onFrame = { surface.drawLatest() },
            onFailed = { message -> runOnUiThread { fail(message) } },
        )
        session = started
        started.start()
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) started.pause()
    }

    private fun onReady(started: EmulatorSession, info: NativeHost.AvInfo, hadState: Boolean) {
        if (isFinishing) return
        if (info.aspect > 0) aspectBox.setAspect(info.aspect, 1.0) else aspectBox.setAspect(info.baseWidth.toDouble(), info.baseHeight.toDouble())
        surface.setAspect(if (info.aspect > 0) info.aspect.toFloat() else info.baseWidth.toFloat() / info.baseHeight.coerceAtLeast(1))
        mountTouchControls(started)
        if (!started.hasBatterySave) toast(getString(if (hadState) R.string.games_resumed_state else R.string.games_no_battery))
    }

    private fun mountTouchControls(started: EmulatorSession) {
        val view = TouchControlsView(this, plan.system.wire, started.pad)
        view.onLayoutCommitted = { system, orientation, frames ->
            val next = latestControls.withLayout(system, orientation, frames)
            latestControls = next
            lifecycleScope.launch { saveMountedControls(container.controlPreferences, next) }
        }
        root.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        touchControls = view
        bindControls(view, latestControls)
        applyTouchVisibility()
    }

    /** Applies [settings] to the overlay; a pending layout edit from the settings screen starts here. */
    fun bindControls(view: TouchControlsView, settings: ControlSettings) {
        latestControls = settings
        view.applySettings(settings.resolved(PadSystem.fromWire(plan.system.wire)))
        if (settings.pendingEdit) {
            view.beginEdit()
            val cleared = settings.copy(pendingEdit = false)
            latestControls = cleared
            lifecycleScope.launch { saveBoundControls(container.controlPreferences, cleared) }
        }
    }

    /** Shows the overlay unless a controller is attached and the player chose to hide it then. */
    fun applyTouchVisibility() {
        val show = TouchWithController.showOnScreen(physicalPad.connected(), latestControls.showTouchWithController)
        touchControls?.visibility = if (show) View.VISIBLE else View.GONE
    }

    /** Fetches the ROM into the game's ROM directory, unpacking a zip; returns the path to boot. */
    fun downloadRom(paths: NativePaths, url: String): String {
        paths.prepare(plan.gameId)
        val dir = paths.romDir(plan.gameId)
        val rom = fetchCached(url, File(dir, plan.romFileName))
        if (!NativeHost.nativeIsZip(rom.path)) return rom.path
        val unpacked = File(dir, "unpacked")
        unpacked.deleteRecursively()
        unpacked.mkdirs()
        if (NativeHost.nativeExtractZip(rom.path, unpacked.path, MAX_ROM_BYTES) <= 0) {
            throw IOException(NativeHost.nativeLastError() ?: "Couldn't unpack the game.")
        }
        val largest = unpacked.walk().filter { it.isFile }.maxByOrNull { it.length() }
            ?: throw IOException("The game's archive is empty.")
        return largest.path
    }

    /** A failed download still plays from the copy fetched before, so offline play works. */
    private fun fetchCached(url: String, dest: File): File =
        try {
            RomCache(container.okHttp).fetch(url, dest)
        } catch (e: IOException) {
            if (dest.isFile) dest else throw e
        }

    /**
     * Brings the device save and the cloud save together before the core reads it; returns the
     * text to show, empty for none. A conflict is kept for [resolveConflict].
     */
    fun syncBeforeBoot(paths: NativePaths): String {
        val id = plan.gameId
        paths.prepare(id)
        // Only a web core with the same save layout shares the cloud save.
        val cloudId = cloudSaveId(id)
        if (!plan.sharesWebSave || cloudId == null) return ""
        val saveFile = paths.saveFile(id)
        val local = if (saveFile.isFile) saveFile.readBytes() else null
        val localSnapshot = local?.let { SaveSync.Snapshot(SaveHash.of(it), Instant.ofEpochMilli(saveFile.lastModified())) }
        val got = cloudSaves.getSav(cloudId)
        val server = when (got) {
            is CloudSaves.Get.Present -> SaveSync.Server.Present(SaveSync.Snapshot(SaveHash.of(got.remote.data), got.remote.modified))
            CloudSaves.Get.None -> SaveSync.Server.None
            CloudSaves.Get.Unreachable -> SaveSync.Server.Unreachable
        }
        val record = SyncRecord.read(paths.syncRecord(id))
        return when (val decision = SaveSync.launchDecision(localSnapshot, server, record.baseHash)) {
            SaveSync.LaunchDecision.UseServer -> {
                takeCloud(paths, (got as CloudSaves.Get.Present).remote, local)
                getString(if (local == null) R.string.games_save_loaded else R.string.games_save_loaded_newer)
            }
            is SaveSync.LaunchDecision.UseLocal -> if (decision.upload) "" else getString(R.string.games_save_offline_local)
            is SaveSync.LaunchDecision.Conflict -> {
                conflict = (got as CloudSaves.Get.Present).remote
                ""
            }
            SaveSync.LaunchDecision.InSync -> {
                writeRecord(paths, (got as CloudSaves.Get.Present).remote)
                ""
            }
            SaveSync.LaunchDecision.StartFresh -> ""
        }
    }

    /**
     * Settles the conflict [syncBeforeBoot] found: keeping the device save makes the cloud copy the
     * base it moved on from (so the next upload replaces it); otherwise the cloud save replaces it.
     * The losing side goes to the backups either way.
     */
    fun resolveConflict(paths: NativePaths, keepLocal: Boolean) {
        val remote = conflict ?: return
        conflict = null
        if (keepLocal) {
            SaveBackups.write(remote.data, "cloud", paths.backupDir(plan.gameId))
            writeRecord(paths, remote)
        } else {
            takeCloud(paths, remote, paths.saveFile(plan.gameId).readBytes())
        }
    }

    private fun takeCloud(paths: NativePaths, remote: CloudSaves.Remote, local: ByteArray?) {
        if (local != null) SaveBackups.write(local, "device", paths.backupDir(plan.gameId))
        writeStableSave(paths.saveFile(plan.gameId), remote.data)
        writeRecord(paths, remote)
    }

    private fun writeRecord(paths: NativePaths, remote: CloudSaves.Remote) {
        val record = SyncRecord(SaveHash.of(remote.data), remote.modified, Instant.now())
        writeStableSave(paths.syncRecord(plan.gameId), record.encode().encodeToByteArray())
    }

    private suspend fun askConflict(): Boolean = suspendCoroutine { cont ->
        AlertDialog.Builder(this)
            .setTitle(R.string.games_conflict_title)
            .setMessage(R.string.games_conflict_body)
            .setCancelable(false)
            .setPositiveButton(R.string.games_conflict_device, AskConflictYesListener(cont))
            .setNegativeButton(R.string.games_conflict_cloud, AskConflictNoListener(cont))
            .show()
    }

    /** Shows the toast for the save upload [workId], once per message. */
    fun publishSaveToast(infos: List<WorkInfo>, workId: UUID, elapsed: Long) {
        val text = saveUploadToast(infos, workId, networkValidated(), elapsed) ?: return
        if (shownSaveToast == workId to text) return
        shownSaveToast = workId to text
        toast(getString(text))
    }

    private fun networkValidated(): Boolean {
        val connectivity = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /** Writes a captured save to the device; with [upload], also queues its upload. */
    private fun keepSave(bytes: ByteArray?, upload: Boolean) {
        val started = session ?: return
        if (bytes == null) return
        val id = plan.gameId
        // A core without battery save gives a savestate, which stays on the device.
        if (!started.hasBatterySave) {
            writeStableSave(paths.autoState(id), bytes)
            return
        }
        writeStableSave(paths.saveFile(id), bytes)
        if (!upload || !plan.sharesWebSave) return
        val workId = SaveUploadScheduler.enqueue(this, plan.system.wire, id, paths.saveFile(id), paths.syncRecord(id), hadSaveFile)
        watchUpload(workId)
    }

    private fun watchUpload(workId: UUID) {
        val watchedAt = SystemClock.elapsedRealtime()
        uploadWatch?.cancel()
        uploadWatch = lifecycleScope.launch {
            WorkManager.getInstance(this@NativeEmulationActivity)
                .getWorkInfosForUniqueWorkFlow(SaveUploadScheduler.uniqueName(plan.system.wire, plan.gameId))
                .collectLatest { infos ->
                    // Only a still-enqueued upload waits out the grace period before it is told.
                    val enqueued = infos.any { it.id == workId && it.state == WorkInfo.State.ENQUEUED }
                    val remaining = if (enqueued) SAVE_UPLOAD_ENQUEUED_GRACE_MILLIS - (SystemClock.elapsedRealtime() - watchedAt) else 0L
                    watchSaveUploadToast(infos, workId, remaining, watchedAt)
                }
        }
    }

    private fun handleKey(event: KeyEvent): Boolean {
        val started = session ?: return false
        return physicalPad.onKey(event, started.pad)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean = handleKey(event) || super.onKeyDown(keyCode, event)

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean = handleKey(event) || super.onKeyUp(keyCode, event)

    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        val started = session ?: return super.onGenericMotionEvent(event)
        return physicalPad.onMotion(event, started.pad) || super.onGenericMotionEvent(event)
    }

    override fun onResume() {
        super.onResume()
        surface.onResume()
        session?.resume()
        Choreographer.getInstance().postFrameCallback(frameCallback)
    }

    override fun onPause() {
        Choreographer.getInstance().removeFrameCallback(frameCallback)
        session?.let { started ->
            started.pause()
            physicalPad.clear()
            keepSave(started.captureSave(), upload = false)
        }
        surface.onPause()
        super.onPause()
    }

    override fun onStop() {
        session?.let { keepSave(it.captureSave(), upload = true) }
        super.onStop()
    }

    override fun onDestroy() {
        inputManager.unregisterInputDeviceListener(deviceListener)
        session?.let { keepSave(it.stop(), upload = false) }
        session = null
        super.onDestroy()
    }

    private fun toast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    /** Shows [message] and leaves; a failed session has ended its loop, so nothing is captured. */
    private fun fail(message: String) {
        session = null
        toast(message)
        finish()
    }

    companion object {
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_GAME_ID = "game_id"

        /** Read by [ControlsCollector] as the pad system. */
        private const val EXTRA_SYSTEM = "system"
        private const val EXTRA_CORE = "core"
        private const val EXTRA_ROM_URL = "rom_url"
        private const val EXTRA_ROM_FILE = "rom_file"
        private const val EXTRA_BIOS_URL = "bios_url"
        private const val EXTRA_BIOS_FILE = "bios_file"
        private const val EXTRA_CORE_OPTIONS = "core_options"
        private const val EXTRA_SHARES_WEB_SAVE = "shares_web_save"

        /** Largest unpacked ROM accepted from a zip. */
        private const val MAX_ROM_BYTES = 1L shl 30

        /** Starts native play of [game] by [plan] (from [com.obranix.ogerfiles.core.emulation.NativeSupport.decide]). */
        fun playIntent(context: Context, game: Game, plan: NativePlan): Intent =
            Intent(context, NativeEmulationActivity::class.java)
                .putExtra(EXTRA_TITLE, game.title)
                .putExtra(EXTRA_GAME_ID, plan.gameId)
                .putExtra(EXTRA_SYSTEM, plan.system.wire)
                .putExtra(EXTRA_CORE, plan.core.id)
                .putExtra(EXTRA_ROM_URL, plan.romUrl)
                .putExtra(EXTRA_ROM_FILE, plan.romFileName)
                .putExtra(EXTRA_BIOS_URL, plan.biosUrl)
                .putExtra(EXTRA_BIOS_FILE, plan.biosFileName)
                .putExtra(EXTRA_CORE_OPTIONS, Bundle().apply { plan.coreOptions.forEach { (key, value) -> putString(key, value) } })
                .putExtra(EXTRA_SHARES_WEB_SAVE, plan.sharesWebSave)

        private fun planOf(intent: Intent): NativePlan {
            val options = intent.getBundleExtra(EXTRA_CORE_OPTIONS) ?: Bundle()
            val system = checkNotNull(EmulatorSystem.fromWire(intent.getStringExtra(EXTRA_SYSTEM)))
            val coreId = intent.getStringExtra(EXTRA_CORE)
            return NativePlan(
                gameId = intent.getStringExtra(EXTRA_GAME_ID).orEmpty(),
                system = system,
                core = NativeCore.all.first { it.id == coreId },
                romUrl = intent.getStringExtra(EXTRA_ROM_URL).orEmpty(),
                romFileName = intent.getStringExtra(EXTRA_ROM_FILE).orEmpty(),
                biosUrl = intent.getStringExtra(EXTRA_BIOS_URL),
                biosFileName = intent.getStringExtra(EXTRA_BIOS_FILE),
                coreOptions = options.keySet().associateWith { options.getString(it).orEmpty() },
                sharesWebSave = intent.getBooleanExtra(EXTRA_SHARES_WEB_SAVE, false),
            )
        }
    }
}
