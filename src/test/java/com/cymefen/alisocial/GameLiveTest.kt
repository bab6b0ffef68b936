package com.cymefen.alisocial

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.os.Bundle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class GameLiveTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = DartSide(activity)
    private val size = mapOf("width" to 720, "height" to 1280, "dpi" to 320)

    // The system's projection service, as the consent result carries it.
    private class SystemProjection : IMediaProjection.Stub() {
        override fun start(callback: IMediaProjectionCallback?) {}
        override fun stop() {}
        override fun canProjectAudio() = true
        override fun canProjectVideo() = true
        override fun canProjectSecureVideo() = false
        override fun applyVirtualDisplayFlags(flags: Int) = flags
        override fun registerCallback(callback: IMediaProjectionCallback?) {}
        override fun unregisterCallback(callback: IMediaProjectionCallback?) {}
        override fun getLaunchCookie() = null
        override fun getTaskId() = -1
        override fun setLaunchCookie(cookie: android.app.ActivityOptions.LaunchCookie?) {}
        override fun setTaskId(id: Int) {}
        override fun isValid() = true
        override fun notifyVirtualDisplayCreated(displayId: Int) {}
    }

    private fun consent(resultCode: Int, data: Intent?): String {
        val pending = dart.send("facechat/gamelive", "startGameLive", size)
        val dialog = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(dialog.intent, resultCode, data)
        return pending.await().toString()
    }

    @After
    fun stop() {
        GameLiveService.stopAndCollect()
    }

    @Test
    fun startGameLiveAsksForConsentThenStartsTheService() {
        val pending = dart.send("facechat/gamelive", "startGameLive", size)
        assertTrue(dart.call("facechat/gamelive", "startGameLive").toString().startsWith("error GAMELIVE_BUSY"))
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent,
            Activity.RESULT_CANCELED, null)
        assertEquals("denied", pending.await().toString())

        assertEquals("unsupported:service-start-failed", consent(Activity.RESULT_OK, Intent()))

        val granted = Intent().putExtras(Bundle().apply {
            putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", SystemProjection())
        })
        assertEquals("ok", consent(Activity.RESULT_OK, granted))
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(ComponentName(activity, GameLiveService::class.java), started.component)
        assertEquals(720, started.getIntExtra("width", 0))
        assertEquals("ok", dart.call("facechat/gamelive", "startGameLive").toString())
    }

    @Test
    fun audioPollAndStopAnswerWhenNothingRuns() {
        assertEquals(true, dart.call("facechat/gamelive", "setGameAudio", mapOf("micOn" to false))!!.value)
        assertEquals(emptyList<String>(), dart.call("facechat/gamelive", "pollGameSegments")!!.value)
        assertEquals(emptyList<String>(), dart.call("facechat/gamelive", "stopGameLive")!!.value)
    }

    @Test
    fun aKeyFrameAfterTheSegmentLengthStartsTheNextSegment() {
        val service = Robolectric.buildService(GameLiveService::class.java).create().get()
        service.videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240)
        service.audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1)
        fun sample(video: Boolean, ptsUs: Long, key: Boolean = false) = service.onSample(video,
            ByteBuffer.wrap(byteArrayOf(1, 2, 3)), MediaCodec.BufferInfo().apply {
                set(0, 3, ptsUs, if (key) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
            })
        val dir = File(activity.cacheDir, "gamelive")
        sample(true, 500_000L)                // no segment opens before a key frame
        sample(true, 1_000_000L, key = true)  // seg1 opens
        sample(false, 1_100_000L)
        sample(true, 3_000_000L, key = true)  // a key frame inside the length stays in seg1
        sample(true, 5_000_000L)
        sample(true, 5_000_000L + GameLiveService.SEGMENT_US, key = true)  // seg2 opens
        assertEquals(listOf(File(dir, "seg1.mp4").path), GameLiveService.pollNewSegments())
        assertEquals(emptyList<String>(), GameLiveService.pollNewSegments())
        sample(true, 6_000_000L + GameLiveService.SEGMENT_US)
        assertEquals(listOf(File(dir, "seg2.mp4").path), GameLiveService.stopAndCollect())
        assertTrue(File(dir, "seg1.mp4").length() > 0 && File(dir, "seg2.mp4").length() > 0)
    }
}
