package com.prirorel.federatedid;

import android.content.Intent;

/**
 * Captures a face image, with the camera of CameraActivity, and answers the screen that opened it:
 * - FacePreCaptureActivity in reference mode: opens it again with "mode", "faceCaptured" and the
 *   image's "path";
 * - FacePreCaptureActivity in verification mode, CreatorOrGranter10 (both send "mode") and
 *   CaptureActivity (sends "cameraUse"): RESULT_OK with "faceCaptured" and the image's path as
 *   "path" and as "data";
 * - the approval or decline of an access request (no "mode" or "cameraUse"): ScreenFlow moves on,
 *   and back goes where ScreenFlow leads back to.
 */
public class FaceCaptureNew extends CameraActivity {

    private boolean isScreenFlow() {
        return !getIntent().hasExtra("mode") && !getIntent().hasExtra("cameraUse");
    }

    @Override
    protected void onPictureTaken(String path) {
        if (FacePreCaptureActivity.REFERENCE_CAPTURE_MODE.equals(getIntent().getStringExtra("mode"))) {
            Intent intent = new Intent(this, FacePreCaptureActivity.class);
            intent.putExtra("mode", FacePreCaptureActivity.REFERENCE_CAPTURE_MODE);
            intent.putExtra("faceCaptured", true);
            intent.putExtra("path", path);
            startActivity(intent);
        } else if (isScreenFlow()) {
            ScreenFlow.getInstance().movetoNextScreen(this);
        } else {
            Intent data = new Intent();
            data.putExtra("faceCaptured", true);
            data.putExtra("path", path);
            data.putExtra("data", path);
            setResult(RESULT_OK, data);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        if (isScreenFlow()) {
            ScreenFlow.getInstance().movetoPreviousScreen(this);
        }
        super.onBackPressed();
    }
}
