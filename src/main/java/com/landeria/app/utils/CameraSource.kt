package com.landeria.app.utils

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.Camera
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import android.view.SurfaceHolder
import android.view.WindowManager
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.Frame
import java.nio.ByteBuffer
import kotlin.math.abs

/**
 * Shows the back camera's preview on a surface and hands its frames to a vision detector, one at
 * a time on a thread of its own; frames that come while one is in the detector are dropped.
 */
class CameraSource private constructor(private val context: Context, private val detector: Detector<*>) {
    private var camera: Camera? = null
    private var frameThread: HandlerThread? = null
    @Volatile private var detecting = false
    private var previewWidth = 1024
    private var previewHeight = 768
    private var fps = 30f
    private var focusMode: String? = null
    private var flashMode: String? = null

    class Builder(context: Context, detector: Detector<*>) {
        private val source = CameraSource(context, detector)

        fun setRequestedPreviewSize(width: Int, height: Int) = apply {
            source.previewWidth = width
            source.previewHeight = height
        }

        fun setRequestedFps(fps: Float) = apply { source.fps = fps }

        fun setFocusMode(mode: String) = apply { source.focusMode = mode }

        fun setFlashMode(mode: String) = apply { source.flashMode = mode }

        fun build() = source
    }

    interface ShutterCallback {
        fun onShutter()
    }

    fun interface PictureCallback {
        fun onPictureTaken(data: ByteArray)
    }

    /**
     * Opens the camera with the requested settings, or the nearest ones it supports, and starts
     * the preview. Does nothing when already started or when there is no back camera.
     */
    fun start(holder: SurfaceHolder): CameraSource {
        if (camera != null) return this
        val info = Camera.CameraInfo()
        val cameraId = (0 until Camera.getNumberOfCameras()).firstOrNull {
            Camera.getCameraInfo(it, info)
            info.facing == Camera.CameraInfo.CAMERA_FACING_BACK
        } ?: return this
        val cam = Camera.open(cameraId)
        val params = cam.parameters
        params.supportedPreviewSizes?.minByOrNull { abs(it.width - previewWidth) + abs(it.height - previewHeight) }?.let {
            params.setPreviewSize(it.width, it.height)
        }
        params.supportedPreviewFpsRange?.minByOrNull { abs(fps * 1000 - it[0]) + abs(fps * 1000 - it[1]) }?.let {
            params.setPreviewFpsRange(it[0], it[1])
        }
        params.previewFormat = ImageFormat.NV21
        focusMode?.takeIf { params.supportedFocusModes?.contains(it) == true }?.let { params.focusMode = it }
        flashMode?.takeIf { params.supportedFlashModes?.contains(it) == true }?.let { params.flashMode = it }
        cam.parameters = params
        val size = cam.parameters.previewSize

        val rotation = frameRotation(info)
        cam.setDisplayOrientation(rotation * 90)
        val thread = HandlerThread("CameraSource").apply { start() }
        val frames = Handler(thread.looper)
        cam.setPreviewCallback { data, _ ->
            if (!detecting) {
                detecting = true
                frames.post {
                    val frame = Frame.Builder()
                            .setImageData(ByteBuffer.wrap(data), size.width, size.height, ImageFormat.NV21)
                            .setRotation(rotation)
                            .setTimestampMillis(System.currentTimeMillis())
                            .build()
                    try {
                        detector.receiveFrame(frame)
                    } finally {
                        detecting = false
                    }
                }
            }
        }
        cam.setPreviewDisplay(holder)
        cam.startPreview()
        camera = cam
        frameThread = thread
        return this
    }

    /**
     * Stops the preview and closes the camera; start opens it again.
     */
    fun stop() {
        camera?.run {
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
        frameThread?.quitSafely()
        frameThread = null
        detecting = false
    }

    /**
     * Stops and releases the detector too; the source cannot be started again.
     */
    fun release() {
        stop()
        detector.release()
    }

    fun takePicture(shutter: ShutterCallback?, picture: PictureCallback) {
        camera?.takePicture(shutter?.let { callback -> Camera.ShutterCallback { callback.onShutter() } }, null, Camera.PictureCallback { data, _ ->
            picture.onPictureTaken(data)
        })
    }

    /**
     * Quarter turns from the back camera's sensor to the screen's current orientation.
     */
    private fun frameRotation(info: Camera.CameraInfo): Int {
        val display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        val screenDegrees = when (display.rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        return (info.orientation - screenDegrees + 360) % 360 / 90
    }
}
