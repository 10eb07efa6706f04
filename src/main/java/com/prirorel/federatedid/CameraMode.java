package com.prirorel.federatedid;

/**
 * What CaptureActivity captures. The names are sent as the "cameraUse" extra (toString).
 */
public enum CameraMode {
    FACE_CAPTURE,
    DOCUMENT_CAPTURE
}
