/*
 * Hosts the Flutter UI and answers three method channels from Dart: security checks (debugger,
 * clone, root, signing certificate), a general picker channel for files, clipboard images, gallery
 * listing, notifications, sharing, downloads, tones, PiP and media processing, and a
 * screen-capture channel that drives GameLiveService. Requests that open another screen (document
 * picker, screen-capture consent) store their MethodChannel.Result in a field and finish in
 * onActivityResult, so only one of each can be pending. Slow media work runs on plain threads or
 * the single-thread bgExec. Segment merging remuxes samples with MediaExtractor and MediaMuxer.
 * Song mixing decodes audio to 16-bit PCM, mixes it, re-encodes it as AAC and muxes it with the
 * copied video. Deep links and notification routes are captured from intents into one-shot fields
 * that Dart drains with consume calls, while PiP and phone-call changes are pushed back to Dart on
 * the picker channel.
 */
package com.cymefen.alisocial

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PictureInPictureParams
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.media.MediaPlayer
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

class MainActivity : FlutterActivity() {

    // Host->Dart callbacks (onPipChanged, onCallStateChanged) bhi isi channel se jaate hain.
    private var pickerChannel: MethodChannel? = null
    /**
     * Capture size and density. startGameLive clamps and writes these values, and onActivityResult
     * reads them after consent when it calls GameLiveService.start. Until then the defaults of
     * 720x1280 at 320 dpi apply.
     */
    private var gameLiveWidth = 720
    private var gameLiveHeight = 1280
    private var gameLiveDpi = 320
    /**
     * These two request codes are how onActivityResult tells a document-picker answer apart from a
     * screen-capture consent answer.
     */
    private val REQ_PICK_FILE = 9101
    private val REQ_MEDIA_PROJECTION = 9201
    // verifySignature() isi se compare karta hai (uppercase hex, colons ke bina).
    private val expectedCertSha256 = "66BFB04F5DAE74E50C85DDDE36DF1AC231FD6A484F37D4DA6084571E0DA32111"

    // ---- Deep link capture (cold start + onNewIntent) ----
    // Dart 'facechat/picker'.consumeDeepLink() se ek baar nikalta hai.
    private var pendingDeepLink: String? = null

    // ---- Background work: merge/mix media work UI thread se bahar ----
    private val bgExec = java.util.concurrent.Executors.newSingleThreadExecutor()

    // ---- Notification tap route (onNewIntent se) ----
    // Dart 'facechat/picker'.consumePendingRoute() se ek baar nikalta hai.
    private var pendingNotifRoute: String? = null

    // Natural (numeric-aware) sort: "seg1,seg10,seg2" -> 1,2,10.
    // Digit-groups numbers ki tarah compare hote hain (leading zeros ignore), baaki runs lexical.
    private val naturalOrderComparator = Comparator<String> { a, b ->
        val re = Regex("""(\d+)|(\D+)""")
        // Splits each name into alternating digit and non-digit runs. For example, "seg10.mp4"
        // becomes ["seg", "10", ".mp4"] and "seg2.mp4" becomes ["seg", "2", ".mp4"], so the runs
        // at index 1 are compared as numbers.
        val ta = re.findAll(a).map { it.value }.toList()
        val tb = re.findAll(b).map { it.value }.toList()
        var c = 0
        var i = 0
        // Walks the paired runs only while they are equal, and stops at the first run that decides
        // the order.
        while (i < ta.size && i < tb.size && c == 0) {
            val x = ta[i]
            val y = tb[i]
            // For two digit runs, the one with more significant digits is larger: "007" vs "10"
            // trims to lengths 1 and 2, so 007 comes first. If the lengths tie, the raw strings
            // decide, so "02" sorts before "2" and "10" before "11".
            c = if (x.all { it.isDigit() } && y.all { it.isDigit() }) {
                val xn = x.trimStart('0').length
                val yn = y.trimStart('0').length
                xn.compareTo(yn).let { if (it != 0) it else x.compareTo(y) }
            } else {
                // A digit run against a non-digit run, or two non-digit runs, fall back to plain
                // String.compareTo, so character codes and letter case decide.
                x.compareTo(y)
            }
            i++
        }
        // If every shared run is equal, the name with fewer runs comes first; for example "seg"
        // sorts before "seg1".
        if (c != 0) c else ta.size.compareTo(tb.size)
    }

    // ---- Runtime-permission request codes ----------------------------------------
    private val REQ_PERM_NOTIFICATIONS = 9301
    /**
     * These codes are only passed to requestPermissions so the system dialog appears. The calling
     * methods never wait for the user's answer.
     */
    private val REQ_PERM_PHONE_STATE = 9302
    // Gallery screen (facechat/picker galleryMedia) ke liye:
    private val REQ_PERM_GALLERY = 9207

    /**
     * Runs when the engine is attached. It records a deep link from the launching intent, then
     * registers the security, picker and screen-capture channel handlers on the engine's binary
     * messenger.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        val messenger = flutterEngine.dartExecutor.binaryMessenger

        // Cold start deep link capture.
        try {
            // Reads the intent that launched the activity. Only data strings starting with the
            // app's deep-link scheme are kept, and Dart collects them later through
            // consumeDeepLink.
            val d = intent?.dataString
            if (!d.isNullOrEmpty() && d.startsWith("facechat://")) pendingDeepLink = d
        } catch (_: Exception) {}

        // ============================================================
        // SECURITY CHECKS - "facechat/security"
        // ============================================================
        MethodChannel(messenger, "facechat/security")
            .setMethodCallHandler { call, result ->
                try {
                    // Each check runs synchronously inside the handler and answers with a boolean.
                    // Any exception is sent to Dart as a SEC_FAIL error carrying the exception
                    // message.
                    when (call.method) {
                        "isDebuggerConnected" -> {
                            result.success(android.os.Debug.isDebuggerConnected())
                        }
                        "isCloned" -> {
                            result.success(isCloned())
                        }
                        "isRooted" -> {
                            result.success(isRooted())
                        }
                        "verifySignature" -> {
                            result.success(verifySignature())
                        }
                        else -> result.notImplemented()
                    }
                } catch (e: Exception) {
                    result.error("SEC_FAIL", e.message, null)
                }
            }

        // ============================================================
        // PICKERS + PIP - "facechat/picker"
        // ============================================================
        val picker = MethodChannel(messenger, "facechat/picker")
        // Kept so that onPictureInPictureModeChanged and the call-state listener can push events
        // to Dart. Both do nothing while this is still null.
        pickerChannel = picker
        // Every branch hands the Result to a method that must answer it exactly once, either right
        // away or later from a background thread or onActivityResult.
        picker.setMethodCallHandler { call, result ->
            when (call.method) {
                "pickFile" -> pickFile(call, result)
                "copyToCache" -> copyToCache(call, result)
                "pasteImageFromClipboard" -> pasteImageFromClipboard(result)
                "enterPip" -> enterPip(call, result)
                "isInPip" -> isInPip(call, result)
                "showNotification" -> showNotification(call, result)
                "saveToGallery" -> saveToGallery(call, result)
                "mergeSegments" -> mergeSegments(call, result)
                "shareText" -> shareText(call, result)
                "videoThumbnail" -> videoThumbnail(call, result)
                "filesSubdir" -> filesSubdir(call, result)
                "downloadFile" -> downloadFile(call, result)
                "playTone" -> playTone(call, result)
                "initCallListener" -> initCallListener(call, result)
                "openUrl" -> openUrl(call, result)
                "galleryMedia" -> galleryMedia(call, result)
                "consumeDeepLink" -> consumeDeepLink(call, result)
                "mixAudioSegment" -> mixAudioSegment(call, result)
                "consumePendingRoute" -> consumePendingRoute(call, result)
                else -> result.notImplemented()
            }
        }

        // ============================================================
        // GAME LIVE (SCREEN RECORDING) - "facechat/gamelive"
        // ============================================================
        val gameLive = MethodChannel(messenger, "facechat/gamelive")
        // Screen-capture control. Starting goes through the consent flow, while stop, poll and
        // audio settings call GameLiveService directly.
        gameLive.setMethodCallHandler { call, result ->
            when (call.method) {
                "startGameLive" -> startGameLive(call, result)
                "stopGameLive" -> {
                    try {
                        // Returns the list GameLiveService collects on stop. Any exception becomes
                        // an empty list, so Dart sees the same reply for a failure and for no
                        // segments.
                        result.success(GameLiveService.stopAndCollect())
                    } catch (e: Exception) {
                        result.success(emptyList<String>())
                    }
                }
                "pollGameSegments" -> {
                    try {
                        // Like stop, a failed poll answers with an empty list rather than an
                        // error.
                        result.success(GameLiveService.pollNewSegments())
                    } catch (e: Exception) {
                        result.success(emptyList<String>())
                    }
                }
                "setGameAudio" -> {
                    // A missing micOn or internalOn argument counts as true, so only an explicit
                    // false switches that source off.
                    val mic = call.argument<Boolean>("micOn") ?: true
                    val internal = call.argument<Boolean>("internalOn") ?: true
                    GameLiveService.setAudio(mic, internal)
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }
    }

    // ----------------------------------------------------------------
    // SECURITY: APK Signature verification
    // ----------------------------------------------------------------
    @Suppress("DEPRECATION")
    private fun verifySignature(): Boolean {
        // Returns true as soon as one signer certificate of this package has an SHA-256
        // fingerprint equal to expectedCertSha256. It returns false when there are no signers,
        // none match, or every one fails to parse.
        val pm = packageManager
        val pkg = packageName
        // From API 28 the signers come from signingInfo.apkContentsSigners, which needs
        // GET_SIGNING_CERTIFICATES. Older releases use the deprecated GET_SIGNATURES flag and the
        // signatures array.
        val pi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES)
        } else {
            pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES)
        }

        val signers: Array<android.content.pm.Signature>? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pi.signingInfo?.apkContentsSigners
            } else {
                pi.signatures
            }

        if (signers == null) return false

        // One MessageDigest serves all signers, because digest(bytes) hashes and then resets it,
        // so each certificate starts from a clean state.
        val digest = java.security.MessageDigest.getInstance("SHA-256")
        for (sig in signers) {
            try {
                val cf = java.security.cert.CertificateFactory.getInstance("X509")
                // The signature bytes are parsed as an X.509 certificate, and the fingerprint is
                // taken over that certificate's DER encoding.
                val cert = cf.generateCertificate(sig.toByteArray().inputStream())
                val hashBytes = digest.digest(cert.encoded)
                // "%02X" gives two uppercase hex digits per byte with no separators, so the
                // 32-byte hash becomes a 64-character string in the same format as the constant.
                val hexStr = hashBytes.joinToString("") { "%02X".format(it) }
                // Match ho => authentic APK
                if (hexStr == expectedCertSha256) return true
            } catch (e: Exception) {
                // skip bad sig
            }
        }
        // Reached when no signer matched, including when every signer threw while parsing.
        return false
    }

    // ----------------------------------------------------------------
    // SECURITY: Root detection
    // ----------------------------------------------------------------
    private fun isRooted(): Boolean {
        // Any one of these su locations existing counts as rooted. An exception on one path is
        // ignored, and the loop moves on to the next path.
        val rootPaths = arrayOf(
            "/system/bin/su",
            "/system/xbin/su",
            "/sbin/su",
            "/system/sd/xbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su"
        )
        for (p in rootPaths) {
            try {
                if (File(p).exists()) return true
            } catch (_: Exception) {}
        }
        return try {
            // Fallback check: runs "which su" and treats any non-blank output as an su binary on
            // the search path. If the command cannot run, the exception yields false.
            val process = Runtime.getRuntime().exec(arrayOf("which", "su"))
            val line = process.inputStream.bufferedReader().readText()
            process.waitFor()
            line.isNotBlank()
        } catch (_: Exception) {
            false
        }
    }

    // ----------------------------------------------------------------
    // SECURITY: Clone / Work Profile detection
    // ----------------------------------------------------------------
    private fun isCloned(): Boolean {
        // 1) Data dir me clone-ke signal
        try {
            // Lowercases the app's data directory and returns true if it contains any of the
            // listed words anywhere. A null dataDir becomes an empty string, which matches
            // nothing.
            val dir = (applicationInfo.dataDir ?: "").lowercase()
            if (listOf("parallel", "dual", "clone", "secondspace", "multiapp")
                    .any { dir.contains(it) }) return true
        } catch (_: Exception) {}
        // 2) Non-primary Android user (UID mapping) => multi-user/work account
        return try {
            // Android UIDs carry the user id as uid / 100000. An app uid of 10123 gives user 0
            // (the primary user), while 1010123 gives user 10, so any secondary or work-profile
            // user reports true.
            val userId = android.os.Process.myUid() / 100000
            userId != 0
        } catch (_: Exception) {
            false
        }
    }

    // ----------------------------------------------------------------
    // Pending async resolvers for picker / consent dialogs
    // ----------------------------------------------------------------
    private var pendingPickerResult: MethodChannel.Result? = null
    /**
     * This field and pendingPickerResult each hold one Dart reply until onActivityResult answers
     * it. A non-null value makes a second request of the same kind fail with a BUSY error.
     */
    private var pendingGameLiveResult: MethodChannel.Result? = null
    private fun pickFile(call: MethodCall, result: MethodChannel.Result) {
        if (pendingPickerResult != null) {
            result.error("PICK_BUSY", "Ek picker pehle se khula hai", null)
            return
        }
        try {
            val mimes = call.argument<List<String>>("mimeTypes") ?: listOf("*/*")
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                if (mimes.size == 1) {
                    type = mimes[0]
                } else {
                    type = "*/*"
                    putExtra(Intent.EXTRA_MIME_TYPES, mimes.toTypedArray())
                }
                // The persistable-grant flag is what later allows takePersistableUriPermission to
                // keep read access to the returned URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            }
            // Stored before launching so onActivityResult can find it. If startActivityForResult
            // throws, the catch clears it so the next call is not refused as busy.
            pendingPickerResult = result
            startActivityForResult(intent, REQ_PICK_FILE)
        } catch (e: Exception) {
            pendingPickerResult = null
            result.error("PICK_FAIL", e.message, null)
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The two request codes are checked by separate if blocks. Any other code only reaches the
        // Flutter superclass call above.
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQ_PICK_FILE) {
            // The field is cleared before replying so a new pick can start. If no pick was
            // pending, res is null and nothing is sent.
            val res = pendingPickerResult
            pendingPickerResult = null
            val uri = data?.data
            if (resultCode == RESULT_OK && uri != null) {
                try {
                    // Tries to keep read access across restarts. If the provider granted no
                    // persistable permission this throws; that is ignored, and the URI is still
                    // returned.
                    contentResolver.takePersistableUriPermission(
                        uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                } catch (_: Exception) {}
                res?.success(uri.toString())
            } else {
                // Cancel, or a result without a URI, answers with null rather than an error.
                res?.success(null)
            }
        }

        if (requestCode == REQ_MEDIA_PROJECTION) {
            val res = pendingGameLiveResult
            pendingGameLiveResult = null
            if (resultCode == RESULT_OK && data != null) {
                try {
                    val mpm = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
                    // Turns the consent result code and data intent into a MediaProjection, which
                    // is handed to GameLiveService before the service starts.
                    val projection = mpm.getMediaProjection(resultCode, data)
                    GameLiveService.setMediaProjection(projection)
                    // Starts capture with the width, height and dpi that startGameLive saved
                    // before showing the consent dialog.
                    val started = GameLiveService.start(this, gameLiveWidth, gameLiveHeight, gameLiveDpi)
                    // Dart receives a status string, never an error: "ok", "unsupported:" with a
                    // reason, or "denied" when consent was refused.
                    res?.success(if (started) "ok" else "unsupported:service-start-failed")
                } catch (e: Exception) {
                    // On any exception the projection given to GameLiveService is cleared again,
                    // and the reply carries the exception message after "unsupported:".
                    GameLiveService.setMediaProjection(null)
                    res?.success("unsupported:" + e.message)
                }
            } else {
                // User ne "Start now" nahi dabaya.
                res?.success("denied")
            }
        }
    }

    // ----------------------------------------------------------------
    // IMAGE CLIPBOARD PASTE — clipboard me image content URI ho to usay cache
    // file me copy karke path return karo; image na ho / fail ho => null.
    private fun pasteImageFromClipboard(result: MethodChannel.Result) {
        try {
            // Reads the primary clip. A missing or empty clip answers null, and so does a clip
            // with no URI items, such as a text-only one.
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val clip = cm.primaryClip
            if (clip == null || clip.itemCount == 0) {
                result.success(null)
                return
            }
            var uri: Uri? = null
            // Only the first item that carries a URI is used; any later items are ignored.
            for (i in 0 until clip.itemCount) {
                val u = clip.getItemAt(i).uri
                if (u != null) {
                    uri = u
                    break
                }
            }
            if (uri == null) {
                result.success(null)
                return
            }

            val desc: ClipDescription? = clip.description
            // The extension comes from the whole clip's description, not the chosen item: png,
            // webp and gif are recognised, and every other MIME type, image or not, gets jpg.
            val ext = when {
                desc?.hasMimeType("image/png") == true -> "png"
                desc?.hasMimeType("image/webp") == true -> "webp"
                desc?.hasMimeType("image/gif") == true -> "gif"
                else -> "jpg"
            }
            // Reads through the content resolver. A null stream, or a SecurityException when the
            // app cannot read the URI (caught below), both end in a null reply.
            val stream = contentResolver.openInputStream(uri)
            if (stream == null) {
                result.success(null)
                return
            }
            // The cache file is named with the current milliseconds and the chosen extension.
            val out = File(cacheDir, "clipboard_${System.currentTimeMillis()}.$ext")
            stream.use { input ->
                java.io.FileOutputStream(out).use { output -> input.copyTo(output) }
            }
            // A copy of zero bytes is treated as no image: the file is deleted and Dart gets null.
            if (out.length() == 0L) {
                out.delete() // empty/unreadable clip => "no image"
                result.success(null)
            } else {
                result.success(out.absolutePath)
            }
        } catch (_: Exception) {
            result.success(null)
        }
    }

    // ----------------------------------------------------------------
    // DEVICE GALLERY — photos/videos ki list: sirf metadata + chhota cached thumbnail.
    private fun galleryMedia(call: MethodCall, result: MethodChannel.Result) {
        // Returns at most limit items (default 120), newest first, each with its content URI,
        // type, name, duration and an optional cached thumbnail path.
        val limit = call.argument<Int>("limit") ?: 120
        val needed = mutableListOf<String>()
        try {
            // API 33 and later split media access into separate image and video permissions. Older
            // releases need READ_EXTERNAL_STORAGE, and any permission not yet granted is
            // collected.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (checkSelfPermission(android.Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) needed.add(android.Manifest.permission.READ_MEDIA_IMAGES)
                if (checkSelfPermission(android.Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) needed.add(android.Manifest.permission.READ_MEDIA_VIDEO)
            } else {
                if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) needed.add(android.Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        } catch (_: Exception) {}
        // Missing permissions trigger the system dialog, and this call is answered immediately
        // with a permission_denied error; Dart must call again after the user has chosen.
        if (needed.isNotEmpty()) {
            // Permission maango aur abhi ke call ko "permission_denied" lautao (block nahi).
            try { requestPermissions(needed.toTypedArray(), REQ_PERM_GALLERY) } catch (_: Exception) {}
            result.error("permission_denied", "Gallery permission needed", null)
            return
        }
        // The query and the thumbnail writing run on a new thread. The list is handed back on the
        // main thread through runOnUiThread.
        Thread {
            val out = ArrayList<HashMap<String, Any?>>()
            try {
                // Queries the shared Files collection so images and videos come back in one
                // date-sorted cursor. The selection below keeps only those two media types.
                val uri = MediaStore.Files.getContentUri("external")
                val proj = arrayOf(
                    MediaStore.Files.FileColumns._ID,
                    MediaStore.Files.FileColumns.MEDIA_TYPE,
                    MediaStore.Files.FileColumns.DISPLAY_NAME,
                    MediaStore.Video.VideoColumns.DURATION
                )
                // Images + videos only.
                val sel = "${MediaStore.Files.FileColumns.MEDIA_TYPE} IN (?, ?)"
                // The MEDIA_TYPE constants are passed as strings because selection arguments bind
                // as text for the two ? placeholders.
                val args = arrayOf(
                    MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString(),
                    MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString()
                )
                // Sorted by DATE_ADDED descending. A null cursor skips the block, and the reply is
                // an empty list.
                contentResolver.query(
                    uri, proj, sel, args,
                    "${MediaStore.Files.FileColumns.DATE_ADDED} DESC"
                )?.use { cur ->
                    val idCol = cur.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
                    val typeCol = cur.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE)
                    // Name and duration use getColumnIndex, which returns -1 when absent; the map
                    // then falls back to "" and 0. The id and type columns must exist, or the
                    // query fails as a whole.
                    val nameCol = cur.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME)
                    val durCol = cur.getColumnIndex(MediaStore.Video.VideoColumns.DURATION)
                    val thumbDir = File(cacheDir, "gallery_thumbs")
                    if (!thumbDir.exists()) thumbDir.mkdirs()
                    var count = 0
                    // Stops when the cursor runs out or limit entries have been added.
                    while (cur.moveToNext() && count < limit) {
                        val id = cur.getLong(idCol)
                        val isVideo = cur.getInt(typeCol) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                        // Builds the content URI from the matching video or image collection plus
                        // the row id, so Dart gets a URI it can open directly.
                        val contentUri = android.content.ContentUris.withAppendedId(
                            if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                            else MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            id
                        )
                        // Small cached thumbnail (never the full file). loadThumbnail is
                        // API 29+; below that thumb null rehta hai.
                        var thumbPath: String? = null
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                // Thumbnails are cached as t_<id>.jpg, a 240x240 request
                                // compressed to JPEG at quality 70. An existing file for the id is
                                // reused without regenerating it.
                                val tf = File(thumbDir, "t_$id.jpg")
                                if (!tf.exists()) {
                                    val bmp = contentResolver.loadThumbnail(
                                        contentUri, android.util.Size(240, 240), null
                                    )
                                    tf.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 70, it) }
                                }
                                if (tf.exists()) thumbPath = tf.absolutePath
                            }
                        } catch (_: Exception) {}

                        // Per-item map. The duration is the MediaStore DURATION value for videos
                        // and 0 for images, and thumb is null when no thumbnail file exists.
                        out.add(hashMapOf(
                            "uri" to contentUri.toString(),
                            "type" to if (isVideo) "video" else "image",
                            "name" to (if (nameCol >= 0) (cur.getString(nameCol) ?: "") else ""),
                            "duration" to (if (isVideo && durCol >= 0) cur.getLong(durCol) else 0L),
                            "thumb" to thumbPath
                        ))
                        count++
                    }
                }
            } catch (_: Exception) {}
            // An exception partway through still returns whatever items were added before it.
            runOnUiThread { result.success(out) }
        }.start()
    }

    // ---- PICKER FILES => APP CACHE -----------------------------------------------
    // content:// uri ki file private cache me copy karo; result: cached path (ya null).
    // "/" se shuru hone wala path ho to sirf existence check karke wahi path.
    private fun copyToCache(call: MethodCall, result: MethodChannel.Result) {
        // Copies a picked content URI into the app's cache and answers with the cached file path.
        // An empty or missing uri answers null.
        val uriStr = call.argument<String>("uri")
        if (uriStr.isNullOrEmpty()) { result.success(null); return }
        try {
            if (uriStr.startsWith("/")) {
                // Already a real path; just existence-check it.
                val f = File(uriStr)
                result.success(if (f.exists()) uriStr else null)
                return
            }
            val uri = Uri.parse(uriStr)
            // Sanitize + bound filename.
            var name = "picked_" + System.currentTimeMillis()
            try {
                // Asks the provider for OpenableColumns.DISPLAY_NAME. If the lookup fails or
                // returns null, the timestamp-based name stays.
                contentResolver.query(uri, null, null, null, null)?.use { c ->
                    val idx = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                    if (idx >= 0 && c.moveToFirst()) name = c.getString(idx) ?: name
                }
            } catch (_: Exception) {}
            // Every character outside letters, digits, dot, underscore and hyphen becomes "_", and
            // only the last 120 characters are kept so the extension survives. For example, "my
            // photo (1).jpg" becomes "my_photo__1_.jpg".
            val safe = name.replace(Regex("[^A-Za-z0-9._-]"), "_").takeLast(120)
            // A millisecond timestamp prefix keeps repeated picks of the same name as separate
            // files.
            val dest = File(cacheDir, "picker_${System.currentTimeMillis()}_$safe")
            // A null input stream from the resolver answers null; otherwise the whole stream is
            // copied before the path is returned.
            contentResolver.openInputStream(uri)?.use { input ->
                java.io.FileOutputStream(dest).use { out -> input.copyTo(out) }
            } ?: run { result.success(null); return }
            result.success(dest.absolutePath)
        } catch (e: Exception) {
            // Read or write exceptions are reported as COPY_FAIL with the exception message.
            result.error("COPY_FAIL", e.message, null)
        }
    }

    // ---- CHAT FILE DOWNLOAD — system DownloadManager hand-off ----
    // DownloadManager public Downloads me file khud likhta hai + system notification deta hai.
    private fun downloadFile(call: MethodCall, result: MethodChannel.Result) {
        // Queues a download with the system DownloadManager into the public Downloads directory,
        // under the given file name or a fixed default.
        val url = call.argument<String>("url")
        val name = call.argument<String>("fileName") ?: "facechat_download"
        if (url.isNullOrEmpty()) { result.success(null); return }
        try {
            val req = android.app.DownloadManager.Request(Uri.parse(url))
            req.setTitle(name)
            req.setDescription("FaceChat download")
            req.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // The file name is used as given, as the last path part under Downloads.
            req.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS, name
            )
            req.setAllowedOverMetered(true)
            req.setAllowedOverRoaming(true)
            val dm = getSystemService(DOWNLOAD_SERVICE) as android.app.DownloadManager
            // enqueue only queues the job and its returned id is discarded, so "ok" means
            // accepted, not finished.
            dm.enqueue(req)
            result.success("ok")
        } catch (e: Exception) {
            result.error("DL_FAIL", e.message, null)
        }
    }

    // ---- TONE PLAYBACK -----------------------------------------------------------
    // Assets ki tones/<file>.wav ek baar MediaPlayer se bajao. File na mile => false
    // (error nahi).
    private fun playTone(call: MethodCall, result: MethodChannel.Result) {
        // Ringer normal na ho (silent/vibrate) => tone nahi bajti. Ringer check
        // best-effort hai (exception => play anyway, never crash).
        try {
            val am = getSystemService(AUDIO_SERVICE) as android.media.AudioManager
            if (am.ringerMode != android.media.AudioManager.RINGER_MODE_NORMAL) {
                result.success(false); return
            }
        } catch (_: Exception) {}
        // The tone argument is trimmed; a missing or blank value answers false.
        val raw = call.argument<String>("tone")?.trim() ?: ""
        if (raw.isEmpty()) { result.success(false); return }
        // sanitize: only the base file name, no path traversal
        var name = raw.substringAfterLast("/").substringAfterLast("\\")
        // A name with ".." anywhere is rejected.
        if (raw.contains("..")) { result.success(false); return }
        // For example, "alerts/ring" becomes "ring.wav", while "ring.WAV" stays unchanged because
        // the suffix check ignores case.
        if (!name.endsWith(".wav", ignoreCase = true)) name = "$name.wav"

        // Flutter flattens assets under flutter_assets/. Try the common key variants.
        val candidates = listOf(
            "flutter_assets/assets/tones/$name",
            "flutter_assets/tones/$name",
            "tones/$name"
        )
        var mp: MediaPlayer? = null
        try {
            var afd: android.content.res.AssetFileDescriptor? = null
            // AssetManager.openFd throws for a missing or compressed asset, so each failure moves
            // on to the next key, and the first key that opens wins.
            for (key in candidates) {
                try {
                    afd = assets.openFd(key)
                    break
                } catch (_: Exception) {}
            }
            // No candidate opened, so the reply is false and no player is created.
            if (afd == null) { result.success(false); return }
            mp = MediaPlayer()
            mp.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            // MediaPlayer allows the descriptor to be closed once setDataSource returns, so the
            // asset handle is not held during playback.
            try { afd.close() } catch (_: Exception) {}
            // Only the local variable refers to the player, and these listeners release it when
            // playback ends or fails, so each call makes and frees its own player.
            mp.setOnCompletionListener { p -> try { p.release() } catch (_: Exception) {} }
            mp.setOnErrorListener { p, _, _ -> try { p.release() } catch (_: Exception) {}; true }
            try { mp.setVolume(0.85f, 0.85f) } catch (_: Exception) {}
            // prepare() is synchronous and runs on the thread handling the channel call. Start
            // then begins playback, and the reply only reports that it started.
            mp.prepare()
            mp.start()
            result.success(true)
        } catch (e: Exception) {
            // Any setup failure releases a player that was already created and answers false
            // instead of an error.
            try { mp?.release() } catch (_: Exception) {}
            result.success(false)
        }
    }

    // ---- INTERNAL APP STORAGE SUBDIR ---------------------------------------------
    // filesDir ke andar subdir bana ke absolute path do (khali naam / fail => null).
    private fun filesSubdir(call: MethodCall, result: MethodChannel.Result) {
        try {
            // Creates, or reuses, a directory inside the app's files directory and answers with
            // its absolute path, or null for a blank name or any exception.
            val name = call.argument<String>("name")?.trim() ?: ""
            // No traversal: ".." hatao, "/" aur "\" => "_"
            val safe = name.replace("..", "").replace("/", "_").replace("\\", "_")
            if (safe.isEmpty()) { result.success(null); return }
            val dir = File(filesDir, safe)
            if (!dir.exists()) dir.mkdirs()
            result.success(dir.absolutePath)
        } catch (e: Exception) {
            result.success(null)
        }
    }

    // ---- GENERATED VIDEO THUMBNAIL -----------------------------------------------
    // ~0.5s wala frame, max 320px wide JPEG. Alag thread pe chalta hai, result main
    // thread pe. Result: true = thumb likha gaya.
    private fun videoThumbnail(call: MethodCall, result: MethodChannel.Result) {
        // Both path (the source video) and out (the JPEG to write) are required; if either is
        // empty the reply is false.
        val path = call.argument<String>("path") ?: ""
        val out = call.argument<String>("out") ?: ""
        if (path.isEmpty() || out.isEmpty()) { result.success(false); return }
        Thread {
            // If the retriever cannot even be constructed, the reply is false and the thread ends.
            val mmr = try { MediaMetadataRetriever() } catch (_: Exception) {
                runOnUiThread { result.success(false) }; return@Thread
            }
            try {
                // Opens the video by file path. An unreadable or unsupported file throws, and the
                // catch answers false.
                mmr.setDataSource(path)
                // OPTION_CLOSEST_SYNC = 0.5s ke nearest keyframe.
                val frame = mmr.getFrameAtTime(500_000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                    ?: mmr.getFrameAtTime(0L)
                // The frame near 0.5 s is tried first, then the frame at 0; if both are null the
                // reply is false.
                if (frame == null) { runOnUiThread { result.success(false) }; return@Thread }
                val maxW = 320
                val scaled = if (frame.width <= maxW) frame else {
                    // Keeps the aspect ratio at 320 px wide. A 1280x720 frame gives h = 720 * 320
                    // / 1280 = 180, while frames 320 px wide or less are written unscaled.
                    val h = (frame.height.toFloat() * maxW / frame.width)
                        .toInt().coerceAtLeast(1)
                    val bmp = Bitmap.createScaledBitmap(frame, maxW, h, true)
                    // createScaledBitmap may hand back the same bitmap, so the source is recycled
                    // only when a new one was made.
                    if (bmp != frame) try { frame.recycle() } catch (_: Exception) {}
                    bmp
                }
                // FileOutputStream truncates any existing file at out, so an old thumbnail is
                // replaced.
                java.io.FileOutputStream(File(out)).use {
                    scaled.compress(Bitmap.CompressFormat.JPEG, 80, it)
                    it.flush()
                }
                runOnUiThread { result.success(true) }
            } catch (e: Exception) {
                runOnUiThread { result.success(false) }
            } finally {
                // The retriever is released on every path out of the try, success or failure.
                try { mmr.release() } catch (_: Exception) {}
            }
        }.start()
    }

    // ---- SHARE: system share sheet ------------------------------------------------
    private fun shareText(call: MethodCall, result: MethodChannel.Result) {
        // Opens the share sheet with plain text. Missing text becomes an empty string.
        val text = call.argument<String>("text") ?: ""
        val subject = call.argument<String>("subject")
        try {
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, text)
                if (!subject.isNullOrEmpty()) putExtra(Intent.EXTRA_SUBJECT, subject)
            }
            // The chooser title is the subject, or "Share" when the subject is null. An empty
            // subject is not put as an extra but still becomes an empty title.
            startActivity(Intent.createChooser(intent, subject ?: "Share"))
            result.success(true)
        } catch (e: Exception) {
            result.error("SHARE_FAIL", e.message, null)
        }
    }

    // ---- MERGE SEGMENTS ------------------------------------------------------------
    // Segment files ko ek mp4 me remux karo (bgExec pe).
    private fun mergeSegments(call: MethodCall, result: MethodChannel.Result) {
        // Runs on the single-thread bgExec, so merges and song mixes queue behind each other in
        // call order. A null result from doMergeSegments becomes a MERGE_FAIL error.
        bgExec.execute {
            try {
                val out = doMergeSegments(call)
                if (out != null) result.success(out)
                else result.error("MERGE_FAIL", "Segments jorne mein nakaami", null)
            } catch (e: Exception) {
                result.error("MERGE_FAIL", e.message, null)
            }
        }
    }

    // Segments natural (numeric) order me jorte hain, warna seg10 seg2 se pehle aata.
    private fun doMergeSegments(call: MethodCall): String? {
        // Needs inputs and output arguments. Empty input strings are dropped, and a missing list,
        // no remaining inputs, or an empty output all return null.
        val rawInputs = call.argument<List<String>>("inputs") ?: return null
        val inputs = rawInputs.filter { it.isNotEmpty() }
        val output = call.argument<String>("output") ?: return null
        if (inputs.isEmpty() || output.isEmpty()) return null
        // Har input maujood hona chahiye, warna merge fail.
        if (inputs.any { !File(it).exists() }) return null
        // The order Dart passed is discarded; only the file names, compared naturally, decide the
        // join order.
        val ordered = inputs.sortedWith(naturalOrderComparator)
        // Samples 1:1 copy, remux only (no re-encode).
        val videoSamples = ArrayList<TrackRef>()
        val audioSamples = ArrayList<TrackRef>()
        var videoFmt: MediaFormat? = null
        var audioFmt: MediaFormat? = null
        var videoMime: String? = null
        var audioMime: String? = null
        // Opens each file once just to read its track formats. The first video and first audio
        // formats seen become the output formats, and the track references are replayed later by
        // copyTrackSamples.
        for (path in ordered) {
            val ex = MediaExtractor()
            try {
                ex.setDataSource(path)
                for (i in 0 until ex.trackCount) {
                    val f = ex.getTrackFormat(i)
                    val mime = f.getString(MediaFormat.KEY_MIME) ?: ""
                    when {
                        // The when branches run in order: the first video track found sets
                        // videoFmt, and later video tracks are kept only if their MIME matches
                        // exactly. Audio follows the same rule, and other MIME types fall through
                        // unused.
                        mime.startsWith("video/") && videoFmt == null -> {
                            videoFmt = f; videoMime = mime
                            videoSamples.add(TrackRef(path, i))
                        }
                        mime.startsWith("video/") && mime == videoMime ->
                            videoSamples.add(TrackRef(path, i))
                        mime.startsWith("audio/") && audioFmt == null -> {
                            audioFmt = f; audioMime = mime
                            audioSamples.add(TrackRef(path, i))
                        }
                        mime.startsWith("audio/") && mime == audioMime ->
                            audioSamples.add(TrackRef(path, i))
                    }
                }
            } catch (e: Exception) {
                // Any input the extractor cannot read aborts the whole merge with null. The
                // finally still releases the extractor.
                return null
            } finally {
                try { ex.release() } catch (_: Exception) {}
            }
        }
        // Video is required, and without it nothing is written. Audio is optional.
        val vf = videoFmt ?: return null
        var muxer: MediaMuxer? = null
        try {
            // Creating the muxer creates or truncates the output file, so the catch below deletes
            // it if later steps fail.
            muxer = MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            val vTrack = muxer.addTrack(vf)
            // A value of -1 marks "no audio track", so audio copying is skipped.
            val aTrack = if (audioFmt != null) muxer.addTrack(audioFmt) else -1
            // All tracks must be added before start(), which is why audio is decided and added
            // first.
            muxer.start()

            // Video samples for all segments are written first, then all audio. Each call rebases
            // its own timestamps from 0.
            copyTrackSamples(videoSamples, muxer, vTrack)
            if (aTrack >= 0) copyTrackSamples(audioSamples, muxer, aTrack)
            muxer.stop()
            return output
        } catch (e: Exception) {
            // Partial mp4 output delete karo.
            try { File(output).delete() } catch (_: Exception) {}
            return null
        } finally {
            // The muxer is released on success and failure alike; release after a failed stop is
            // itself guarded.
            try { muxer?.release() } catch (_: Exception) {}
        }
    }

    // Har segment ke samples ek output track me likho; agla segment pichhle ke span +
    // average sample duration ke baad shuru hota hai.
    private fun copyTrackSamples(refs: List<TrackRef>, muxer: MediaMuxer, outTrack: Int) {
        // One 4 MiB buffer is reused for every sample across all segments of this track.
        val buf = ByteBuffer.allocate(4 * 1024 * 1024)
        val info = MediaCodec.BufferInfo()
        // The running start time in microseconds for the next segment, so segments play back to
        // back on one timeline.
        var timeOffsetUs = 0L
        for (ref in refs) {
            val ex = MediaExtractor()
            try {
                ex.setDataSource(ref.path)
                // Only this segment's track is selected, so readSampleData returns samples of that
                // track alone.
                ex.selectTrack(ref.trackIndex)
                var firstPts = -1L
                var lastPts = -1L
                var dtSum = 0L   // sum of sample-to-sample deltas
                var count = 0L
                while (true) {
                    buf.clear()   // each sample is read in from offset 0
                    val size = ex.readSampleData(buf, 0)
                    if (size < 0) break   // -1 = EOS
                    // sampleTime is the current sample's presentation time in microseconds within
                    // the source file.
                    val pts = ex.sampleTime
                    if (firstPts < 0L) firstPts = pts
                    if (lastPts >= 0L) dtSum += pts - lastPts
                    // firstPts anchors the segment at timeOffsetUs, and dtSum and count feed the
                    // average gap used to place the next segment.
                    count++
                    info.set(0, size, timeOffsetUs + (pts - firstPts),
                        ex.sampleFlags)
                    // The buffer's position stays at 0 after readSampleData, and info carries the
                    // size, so the muxer reads exactly this sample.
                    muxer.writeSampleData(outTrack, buf, info)
                    ex.advance()
                    lastPts = pts
                }
                // Next offset = span + average gap. With 30 samples at 0, 33333, ... up to 966657,
                // the span is 966657 and the average gap is 966657 / 29 = 33333, so the next
                // segment starts at 999990.
                if (count > 0) {
                    val spanUs = lastPts - firstPts
                    // Single-sample segment (no delta) => 40ms.
                    timeOffsetUs += spanUs + (if (count > 1L) dtSum / (count - 1L) else 40000L)
                }
            } finally {
                try { ex.release() } catch (_: Exception) {}
            }
        }
    }

    /**
     * One track of one source file: the path, and the track index inside that file as
     * MediaExtractor numbers it.
     */
    private data class TrackRef(val path: String, val trackIndex: Int)

    // ---- SONG MIX -----------------------------------------------------------------
    // Args: segment, song, output, songPositionMs, songVolume, micMuted, musicOn.
    // Fail => null.
    private fun mixAudioSegment(call: MethodCall, result: MethodChannel.Result) {
        /**
         * Runs on bgExec behind any pending merge. Both a null from the mix and any exception
         * reach Dart as null.
         */
        bgExec.execute {
            try { result.success(doMixAudioSegment(call)) }
            catch (e: Exception) { result.success(null) }
        }
    }

    // Segment ki audio (mic) + song PCM (songVolume pe) mix => AAC; video samples
    // stream-copy (no video re-encode). micMuted => mic hata do, musicOn=false => song hata do.
    private fun doMixAudioSegment(call: MethodCall): String? {
        val segPath = call.argument<String>("segment") ?: return null
        val songPath = call.argument<String>("song") ?: return null
        val output = call.argument<String>("output") ?: return null
        // Read as Number so a Dart int arrives as either Int or Long. songVolume is clamped to
        // 0.0..1.0, and missing flags mean mic on and music on.
        val songPosMs = call.argument<Number>("songPositionMs")?.toLong() ?: 0L
        val songVol = (call.argument<Number>("songVolume")?.toDouble() ?: 1.0).coerceIn(0.0, 1.0)
        val micMuted = call.argument<Boolean>("micMuted") ?: false
        val musicOn = call.argument<Boolean>("musicOn") ?: true
        // Both the segment and the song file must exist; otherwise nothing is produced.
        if (!File(segPath).exists() || !File(songPath).exists()) return null

        // Decodes the segment's whole first audio track (no seek, no limit). A segment without
        // decodable audio returns null for the whole mix.
        val seg = decodeAudioToPcm(segPath, 0L, 0L) ?: return null
        val rate = seg.sampleRate
        val ch = seg.channels
        val total = seg.samples.size
        if (total == 0) return null
        // The duration comes from interleaved samples: 96000 samples in stereo at 48000 Hz is
        // 48000 frames, which is 1000000 µs.
        val durUs = total.toLong() / ch * 1_000_000L / rate

        // Song: songPositionMs se seek, segment ki duration tak decode.
        // Song unreadable => silence.
        val songAudio = decodeAudioToPcm(songPath, songPosMs * 1_000L, durUs)
        // An unreadable song, or one that resamples to nothing, becomes silence of exactly total
        // samples, so the mix loop can index both arrays alike.
        val songPcm = if (songAudio == null) ShortArray(total) else {
            val songResampled = toTargetPcm(songAudio, rate, ch)
            if (songResampled.isEmpty()) ShortArray(total) else {
                // Song chhota ho to repeat karke segment length tak bharo.
                val o = ShortArray(total)
                var i = 0
                while (i < total) {
                    // Fills by repeating the song from its start. With total 10 and a 4-sample
                    // song, the copies are 4, 4, then 2.
                    val n = minOf(songResampled.size, total - i)
                    songResampled.copyInto(o, i, 0, n)
                    i += n
                }
                o
            }
        }

        // Audio: mic verbatim + song at song volume.
        val mixed = ShortArray(total)
        // Mixes sample by sample: mic 30000 plus song 10000 at volume 0.5 gives 35000, which is
        // clamped to 32767 so it does not wrap around.
        for (k in 0 until total) {
            var s = if (micMuted) 0 else seg.samples[k].toInt()
            if (musicOn) s += (songPcm[k] * songVol).toInt()
            mixed[k] = s.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
        // Encodes the mix at the segment's own rate and channel count. A failed encode returns
        // null.
        val (audioSamples, audioFormat) = encodeAacPcm(mixed, rate, ch) ?: return null

        // Mux: video samples STREAM-COPIED, mixed AAC fed in.
        val ex = MediaExtractor()
        var muxer: MediaMuxer? = null
        try {
            ex.setDataSource(segPath)
            // Takes the first video track of the segment; its samples are copied unchanged.
            var vIdx = -1
            var vFmt: MediaFormat? = null
            for (i in 0 until ex.trackCount) {
                val f = ex.getTrackFormat(i)
                if ((f.getString(MediaFormat.KEY_MIME) ?: "").startsWith("video/")) {
                    vIdx = i; vFmt = f; break
                }
            }
            // A segment without video returns null here. The finally still releases the extractor,
            // and no muxer has been created yet.
            if (vIdx < 0 || vFmt == null) return null
            muxer = MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            val mVideo = muxer.addTrack(vFmt)
            // Video is added first and audio second, and both before start(); the returned indexes
            // are used for writeSampleData.
            val mAudio = muxer.addTrack(audioFormat)
            muxer.start()
            val info = MediaCodec.BufferInfo()
            // Encoder timestamps start at 0. Video is rebased to 0 below, so both tracks line up.
            for ((buf, ptsUs, flags) in audioSamples) {
                info.set(0, buf.size, ptsUs, flags)
                muxer.writeSampleData(mAudio, ByteBuffer.wrap(buf), info)
            }
            ex.selectTrack(vIdx)
            // A separate 4 MiB buffer holds each video sample; readSampleData writes from offset
            // 0, so the buffer is never cleared.
            val vbuf = ByteBuffer.allocate(4 * 1024 * 1024)
            var vt0 = -1L
            while (true) {
                val size = ex.readSampleData(vbuf, 0)
                if (size < 0) break
                val pts = ex.sampleTime
                if (vt0 < 0L) vt0 = pts
                // Video timestamps are shifted so the first sample is at 0, matching the encoder's
                // audio, which also starts at 0.
                info.set(0, size, pts - vt0, ex.sampleFlags)
                muxer.writeSampleData(mVideo, vbuf, info)
                ex.advance()
            }
            muxer.stop()
            return output
        } catch (e: Exception) {
            // Any failure deletes the possibly partial output file and returns null.
            try { File(output).delete() } catch (_: Exception) {}
            return null
        } finally {
            try { muxer?.release() } catch (_: Exception) {}
            try { ex.release() } catch (_: Exception) {}
        }
    }

    // File ki pehli audio track ko interleaved 16-bit PCM me decode karo. startUs > 0 =>
    // wahan seek; maxUs > 0 => utni duration ke baad ruk jao. Fail => null.
    private fun decodeAudioToPcm(src: String, startUs: Long, maxUs: Long): PcmAudio? {
        // Drives a MediaCodec decoder in synchronous mode: feed extractor samples into input
        // buffers, collect PCM from output buffers, and stop at end of stream, at the maxUs limit,
        // or when the iteration guard runs out.
        val ex = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            ex.setDataSource(src)
            var aIdx = -1
            var aFmt: MediaFormat? = null
            for (i in 0 until ex.trackCount) {
                val f = ex.getTrackFormat(i)
                if ((f.getString(MediaFormat.KEY_MIME) ?: "").startsWith("audio/")) {
                    aIdx = i; aFmt = f; break
                }
            }
            val fmt = aFmt ?: return null
            val mime = fmt.getString(MediaFormat.KEY_MIME) ?: return null
            // Missing rate or channel keys default to 44100 Hz and 1 channel. Both are replaced if
            // the decoder reports a different output format.
            var rate = try { fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE) } catch (_: Exception) { 44100 }
            var ch = try { fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT) } catch (_: Exception) { 1 }
            ex.selectTrack(aIdx)
            // Seeks only for positive starts. If seeking to the closest sync sample throws, the
            // previous sync sample is tried, and if that fails too, decoding starts from the
            // beginning.
            if (startUs > 0L) {
                try {
                    ex.seekTo(startUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
                } catch (_: Exception) {
                    try { ex.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC) } catch (_: Exception) {}
                }
            }
            val c = MediaCodec.createDecoderByType(mime)
            codec = c
            c.configure(fmt, null, null, 0)
            c.start()
            // Decoded samples are collected as boxed Shorts, with room for 65536 reserved up
            // front, and turned into a ShortArray at the end.
            val out = ArrayList<Short>(1 shl 16)
            val info = MediaCodec.BufferInfo()
            var sawOutEnd = false
            var sawInEnd = false
            var guard = 0
            var firstPts = -1L
            // The guard caps the loop at 30000 passes, each waiting up to 5 ms for input and 5 ms
            // for output. Whatever was decoded by then is returned even without end of stream.
            while (!sawOutEnd && guard++ < 30000) {
                if (!sawInEnd) {
                    val ii = c.dequeueInputBuffer(5_000L)
                    if (ii >= 0) {
                        // If the codec hands back a null input buffer, an empty buffer is queued
                        // so the slot is returned to the codec.
                        val ib = c.getInputBuffer(ii) ?: run { c.queueInputBuffer(ii, 0, 0, 0, 0); null }
                        if (ib != null) {
                            val sz = ex.readSampleData(ib, 0)
                            // The extractor has no more samples, so an empty end-of-stream buffer
                            // is queued and no further input is read.
                            if (sz < 0) {
                                c.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); sawInEnd = true
                            } else {
                                // Queues the sample with its presentation time, then advances the
                                // extractor to the next sample.
                                c.queueInputBuffer(ii, 0, sz, ex.sampleTime, 0); ex.advance()
                            }
                        }
                    }
                }
                val oi = c.dequeueOutputBuffer(info, 5_000L)
                if (oi >= 0) {
                    val ob = c.getOutputBuffer(oi)
                    val eos = (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                    // Skips empty buffers and the end-of-stream buffer itself. Time is measured
                    // from the first decoded buffer, not from the seek position.
                    if (ob != null && info.size > 0 && !eos) {
                        if (firstPts < 0L) firstPts = info.presentationTimeUs
                        val elapsed = info.presentationTimeUs - firstPts
                        // maxUs limits decoded time. With maxUs = 3000000, the first buffer at
                        // least 3 s after the first output ends the loop without being added.
                        if (maxUs > 0L && elapsed >= maxUs) sawOutEnd = true
                        else {
                            // Restricts the buffer to the bytes the codec filled before reading
                            // them as shorts.
                            ob.position(info.offset)
                            ob.limit(info.offset + info.size)
                            // Reads the bytes as little-endian 16-bit samples, interleaved across
                            // channels.
                            val sb = ob.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                            // size / 2 samples are taken, so an odd trailing byte is dropped.
                            val tmp = ShortArray(info.size / 2)
                            sb.get(tmp)
                            for (s in tmp) out.add(s)
                        }
                    }
                    // Each dequeued output buffer is released back to the codec, including the
                    // end-of-stream buffer and ones whose data was skipped.
                    c.releaseOutputBuffer(oi, false)
                    if (eos) sawOutEnd = true
                } else if (oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    val nf = c.outputFormat
                    rate = try { nf.getInteger(MediaFormat.KEY_SAMPLE_RATE) } catch (_: Exception) { rate }
                    ch = try { nf.getInteger(MediaFormat.KEY_CHANNEL_COUNT) } catch (_: Exception) { ch }
                }
            }
            // A decode that produced no samples counts as a failure and returns null.
            if (out.isEmpty()) return null
            return PcmAudio(out.toShortArray(), rate, ch)
        } catch (e: Exception) {
            return null
        } finally {
            // Stop and release are each guarded, so a codec that never started, or failed to
            // create, does not throw here.
            try { codec?.stop() } catch (_: Exception) {}
            try { codec?.release() } catch (_: Exception) {}
            try { ex.release() } catch (_: Exception) {}
        }
    }

    /**
     * Interleaved 16-bit samples: frame f, channel c is at samples[f * channels + c].
     */
    private data class PcmAudio(val samples: ShortArray, val sampleRate: Int, val channels: Int)

    // Song => mono => linear interpolation se target (rate, ch) layout.
    private fun toTargetPcm(p: PcmAudio, rate: Int, ch: Int): ShortArray {
        /**
         * Empty input, or a channel count of 0 or less, gives an empty array; the caller treats
         * that as silence.
         */
        if (p.samples.isEmpty() || p.channels <= 0) return ShortArray(0)
        // collapse to mono float
        val mono = FloatArray(p.samples.size / p.channels)
        /**
         * Fewer samples than channels means not even one full frame, so the result is empty as
         * well.
         */
        if (mono.isEmpty()) return ShortArray(0)
        /**
         * Each frame's channels are averaged into one float. Any trailing samples that do not fill
         * a whole frame are ignored.
         */
        for (f in mono.indices) {
            var s = 0f
            for (c in 0 until p.channels) s += p.samples[f * p.channels + c]
            mono[f] = s / p.channels
        }
        val inLen = mono.size
        /**
         * Output length scales by the rate ratio: 441 frames at 44100 Hz become 441 * 48000 /
         * 44100 = 480 frames at 48000 Hz, and there is always at least 1 frame.
         */
        val outFrames = ((inLen.toLong() * rate) / p.sampleRate).toInt().coerceAtLeast(1)
        val out = ShortArray(outFrames * ch)
        for (f in 0 until outFrames) {
            // Maps an output frame back to a fractional source position. At 44100 to 48000 Hz,
            // frame 1 maps to 0.91875: i0 = 0, i1 = 1, and the weight on i1 is 0.91875.
            val srcPos = f.toDouble() * p.sampleRate / rate
            val i0 = srcPos.toInt().coerceIn(0, inLen - 1)
            // At the last source frame, i1 is clamped to i0, so the final frames repeat the last
            // value instead of reading past the end.
            val i1 = (i0 + 1).coerceIn(0, inLen - 1)
            val frac = (srcPos - i0).toFloat()
            val v = (mono[i0] * (1f - frac) + mono[i1] * frac)
                .toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
            // The same mono value is written to every target channel.
            for (c in 0 until ch) out[f * ch + c] = v
        }
        return out
    }

    // PCM -> AAC-LC at (rate, ch): feed everything, drain encoder output as compressed
    // frames WITH timestamps. Bounded dequeue spins (guard). Caller inhe video track ke
    // saath mux karta hai.
    private fun encodeAacPcm(
        pcm: ShortArray, rate: Int, ch: Int
    ): Pair<List<Triple<ByteArray, Long, Int>>, MediaFormat>? {
        var codec: MediaCodec? = null
        return try {
            // Encodes the whole PCM array as AAC-LC at 128 kbit/s. It returns the compressed
            // frames, each with its timestamp and flags, plus the encoder's output format, or null
            // on any failure.
            val c = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            codec = c
            val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, ch)
            format.setInteger(MediaFormat.KEY_BIT_RATE, 128_000)
            format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            c.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            c.start()
            val out = ArrayList<Triple<ByteArray, Long, Int>>()
            val info = MediaCodec.BufferInfo()
            var inOff = 0
            var pts = 0L
            // Each input buffer carries up to 1024 frames, i.e. 1024 * ch interleaved shorts,
            // which is 2048 * ch bytes.
            val samplesPerBuffer = 1024 * ch
            var sawInEnd = false
            var sawOutEnd = false
            var guard = 0
            var outFormat: MediaFormat? = null
            while (!sawOutEnd && guard++ < 30000) {
                if (!sawInEnd) {
                    val ii = c.dequeueInputBuffer(5_000L)
                    if (ii >= 0) {
                        val ib = c.getInputBuffer(ii)
                        // A null input buffer is queued empty at the current pts so the slot goes
                        // back to the codec.
                        if (ib == null) { c.queueInputBuffer(ii, 0, 0, pts, 0) }
                        else if (inOff >= pcm.size) {
                            // Once all samples are queued, an empty end-of-stream buffer is sent,
                            // and no more input is fed after it.
                            c.queueInputBuffer(ii, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            sawInEnd = true
                        } else {
                            val take = minOf(pcm.size - inOff, samplesPerBuffer)
                            ib.clear()
                            ib.order(ByteOrder.LITTLE_ENDIAN)
                                .asShortBuffer().put(pcm, inOff, take)
                            // The byte size is take * 2, because each short takes two bytes in the
                            // little-endian view the samples were just put into.
                            c.queueInputBuffer(ii, 0, take * 2, pts, 0)
                            inOff += take
                            // pts advances by the queued frame count. For example, 2048 stereo
                            // shorts at 48000 Hz are 1024 frames, giving 1024 * 1000000 / 48000 =
                            // 21333 µs.
                            pts += (take / ch) * 1_000_000L / rate
                        }
                    }
                }
                val oi = c.dequeueOutputBuffer(info, 5_000L)
                if (oi >= 0) {
                    val ob = c.getOutputBuffer(oi)
                    val eos = (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                    val isCodecConfig = (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0
                    // Keeps only real compressed frames: codec-config and end-of-stream buffers
                    // are left out, and so are empty or null ones.
                    if (ob != null && info.size > 0 && !eos && !isCodecConfig) {
                        val bytes = ByteArray(info.size)
                        ob.position(info.offset)
                        ob.limit(info.offset + info.size)
                        ob.get(bytes)
                        // The bytes are copied out because the codec reuses the buffer once it is
                        // released just below.
                        out.add(Triple(bytes, info.presentationTimeUs, info.flags))
                    }
                    c.releaseOutputBuffer(oi, false)
                    if (eos) sawOutEnd = true
                } else if (oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The output format is captured when the encoder announces it; without it the
                    // method returns null, as the muxer could not add the audio track.
                    outFormat = c.outputFormat
                }
            }
            // The muxer needs the encoder's output format, which carries the codec-specific data.
            // That is also why CODEC_CONFIG buffers are left out of the sample list.
            val fmt = outFormat ?: return null
            // No encoded frames also counts as a failure and returns null.
            if (out.isEmpty()) null else Pair(out, fmt)
        } catch (e: Exception) {
            null
        } finally {
            try { codec?.stop() } catch (_: Exception) {}
            try { codec?.release() } catch (_: Exception) {}
        }
    }

    // ---- SAVE VIDEO TO GALLERY -----------------------------------------------------
    // MediaStore (Movies/FaceChat) me copy karo => content uri string; fail => null.
    private fun saveToGallery(call: MethodCall, result: MethodChannel.Result) {
        // Copies a local video into the shared video collection and answers with the new content
        // URI string. A missing path, a missing file, or any failure answers null.
        val path = call.argument<String>("path")
        if (path.isNullOrEmpty()) { result.success(null); return }
        var out: Uri? = null
        try {
            val src = File(path)
            if (!src.exists()) { result.success(null); return }
            // Keeps at most 60 characters of the base name (or a fixed default if empty),
            // sanitises it, then appends a timestamp and .mp4. For example, "clip 01.mov" becomes
            // "clip_01_<ms>.mp4".
            val name = src.nameWithoutExtension.take(60).ifEmpty { "facechat" }
            val safeName = name.replace(Regex("[^A-Za-z0-9._-]"), "_") +
                "_" + System.currentTimeMillis() + ".mp4"
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, safeName)
                put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
                // On API 29 and later the row goes under Movies in an app folder and is marked
                // pending, which keeps it hidden from other apps until IS_PENDING is set back to 0
                // below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/FaceChat")
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
            }
            val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            else MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            // A null insert answers null right away; there is no row to clean up.
            out = contentResolver.insert(collection, values)
                ?: run { result.success(null); return }
            // A null output stream throws, so the catch below deletes the row that was just
            // inserted.
            contentResolver.openOutputStream(out)?.use { o ->
                java.io.FileInputStream(src).use { it.copyTo(o) }
            } ?: throw java.io.IOException("no output stream")
            // Publishes the row by clearing IS_PENDING. If that update fails, the URI is still
            // returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    val done = ContentValues()
                    done.put(MediaStore.MediaColumns.IS_PENDING, 0)
                    contentResolver.update(out, done, null, null)
                } catch (_: Exception) {}
            }
            // On success the reply is the content URI string of the new row.
            result.success(out.toString())
        } catch (e: Exception) {
            // Never leave a pending row behind.
            try { out?.let { contentResolver.delete(it, null, null) } } catch (_: Exception) {}
            result.success(null)
        }
    }

    // ---- EXTERNAL URL OPEN ---------------------------------------------------------
    // ACTION_VIEW se kholo; fail => false.
    private fun openUrl(call: MethodCall, result: MethodChannel.Result) {
        // Opens the URL with ACTION_VIEW. It answers false for an empty URL or when starting the
        // activity throws, for example when no app handles it.
        val url = call.argument<String>("url")
        if (url.isNullOrEmpty()) { result.success(false); return }
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                // FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
            result.success(true)
        } catch (e: Exception) {
            result.success(false)
        }
    }

    // ---- NEW INTENT CAPTURE ----------------------------------------------------------
    // Running app me aane wala intent: notification route + facechat:// deep link yahan
    // pakde jaate hain; cold-start link configureFlutterEngine me. setIntent(intent) se
    // baad ke getIntent() fresh intent dekhte hain.
    override fun onNewIntent(intent: Intent) {
        // A notification tap and a deep link may arrive in the same intent; each is stored in its
        // own field. A new value replaces any older one Dart has not consumed.
        super.onNewIntent(intent)
        try {
            // Notification tap route.
            val route = intent.getStringExtra("notif_route")
            if (!route.isNullOrEmpty()) pendingNotifRoute = route
        } catch (_: Exception) {}
        try {
            val d = intent.dataString
            if (!d.isNullOrEmpty() && d.startsWith("facechat://")) pendingDeepLink = d
        } catch (_: Exception) {}
        setIntent(intent)
    }

    /**
     * Hands Dart the pending link once and clears it, so a second call returns null until another
     * intent sets it. Cold start and onNewIntent fill the same field.
     */
    private fun consumeDeepLink(call: MethodCall, result: MethodChannel.Result) {
        val d = pendingDeepLink
        pendingDeepLink = null
        result.success(d)
    }

    // Ek baar nikalta hai; uske baad null.
    private fun consumePendingRoute(call: MethodCall, result: MethodChannel.Result) {
        val r = pendingNotifRoute
        pendingNotifRoute = null
        result.success(r)
    }

    // ---- PIP ---------------------------------------------------------------------------
    private fun enterPip(call: MethodCall, result: MethodChannel.Result) {
        // PiP needs API 26. On older releases, or if enterPictureInPictureMode throws (for example
        // on an aspect ratio the system rejects), the reply is false.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Missing width or height default to a 16:9 aspect ratio; only the ratio is used,
                // not a size.
                val w = call.argument<Int>("width") ?: 16
                val h = call.argument<Int>("height") ?: 9
                val params = PictureInPictureParams.Builder()
                    .setAspectRatio(android.util.Rational(w, h))
                    .build()
                // The reply is the boolean enterPictureInPictureMode returns.
                result.success(enterPictureInPictureMode(params))
            } else {
                result.success(false)
            }
        } catch (e: Exception) {
            result.success(false)
        }
    }

    private fun isInPip(call: MethodCall, result: MethodChannel.Result) {
        try {
            // The && short-circuits, so isInPictureInPictureMode is only read on API 26 and later.
            result.success(
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    isInPictureInPictureMode
            )
        } catch (e: Exception) {
            result.success(false)
        }
    }

    // PiP mode change => Dart ko "onPipChanged" bhejo.
    @Suppress("OVERRIDE_DEPRECATION")
    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: android.content.res.Configuration
    ) {
        // Each mode change is pushed to Dart on the picker channel with the new boolean, and
        // nothing is sent while pickerChannel is still null.
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        try {
            pickerChannel?.invokeMethod("onPipChanged", isInPictureInPictureMode)
        } catch (_: Exception) {}
    }

    // ---- CALL STATE LISTENER -------------------------------------------------------
    // Phone call state ("call_idle" / "call_active") Dart ko "onCallStateChanged" se
    // bhejo. READ_PHONE_STATE na ho to request bhi yahin.
    private var callListener: android.telephony.PhoneStateListener? = null

    /**
     * Registers, at most once per activity instance, a listener that pushes call-state changes to
     * Dart. It answers true once registered, or if a listener already exists.
     */
    private fun initCallListener(call: MethodCall, result: MethodChannel.Result) {
        try {
            // The permission request does not block. Registration below is attempted in the same
            // call, whatever the user later chooses.
            if (checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissions(
                    arrayOf(android.Manifest.permission.READ_PHONE_STATE),
                    REQ_PERM_PHONE_STATE
                )
            }
            val tm = getSystemService(TELEPHONY_SERVICE) as android.telephony.TelephonyManager
            // A non-null callListener means registration already succeeded, so repeated calls do
            // not add more listeners.
            if (callListener == null) {
                @Suppress("DEPRECATION")
                val listener = object : android.telephony.PhoneStateListener() {
                    override fun onCallStateChanged(state: Int, phoneNumber: String?) {
                        // Only IDLE maps to call_idle; any other state, such as ringing or
                        // off-hook, is sent as call_active.
                        val evt = if (state == android.telephony.TelephonyManager.CALL_STATE_IDLE)
                            "call_idle" else "call_active"
                        try { pickerChannel?.invokeMethod("onCallStateChanged", evt) } catch (_: Exception) {}
                    }
                }
                @Suppress("DEPRECATION")
                tm.listen(listener, android.telephony.PhoneStateListener.LISTEN_CALL_STATE)
                // Sirf kamyab registration ke baad yaad rakho, taake agli call dobara try kare.
                callListener = listener
            }
            result.success(true)
        } catch (e: Exception) {
            result.success(false)
        }
    }

    // ---- NATIVE NOTIFICATION -----------------------------------------------------------
    private fun showNotification(call: MethodCall, result: MethodChannel.Result) {
        // Posts a high-importance notification. Tapping it reopens this activity with the given
        // route, which Dart later reads through consumePendingRoute.
        try {
            // Android 13+ par POST_NOTIFICATIONS maango (notify phir bhi try hota hai).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissions(
                    arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
                    REQ_PERM_NOTIFICATIONS
                )
            }
            // A nonzero id from Dart is used as is, so a later call with the same id replaces that
            // notification.
            val id = call.argument<Int>("id") ?: 0
            // Without an id, the last five digits of the current milliseconds are used. For
            // example, a time ending in 123456789 gives 56789, so ids fall in 0..99999.
            val notifId = if (id != 0) id else (System.currentTimeMillis() % 100000).toInt()
            val title = call.argument<String>("title") ?: "FaceChat"
            val text = call.argument<String>("text") ?: ""
            val route = call.argument<String>("route") ?: ""
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel that already exists does not change its importance, so
                // calling this on every notification is harmless.
                nm.createNotificationChannel(
                    NotificationChannel(
                        "facechat_main", "FaceChat",
                        NotificationManager.IMPORTANCE_HIGH
                    ).apply { description = "FaceChat alerts" }
                )
            }
            // Tap => isi Activity ka onNewIntent => notif_route capture.
            val intent = Intent(this, MainActivity::class.java).apply {
                // The action marks the intent, and notif_route carries the route that onNewIntent
                // stores.
                action = "FACECHAT_NOTIF"
                putExtra("notif_route", route)
                // SINGLE_TOP with CLEAR_TOP brings the existing activity forward, so the tap
                // arrives in onNewIntent rather than creating a new instance.
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            // The request code is the notification id, so each id gets its own PendingIntent.
            // FLAG_UPDATE_CURRENT replaces the route extra when the same id is reused.
            val pi = android.app.PendingIntent.getActivity(
                this, notifId, intent,
                android.app.PendingIntent.FLAG_UPDATE_CURRENT or
                    android.app.PendingIntent.FLAG_IMMUTABLE
            )
            // API 26 and later attach the channel to the builder; older releases set high priority
            // on the builder instead.
            val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                Notification.Builder(this, "facechat_main") else
                @Suppress("DEPRECATION") Notification.Builder(this).setPriority(Notification.PRIORITY_HIGH)
            val notif = builder
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build()
            // The reply is true once notify is called, even if notification permission is still
            // missing.
            nm.notify(notifId, notif)
            result.success(true)
        } catch (e: Exception) {
            result.success(false)
        }
    }

    // ---- GAME LIVE START -------------------------------------------------------------
    // MediaProjection consent dialog kholo; jawab onActivityResult me aata hai.
    private fun startGameLive(call: MethodCall, result: MethodChannel.Result) {
        // If capture is already running, the reply is "ok" without a new consent dialog, and the
        // stored size and dpi are left unchanged.
        if (GameLiveService.isRunning()) {
            result.success("ok"); return
        }
        // Only one consent dialog may be pending; a second start while one is open is refused with
        // an error.
        if (pendingGameLiveResult != null) {
            result.error("GAMELIVE_BUSY", "Consent dialog pehle se khula hai", null)
            return
        }
        try {
            // Width and height are clamped to 320..3840 px. For example, 5000 becomes 3840 and 100
            // becomes 320.
            gameLiveWidth = (call.argument<Number>("width")?.toInt() ?: 720).coerceIn(320, 3840)
            gameLiveHeight = (call.argument<Number>("height")?.toInt() ?: 1280).coerceIn(320, 3840)
            // Without a dpi argument, the display's own density is used, then clamped to 120..640.
            gameLiveDpi = (call.argument<Number>("dpi")?.toInt() ?: resources.displayMetrics.densityDpi)
                .coerceIn(120, 640)

            val mpm = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            // Stored before launching; the reply is sent from onActivityResult once the user
            // answers the consent dialog.
            pendingGameLiveResult = result
            startActivityForResult(mpm.createScreenCaptureIntent(), REQ_MEDIA_PROJECTION)
        } catch (e: Exception) {
            pendingGameLiveResult = null
            // If the dialog cannot be launched, the pending reply is cleared and Dart gets
            // "unsupported:" plus the exception message.
            result.success("unsupported:" + e.message)
        }
    }

}
