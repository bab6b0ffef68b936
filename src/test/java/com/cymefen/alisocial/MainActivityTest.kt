package com.cymefen.alisocial

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = DartSide(activity)

    @Test
    fun filesSubdirMakesACleanedFolderUnderFiles() {
        val path = dart.call("facechat/picker", "filesSubdir", mapOf("name" to "../clips/a"))!!.value as String
        assertEquals(File(activity.filesDir, "_clips_a").absolutePath, path)
        assertTrue(File(path).isDirectory)
        assertNull(dart.call("facechat/picker", "filesSubdir", mapOf("name" to " .. "))!!.value)
    }

    @Test
    fun eachChannelRepliesNotImplementedToAnUnknownMethod() {
        for (channel in listOf("facechat/security", "facechat/picker", "facechat/gamelive")) {
            assertEquals("not implemented", dart.call(channel, "noSuchMethod").toString())
        }
    }
}
