package com.cymefen.alisocial

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaFormat
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class PickerMediaTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = DartSide(activity)

    private fun pick(method: String, args: Map<String, Any?>? = null) = dart.call("facechat/picker", method, args)!!.value

    // A media file on the device: the extractor's tracks of an existing file.
    private fun media(name: String, vararg tracks: Pair<MediaFormat, ByteArray>): String {
        val file = File(activity.cacheDir, name).apply { writeBytes(byteArrayOf(0)) }
        for ((format, data) in tracks) ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.path), format, data)
        return file.path
    }

    private fun video(vararg data: Byte) = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240) to data
    private fun pcm(vararg samples: Short) = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 44100, 1) to
        ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { asShortBuffer().put(samples) }.array()

    @Test
    fun mergeSegmentsJoinsTheSegmentsInNaturalOrder() {
        val segs = listOf(media("seg10.mp4", video(10)), media("seg2.mp4", video(2)), media("seg1.mp4", video(1)))
        val out = File(activity.cacheDir, "merged.mp4").path
        assertEquals(out, pick("mergeSegments", mapOf("inputs" to segs, "output" to out)))
        assertArrayEquals(byteArrayOf(1, 2, 10), File(out).readBytes())
        val missing = mapOf("inputs" to segs + "/no/seg3.mp4", "output" to out)
        assertEquals("MERGE_FAIL", pick("mergeSegments", missing))
    }

    @Test
    fun mixAudioSegmentMixesTheSongIntoTheSegmentsAudio() {
        // The device's codecs: PCM in, PCM out.
        val passThrough = ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { input, output -> output.put(input) }
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, passThrough)
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, passThrough)
        val segment = media("seg1.mp4", video(9), pcm(1000, -2000, 3000, 4000))
        val song = media("song.m4a", pcm(100, 200, 300, 400))
        val out = File(activity.cacheDir, "mixed.mp4").path
        val args = mapOf("segment" to segment, "song" to song, "output" to out, "songPositionMs" to 0,
            "songVolume" to 0.5, "micMuted" to false, "musicOn" to true)
        assertEquals(out, pick("mixAudioSegment", args))
        // The mixed audio, then the video copied.
        assertArrayEquals(pcm(1050, -1900, 3150, 4200).second + 9, File(out).readBytes())
        assertEquals(out, pick("mixAudioSegment", args + ("micMuted" to true)))
        assertArrayEquals(pcm(50, 100, 150, 200).second + 9, File(out).readBytes())
        assertNull(pick("mixAudioSegment", args + ("song" to "/no/song.m4a")))
    }

    @Test
    fun videoThumbnailWritesA320WideJpeg() {
        val clip = media("clip.mp4")
        ShadowMediaMetadataRetriever.addFrame(clip, 500_000L, Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888))
        val out = File(activity.cacheDir, "thumb.jpg").path
        assertEquals(true, pick("videoThumbnail", mapOf("path" to clip, "out" to out)))
        val thumb = BitmapFactory.decodeFile(out)
        assertEquals(320 to 180, thumb.width to thumb.height)
        assertEquals(false, pick("videoThumbnail", mapOf("path" to "", "out" to out)))
    }

    // MediaStore, stood in for: one table of media rows, each row's file in the cache.
    class MediaStoreProvider : ContentProvider() {
        lateinit var db: SQLiteDatabase
        override fun onCreate(): Boolean {
            db = SQLiteDatabase.create(null)
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, media_type INTEGER, _display_name TEXT," +
                " duration INTEGER, date_added INTEGER, mime_type TEXT, relative_path TEXT, is_pending INTEGER)")
            return true
        }
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            db.query("files", p, s, a, null, null, o)
        override fun insert(uri: Uri, values: ContentValues?): Uri =
            ContentUris.withAppendedId(uri, db.insert("files", null, values))
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) =
            db.update("files", v, "_id = ?", arrayOf(uri.lastPathSegment))
        override fun delete(uri: Uri, s: String?, a: Array<String>?) =
            db.delete("files", "_id = ?", arrayOf(uri.lastPathSegment))
        override fun getType(uri: Uri) = "image/jpeg"
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
        fun file(uri: Uri) = File(context!!.cacheDir, "media_" + uri.lastPathSegment)
    }

    @Test
    fun saveToGalleryCopiesTheVideoIntoMediaStore() {
        val store = Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        val video = File(activity.cacheDir, "my clip.mp4").apply { writeBytes(byteArrayOf(4, 5, 6)) }
        val uri = Uri.parse(pick("saveToGallery", mapOf("path" to video.path)) as String)
        assertArrayEquals(byteArrayOf(4, 5, 6), store.file(uri).readBytes())
        store.db.rawQuery("SELECT relative_path, mime_type, is_pending, _display_name FROM files", null).use {
            it.moveToFirst()
            assertEquals(listOf("Movies/FaceChat", "video/mp4", "0"), (0..2).map { i -> it.getString(i) })
            assert(it.getString(3).matches(Regex("my_clip_\\d+\\.mp4")))
        }
        assertNull(pick("saveToGallery", mapOf("path" to "/no/clip.mp4")))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // thumbnails are decoded by ImageDecoder
    fun galleryMediaListsTheNewestMediaOnceAllowed() {
        assertEquals("permission_denied", pick("galleryMedia", mapOf("limit" to 2)))
        assertEquals(listOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())

        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        val store = Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        val rows = listOf<List<Any>>(
            listOf(1, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, "old.jpg", 0, 100),
            listOf(2, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, "new.mp4", 4000, 300),
            listOf(3, MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO, "song.mp3", 9000, 400),
            listOf(4, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, "mid.jpg", 0, 200))
        for (r in rows) store.db.execSQL("INSERT INTO files (_id, media_type, _display_name, duration, date_added)" +
            " VALUES (?, ?, ?, ?, ?)", r.toTypedArray())
        for (id in listOf(2, 4)) store.file(Uri.parse("x/$id")).outputStream().use {
            Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it)
        }
        @Suppress("UNCHECKED_CAST")
        val items = pick("galleryMedia", mapOf("limit" to 2)) as List<Map<String, Any?>>
        assertEquals(listOf("new.mp4", "mid.jpg"), items.map { it["name"] })
        assertEquals(listOf("video", "image"), items.map { it["type"] })
        assertEquals(listOf(4000L, 0L), items.map { it["duration"] })
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString() + "/2", items[0]["uri"])
        assertEquals(true, File(items[1]["thumb"] as String).exists())
    }
}
