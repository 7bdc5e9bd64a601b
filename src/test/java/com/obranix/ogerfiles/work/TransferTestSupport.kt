/*
 * Gives the transfer tests their device and network side. It supplies a faked, validated Wi-Fi
 * network and a reset of the process-wide WorkManager. It has a loop that turns the main looper
 * until work reaches a state, and a content provider that keeps media rows with their bytes in
 * files. HubLink is a loopback proxy in front of the hub. Tests call forgetWorkManager and
 * connectValidatedNetwork before queuing work, register DeviceMediaStore and set its dir before
 * any insert, and point the app at HubLink.baseUrl so each request is logged and can be failed by
 * fault.
 */
package com.obranix.ogerfiles.work

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * The device's network as WorkManager sees it: an active, connected Wi-Fi network that the system has
 * validated, so work with a CONNECTED constraint may run.
 */
fun connectValidatedNetwork(context: Context) {
    val manager = context.getSystemService(ConnectivityManager::class.java)!!
    // This sets the older NetworkInfo view of the network: connected Wi-Fi, available, in the
    // CONNECTED state.
    @Suppress("DEPRECATION")
    shadowOf(manager).setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI,
            0,
            true,
            NetworkInfo.State.CONNECTED,
        ),
    )
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    // The capabilities are attached to the network the manager reports as active, so both views
    // describe the same network.
    shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
}

/**
 * Robolectric keeps one process for all tests, while WorkManager keeps one instance per process:
 * cancels the last test's work and forgets that instance, so the next `WorkManager.getInstance`
 * starts a fresh one through this test's OgerFilesApplication (its Configuration.Provider).
 */
fun forgetWorkManager() {
    // The class is looked up by name because its instance fields are static fields not exposed to
    // callers.
    val impl = Class.forName("androidx.work.impl.WorkManagerImpl")
    // Work is cancelled first, while the old instance still exists, so queued work does not carry
    // over into the next test.
    if (WorkManager.isInitialized()) {
        WorkManager.getInstance(ApplicationProvider.getApplicationContext<Context>()).cancelAllWork()
    }
    // Setting both static fields to null makes the next getInstance build a new instance from the
    // application's configuration.
    for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
        impl.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
}

/**
 * Runs the main looper (WorkManager starts workers and posts delayed work there) until the work
 * [id] satisfies [until]. Each round moves the looper's clock on by [step] milliseconds; WorkManager
 * itself compares against the wall clock, so a retry's backoff also takes that long in real time.
 */
fun awaitWork(
    context: Context,
    id: UUID,
    step: Long = 0,
    timeoutSeconds: Long = 60,
    until: (WorkInfo) -> Boolean,
): WorkInfo {
    val workManager = WorkManager.getInstance(context)
    // The deadline is measured with nanoTime, so the timeout counts real time and not the looper's
    // advanced clock.
    val deadline = System.nanoTime() + timeoutSeconds * 1_000_000_000
    var info: WorkInfo? = null
    while (System.nanoTime() < deadline) {
        // With step 0 only messages already due are run. A positive step also fires messages
        // delayed by up to step milliseconds.
        if (step > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
        else shadowOf(Looper.getMainLooper()).idle()
        info = workManager.getWorkInfoById(id).get()
        // A null WorkInfo, as for an unknown id, just keeps the loop polling until the deadline.
        info?.let { if (until(it)) return it }
        // The pause lets WorkManager's background threads make progress between rounds.
        Thread.sleep(20)
    }
    // The last WorkInfo seen goes into the message, which shows the state where the work stopped.
    throw AssertionError("work $id did not get there: $info")
}

/** Waits until the work [id] has finished, and returns how it ended. */
fun awaitFinished(context: Context, id: UUID, step: Long = 0): WorkInfo =
    awaitWork(context, id, step) { it.state.isFinished }

/**
 * Stands for the device's media store (authority "media"): keeps inserted rows, and their bytes in
 * files under [dir], which the test owns. A row's streams are handed to the content resolver
 * (Robolectric's ParcelFileDescriptor can't be closed on this JDK). Answers query and type too, so
 * a row can also be a document the user picks.
 */
class DeviceMediaStore : ContentProvider() {
    /**
     * Must be set after setupContentProvider and before any insert. Each row's bytes live in a
     * file named after its id.
     */
    lateinit var dir: File
    /**
     * Rows are kept in insert order and keyed by id, so tests can take the single row that a
     * download created.
     */
    val rows = linkedMapOf<Long, ContentValues>()
    /**
     * Ids start at 1 and are never reused, even after a delete.
     */
    private var nextId = 1L

    override fun onCreate() = true

    fun bytes(id: Long): ByteArray = File(dir, "$id").readBytes()

    /** Puts a file in Downloads as if the user had it there; returns its Uri. */
    fun addDownload(name: String, mime: String, bytes: ByteArray): Uri {
        // Going through insert gives the file the same resolver streams that a download row gets.
        // The bytes are written afterwards, replacing the empty file.
        val uri = insert(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI,
            ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
            },
        )
        File(dir, "${ContentUris.parseId(uri)}").writeBytes(bytes)
        return uri
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // Each insert copies the given values, stamps them with _ID, and creates an empty file, so
        // a read before any write finds zero bytes.
        val id = nextId++
        rows[id] = ContentValues(values ?: ContentValues()).apply { put(MediaStore.MediaColumns._ID, id) }
        val file = File(dir, "$id").apply { writeBytes(ByteArray(0)) }
        val row = ContentUris.withAppendedId(uri, id)
        // The resolver hands out these streams for the row Uri. Each call opens the file again, so
        // every new output stream starts the file over from empty.
        shadowOf(context!!.contentResolver).registerOutputStreamSupplier(row) { FileOutputStream(file) }
        shadowOf(context!!.contentResolver).registerInputStreamSupplier(row) { FileInputStream(file) }
        return row
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        // An unknown id updates nothing and returns 0. Otherwise the new values are merged over
        // the stored ones.
        val row = rows[ContentUris.parseId(uri)] ?: return 0
        values?.let { row.putAll(it) }
        return 1
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val id = ContentUris.parseId(uri)
        // The file is deleted whether or not the row exists, but the returned count reflects only
        // the row.
        File(dir, "$id").delete()
        return if (rows.remove(id) != null) 1 else 0
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        val row = rows[ContentUris.parseId(uri)]
        // Without a projection, all of the row's keys are used. An unknown id with no projection
        // gives an empty cursor with no columns.
        val columns = projection ?: row?.keySet()?.toTypedArray() ?: emptyArray()
        return MatrixCursor(columns).apply {
            // A column the row lacks comes out as null.
            if (row != null) addRow(columns.map { row.get(it) })
        }
    }

    /**
     * A picked document's type comes from the stored MIME_TYPE, and an unknown id gives null.
     */
    override fun getType(uri: Uri): String? = rows[ContentUris.parseId(uri)]?.getAsString(MediaStore.MediaColumns.MIME_TYPE)
}

/**
 * The device's connection to the hub: a pass-through in front of the hub stand-in that logs each
 * exchange and, while [fault] says so, fails requests the way a broken link or a failing server does.
 */
class HubLink(private val hubUrl: String) : AutoCloseable {
    enum class Action {
        /** Forward to the hub and relay its answer. */
        Pass,

        /** Close the connection without forwarding: the request never reaches the hub. */
        Drop,

        /** Forward to the hub, then close the connection: the hub acts, the answer is lost. */
        LoseAnswer,

        /** Answer 503 without forwarding, as a server that is down. */
        Unavailable,
    }

    /**
     * status is 0 for Drop, 503 for Unavailable, and the hub's code otherwise. offset is the
     * parsed Upload-Offset header, or null.
     */
    data class Exchange(val method: String, val path: String, val offset: Long?, val status: Int, val action: Action)

    /**
     * A copy-on-write list is used because the server's pool threads append to it while the test
     * reads it.
     */
    val log = CopyOnWriteArrayList<Exchange>()

    /** Decides what becomes of each request; null passes everything. */
    @Volatile var fault: ((method: String, path: String) -> Action)? = null

    /**
     * The client speaks HTTP/1.1 and does not follow redirects, so a 3xx from the hub is relayed
     * as sent.
     */
    private val client = HttpClient.newBuilder()
        .version(HttpClient.Version.HTTP_1_1)
        .followRedirects(HttpClient.Redirect.NEVER)
        .build()
    /**
     * Cached daemon threads let requests be served concurrently without keeping the JVM alive.
     */
    private val pool: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "hub-link").apply { isDaemon = true } }
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = pool
        createContext("/") { exchange(it) }
        start()
    }

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    /** The Upload-Offset of each chunk PUT that reached the hub, in order. */
    fun chunkOffsets(): List<Long?> =
        log.filter { it.method == "PUT" && it.action != Action.Drop && it.action != Action.Unavailable }.map { it.offset }

    /** After the first request matching [after] has reached the hub, every later request is dropped. */
    fun cutAfter(after: (method: String, path: String) -> Boolean) {
        // seen turns true on the first matching request, which still passes; every later call is
        // dropped. With a PUT matcher, for example, the POST passes, the PUT at 0 passes, and the
        // next request is dropped.
        var seen = false
        fault = { method, path ->
            if (seen) {
                Action.Drop
            } else {
                seen = after(method, path)
                Action.Pass
            }
        }
    }

    fun heal() {
        // With the fault cleared, every later request passes.
        fault = null
    }

    private fun exchange(ex: HttpExchange) {
        val method = ex.requestMethod
        // The raw path is used, so percent-encoding is logged exactly as it was sent.
        val path = ex.requestURI.rawPath
        // A missing or non-numeric offset header is logged as null.
        val offset = ex.requestHeaders.getFirst("Upload-Offset")?.trim()?.toLongOrNull()
        // The body is read before the fault decides, so even a dropped request is read in full.
        val body = ex.requestBody.readBytes()
        val action = fault?.invoke(method, path) ?: Action.Pass
        try {
            when (action) {
                // Nothing is sent. Closing the exchange in finally, with no response headers, ends
                // the connection, and the client sees the link break.
                Action.Drop -> log += Exchange(method, path, offset, 0, action)
                Action.Unavailable -> {
                    log += Exchange(method, path, offset, 503, action)
                    ex.sendResponseHeaders(503, -1)
                }
                Action.Pass, Action.LoseAnswer -> {
                    // The request URI's path and query are appended to the hub's base URL.
                    val request = HttpRequest.newBuilder(URI.create(hubUrl + ex.requestURI.toString()))
                        .method(method, if (body.isEmpty()) HttpRequest.BodyPublishers.noBody() else HttpRequest.BodyPublishers.ofByteArray(body))
                    // Only these headers are copied to the hub. The client sets others, such as
                    // Host and Content-Length, itself.
                    for (name in listOf("Authorization", "Content-Type", "Upload-Offset", "Range", "Cookie", "Accept")) {
                        ex.requestHeaders.getFirst(name)?.let { request.header(name, it) }
                    }
                    val response = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray())
                    log += Exchange(method, path, offset, response.statusCode(), action)
                    // LoseAnswer stops here: the hub has acted, but the client gets nothing before
                    // the close below.
                    if (action == Action.Pass) {
                        // Framing headers are left out because sendResponseHeaders sets the length
                        // itself. Names starting with ":" are skipped as pseudo-headers.
                        response.headers().map().forEach { (name, values) ->
                            if (!name.equals("content-length", true) && !name.equals("transfer-encoding", true) &&
                                !name.equals("connection", true) && !name.startsWith(":")
                            ) {
                                values.forEach { ex.responseHeaders.add(name, it) }
                            }
                        }
                        val answer = response.body()
                        // A HEAD answer carries no body, so -1 is sent even when the hub's body
                        // would have a length.
                        val empty = answer.isEmpty() || method == "HEAD"
                        ex.sendResponseHeaders(response.statusCode(), if (empty) -1 else answer.size.toLong())
                        if (!empty) ex.responseBody.use { it.write(answer) }
                    }
                }
            }
        } finally {
            // The exchange is always closed, which ends Drop and LoseAnswer connections and also
            // closes it when forwarding throws.
            ex.close()
        }
    }

    override fun close() {
        // The listener stops at once, and then any request still being forwarded is interrupted.
        server.stop(0)
        pool.shutdownNow()
    }
}
