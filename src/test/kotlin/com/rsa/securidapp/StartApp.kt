package com.rsa.securidapp

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.hardware.biometrics.BiometricPrompt
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import ble.FidoBleTransport
import cloudstub.CloudServer
import cloudstub.LegacyMigrationProvider
import com.google.firebase.FirebaseApp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.rsa.mfasecuridlib.MfaSecurID
import com.rsa.mfasecuridlib.authenticator.Authenticator
import com.rsa.mfasecuridlib.authenticator.MfaAuthenticator
import migrating.MigrationViewModel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.PrintStream
import java.time.Duration
import javax.imageio.ImageIO

/**
 * The app's start command (README): starts the cloud stand-in with two demo tenants with a user each (and, with
 * -Dlegacy=true, the older app's migration provider; -Drooted=true makes the device look rooted), launches the host activity under Robolectric,
 * then runs the steps given in -Dsteps, separated by ';' ({url}, {code}, {code2}, {link} and {qr} stand for the
 * demo server's address, the registration codes of user-1 and user-2, a provisioning link and a sign-in QR code raised at start):
 * `tap:<view id, text or content description>`, `type:<view id>=<text>`, `back`, `restart`, `wait:<ms>`,
 * `open:<link>` and `handover:<secret>` (the system, or the older app, opens the app with a link or
 * the migration secret), `challenge:<user id>` (the server raises a sign-in request, which reaches the
 * app as a push), `biometric:ok|fail|cancel` (the finger on the system's prompt), `camera:<text>` (the
 * camera sees a QR code of the text), `fido:make|get|reset|cancel` (a nearby computer's passkey request, reset or cancel; -Dble=true
 * gives the device Bluetooth LE), `work` (the system runs the push-token work). -Dpin=true makes the
 * demo tenant's policy require a PIN; -Dcamera=<image file> gives the device a camera that sees that
 * picture. After the start and each step it prints the screen's visible texts, the newest toast, the
 * server's status of the sign-in requests raised and what a nearby computer got back, and writes
 * target/screens/NN.png. Not part of the test run (surefire excludes it unless -Dtest names it).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private lateinit var controller: ActivityController<HomeActivity>
    private val out = File("target/screens").apply { mkdirs() }

    private lateinit var server: CloudServer
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val requests = LinkedHashMap<String, String?>() // sign-in request id -> status printed
    private val computers = mutableListOf<Pair<String, () -> String?>>() // request -> the answer it got, null until given
    private var toast: Toast? = null

    @Test
    fun run() {
        server = CloudServer.start(0)
        server.addTenant("demo", true, true, if (System.getProperty("pin") == "true") 1 else 0)
        server.addUser("user-1", "user@demo.example", "demo")
        server.addTenant("other", true, true, 0) // one account per organisation on a device
        server.addUser("user-2", "user2@other.example", "other")
        server.setMigrationSecret("user-1", CloudServer.sha256("via-secret"))
        val qr = server.raiseChallenge("user-1", "Demo sign-in page", false).also { requests[it] = null }
        val demo = mapOf(
            "{qr}" to server.signInQrCode(qr),
            "{url}" to server.url(),
            "{code}" to server.addRegistrationCode("user-1", "1234", 86_400_000L),
            "{code2}" to server.addRegistrationCode("user-2", "1234", 86_400_000L),
            "{link}" to "mfatoken://ctkip?url=${server.url()}${server.addToken("11223344", null, 86_400_000L)}&activationCode=11223344")
        println("cloud stand-in at {url} = ${demo["{url}"]}; registration code {code} = ${demo["{code}"]}, {code2} = ${demo["{code2}"]} (user-2), access PIN 1234")
        println("provisioning link {link} = ${demo["{link}"]}")
        println("sign-in QR code {qr} = ${demo["{qr}"]}")
        if (System.getProperty("legacy") == "true") Robolectric.buildContentProvider(LegacyMigrationProvider::class.java).create(LegacyMigrationProvider.AUTHORITY)
        if (System.getProperty("rooted") == "true") ShadowBuild.setTags("test-keys")
        System.getProperty("camera").orEmpty().takeIf { it.isNotEmpty() }?.let { camera(it) }
        if (System.getProperty("ble") == "true") shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        // written straight to the process's stderr: the test runner's own output ends with the process
        val exit = Thread { PrintStream(FileOutputStream(FileDescriptor.err), true).println("---- the app's process ended: Runtime.exit called by ${exitCaller()}") }
        Runtime.getRuntime().addShutdownHook(exit)
        FirebaseApp.initializeApp(app)
        controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        // the device is online: the push-token work the host scheduled runs
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("update-fcm-token-work").get().forEach {
            WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id)
        }
        pause(1000)
        println("---- [0] start")
        show(0)
        System.getProperty("steps", "").split(';').map { demo.entries.fold(it.trim()) { step, (k, v) -> step.replace(k, v) } }.filter { it.isNotEmpty() }
            .forEachIndexed { i, step ->
                println("---- [${i + 1}] $step") // what the step itself prints follows
                try {
                    perform(step)
                } catch (e: Throwable) {
                    println("step failed: $e")
                }
                show(i + 1)
            }
        Runtime.getRuntime().removeShutdownHook(exit)
    }

    private fun perform(step: String) {
        val arg = step.substringAfter(':', "")
        when (step.substringBefore(':')) {
            "tap" -> tap(arg)
            "type" -> (find(arg.substringBefore('=')) as EditText).setText(arg.substringAfter('='))
            "back" -> roots().last().let { top ->
                // the window in front takes the back key: a dialog closes, the activity goes back
                if (top == controller.get().window.decorView) controller.get().onBackPressedDispatcher.onBackPressed()
                else listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { top.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
            }
            "wait" -> pause(arg.toLong())
            "biometric" -> when (arg) {
                "ok" -> ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
                "fail" -> ShadowBiometricPrompt.failCurrentSessionOnce()
                else -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "")
            }
            "challenge" -> {
                requests[server.raiseChallenge(arg, "Demo app")] = null
                pause(3000)
            }
            "restart" -> launch(null)
            "open" -> launch(Intent(Intent.ACTION_VIEW, Uri.parse(arg)))
            "handover" -> launch(Intent().putExtra(MigrationViewModel.EXTRA_MIGRATION_SECRET, arg))
            "camera" -> {
                val code = QRCodeWriter().encode(arg, BarcodeFormat.QR_CODE, 400, 400)
                val image = BufferedImage(code.width, code.height, BufferedImage.TYPE_INT_RGB)
                for (x in 0 until code.width) for (y in 0 until code.height) image.setRGB(x, y, if (code[x, y]) 0 else 0xffffff)
                camera(File(out, "camera.png").also { ImageIO.write(image, "png", it) }.path)
            }
            "fido" -> if (arg == "cancel") {
                if (!FidoBleTransport.cancel()) println("  the nearby computer finds no authenticator")
            } else {
                val answer: (() -> String?)? = when (arg) {
                    "make" -> FidoBleTransport.makeCredential("example.com", "Example", "user-1", "Demo user")?.let { passkey(it) }
                    "reset" -> FidoBleTransport.reset()?.let { a -> { a.reset?.let { if (it) "reset" else "cancelled" } } }
                    else -> FidoBleTransport.getAssertion(ArrayList<Authenticator>(MfaSecurID.getInstance(app).authenticators))?.let { passkey(it) }
                }
                if (answer == null) println("  the nearby computer finds no authenticator") else computers += arg to answer
            }
            "work" -> {
                WorkManager.getInstance(app).getWorkInfosForUniqueWork("update-fcm-token-work").get().forEach {
                    WorkManagerTestInitHelper.getTestDriver(app)!!.setPeriodDelayMet(it.id)
                }
                pause(2000)
                MfaSecurID.getInstance(app).authenticators.filter { it.userAccount != null }.forEach {
                    println("  ${it.userAccount.userId}'s server holds push token ${server.pushToken(it.uniqueId)}")
                }
            }
            else -> println("unknown step: $step")
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** What a nearby computer got back for a passkey request: allowed (with the chosen account) or denied; null until answered. */
    private fun passkey(answer: FidoBleTransport.Answer): () -> String? = {
        answer.allowed?.let { allowed ->
            (if (allowed) "allowed" else "denied") + ((answer.authenticator as? MfaAuthenticator)?.userAccount?.userId?.let { " with $it" } ?: "")
        }
    }

    /** The app is opened anew, with this intent when given. */
    private fun launch(intent: Intent?) {
        val old = controller.get()
        val windows = roots()
        controller.pause().stop().destroy()
        // as the system does, the closed activity's windows (its dialogs too) go with it
        roots().filter { it in windows }.forEach { old.windowManager.removeViewImmediate(it) }
        controller = Robolectric.buildActivity(HomeActivity::class.java, intent).setup()
    }

    /** The device gets a camera, allowed to the app, that sees this picture. */
    private fun camera(picture: String) {
        System.setProperty(ProcessCameraProvider.IMAGE_PROPERTY, picture)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    /** The method that called Runtime.exit, on whichever thread is ending the process. */
    private fun exitCaller() = Thread.getAllStackTraces().values.firstNotNullOfOrNull { stack ->
        val i = stack.indexOfFirst { it.className == "java.lang.Runtime" && it.methodName == "exit" }
        stack.getOrNull(i + 1)?.takeIf { i >= 0 }?.let { "${it.className}.${it.methodName}" }
    }

    private fun pause(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    private fun tap(target: String) {
        val view = find(target)
        if (view is TextView && view.text is Spanned && !view.text.toString().equals(target, true)) {
            val text = view.text as Spanned
            val start = text.toString().lowercase().indexOf(target.lowercase())
            text.getSpans(start, start + target.length, ClickableSpan::class.java).firstOrNull()?.let { it.onClick(view); return }
        }
        // a list item, or a view inside one, is clicked through its list
        val item = generateSequence(view) { it.parent as? View }.firstOrNull { it.parent is AdapterView<*> }
        val list = item?.parent as? AdapterView<*>
        if (list != null) list.performItemClick(item, list.getPositionForView(item), 0) else view.performClick()
    }

    private fun find(target: String): View {
        val ctx = controller.get()
        val id = ctx.resources.getIdentifier(target, "id", ctx.packageName).takeIf { it != 0 }
            ?: ctx.resources.getIdentifier(target, "id", "android")
        roots().reversed().forEach { root ->
            if (id != 0) root.findViewById<View>(id)?.let { if (it.isShown) return it }
            visible(root).filterIsInstance<TextView>().firstOrNull { it.text.toString().equals(target, true) }?.let { return it }
            visible(root).filterIsInstance<TextView>().firstOrNull { it.text.toString().contains(target, true) }?.let { return it }
            visible(root).firstOrNull { it.contentDescription?.toString().equals(target, true) }?.let { return it }
        }
        error("no view '$target' on screen")
    }

    @Suppress("UNCHECKED_CAST")
    private fun roots(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>
        // in the order the system stacks them: an activity under its dialogs, even those shown while it started
        return views.filter { it.isShown }.sortedBy { (it.layoutParams as? WindowManager.LayoutParams)?.type ?: 0 }
    }

    private fun visible(view: View): List<View> =
        if (!view.isShown) emptyList()
        else listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { visible(view.getChildAt(it)) } else emptyList()

    private fun show(n: Int) {
        val activity: Activity = controller.get()
        if (activity.isFinishing) println("  (the app has closed)")
        roots().forEach { root ->
            visible(root).filterIsInstance<TextView>().map { it.text.toString().trim() }.filter { it.isNotEmpty() }.forEach { println("  $it") }
        }
        ShadowToast.getLatestToast()?.takeIf { it !== toast }?.let { toast = it; println("  [toast] ${ShadowToast.getTextOfLatestToast()}") }
        requests.keys.forEach { id ->
            server.challengeStatus(id).takeIf { it != requests[id] }?.let { requests[id] = it; println("  [server] sign-in request $id: $it") }
        }
        computers.removeAll { (request, answer) ->
            println("  [nearby computer] fido:$request ${answer() ?: return@removeAll false}")
            true
        }
        ShadowBiometricPrompt.getCurrentPrompt()?.let { println("  [system prompt] ${it.title} ${it.description ?: ""}") }
        shadowOf(app).nextStartedActivity?.let {
            println("  -> opened: ${it.action} ${it.dataString ?: ""}")
        }
        val decor = activity.window.decorView
        if (decor.width == 0) return
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        roots().forEach { root ->
            canvas.save()
            canvas.translate((decor.width - root.width) / 2f, (decor.height - root.height) / 2f)
            root.draw(canvas)
            canvas.restore()
        }
        File(out, "%02d.png".format(n)).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
