/*
 * Checks each answer of MainActivity's "facechat/security" channel against a state the test sets
 * in Robolectric or reads from the machine it runs on. Every check is called without arguments
 * through the same DartSide helper, and its value is compared with the expected boolean.
 */
package com.cymefen.alisocial

import android.content.pm.Signature
import android.content.pm.SigningInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import java.io.File
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class SecurityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = DartSide(activity)

    private fun check(method: String) = dart.call("facechat/security", method)!!.value

    @Test
    fun isDebuggerConnectedIsFalseWithoutADebugger() {
        assertEquals(false, check("isDebuggerConnected"))
    }

    @Test
    fun isClonedSeesClonerFoldersAndOtherUsers() {
        // A data folder under the app's own package and a uid in user 0 make the uncloned
        // baseline.
        activity.applicationInfo.dataDir = "/data/user/0/com.cymefen.alisocial"
        ShadowProcess.setUid(10123)
        assertEquals(false, check("isCloned"))
        // A data folder nested under another package's folder counts as cloned.
        activity.applicationInfo.dataDir = "/data/user/0/com.Parallel.space/com.cymefen.alisocial"
        assertEquals(true, check("isCloned"))
        // The folder is set back, so only the uid decides the next case.
        activity.applicationInfo.dataDir = "/data/user/0/com.cymefen.alisocial"
        // Android uids are user id × 100000 + app id, so 1010123 is app 10123 running as user 10,
        // which counts as cloned, while 10123 was user 0.
        ShadowProcess.setUid(1010123)
        assertEquals(true, check("isCloned"))
    }

    @Test
    fun isRootedFollowsTheSuBinaryOnThisMachine() {
        // Under Robolectric the app runs on the host JVM, so the expected answer is worked out
        // from the host: a su on PATH or at one of the usual paths.
        val which = ProcessBuilder("which", "su").start().inputStream.bufferedReader().readText()
        val known = listOf("/system/bin/su", "/system/xbin/su", "/sbin/su").any { File(it).exists() }
        assertEquals(known || which.isNotBlank(), check("isRooted"))
    }

    @Test
    fun verifySignatureRefusesNoSignerAndAnyOtherCertificate() {
        // Before any signer is set there is no certificate to match, and that is refused.
        assertEquals(false, check("verifySignature"))
        // A made-up certificate, not the app's release one.
        val madeUp = Signature(Base64.getDecoder().decode(
            "MIIBOzCB4qADAgECAgkAtjmn1HJu1EgwCgYIKoZIzj0EAwIwEjEQMA4GA1UEAxMHbWFkZS11cDAe" +
            "Fw0yNjEyMTYwODIxNTZaFw0zNjEyMTMwODIxNTZaMBIxEDAOBgNVBAMTB21hZGUtdXAwWTATBgcq" +
            "hkjOPQIBBggqhkjOPQMBBwNCAAQ+h1IRhnBF7Ez9JLYxVwC/36OQQUXVrj/OZyOwoIuQWWN7TZdN" +
            "Ocw7WUuQaHLnlcV0BY3iLv9GElPyOf3gxAbDoyEwHzAdBgNVHQ4EFgQU9Phu0Tiwh0d63FLhfCOA" +
            "iJyaKf4wCgYIKoZIzj0EAwIDSAAwRQIgLnfHpGX5WoxcefWH0NKwK0lf737EluDs4v3e4Wrzu+MC" +
            "IQCI2h6gGMccHoNExEBrdMMa/mvHIud/fCZpM8Sd02YKLQ=="))
        // Replaces the signing info Robolectric's PackageManager keeps for this package, so the
        // app reads the made-up certificate as its signer.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName)
            .signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(madeUp)) }
        assertEquals(false, check("verifySignature"))
    }
}
