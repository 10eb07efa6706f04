/*
 * Runs one capture step for either a face photo or a document, chosen by the "cameraUse" extra,
 * and shows a sample picture with instructions until a photo arrives. The skipThis button first
 * opens a camera screen through cameraCaptureOnClicked. onActivityResult then loads the returned
 * image, stores it as PNG bytes in mImgByte and sets isContinue, which turns that same button into
 * a continue action. Continuing hands the bytes to FedLibController and then either moves
 * ScreenFlow forward (face) or returns a result to the caller (document). The clear button undoes
 * a capture by resetting isContinue and the preview.
 */
package com.prirorel.federatedid;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.prirorel.fedlib.FedLibController;
import com.prirorel.fedlib.ImageUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.logging.Logger;

public class CaptureActivity extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Request code for the camera and storage permission prompt issued from onCreate.
	 */
	private static final int PERMISSION_REQUEST_CODE = 200;
	ImageView image;
	TextView header;
	Button cameraCapture;
	/**
	 * Value of the "action_name" extra; only "EDIT" makes a document save replace the record named
	 * by mId instead of adding a new one.
	 */
	String isEdit;
	private Context mCtx;


	/* Provision to receive Image from default camera */
	Boolean mCameraDefaultIntent=false;

	Button backBtn,mClearBtn,skipthis;
	String mId,mFname="";
	/**
	 * PNG bytes of the last captured image; null until onActivityResult receives a successful
	 * capture.
	 */
	byte[] mImgByte=null;
	public static final int TAKE_PICTURE=1001;
	/**
	 * Set when a capture succeeds and cleared by the clear button; decides whether skipThis
	 * continues or opens the camera again.
	 */
	Boolean isContinue=false;

	private Camera camera;
	final static private Logger LOG = Logger.getLogger("global");

	/**
	 * Face capture is the default, so any "cameraUse" value other than "Documents" leaves the
	 * screen in face mode.
	 */
	private CameraMode mCamMode=CameraMode.FACE_CAPTURE;


	TextView verificationText = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		mCtx=getApplicationContext();

		// The permission request is asynchronous, so the layout below is built without waiting for
		// the user's answer.
		if (!checkpermission()) {
			requestPermission();
		}

		setContentView(R.layout.activity_capture);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		verificationText = findViewById(R.id.verificationText);
		header = findViewById(R.id.headerpcam);

		// "cameraUse" picks the mode, "action_name" picks add or edit for documents, and "data" is
		// the id of the record to edit.
		Intent intent = getIntent();
		String cameraUse = intent.getStringExtra("cameraUse");
		isEdit = intent.getStringExtra("action_name");
		mId =intent.getStringExtra("data");

		if (cameraUse.equals("Documents")) {
			mCamMode = CameraMode.DOCUMENT_CAPTURE;

		} else if (cameraUse.equals("Face")) {
			mCamMode = CameraMode.FACE_CAPTURE;
		}

		skipthis=findViewById(R.id.skipThis);
		skipthis.setOnClickListener(this);

		image=findViewById(R.id.imageFile);

		if (mCamMode == CameraMode.FACE_CAPTURE) {
			verificationText.setText("Capture the face of patient. \nMake sure it's high quality photo & \ncaptured from the correct angle.");
			header.setText(R.string.capture_face_image);
			FedLibController.getInstance().getFaceImage();
			//  1. set non transparent background for image view.

			image.setBackgroundColor(Color.parseColor("#FBF7FF"));

			// 2. set image from drawable
			image.setImageResource(R.drawable.demo_face_image);
		} else if (mCamMode == CameraMode.DOCUMENT_CAPTURE) {
			verificationText.setText(R.string.doc_to_save);
			header.setText(R.string.capture_document);
			image.setImageResource(R.drawable.captured_documents);
		}


		cameraCapture=findViewById(R.id.continueButton);
		cameraCapture.setOnClickListener(this);

		// The continue button reads OK in face mode, where it saves the face bytes and moves on,
		// and Skip in document mode, where it leaves without saving a document.
		if (mCamMode == CameraMode.FACE_CAPTURE) {
			cameraCapture.setText(R.string.ok);
		}else if(mCamMode==CameraMode.DOCUMENT_CAPTURE){
			cameraCapture.setText(R.string.skip);
		}

		mClearBtn=findViewById(R.id.clearBtn);
		backBtn=findViewById(R.id.backBtn);
		// The back button is hidden and gets no listener here.
		backBtn.setVisibility(View.INVISIBLE);
		mClearBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resetting isContinue makes the skipThis button open the camera again instead of
				// moving on; in face mode it is labelled so. Face mode also drops the stored face
				// image.
				isContinue=false;
				// Removes the padding that onActivityResult adds around a face capture, so the
				// placeholder fills the view again.
				image.setPadding(0, 0, 0, 0);
				image.setImageBitmap(null);
				image.setImageResource(R.drawable.empty_profile);

				if (mCamMode == CameraMode.FACE_CAPTURE) {
					image.setBackgroundColor(ContextCompat.getColor(mCtx,R.color.colorRed));
					FedLibController.getInstance().clearImage();
					skipthis.setText(getString(R.string.press_to)+" \n"+getString(R.string.capture_face));
					verificationText.setText(R.string.camera_notify);
				} else if (mCamMode == CameraMode.DOCUMENT_CAPTURE) {
					cameraCapture.setText(R.string.skip);
					verificationText.setText(R.string.doc_to_save);
				}
			}
		});
	}

	/**
	 * Returns the second id in the CameraManager's list, which becomes the facing extra for the
	 * system camera intent; if the list can't be read the id stays "0".
	 */
	private String getFrontFacingCameraId(CameraManager cManager){
		String camId = "0";
		try {
			camId = cManager.getCameraIdList()[1];
		} catch (CameraAccessException ce) {
			LOG.info(ce.toString());
			camId = "0";  // If exception occurs then set camId to back facing camera
		}
		return camId;
	}

	/**
	 * Capture the user image to be registered
	 *
	 * */
	private void cameraCaptureOnClicked() {
		// When mCameraDefaultIntent is set, the system camera app returns a Bitmap in the "data"
		// extra; otherwise an in-app screen returns a file name in that extra, and
		// onActivityResult reads it to match.
		Intent cameraCapture;
		if (mCameraDefaultIntent) {
			String camId = getFrontFacingCameraId((CameraManager) getSystemService(CAMERA_SERVICE));
			cameraCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			cameraCapture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			cameraCapture.putExtra("android.intent.extras.CAMERA_FACING", camId);
		} else {
			SharedPreferences mPrefs= getSharedPreferences("MyPrefsFile",MODE_PRIVATE);
			// A stored "Camera" value of "new", in any case, sends both modes to AndroidCameraApi;
			// the default "old" picks FaceCaptureNew for faces and CameraActivity for documents.
			String camVersion= mPrefs.getString("Camera","old");
			if(camVersion.compareToIgnoreCase("new")==0){
				cameraCapture = new Intent(CaptureActivity.this, AndroidCameraApi.class);
			}
			else {
				if (mCamMode == CameraMode.FACE_CAPTURE) {
					cameraCapture = new Intent(CaptureActivity.this, FaceCaptureNew.class);
				} else if (mCamMode == CameraMode.DOCUMENT_CAPTURE) {
					cameraCapture = new Intent(CaptureActivity.this, CameraActivity.class);
				} else {
					cameraCapture = null;
				}
			}
			// The mode is passed on by its enum name so the camera screen knows what it is
			// capturing.
			cameraCapture.putExtra("cameraUse",mCamMode.toString());

		}
		this.startActivityForResult(cameraCapture, TAKE_PICTURE);
	}


	/**
	 * Returns true only when both camera and external-storage write permission are granted; if
	 * either is missing, onCreate requests both again.
	 */
	private boolean checkpermission(){

		int cameraPermission = ContextCompat.checkSelfPermission(mCtx , Manifest.permission.CAMERA);
		int storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if(storagePermission== PackageManager.PERMISSION_GRANTED && cameraPermission==PackageManager.PERMISSION_GRANTED){
			return  true;
		}
		return false;
	}

	private void requestPermission(){
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.CAMERA},PERMISSION_REQUEST_CODE);
	}



	/**
	 * PNG is lossless, so the encoder ignores the quality argument of 100 and the output depends
	 * only on the bitmap's size and content.
	 */
	public static byte[] convertBitmapToByteArray(Bitmap bitmap)
	{
		ByteArrayOutputStream stream = null;
		try {
			stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			return stream.toByteArray(); // This will transform the bitmap to byte array format.

		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					LOG.warning("Camera ByteArrayOutputStream was not closed");
				}
			}
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Bitmap bitmap=null;
		image=findViewById(R.id.imageFile);

		LOG.info("HCWCam : "+resultCode);
		LOG.info("HCWCam : "+requestCode);

		// Only the result code is tested; cancelling the camera leaves the preview, mImgByte and
		// isContinue as they were.
		if(resultCode==RESULT_OK){

			if(mCameraDefaultIntent) {
				bitmap = (Bitmap) data.getExtras().get("data");
				image.setImageBitmap(bitmap);
			}else{
				String fileName = (String) data.getExtras().get("data");
				// A reply without a file name ends handling early and keeps the previous state.
				if (fileName == null) {
					return;
				}else {
					// The file is decoded through ImageUtils, and its path is kept in mFname so a
					// document save can return it to the caller.
					bitmap =ImageUtils.readImageAndAlignExif(fileName);
					mFname=fileName;
				}
			}
			image.setBackgroundColor(Color.parseColor("#FBF7FF"));
			image.setImageBitmap(bitmap);
			mImgByte=convertBitmapToByteArray(bitmap);
			// Face captures get a coloured frame: the background shows through 50 pixels of
			// padding at the left and right and 30 at the top and bottom.
			if (mCamMode == CameraMode.FACE_CAPTURE) {
				image.setBackgroundColor(ContextCompat.getColor(mCtx,R.color.colorGreen));
				image.setPadding(50, 30, 50, 30);
			}
			verificationText.setText(R.string.photo_success);

			isContinue=true;

			// After a capture the labels swap: skipThis reads Continue and becomes the way to
			// save, while the continue button reads Skip.
			cameraCapture.setText(R.string.skip);
			skipthis.setText(R.string.continueText);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id){
			case R.id.continueButton:
				// In document mode this button leaves without saving: the caller gets RESULT_OK
				// with an empty "data" file name.
				if(mCamMode==CameraMode.DOCUMENT_CAPTURE){
					Intent data = new Intent();
					data.putExtra("data", "");
					setResult(RESULT_OK, data);
					finish();
				}else {
					// In face mode the current bytes go to FedLibController before ScreenFlow
					// picks the next screen.
					FedLibController.getInstance().UpdateFaceImage(mImgByte);
					ScreenFlow.getInstance().movetoNextScreen(this, mCamMode);
				}
				break;
			case R.id.skipThis:
				if(isContinue){
					if (mCamMode == CameraMode.DOCUMENT_CAPTURE) {
						// A new document is added as a record and its file name is returned to the
						// caller; in edit mode the record named by mId is replaced and the screen
						// finishes without setting a result. Any other non-null action_name leaves
						// the screen open.
						if (isEdit == null) {
							FedLibController.getInstance().addImageDataRecord(mImgByte);
							Intent data = new Intent();
							data.putExtra("data", mFname);
							setResult(RESULT_OK, data);
							finish();
						}
						else if(isEdit!=null && isEdit.equals("EDIT")){
							System.out.println(">>>>mId>>> "+mId);
							FedLibController.getInstance().updateImageDataRecord(mId,mImgByte,false);
							finish();
						}
					}else{
						ScreenFlow.getInstance().movetoNextScreen(this, mCamMode);
					}
				}else{
					// Without a successful capture, the button opens the camera screen instead.
					cameraCaptureOnClicked();
				}
		}

	}
}
