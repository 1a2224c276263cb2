/*
 * Scans retail product barcodes with the camera and hands the first decoded value to the view
 * model for a food lookup. onCreate asks CameraX for its provider asynchronously. When the
 * provider is ready, bindCameraUseCases checks the camera permission and then binds a preview and
 * a frame analyzer; after a permission grant, setUpCamera runs again. Each frame goes through an
 * ML Kit scanner, and the barcodeFound flag lets only one raw value start fetchFoods until the
 * flag is reset. A successful lookup opens FoodDetailActivity with request code 57007, and an OK
 * result from that screen is passed back to this activity's caller.
 */
package com.seltafen.fitness.mlkit

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Parcelable
import androidx.annotation.OptIn
import androidx.appcompat.widget.AppCompatImageView
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.seltafen.fitness.R
import com.seltafen.fitness.nutrition.activities.FoodDetailActivity
import com.seltafen.fitness.support.extension.openAppSetting
import com.seltafen.fitness.support.extension.showLongToast
import com.seltafen.fitness.support.extension.showShortToast
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.support.utils.dump
import com.seltafen.fitness.ui.core.BaseScopeActivity
import com.seltafen.fitness.ui.popup.DialogPopup
import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import org.koin.androidx.viewmodel.ext.android.viewModel
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.collections.toMutableList

class BarcodeActivity : BaseScopeActivity<BarcodeViewModel>() {
    override val viewModel: BarcodeViewModel by viewModel()

    private lateinit var cameraExecutor: ExecutorService

    /** Barcode processor */
    private var barcodeScanner: BarcodeScanner? = null

    /**
     * An instance of the driver class to run preview.
     */
    private var previewUseCase: Preview? = null

    /**
     * An instance of the driver class to run analysis.
     */
    private var imageAnalysis: ImageAnalysis? = null

    /** The configuration for lens facing */
    private var lensFacing = CameraSelector.LENS_FACING_BACK

    /** Controller for camera */
    private var camera: Camera? = null

    /** Camera provider for cameraX */
    private var cameraProvider: ProcessCameraProvider? = null

    /**
     * Gate for lookups: set on the first non-null raw value, and cleared when the lookup fails or
     * when a started activity returns, so later frames are ignored while a lookup is pending.
     */
    private var barcodeFound: Boolean = false

    override fun getLayoutRes(): Int {
        return R.layout.activity_barcode
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cameraExecutor = Executors.newSingleThreadExecutor()
        // The provider listener is posted to the main thread and runs after onCreate returns, so
        // setUpBarcode has already created the scanner before any frame is analyzed.
        setUpCamera()
        setUpBarcode()

        findViewById<AppCompatImageView>(R.id.closeIv).setOnClickListener {
            onBackPressed()
        }

        // Local state captured by the click listener; it starts false on every creation, and the
        // icon is chosen from it rather than from the camera's real torch state.
        var isFlashEnabled = false
        findViewById<AppCompatImageView>(R.id.flashIv).setOnClickListener {
            camera?.cameraControl?.enableTorch(!isFlashEnabled)
            isFlashEnabled = !isFlashEnabled
            findViewById<AppCompatImageView>(R.id.flashIv).setImageResource(if (isFlashEnabled) R.drawable.ic_flash else R.drawable.ic_flash_button_off)
        }

        viewModel.loading.observe(this, Observer {
            showLoading(it)
        })

        // Read here so the observer can forward the same date and category extras to the detail
        // screen.
        val selectedDate = intent.getStringExtra("key_selected_date")
        val selectedCategory = intent.getStringExtra("key_selected_category")
        // A successful result opens the detail screen. A failed one clears the gate, shows a toast
        // and closes this screen.
        viewModel.foodItemLiveData.observe(this) {
            if (it.isSuccessful) {
                val intent = Intent(this@BarcodeActivity, FoodDetailActivity::class.java)
                // The payload is cast to Parcelable, so a data object of any other type throws
                // ClassCastException here.
                intent.putExtra("key_food_item", it.data() as Parcelable)
                intent.putExtra("key_selected_date", selectedDate)
                intent.putExtra("key_selected_category", selectedCategory)
                // 57007 is also the permission request code; the two are told apart only because
                // they arrive in different callbacks.
                startActivityForResult(intent, 57007)
            } else {
                barcodeFound = false
                showShortToast(getString(R.string.barcode_no_item))
                finish()
            }
        }
    }

    private fun setUpCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener({
            // CameraProvider
            cameraProvider = cameraProviderFuture.get()

            // Select lensFacing depending on the available cameras
            lensFacing = when {
                // The back camera is preferred. A device with neither camera throws on the main
                // thread inside the listener.
                hasBackCamera() -> CameraSelector.LENS_FACING_BACK
                hasFrontCamera() -> CameraSelector.LENS_FACING_FRONT
                else -> throw IllegalStateException("Back and front camera are unavailable")
            }

            // Build and bind the camera use cases
            bindCameraUseCases()
        }, ContextCompat.getMainExecutor(this))
    }

    private fun setUpBarcode() {
        // Only the four retail product formats are detected, which keeps other codes in view from
        // reaching the lookup.
        val options = BarcodeScannerOptions.Builder().setBarcodeFormats(
            Barcode.FORMAT_EAN_13,
            Barcode.FORMAT_EAN_8,
            Barcode.FORMAT_UPC_E,
            Barcode.FORMAT_UPC_A
        ).build()
        barcodeScanner = BarcodeScanning.getClient(options)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the ML Kit client once the activity is gone; analysis is bound to this lifecycle
        // and stops with it.
        barcodeScanner?.close()
    }

    /** Declare and bind preview and analysis use cases */
    private fun bindCameraUseCases() {

        // Without permission nothing is bound. The request result comes back in
        // onRequestPermissionsResult, which either restarts setUpCamera or shows the settings
        // dialog.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            dump("Permission not granted")
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA),
                57007
            )
            return
        }

        dump("Binding Camera usecase")

        // Rotation of the display, used as the target rotation of the use cases
        val rotation = windowManager.defaultDisplay.rotation

        // Only reached from the provider listener after the field is assigned, so the throw covers
        // a null returned by the future.
        val cameraProvider = cameraProvider
            ?: throw IllegalStateException("Camera initialization failed.")

        // CameraSelector
        val cameraSelector = CameraSelector.Builder().requireLensFacing(lensFacing).build()


        // Preview
        previewUseCase = Preview.Builder()
            .setTargetAspectRatio(AspectRatio.RATIO_16_9)
            .setTargetRotation(rotation.toInt())
            .build()

        // ImageAnalysis
        imageAnalysis = ImageAnalysis.Builder()
            .setTargetAspectRatio(AspectRatio.RATIO_16_9)
            .setTargetRotation(rotation.toInt())
            .build()
            // The analyzer can then be assigned to the instance
        imageAnalysis?.setAnalyzer(ContextCompat.getMainExecutor(this), BarcodeAnalyzer())

        // Must unbind the use-cases before rebinding them
        cameraProvider.unbindAll()
        // Binding failures are only logged, which leaves the preview blank and nothing analyzed.
        try {
            // A variable number of use-cases can be passed here
            // - camera does not necessarily bind to all
            camera = cameraProvider.bindToLifecycle(
                this,
                cameraSelector,
                previewUseCase,
                imageAnalysis
            )
            // The surface is attached after binding; until then the preview use case has nowhere
            // to draw.
            previewUseCase?.setSurfaceProvider(findViewById<PreviewView>(R.id.previewView).surfaceProvider)
            // Passes whether the device reports a camera flash to the Visibility extension,
            // applied to the flash button.
            packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH).Visibility(findViewById<AppCompatImageView>(R.id.flashIv))

        } catch (exc: Exception) {
            dump("Exception binding to lifecycle and attaching it to view")
        }
    }

    /**
     * Runs on the main executor for each frame delivered by the ImageAnalysis use case, so its
     * callbacks can touch views and the barcodeFound flag directly.
     */
    inner class BarcodeAnalyzer : ImageAnalysis.Analyzer {

        @OptIn(ExperimentalGetImage::class) override fun analyze(imageProxy: ImageProxy) {
            val mediaImage = imageProxy.image
            // A frame whose image is null is skipped without calling the scanner.
            if (mediaImage != null) {
                val image =
                    InputImage.fromMediaImage(mediaImage, imageProxy.getImageInfo().getRotationDegrees())
                // Scanning is asynchronous; the frame is closed only in the complete listener,
                // after the success or failure handlers, and CameraX holds back the next frame
                // until this one is closed.
                barcodeScanner?.process(image)
                    ?.addOnSuccessListener {
                        onBarcodesFound(it.toMutableList())
                    }
                    ?.addOnFailureListener { e->
                        onBarcodeFailed(e)
                    }
                    ?.addOnCompleteListener {
                        mediaImage.close()
                        imageProxy.close()
                    }
            }
        }

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 57007) {
            // An empty result array, as when the request is interrupted, counts as a denial.
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                setUpCamera()
            } else {
                showSettings()
            }
        }
    }

    /**
     * The dialog cannot be dismissed, so the user must pick a button, and both buttons finish this
     * screen.
     */
    private fun showSettings() {
        DialogPopup.setTitle(getString(R.string.camPermissionBarcodeError))
                .setMessage(getString(R.string.barcode_no_permission))
                .isCancellable(false)
                .setPositiveButtonText(getString(R.string.open_settings)) {
                    openAppSetting()
                    finish()
                }
                .setNegativeButtonText(getString(R.string.cancel)) {
                    finish()
                }
                .show(supportFragmentManager)
    }

    /** Returns true if the device has an available back camera. False otherwise */
    private fun hasBackCamera(): Boolean {
        // Returns false while the provider is still null.
        return cameraProvider?.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) ?: false
    }

    /** Returns true if the device has an available front camera. False otherwise */
    private fun hasFrontCamera(): Boolean {
        return cameraProvider?.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) ?: false
    }

    private fun onBarcodesFound(barcodes: List<Barcode>) {
        // Task completed successfully
        dump("Barcode Scan Success $barcodes")
        for (barcode in barcodes) {
            val bounds = barcode.boundingBox
            val corners = barcode.cornerPoints

            val rawValue = barcode.rawValue

            val valueType = barcode.valueType

            dump("Bounds: $bounds Corners: $corners rawValue: $rawValue valueType: $valueType")
            // For example, if a frame holds two codes A and B while the flag is false, A sets the
            // flag and starts one lookup, B is skipped, and every later frame is skipped until the
            // flag is cleared.
            if (!barcodeFound && rawValue != null) {
                barcodeFound = true
                viewModel.fetchFoods(rawValue)
            }
        }
    }

    private fun onBarcodeFailed(e: Exception) {
        // Task failed with an exception
        dump("Barcode scanning failed $e")
        // Runs once for each failed frame, so repeated failures can show repeated toasts.
        showLongToast(getString(R.string.barcode_error))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result from the detail screen is forwarded, along with its data. A cancel
        // keeps this screen open.
        if (requestCode == 57007 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, data)
            finish()
        }
        // Cleared for any returning request, so scanning starts again after the user backs out of
        // the detail screen.
        barcodeFound = false
    }

    companion object {
        val TAG = "BarcodeActivity"
    }
}
