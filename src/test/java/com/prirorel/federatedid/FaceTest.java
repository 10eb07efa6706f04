/*
 * Drives the face-capture screens end to end under Robolectric, feeding each test a synthetic face
 * that face draws into a PNG. camera points a system property at that file. faceCapture then signs
 * a new user in, makes a folder named Faces and walks to the capture screen. The first test
 * changes the property while the screen is open and idles, expecting the hint to follow the new
 * picture. Native graphics mode gives the drawn bitmaps real pixels to save and read back.
 */
package com.prirorel.federatedid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.ImageView;

import com.prirorel.fedlib.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** J39 to J41: the face capture with its live checks, a reference face, its verification. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceTest {
    /**
     * Skin tone of every good face; PermissionsTest reuses it for the face it captures when
     * approving or declining.
     */
    static final int SKIN = Color.rgb(232, 184, 152);

    @Test
    public void captureTakesAWellPlacedFaceOnly() throws IOException {
        // A 30 by 37 oval is half the size of the good face (60 by 75) on the same grey ground, so
        // the screen asks the user to come closer.
        AppDriver app = faceCapture("j39@example.com", face("far", Color.GRAY, SKIN, 30, 37));
        assertTrue(app.texts().contains("Move closer"));
        // Taking a photo of a too-small face keeps the capture screen open and repeats the hint as
        // a toast.
        app.click("Take photo");
        assertEquals(FaceCaptureNew.class, app.current().getClass());
        assertTrue(app.toasts().contains("Move closer"));
        camera(face("backlit", Color.WHITE, Color.rgb(205, 160, 135), 60, 75)); // the face darker than the room
        // The screen must pick up the new image within 500 ms of idling. A white room behind a
        // darker skin tone brings the lighting hint.
        assertTrue(app.idle(500).texts().contains("Light your face evenly"));
        camera(face("good", Color.GRAY, SKIN, 60, 75));
        // Only the full-size face on grey gets through to the captured state.
        app.idle(500).click("Take photo");
        assertTrue(app.texts().contains("Photo captured"));
    }

    @Test
    public void registersAReferenceFace() throws IOException {
        AppDriver app = faceCapture("j40@example.com", face("good", Color.GRAY, SKIN, 60, 75));
        // The first click captures the photo and the next two lead to the report screen.
        app.click("Take photo").click("capture_biometeric").click("acco_head");
        ImageView shown = app.current().findViewById(R.id.imageReport);
        assertEquals(ReportActivity.class, app.current().getClass());
        // The drawable in imageReport is the reference face just stored.
        assertNotNull(shown.getDrawable());
    }

    @Test
    public void verifiesTheStoredFaceAgainstANewCapture() throws IOException {
        AppDriver app = faceCapture("j41@example.com", face("good", Color.GRAY, SKIN, 60, 75));
        // The first capture stores the reference face; Compare face then opens a second capture of
        // the same PNG.
        app.click("Take photo").click("capture_biometeric").click("acco_head").click("Compare face").click("capture_biometeric");
        app.idle(500).click("Take photo");
        // The same file gives the same face, so the score printed is 1.000. The message argument
        // shows every text if it fails.
        assertTrue(app.texts().toString(), app.texts().contains("Same person (1.000)"));
        app.click("OK").click("capture_biometeric").click("Compare face").click("capture_biometeric");
        // Another ground, skin tone and oval size make a second face. The prefix "(0.0" accepts
        // scores from 0.000 to 0.099 only.
        camera(face("other", Color.rgb(64, 96, 160), Color.rgb(200, 144, 112), 55, 80));
        app.idle(500).click("Take photo");
        assertTrue(app.texts().toString(), app.texts().stream().anyMatch(t -> t.startsWith("Different people (0.0")));
        // The screen that is current after OK is kept so its result can still be read after skip
        // leaves it.
        Activity verification = app.click("OK").current();
        app.click("skip"); // the other Continue
        // The verification screen returns RESULT_OK even after a mismatch.
        assertEquals(Activity.RESULT_OK, shadowOf(verification).getResultCode());
    }

    @Test
    public void captureScreenTakesTheFaceAndStays() throws IOException {
        // The capture screen is opened directly, without faceCapture's sign-in and folder steps,
        // so StandIns and the camera image are set here by hand.
        StandIns.use();
        camera(face("good", Color.GRAY, SKIN, 60, 75));
        AppDriver app = new AppDriver().start(new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class).putExtra("cameraUse", "Face"));
        app.click("skipThis").idle(500).click("Take photo");
        assertTrue(app.texts().contains("Photo captured"));
        // Continue stays on CaptureActivity. Clear empties the photo, and the face button, whose
        // label holds a newline, reopens the capture screen.
        app.click("Continue");
        assertEquals(CaptureActivity.class, app.current().getClass());
        app.click("Clear").click("Press to \ncapture face");
        assertEquals(FaceCaptureNew.class, app.current().getClass());
    }

    /** A new user opens a new folder, adds a face and opens the camera with this image in it. */
    private static AppDriver faceCapture(String email, File image) {
        // The email differs in each test, so each one signs in a new user.
        StandIns.use();
        System.setProperty("standin.signin.email", email);
        System.setProperty("standin.signin.authCode", "code1");
        camera(image);
        AppDriver app = new AppDriver().start(SplashScreenActivity.class)
                .click("Continue").click("Sign in with Google").click("New folder");
        // A first-time user may land on the CreatorOrGranter10 screens; four Skips lead back,
        // where New folder is pressed again.
        if (app.current() instanceof CreatorOrGranter10) app.click("Skip").click("Skip").click("Skip").click("Skip").click("New folder");
        // Opens the new folder's card and goes through the add-face menu to the capture screen.
        // The 500 ms idle lets the screen show its first hint before callers assert on it.
        return app.type("Folder name", "Faces").click("Continue").click("bottomcard")
                .click("rotationImageButtonPlus").click("face_pop_btn").click("capture_biometeric").idle(500);
    }

    static void camera(File image) {
        // Only the path is stored, so the file must stay on disk until the screen reads it.
        System.setProperty("standin.camera.image", image.getPath());
    }

    /** A face as the camera sees it, in the middle: an oval of skin with eyes and a mouth. */
    static File face(String name, int ground, int skin, float rx, float ry) throws IOException {
        // The bitmap is 240 by 320, centred on (120, 160). rx and ry are the oval's half width and
        // half height, so the good face spans x 60 to 180 and y 85 to 235.
        Bitmap b = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(ground);
        Paint p = new Paint();
        p.setColor(skin);
        c.drawOval(new RectF(120 - rx, 160 - ry, 120 + rx, 160 + ry), p);
        p.setColor(Color.rgb(32, 32, 32));
        // The eyes sit 0.37 rx either side of centre and 0.24 ry above it, with radius 0.12 rx.
        // For 60 by 75 that gives centres (97.8, 142) and (142.2, 142) with radius 7.2.
        c.drawCircle(120 - rx * 0.37f, 160 - ry * 0.24f, rx * 0.12f, p);
        c.drawCircle(120 + rx * 0.37f, 160 - ry * 0.24f, rx * 0.12f, p);
        // The mouth is a bar 0.6 rx wide, from 0.5 to 0.55 ry below centre; for ry 75 that is y
        // 197.5 to 201.25.
        c.drawRect(120 - rx * 0.3f, 160 + ry * 0.5f, 120 + rx * 0.3f, 160 + ry * 0.55f, p);
        // The file is named by name alone, so later calls with the same name overwrite it; the
        // tests call good with the same arguments each time.
        File f = new File("target/faces/" + name + ".png");
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so the quality argument is ignored and the pixels come back
            // exactly.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }
}
