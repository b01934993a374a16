package com.valvofen.ai

object CameraCaptureOrientation {

    fun rotationDegrees(
        sensorOrientation: Int,
        displayRotation: Int,
        isFrontCamera: Boolean
    ): Int {
        val signedDisplayRotation = if (isFrontCamera) displayRotation else -displayRotation
        // Adding 360 keeps it non-negative: back camera, sensor 270, display 90 gives 0.
        return (sensorOrientation - signedDisplayRotation + 360) % 360
    }
}
