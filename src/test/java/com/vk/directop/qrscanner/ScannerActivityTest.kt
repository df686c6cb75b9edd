/*
 * Robolectric tests that launch ScannerActivity and check its layout, its camera permission
 * handling and how a scanned QR code becomes the activity's result. Each test builds the activity
 * through launch() and reads the root layout via content(), expecting the scanner at index 0 and
 * the banner at index 1. The scan test grants the camera before launch, drains the loopers so the
 * scanner opens a shadow camera, then feeds it synthetic NV21 frames built by frame().
 */
package com.vk.directop.qrscanner

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.pm.PackageManager
import android.hardware.Camera
import android.view.ViewGroup
import android.widget.Toast
import com.google.android.gms.ads.*
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import me.dm7.barcodescanner.core.*
import me.dm7.barcodescanner.zbar.ZBarScannerView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class ScannerActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Starts ScannerActivity from the launcher's intent, as the host does. */
    private fun launch() = Robolectric.buildActivity(ScannerActivity::class.java,
        app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()

    // The activity's inflated root layout is the first child of android.R.id.content.
    private fun content(activity: Activity) = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup

    @Test
    fun startShowsScannerUnderBanner() {
        // MobileAds is a process-wide object, so its flag is reset to keep an earlier test from
        // satisfying the final assertion.
        MobileAds.initialized = false
        val layout = content(launch().get())
        assertTrue(layout.getChildAt(0) is ZBarScannerView)
        val ad = layout.getChildAt(1) as AdView
        assertSame(AdSize.LARGE_BANNER, ad.adSize)
        // loadedRequest has a private setter and is set only by loadAd, so non-null proves a
        // request was loaded.
        assertNotNull(ad.loadedRequest)
        assertTrue(MobileAds.initialized)
    }

    @Test
    fun refusedCameraShowsToast() {
        val activity = launch().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(CAMERA), request.requestedPermissions)
        // Replies to the recorded request with the same code, as a user refusal would.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(app.getString(R.string.cant_scan_permission), ShadowToast.getTextOfLatestToast())
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)
    }

    @Test
    fun qrFrameReturnsItsText() {
        shadowOf(app).grantPermissions(CAMERA)
        // Camera 0 must exist for the scanner to open a camera.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        val controller = launch()
        val activity = controller.get()
        assertNull(shadowOf(activity).lastRequestedPermission)
        val scanner = content(activity).getChildAt(0) as ZBarScannerView
        // Idling every looper, then the main one, lets the camera open and its result reach the
        // view.
        ShadowLooper.getAllLoopers().forEach { shadowOf(it).idle() }
        ShadowLooper.idleMainLooper()
        // mCameraWrapper is private, so it is read by reflection.
        val field = BarcodeScannerView::class.java.getDeclaredField("mCameraWrapper").apply { isAccessible = true }
        val camera = (field.get(scanner) as CameraWrapper).mCamera
        (scanner.getChildAt(0) as CameraPreview).showCameraPreview()

        // A blank frame decodes to nothing, so the activity must keep running.
        shadowOf(camera).invokePreviewCallback(frame(camera, null))
        ShadowLooper.idleMainLooper()
        assertFalse(activity.isFinishing)
        shadowOf(camera).invokePreviewCallback(frame(camera, "https://example.org/q?1"))
        ShadowLooper.idleMainLooper()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("https://example.org/q?1", shadowOf(activity).resultIntent.getStringExtra("key1"))

        assertNull(ShadowToast.getLatestToast())
        // Pausing must release the camera.
        controller.pause()
        assertTrue(shadowOf(camera).isReleased)
    }

    /** A white NV21 preview frame with the QR code of text, if any, at its centre. */
    private fun frame(camera: Camera, text: String?): ByteArray {
        val (width, height) = camera.parameters.previewSize.let { it.width to it.height }
        // NV21 takes width*height luminance bytes plus half as many chroma bytes, so a 640x480
        // preview needs 460800. Every byte starts at -1 (0xFF), which is white.
        val data = ByteArray(width * height * 3 / 2) { -1 }
        val side = height / 3
        val code = text?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, side, side) }
        for (y in 0 until side) for (x in 0 until side)
            // Dark modules become 0 at a centred offset: for 640x480 the side is 160, so row y
            // goes to y+160 and column x to x+240.
            if (code?.get(x, y) == true) data[(y + (height - side) / 2) * width + x + (width - side) / 2] = 0
        return data
    }
}
