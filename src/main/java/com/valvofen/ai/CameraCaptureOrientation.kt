package com.valvofen.ai

object CameraCaptureOrientation {

    fun rotationDegrees(
        sensorOrientation: Int,
        displayRotation: Int,
        isFrontCamera: Boolean
    ): Int {
        val signedDisplayRotation = if (isFrontCamera) -displayRotation else displayRotation
        // Adding 360 keeps it non-negative: back camera, sensor 90, display 270 gives 180.
        return (sensorOrientation - signedDisplayRotation + 360) % 360
    }
}
