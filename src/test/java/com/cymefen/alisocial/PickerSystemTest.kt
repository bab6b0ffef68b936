/*
 * Drives MainActivity's "facechat/picker" channel under Robolectric the way Dart would, through a
 * DartSide bound to a set-up activity, and checks each reply together with the system effect
 * behind it: the started intent, the posted notification, the download request, the clipboard or
 * the media player. Calls that wait on the user go out with send and are completed later by
 * feeding the activity a result or a new intent, while call answers at once. The app's own calls
 * to Dart are read from dart.toDart as "channel method argument" strings. The Documents provider
 * plays the system's document store for the copy and paste tests.
 */
package com.cymefen.alisocial

import android.app.Activity
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.database.MatrixCursor
import android.media.AudioManager
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PickerSystemTest {
    /**
     * JUnit builds a new instance for every test, so each test gets a fresh activity that is
     * already created, started and resumed; tests use controller to deliver new intents to it.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val dart = DartSide(activity)

    /**
     * The !! fails the test when the channel gave no reply at all, so a null result here means the
     * reply carried null, not that none came.
     */
    private fun pick(method: String, args: Map<String, Any?>? = null) = dart.call("facechat/picker", method, args)!!.value

    // A picked document, as the system's document provider serves it.
    class Documents : ContentProvider() {
        override fun onCreate() = true
        /**
         * Answers every query with one row naming the file "my photo (1).jpg", whatever the uri or
         * projection; this is the name copyToCache cleans.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("my photo (1).jpg")) }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            // Every open rewrites cacheDir/doc with the three bytes 7, 8, 9, so each copy can be
            // checked byte for byte and its length is 3.
            val file = File(context!!.cacheDir, "doc").apply { writeBytes(byteArrayOf(7, 8, 9)) }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        }
        /**
         * No MIME type is given for any uri, so the .png checked in the paste test does not come
         * from the provider.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private fun document(): Uri {
        Robolectric.setupContentProvider(Documents::class.java, "docs")
        return Uri.parse("content://docs/1")
    }

    @Test
    fun pickFileRepliesThePickedUriOrNull() {
        // send doesn't wait, since pickFile answers only after the document picker returns.
        val pending = dart.send("facechat/picker", "pickFile", mapOf("mimeTypes" to listOf("image/*", "video/*")))
        // While that pick is open a second one is turned away at once with PICK_BUSY, so only one
        // picker result can be pending.
        assertTrue(dart.call("facechat/picker", "pickFile").toString().startsWith("error PICK_BUSY"))
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        // With more than one type the intent carries them all in EXTRA_MIME_TYPES.
        assertEquals(listOf("image/*", "video/*"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        // Feeding RESULT_OK with a uri back to the activity completes the pending reply with that
        // uri as a string.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.parse("content://docs/1")))
        assertEquals("content://docs/1", pending.await()!!.value)

        // This only goes through because the first pick has finished and freed the busy state.
        val again = dart.send("facechat/picker", "pickFile", mapOf("mimeTypes" to listOf("application/pdf")))
        val single = shadowOf(activity).nextStartedActivityForResult.intent
        // A single type is set as the intent's own type instead.
        assertEquals("application/pdf", single.type)
        // A cancelled pick with no data answers null rather than an error.
        shadowOf(activity).receiveResult(single, Activity.RESULT_CANCELED, null)
        assertNull(again.await()!!.value)
    }

    @Test
    fun copyToCacheCopiesAContentUriUnderACleanedName() {
        // The display name is cleaned and given a picker_ prefix and a number: "my photo (1).jpg"
        // becomes picker_<digits>_my_photo__1_.jpg, the space and each bracket turning into one
        // underscore.
        val path = pick("copyToCache", mapOf("uri" to document().toString())) as String
        assertTrue(File(path).name.matches(Regex("picker_\\d+_my_photo__1_\\.jpg")))
        assertEquals(listOf<Byte>(7, 8, 9), File(path).readBytes().toList())
        // A plain path to a file that already exists comes back unchanged, not copied again.
        assertEquals(path, pick("copyToCache", mapOf("uri" to path)))
        assertNull(pick("copyToCache", mapOf("uri" to "/no/such/file")))
        assertNull(pick("copyToCache", mapOf("uri" to "")))
    }

    @Test
    fun pasteImageFromClipboardCopiesTheClipsImage() {
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip holds the provider's uri and declares image/png in its description.
        clipboard.setPrimaryClip(ClipData(ClipDescription("shot", arrayOf("image/png")), ClipData.Item(document())))
        val path = pick("pasteImageFromClipboard") as String
        // The file takes its extension from the clip's image type, and its 3 bytes are the
        // provider's.
        assertTrue(path.endsWith(".png"))
        assertEquals(3L, File(path).length())
        // A text-only clip has no image, so the same call then answers null.
        clipboard.setPrimaryClip(ClipData.newPlainText("t", "hello"))
        assertNull(pick("pasteImageFromClipboard"))
    }

    @Test
    fun enterPipTellsDartWhenTheModeChanges() {
        // The 16 by 9 pair is the shape asked for the PiP window.
        assertEquals(true, pick("enterPip", mapOf("width" to 16, "height" to 9)))
        assertEquals(true, pick("isInPip"))
        // The system then tells the activity of the new mode.
        activity.onPictureInPictureModeChanged(true, Configuration())
        // Exactly one entry: entering PiP sends nothing to Dart by itself, only the mode-change
        // callback does.
        assertEquals(listOf("facechat/picker onPipChanged true"), dart.toDart)
    }

    @Test
    fun showNotificationRouteComesBackOnceAfterTheTap() {
        // The route travels inside the notification's tap intent rather than being sent to Dart.
        assertEquals(true, pick("showNotification", mapOf("id" to 7, "title" to "Hi", "text" to "New message", "route" to "/chat/5")))
        val nm = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val posted = shadowOf(nm).getNotification(7)
        // "android.title" and "android.text" are the values of Notification.EXTRA_TITLE and
        // EXTRA_TEXT.
        assertEquals("Hi", posted.extras.getString("android.title"))
        assertEquals("New message", posted.extras.getString("android.text"))
        // Delivering the saved tap intent as a new intent is what a tap does to the running
        // activity, and it stores the route until Dart fetches it once.
        controller.newIntent(shadowOf(posted.contentIntent).savedIntent)
        assertEquals("/chat/5", pick("consumePendingRoute"))
        assertNull(pick("consumePendingRoute"))
    }

    @Test
    fun shareTextOpensTheChooserWithTextAndSubject() {
        assertEquals(true, pick("shareText", mapOf("text" to "look", "subject" to "Clip")))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The typed getParcelableExtra needs API 33 or later, so this test runs on such an SDK.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("look", send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("Clip", send.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun downloadFileHandsTheRequestToDownloadManager() {
        assertEquals("ok", pick("downloadFile", mapOf("url" to "https://example.com/a.pdf", "fileName" to "a.pdf")))
        val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val request = shadowOf(shadowOf(dm).getRequest(0))
        assertEquals("a.pdf", request.title)
        assertTrue(request.destination.toString().endsWith("/a.pdf"))
        // An empty url answers null instead of "ok".
        assertNull(pick("downloadFile", mapOf("url" to "")))
    }

    @Test
    fun playTonePlaysOnlyTheAppsOwnTonesOnANormalRinger() {
        // Gives every media source a length of 250 ms and no preparation delay, so Robolectric's
        // MediaPlayer can prepare and play the tone.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(250, 0) }
        assertEquals(true, pick("playTone", mapOf("tone" to "ring")))
        assertEquals(false, pick("playTone", mapOf("tone" to "")))
        // Tone names are checked before use: an empty name, one that climbs out with ../ and one
        // that isn't found all answer false.
        assertEquals(false, pick("playTone", mapOf("tone" to "../ring")))
        assertEquals(false, pick("playTone", mapOf("tone" to "missing")))
        (activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager).ringerMode = AudioManager.RINGER_MODE_SILENT
        // On a silent ringer even a known tone answers false.
        assertEquals(false, pick("playTone", mapOf("tone" to "ring")))
    }

    @Test
    fun initCallListenerTellsDartOfCallStates() {
        assertEquals(true, pick("initCallListener"))
        val tm = shadowOf(activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        // A ringing call is reported as call_active, and the return to idle as call_idle.
        tm.setCallState(TelephonyManager.CALL_STATE_RINGING)
        tm.setCallState(TelephonyManager.CALL_STATE_IDLE)
        // Only the last two entries are checked, so whatever the listener sent before these two
        // changes is ignored.
        assertEquals(listOf("call_active", "call_idle"),
            dart.toDart.takeLast(2).map { it.removePrefix("facechat/picker onCallStateChanged ") })
    }

    @Test
    fun openUrlViewsTheUrl() {
        assertEquals(true, pick("openUrl", mapOf("url" to "https://example.com/x")))
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://example.com/x", view.dataString)
        assertEquals(false, pick("openUrl", mapOf("url" to "")))
    }

    @Test
    fun consumeDeepLinkGivesEachFacechatLinkOnce() {
        // Launched straight from a VIEW intent, as a tapped link starts the app, with its own
        // DartSide, since the class-level activity never sees this intent.
        val launched = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("facechat://room/1"))).setup()
        val dart = DartSide(launched.get())
        assertEquals("facechat://room/1", dart.call("facechat/picker", "consumeDeepLink")!!.value)
        assertNull(dart.call("facechat/picker", "consumeDeepLink")!!.value)
        // A link that reaches the running activity is kept for the next consume too.
        launched.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("facechat://room/2")))
        assertEquals("facechat://room/2", dart.call("facechat/picker", "consumeDeepLink")!!.value)
        launched.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/room/3")))
        // A link with a scheme other than facechat is not kept, and room/2 was already taken, so
        // this answers null.
        assertNull(dart.call("facechat/picker", "consumeDeepLink")!!.value)
    }
}
