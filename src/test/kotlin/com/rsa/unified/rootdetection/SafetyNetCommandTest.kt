/*
 * Runs SafetyNetCommand as a host app would, with the JsafeJCE provider added, attestation trust
 * installed through AttestationTrust and the installed package given one signature, and records
 * each IRootListener callback as a string. attest() builds a new command per call and idles the
 * main looper so the callback has been delivered. It returns the shared answers list, so tests
 * clear it between calls. The last test calls SafetyNetValidator directly on request and response
 * objects.
 */
package com.rsa.unified.rootdetection

import android.content.Context
import android.content.pm.Signature
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.rsa.unified.rootdetection.model.SafetyNetRequest
import com.rsa.unified.rootdetection.model.SafetyNetResponse
import jsafe.JsafeJCE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.security.Security

/** The root check through the attestation (its stand-in), as a host app runs it. */
@RunWith(RobolectricTestRunner::class)
class SafetyNetCommandTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val answers = mutableListOf<String>()
    private val listener = object : IRootListener {
        override fun onSuccess(basicIntegrity: Boolean) {
            answers.add("success $basicIntegrity")
        }

        override fun onInvalid() {
            answers.add("invalid")
        }

        override fun onError() {
            answers.add("error")
        }
    }

    /** The host app registers the JCE provider; the installed app is signed; the device trusts the attestation. */
    @Before
    fun setUp() {
        Security.addProvider(JsafeJCE())
        AttestationTrust.install()
        // The package info must carry a signature for a success; unsignedAppGetsAnError replaces
        // it with an empty array and expects an error.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signatures =
            arrayOf(Signature(byteArrayOf(0x30, 0x03, 0x02, 0x01, 0x05)))
    }

    @After
    fun tearDown() = AttestationTrust.remove()

    private fun attest(apiKey: String = "test-api-key"): List<String> {
        SafetyNetCommand(apiKey, context, listener).getAttestation()
        shadowOf(Looper.getMainLooper()).idle()
        return answers
    }

    @Test
    fun answersAsTheAttestationSays() {
        assertEquals(listOf("success true"), attest())
        answers.clear()
        // The test-keys build tag turns "success true" into "success false": the attestation still
        // succeeds but reports basicIntegrity as false.
        ShadowBuild.setTags("test-keys")
        assertEquals(listOf("success false"), attest())
        answers.clear()
        // An empty API key gives onError rather than onInvalid.
        assertEquals(listOf("error"), attest(apiKey = ""))
        answers.clear()
        AttestationTrust.remove()   // the device does not trust who signed the answer
        assertEquals(listOf("error"), attest())
    }

    @Test
    fun unsignedAppGetsAnError() {
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signatures = arrayOf()
        assertEquals(listOf("error"), attest())
    }

    @Test
    fun validatorRejectsAnotherRequestsAnswer() {
        val request = SafetyNetRequest().apply {
            nonce = "bm9uY2U="
            apkPackageName = "com.rsa.securidapp"
            apkCertificateDigestSha256 = arrayOf("ZGlnZXN0")
        }
        // The defaults match the request exactly, so each call below changes one field and must
        // make validation fail.
        fun response(nonce: String = "bm9uY2U=", pkg: String? = "com.rsa.securidapp", digests: Array<String>? = arrayOf("ZGlnZXN0")) =
            SafetyNetResponse().apply {
                this.nonce = nonce
                apkPackageName = pkg
                apkCertificateDigestSha256 = digests
            }
        assertTrue(SafetyNetValidator.validateSafetyNetResponsePayload(request, response()))
        assertFalse(SafetyNetValidator.validateSafetyNetResponsePayload(request, response(pkg = null)))
        assertFalse(SafetyNetValidator.validateSafetyNetResponsePayload(request, response(digests = null)))
        // An empty digest array fails just as a null one does.
        assertFalse(SafetyNetValidator.validateSafetyNetResponsePayload(request, response(digests = arrayOf())))
        assertFalse(SafetyNetValidator.validateSafetyNetResponsePayload(request, response(nonce = "b3RoZXI=")))
        assertFalse(SafetyNetValidator.validateSafetyNetResponsePayload(request, response(pkg = "other.app")))
        // A digest differing from the request's is refused even with nonce and package matching.
        assertFalse(SafetyNetValidator.validateSafetyNetResponsePayload(request, response(digests = arrayOf("b3RoZXI="))))
        // A null response gives false rather than an exception.
        assertFalse(SafetyNetValidator.validateSafetyNetResponsePayload(request, null))
    }
}
