package com.prirorel.federatedid;

/**
 * The camera screen CaptureActivity opens when the "Camera" setting is "new". With the camera of
 * this host (CameraStandIn) it takes photos as CameraActivity does.
 */
public class AndroidCameraApi extends CameraActivity {
}
