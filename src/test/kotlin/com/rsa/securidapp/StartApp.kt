package com.rsa.securidapp

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.hardware.biometrics.BiometricPrompt
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import cloudstub.CloudServer
import cloudstub.LegacyMigrationProvider
import com.google.firebase.FirebaseApp
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowBuild
import java.io.File
import java.time.Duration

/**
 * The app's start command (README): starts the cloud stand-in with a demo tenant and user (and, with
 * -Dlegacy=true, the older app's migration provider; -Drooted=true makes the device look rooted), launches the host activity under Robolectric,
 * then runs the steps given in -Dsteps, separated by ';' ({url}, {code} and {link} stand for the
 * demo server's address, registration code and provisioning link): `tap:<view id or text>`,
 * `type:<view id>=<text>`, `back`, `restart`, `wait:<ms>`, `challenge:<user id>` (the server raises a
 * sign-in request, which reaches the app as a push), `biometric:ok|fail|cancel` (the finger on the
 * system's prompt; -Dpin=true makes the demo tenant's policy require a PIN; -Dcamera=<image file> gives
 * the device a camera that sees that picture). After the start and each step it prints the
 * screen's visible texts and writes target/screens/NN.png. Not part of the test run (surefire excludes
 * it unless -Dtest names it).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private lateinit var controller: ActivityController<HomeActivity>
    private val out = File("target/screens").apply { mkdirs() }

    private lateinit var server: CloudServer

    @Test
    fun run() {
        server = CloudServer.start(0)
        server.addTenant("demo", true, true, if (System.getProperty("pin") == "true") 1 else 0)
        server.addUser("user-1", "user@demo.example", "demo")
        server.setMigrationSecret("user-1", CloudServer.sha256("via-secret"))
        val demo = mapOf(
            "{url}" to server.url(),
            "{code}" to server.addRegistrationCode("user-1", "1234", 86_400_000L),
            "{link}" to "mfatoken://ctkip?url=${server.url()}${server.addToken("11223344", null, 86_400_000L)}&activationCode=11223344")
        println("cloud stand-in at {url} = ${demo["{url}"]}; registration code {code} = ${demo["{code}"]}, access PIN 1234")
        println("provisioning link {link} = ${demo["{link}"]}")
        if (System.getProperty("legacy") == "true") Robolectric.buildContentProvider(LegacyMigrationProvider::class.java).create(LegacyMigrationProvider.AUTHORITY)
        if (System.getProperty("rooted") == "true") ShadowBuild.setTags("test-keys")
        System.getProperty("camera").orEmpty().takeIf { it.isNotEmpty() }?.let { picture ->
            val app = ApplicationProvider.getApplicationContext<android.app.Application>()
            System.setProperty(ProcessCameraProvider.IMAGE_PROPERTY, picture)
            shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        }
        FirebaseApp.initializeApp(ApplicationProvider.getApplicationContext())
        controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        // the device is online: the push-token work the host scheduled runs
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("update-fcm-token-work").get().forEach {
            WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id)
        }
        pause(1000)
        show(0, "start")
        System.getProperty("steps", "").split(';').map { demo.entries.fold(it.trim()) { step, (k, v) -> step.replace(k, v) } }.filter { it.isNotEmpty() }
            .forEachIndexed { i, step ->
                try {
                    perform(step)
                } catch (e: Throwable) {
                    println("step failed: $e")
                }
                show(i + 1, step)
            }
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
                println("  raised sign-in request ${server.raiseChallenge(arg, "Demo app")}")
                pause(3000)
            }
            "restart" -> {
                controller.pause().stop().destroy()
                controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
            }
            else -> println("unknown step: $step")
        }
        shadowOf(Looper.getMainLooper()).idle()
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
        val list = view.parent as? AdapterView<*>
        if (list != null) list.performItemClick(view, list.getPositionForView(view), 0) else view.performClick()
    }

    private fun find(target: String): View {
        val ctx = controller.get()
        val id = ctx.resources.getIdentifier(target, "id", ctx.packageName).takeIf { it != 0 }
            ?: ctx.resources.getIdentifier(target, "id", "android")
        roots().reversed().forEach { root ->
            if (id != 0) root.findViewById<View>(id)?.let { if (it.isShown) return it }
            visible(root).filterIsInstance<TextView>().firstOrNull { it.text.toString().equals(target, true) }?.let { return it }
            visible(root).filterIsInstance<TextView>().firstOrNull { it.text.toString().contains(target, true) }?.let { return it }
        }
        error("no view '$target' on screen")
    }

    @Suppress("UNCHECKED_CAST")
    private fun roots(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>
        return views.filter { it.isShown }
    }

    private fun visible(view: View): List<View> =
        if (!view.isShown) emptyList()
        else listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { visible(view.getChildAt(it)) } else emptyList()

    private fun show(n: Int, step: String) {
        val activity: Activity = controller.get()
        println("---- [$n] $step${if (activity.isFinishing) " (the app has closed)" else ""}")
        roots().forEach { root ->
            visible(root).filterIsInstance<TextView>().map { it.text.toString().trim() }.filter { it.isNotEmpty() }.forEach { println("  $it") }
        }
        ShadowBiometricPrompt.getCurrentPrompt()?.let { println("  [system prompt] ${it.title} ${it.description ?: ""}") }
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity?.let {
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
