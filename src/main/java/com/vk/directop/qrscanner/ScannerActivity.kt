/*
 * Shows a camera barcode scanner with a banner ad above it and returns the first decoded code to
 * the activity that launched it. onCreate builds the layout in code, starts loading the ad,
 * registers the permission launcher and then asks for camera permission only if it is missing.
 * onResume and onPause start and stop the camera. handleResult puts the decoded text into the
 * result intent and closes the screen.
 */
package com.vk.directop.qrscanner

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import me.dm7.barcodescanner.zbar.Result
import me.dm7.barcodescanner.zbar.ZBarScannerView

class ScannerActivity : AppCompatActivity(), ZBarScannerView.ResultHandler {

    private lateinit var zbView: ZBarScannerView
    private lateinit var constraintLayout: ConstraintLayout
    private lateinit var permissionsLauncher: ActivityResultLauncher<Array<String>>
    /**
     * Holds whether camera permission is granted. updateOrRequestPermissions sets it, and so does
     * the launcher callback.
     */
    private var cameraPermissionGranted: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        zbView = ZBarScannerView(this)
        constraintLayout = ConstraintLayout(this)
        setContentView(constraintLayout)

        // Banner ad shown on top of the scanner view.
        val adView = AdView(this)
            adView.apply {
            adSize = AdSize.LARGE_BANNER
            adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX" // Replace with your actual Ad Unit ID
            setLayoutParams(ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ))
        }
        MobileAds.initialize(this) {}
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
        constraintLayout.addView(zbView)
        constraintLayout.addView(adView)

        // Registering here in onCreate is required because the launcher must exist before the
        // activity starts, and updateOrRequestPermissions uses it right below.
        permissionsLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
                // If the result map has no CAMERA entry, as when the request is dismissed with an
                // empty result, the previous value is kept.
                results -> cameraPermissionGranted = results[Manifest.permission.CAMERA] ?: cameraPermissionGranted
            if (!cameraPermissionGranted) {
                Toast.makeText(this, getString(R.string.cant_scan_permission), Toast.LENGTH_LONG).show()
            }
        }


        updateOrRequestPermissions()

    }

    private fun updateOrRequestPermissions() {
        val cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        cameraPermissionGranted = cameraPermission == PackageManager.PERMISSION_GRANTED

        val permissionsRequest: MutableList<String> = mutableListOf()

        if (!cameraPermissionGranted) {
            permissionsRequest.add(Manifest.permission.CAMERA)
        }

        // The list is empty when permission is already granted, so no dialog appears.
        if (permissionsRequest.isNotEmpty()) {
            permissionsLauncher.launch(permissionsRequest.toTypedArray())
        }

    }
    override fun onResume() {
        super.onResume()
        // The handler is set again on each resume, before the camera starts.
        zbView.setResultHandler(this)
        zbView.startCamera()
    }

    override fun onPause() {
        super.onPause()
        // Releases the camera while the activity is not in the foreground.
        zbView.stopCamera()
    }

    override fun handleResult(result: Result?) {
        val returnIntent = Intent();
        // A null result becomes the string "null". The caller reads the value under "key1".
        returnIntent.putExtra("key1", result?.contents.toString());
        setResult(Activity.RESULT_OK,returnIntent);
        finish();
    }
}
