/*
 * Runs the sign-up form: email and password are prefilled from the launching intent's "mail" and
 * "pwd" extras, a photo-source overlay lets the user pick a profile picture from camera or
 * gallery, and validated input goes to AuthenticationController.parseSignup. BaseActivity's photo
 * callbacks store the chosen file in imageFile and load it into the picture view. That file, null
 * if none was picked, is sent with the sign-up data.
 */
package fr.zaldevex.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import fr.zaldevex.R;
import fr.zaldevex.controller.AuthenticationController;
import fr.zaldevex.graphics.BitmapTools;
import fr.zaldevex.graphics.ImageLoader;
import fr.zaldevex.util.Validator;

import java.io.File;

public class SignupActivity extends BaseActivity {

	private ImageView profileImage;
	private EditText idEdit;
	private EditText emailEdit;
	private EditText passwordEdit;
	private EditText confirmPassEdit;
	private View signupButton;
	private File imageFile;
	private View selectionGroup;
	private View cameraButton;
	private View galleryButton;

	/**
	 * Prefill values taken from the intent extras; an absent or empty extra leaves the value null
	 * and its box blank.
	 */
	private String sMail;
	private String sPwd;
	private String sPwdConfirm;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup);

		Bundle b = getIntent().getExtras();
		if (b != null){
			if (b.getString("mail") != null
					&& !Validator.isEmptyOrNullstr(b.getString("mail")))
				sMail = b.getString("mail");
			if (b.getString("pwd") != null
					&& !Validator.isEmptyOrNullstr(b.getString("pwd")))
				sPwd = b.getString("pwd");
		}

		Typeface chicTypeface = Typeface.createFromAsset(getAssets(), "francois_one.otf");

		// With an empty title, a see-through bar and a hidden right button, only the back arrow
		// shows, and onLeftButtonClicked below closes the screen.
		initTopBar("");
		findViewById(R.id.top_bar).setBackgroundColor(Color.TRANSPARENT);
		rightButton.setVisibility(View.INVISIBLE);
		leftButton.setImageResource(R.drawable.back);

		signupButton = findViewById(R.id.signup_button);
		signupButton.setOnClickListener(this);

		profileImage = (ImageView) findViewById(R.id.profile_picture);
		profileImage.setOnClickListener(this);

		idEdit = (EditText) findViewById(R.id.id_edit);
		idEdit.setTypeface(chicTypeface);

		emailEdit = (EditText) findViewById(R.id.email_edit);
		emailEdit.setTypeface(chicTypeface);
		if (!Validator.isEmptyOrNullstr(sMail))
			emailEdit.setText(sMail);

		passwordEdit = (EditText) findViewById(R.id.password_edit);
		passwordEdit.setTypeface(chicTypeface);
		if (!Validator.isEmptyOrNullstr(sPwd))
			passwordEdit.setText(sPwd);

		confirmPassEdit = (EditText) findViewById(R.id.confirm_edit);
		confirmPassEdit.setTypeface(chicTypeface);
		if (!Validator.isEmptyOrNullstr(sPwdConfirm))
			confirmPassEdit.setText(sPwdConfirm);

		// The overlay covers the whole window above the form and stays hidden until the picture is
		// tapped.
		selectionGroup = View.inflate(this, R.layout.view_photo_selection, null);
		addContentView(selectionGroup, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		selectionGroup.setVisibility(View.INVISIBLE);

		// Looked up after the overlay is attached, so findViewById can reach views from the
		// overlay layout.
		cameraButton = findViewById(R.id.camera_button);
		cameraButton.setOnClickListener(this);

		galleryButton = findViewById(R.id.gallery_button);
		galleryButton.setOnClickListener(this);

	}

	@Override protected void onLeftButtonClicked() {
		finish();
	}
	
	/**
	 * Tapping the picture shows the photo source overlay, and picking a source from it hides it
	 * again. Any other view, such as the top bar buttons, goes to BaseActivity.
	 */
	@Override public void onClick(View v) {
		if (v == signupButton)
			processInputs();
		else if (v == profileImage)
			selectionGroup.setVisibility(View.VISIBLE);
		else if (v == cameraButton) {
			startCameraWithOutput();
			selectionGroup.setVisibility(View.INVISIBLE);
		} else if (v == galleryButton) {
			openGallery();
			selectionGroup.setVisibility(View.INVISIBLE);
		} else
			super.onClick(v);

	}
	
	/**
	 * Keeps only the first failure, so one message shows per tap: an id of "ab" fails the
	 * three-character minimum and the later checks are skipped. The confirm field is checked only
	 * once a password is present, and it must match that password exactly.
	 */
	private void processInputs(){
		String error = null;
		String id = idEdit.getText().toString();
		if (id == null || id.length() < 3)
			error = getString(R.string.error_id_invalid);

		String email = emailEdit.getText().toString();
		if (error == null && !Validator.isEmailValid(email))
			error = getString(R.string.error_no_email_entered);

		String pass = passwordEdit.getText().toString();
		String confirmPass = confirmPassEdit.getText().toString();
		if (error == null && (pass == null || pass.length() < 1))
			error = getString(R.string.error_password_required);
		else if (error == null && (confirmPass == null || confirmPass.length() < 1 || !pass.equals(confirmPass)))
			error = getString(R.string.error_confirm_password);

		if (error == null)
			AuthenticationController.getInstance().parseSignup(id, email, pass, imageFile);
		else
			showError(error);
	}
	
	@Override protected void handleCapturedPhoto() {
		imageFile = capturedPhoto;
		displayPhoto();
	}

	@Override protected void handleGalleryImage(Intent data) {
		imageFile = getGalleryImageFromIntent(data);
		displayPhoto();
	}

	/**
	 * Loads the file as a center-cropped bitmap without animation into target rather than straight
	 * into the view, so the bitmap can be cropped again first. Does nothing when no file is set.
	 */
	void displayPhoto() {
		if (imageFile != null)
			ImageLoader.request()
			.load(imageFile)
			.asBitmap()
			.dontAnimate()
			.centerCrop()
			.into(target);
	}

	SimpleTarget<Bitmap> target = new SimpleTarget<Bitmap>() {
		@Override public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
			// Bitmap width over view width gives the scale; for example, a 600 px bitmap in a 200
			// px view gives 3.0. The scale is passed to BitmapTools with the bitmap for cropping.
			float sf = (float) resource.getWidth() / (float) profileImage.getWidth();
			profileImage.setImageBitmap(BitmapTools.getCroppedBitmapWithoutRing(resource, sf));
		}
	};

}
