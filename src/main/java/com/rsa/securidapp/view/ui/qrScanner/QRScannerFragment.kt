/*
 * Runs a back-camera QR scanner and sends the first decoded code to the flow that matches its
 * content. CameraX binds a preview and an ImageAnalysis use case to this fragment, and
 * BarcodeAnalyzer runs ML Kit on each frame on the single-thread executor. It passes the first
 * barcode to handleQrCode only while ScanSession.instance.isActive is true. handleQrCode clears
 * that flag and unbinds the camera before dispatching, so one code is acted on per active session.
 * Camera permission is checked when the activity is created and on each resume; a denial without
 * rationale leads to an app-settings dialog, and most dialog callbacks leave the screen through
 * navigateUp.
 */
package com.rsa.securidapp.view.ui.qrScanner

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import com.rsa.securidapp.R
import databinding.QrScannerBinding
import dialog.ErrorDialog
import hh.ScanSession
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import lh.ActivityUtils
import lh.AnalyticsTracker
import lh.AuthFlowLauncher
import lh.AuthType
import lh.DebugLogger
import lh.Logger
import lh.PermissionChecker
import oh.ChallengeSource
import oh.DialogType
import oh.OpenSettingsDialog
import vh.PasskeyFailureDialog

/**
 * Implements three dialog listener interfaces so the settings, passkey-failure and error dialogs
 * it shows can call back here; each of those callbacks opens something or leaves the screen.
 */
class QRScannerFragment : QRChallengeFragment(), OpenSettingsDialog.OpenSettingsDialogListener,
    PasskeyFailureDialog.PasskeyFailureDialogListener, ErrorDialog.ErrorDialogListener {

    /**
     * Kept so that a later showOpenAppSettingsDialog call can dismiss this dialog, if it is still
     * showing, before creating a new one.
     */
    private var openSettingsDialog: OpenSettingsDialog? = null
    private var passkeyFailureDialog: PasskeyFailureDialog? = null

    /**
     * Created in onCreate and read with get(), which blocks until the provider is ready, by both
     * bindCamera and releaseCamera; once releaseResources sets it to null, both calls do nothing.
     */
    var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>? = null
    lateinit var binding: QrScannerBinding
    /**
     * ImageAnalysis hands frames to the analyzer on this one thread, so frames are analysed one at
     * a time and off the main thread.
     */
    private var cameraExecutor: ExecutorService? = Executors.newSingleThreadExecutor()
    private val logTag: String = QRScannerFragment::class.java.simpleName
    var analyzer: BarcodeAnalyzer? = null
    /**
     * Whether the device has a camera at all, set in onViewCreated; when false, bindCamera and
     * showCameraUnavailable call navigateHome instead of scanning.
     */
    private var cameraAvailable = false

    private val passkeyReturnDelayMillis = 300L

    /**
     * Registered at construction, as the Activity Result API requires; the result code and data
     * are not read, so any return from the passkey handler leaves the scanner after the delay.
     */
    private val passkeyLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        try {
            lifecycleScope.launch(Dispatchers.Main) {
                delay(passkeyReturnDelayMillis)
                findNavController().navigateUp()
            }
        } catch (_: Exception) {
            // Ignored
        }
    }

    /**
     * The callback handles only two cases. A grant binds the camera. A denial the system won't
     * explain again goes to the settings dialog. A denial that still warrants a rationale does
     * nothing here.
     */
    private var cameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                qrChallengeModelView.logEvent("EVENT_CAMERA_PERMISSION_ALLOW", logTag)
                startCamera()
            } else if (!ActivityUtils.shouldShowRationale(activity)) {
                qrChallengeModelView.logEvent("EVENT_CAMERA_PERMISSION_DENY", logTag)
                DebugLogger.log("Camera permission denied.")
                showOpenAppSettingsDialog()
            }
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set here, before onActivityCreated and onResume reach it through bindCamera and
        // showCameraUnavailable.
        cameraAvailable = PermissionChecker.isCameraAvailable(requireActivity())
        qrChallengeModelView.trackPage("PAGE_QRCODE_AUTH_CHALLENGE")
        setupCloseButton()
    }

    /**
     * Called from processBarcodes with the first barcode's raw value. It ends the scan session,
     * stops the camera and then picks one branch by the code's content.
     */
    private fun handleQrCode(code: String? = "") {
        Logger.info(logTag, "QR Code Request: [redacted]")
        // Cleared before anything else, so that results from frames still being analysed are
        // dropped by processBarcodes instead of being handled a second time.
        ScanSession.instance.isActive = false
        releaseCamera()

        // A barcode with no raw value still ends the session and stops the camera, but nothing
        // else happens.
        if (code == null) return

        // A code that no branch takes shows the invalid-QR error, whose action leaves the scanner;
        // not over another dialog, such as a sign-in request's.
        when {
            // The challenge, token and passkey checks come before isAddFromTokenHome, so those
            // links take their own flow even when the scanner was opened to add a token.
            qrChallengeModelView.isQrChallengeUrl(code) -> {
                DebugLogger.log("MFA QR code data scanned.")
                AnalyticsTracker.trackEvent("EVENT_MFA_QR_SCAN_INITIATED", logTag)
                checkNetworkAndImport(code)
            }
            qrChallengeModelView.isTokenUri(code) -> {
                DebugLogger.log("Software token QR code data scanned.")
                AnalyticsTracker.trackEvent("EVENT_SW_TOKEN_QR_SCAN_INITIATED", logTag)
                handleChallenge(code, type = ChallengeSource.ChallengeSourceType.QR)
            }
            qrChallengeModelView.isPasskeyUrl(code) -> {
                DebugLogger.log("QR Scan - Passkey URL scanned")
                AnalyticsTracker.trackEvent("EVENT_PASSKEY_URL_SCANNED")
                // Two conditions gate the system hand-off: device support first, then an available
                // provider; each failure shows a different error.
                if (ActivityUtils.isPasskeySupported(requireContext())) {
                    if (qrChallengeModelView.hasPasskeyProvider()) {
                        // Hand the passkey URL to the system
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(code)
                        passkeyLauncher.launch(intent)
                    } else {
                        showPasskeyFailureDialog()
                    }
                } else {
                    // Passkey not supported on this device
                    showLinkError(
                        message = getString(R.string.passkey_not_supported),
                        linkText = getString(R.string.passkey_not_supported_hyperlink),
                        url = getString(R.string.passkey_link)
                    )
                }
            }
            isAddFromTokenHome -> {
                if (!qrChallengeModelView.isValidRegistrationQr(code)) {
                    DebugLogger.log("Invalid QR code data scanned for registration.")
                    showErrorDialog(
                        title = getString(R.string.qr_code_error_title),
                        message = getString(R.string.qr_code_error_message)
                    )
                } else {
                    // The auth flow is launched only when requested, but the registration data is
                    // processed in both cases.
                    if (qrChallengeModelView.shouldLaunchAuthFlow()) {
                        AuthFlowLauncher.launch(
                            forQrCode = true,
                            type = AuthType.AUTHENTICATION,
                            tag = logTag
                        )
                    }
                    DebugLogger.log("QR code data scanned.")
                    qrChallengeModelView.processRegistrationQr(requireContext(), code)
                }
            }
            !isDialogOpen() -> {
                DebugLogger.log("Invalid QR code data scanned.")
                showErrorDialog(
                    title = getString(R.string.qr_code_error_title),
                    message = getString(R.string.qr_code_error_message)
                )
            }
        }
    }

    /**
     * The same check runs again in onResume, so a permission granted from system settings starts
     * the camera on return.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        if (PermissionChecker.hasCameraPermission(requireContext())) {
            startCamera()
        } else {
            showCameraUnavailable()
        }
        super.onActivityCreated(savedInstanceState)
    }

    override fun onLinkClicked(link: String) {
        ActivityUtils.openUrl(requireActivity(), link)
    }

    private fun requestCameraPermission() {
        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
    }

    /**
     * With a camera present but no permission, shows a dialog whose action reaches
     * onResultDialogAction and fires the system permission request.
     */
    private fun showCameraUnavailable() {
        if (cameraAvailable) {
            showDialog(
                DialogType.DialogKind.CAMERA_PERMISSION,
                getString(R.string.camera_access_required_title),
                getString(R.string.camera_access_required_message),
            )
        } else {
            DebugLogger.log("Camera not found")
            navigateHome()
        }
    }

    private fun setupCloseButton() {
        binding.closeButton.setOnClickListener { findNavController().popBackStack() }
    }

    private fun startCamera() {
        bindCamera()
    }

    /**
     * Unbinding all use cases stops both preview and analysis, so no new frames reach the
     * analyzer.
     */
    private fun releaseCamera() {
        cameraProviderFuture?.get()?.unbindAll()
    }

    /**
     * Only the camera-permission dialog is handled here; every other kind is left to
     * QRChallengeFragment.
     */
    override fun onResultDialogAction(dialogType: DialogType.DialogKind) {
        if (dialogType == DialogType.DialogKind.CAMERA_PERMISSION) {
            requestCameraPermission()
        } else {
            super.onResultDialogAction(dialogType)
        }
    }

    /**
     * Any exception from navigation is swallowed, so dismissing the dialog never crashes when
     * navigation fails.
     */
    override fun onSettingsDialogDismissed() {
        try {
            findNavController().navigateUp()
        } catch (_: Exception) {
            // Ignored
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        analyzer = BarcodeAnalyzer()
        cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = QrScannerBinding.inflate(inflater, container, false)
        binding.lifecycleOwner = this
        return binding.root
    }

    /**
     * Runs on activity creation and on every resume. unbindAll drops the use cases from an earlier
     * bind before new ones are built, so repeated calls don't stack them.
     */
    private fun bindCamera() {
        if (cameraAvailable) {
            cameraProviderFuture?.get()?.apply {
                unbindAll()
                bindCameraUseCases(this)
            }
        } else {
            DebugLogger.log("Camera not found")
            navigateHome()
        }
    }

    /**
     * Opens this app's details page in system settings, where the user can grant camera access by
     * hand.
     */
    override fun onOpenSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", requireContext().packageName, null)
        intent.data = uri
        startActivity(intent)
    }

    /**
     * The analyzer is attached only when one exists, so after releaseResources the camera would
     * show a preview without scanning.
     */
    @SuppressLint("UnsafeExperimentalUsageError")
    private fun bindCameraUseCases(cameraProvider: ProcessCameraProvider?) {
        try {
            val cameraSelector =
                CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build()
            // KEEP_ONLY_LATEST keeps only the newest frame while the analyzer is busy, so scanning
            // works on current images rather than a backlog.
            val imageAnalysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
            analyzer?.let {
                imageAnalysis.setAnalyzer(
                    cameraExecutor, it
                )
            }
            cameraProvider?.unbindAll()
            val preview = Preview.Builder().build()
            preview.setSurfaceProvider(binding.previewView.surfaceProvider)
            // Bound to the fragment's lifecycle, so CameraX stops and restarts the camera with it.
            cameraProvider?.bindToLifecycle(this, cameraSelector, imageAnalysis, preview)
        } catch (illegalArgumentException: IllegalArgumentException) {
            illegalArgumentException.printStackTrace()
            // No back-facing camera to bind: as without a camera, back to the token home.
            navigateHome()
        }
    }

    /**
     * Same exit as the other dismiss callbacks, with an analytics event logged first.
     */
    override fun onPasskeyFailureDismissed() {
        DebugLogger.log("QR Scan - Cancel clicked on Passkey error UI")
        AnalyticsTracker.trackEvent("EVENT_PASSKEY_QR_SCAN_DISMISS_CLICK")
        try {
            findNavController().navigateUp()
        } catch (_: Exception) {
            // Ignored
        }
    }

    override fun onCloseRequested() {
        try {
            findNavController().navigateUp()
        } catch (_: Exception) {
            // Ignored
        }
    }

    /**
     * The link is located case-insensitively. For message "Abc Learn more" and linkText "learn
     * more", startPos is 4 and endPos is 14. If the link text is absent, indexOf gives -1 and
     * setSpan throws; the catch below then logs the exception and no dialog is shown.
     */
    private fun showLinkError(title: String = "", message: String, linkText: String, url: String) {
        try {
            val text = message.lowercase(Locale.getDefault())
            val link = linkText.lowercase(Locale.getDefault())
            val startPos = text.indexOf(link)
            val endPos = startPos + link.length

            val spannableString = SpannableString(message)
            spannableString.setSpan(
                createLinkSpan(url), startPos, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            // A dialog already shown under ERROR_DIALOG_TAG blocks a second one. The dialog
            // receives plain text plus the start, end and URL, and it builds its own link from
            // them.
            if (parentFragmentManager.findFragmentByTag(ERROR_DIALOG_TAG) == null) {
                val errorDialog = ErrorDialog.factory.create(
                    listener = this,
                    title = title,
                    message = spannableString.toString(),
                    linkStartPos = startPos,
                    linkEndPos = endPos,
                    linkUrl = url
                )

                errorDialog.isCancelable = false
                errorDialog.show(parentFragmentManager, ERROR_DIALOG_TAG)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The span opens the URL through ActivityUtils and draws the link in the teal colour without
     * an underline.
     */
    private fun createLinkSpan(url: String = ""): ClickableSpan {
        return object : ClickableSpan() {
            override fun onClick(widget: View) {
                ActivityUtils.openUrl(this@QRScannerFragment.requireActivity(), url)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = requireContext().getColor(R.color.teal_200)
                ds.isUnderlineText = false
            }
        }
    }

    /**
     * Rebinds each time the fragment resumes with permission, for example after returning from
     * settings or the passkey handler.
     */
    override fun onResume() {
        super.onResume()
        if (PermissionChecker.hasCameraPermission(requireContext())) {
            startCamera()
        }
    }

    /**
     * Only one settings dialog stays on screen: a visible, attached earlier one is dismissed
     * before the new non-cancelable one is shown.
     */
    private fun showOpenAppSettingsDialog() {
        openSettingsDialog?.let { dialog ->
            if (dialog.dialog?.isShowing == true && dialog.isAdded) {
                dialog.dismiss()
            }
        }
        val config = OpenSettingsDialog.OpenSettingsDialogConfig().apply {
            title = getString(R.string.open_app_setting_screen_title)
            errorMessage = getString(R.string.open_app_setting_screen_msg)
            positiveButtonString = getString(R.string.open_app_setting_screen_positive_button)
            negativeButtonString = getString(R.string.cancel)
        }
        openSettingsDialog = OpenSettingsDialog.getInstance(config)?.apply {
            isCancelable = false
            setDialogListener(this@QRScannerFragment)
            show(this@QRScannerFragment.parentFragmentManager, "open_app_setting_dilaog")
        }
    }

    /**
     * Follows the same pattern as the settings dialog: the old dialog is dismissed if it is
     * visible, then a non-cancelable one is created with this fragment as its listener.
     */
    private fun showPasskeyFailureDialog() {
        passkeyFailureDialog?.let { dialog ->
            if (dialog.dialog?.isShowing == true && dialog.isAdded) {
                dialog.dismiss()
            }
        }
        val description = getString(R.string.no_pre_enablement_desc)
        passkeyFailureDialog = PasskeyFailureDialog.newInstance(description).apply {
            listener = this@QRScannerFragment
        }
        passkeyFailureDialog?.isCancelable = false
        passkeyFailureDialog?.show(parentFragmentManager, "open_passkey_failure_dialog")
    }

    /**
     * Inner class so that results can reach the fragment's handleQrCode and logTag.
     */
    inner class BarcodeAnalyzer : ImageAnalysis.Analyzer {
        override fun analyze(imageProxy: ImageProxy) {
            scanImage(imageProxy)
        }

        @SuppressLint("UnsafeExperimentalUsageError", "UnsafeOptInUsageError")
        private fun scanImage(imageProxy: ImageProxy) {
            // Each frame is wrapped with its rotation, so ML Kit reads codes in any device
            // orientation.
            imageProxy.image?.let { mediaImage ->
                val image =
                    InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
                val scanner = BarcodeScanning.getClient()

                // Closing the ImageProxy lets ImageAnalysis deliver the next frame; the close is
                // in the complete listener, so it runs on failure as well as on success.
                scanner.process(image).addOnCompleteListener {
                    mediaImage.close()
                    imageProxy.close()
                }.addOnFailureListener { exception ->
                    Logger.e(logTag, "scanner task failed. Error:$exception")
                }.addOnSuccessListener { barcodes ->
                    imageProxy.close()
                    processBarcodes(barcodes)
                }
            }
        }

        // Only the first detected barcode is handled
        private fun processBarcodes(barcodes: List<Barcode>) {
            // The return leaves the method after the first element whether or not the session is
            // active. For barcodes [A, B], only A is considered; an empty list does nothing.
            barcodes.forEach { barcode: Barcode ->

                if (ScanSession.instance.isActive) {
                    this@QRScannerFragment.handleQrCode(barcode.rawValue)
                }
                return
            }
        }
    }

    /**
     * Drops the references. After it, releaseCamera and bindCamera do nothing, and a new bind
     * attaches no analyzer.
     */
    private fun releaseResources() {
        cameraProviderFuture = null
        cameraExecutor = null
        analyzer = null
    }
}
