/*
 * Shared behaviour for screens built on this base. initTopBar wires the bar's two image buttons to
 * this activity's onClick, which routes them to the overridable left hook (finish by default) and
 * right hook (does nothing by default). One lazily created ProgressDialog is reused across show
 * and hide calls and is dismissed on destroy. Photo picking starts the gallery or the camera with
 * fixed request codes, and onActivityResult passes only RESULT_OK replies to handleCapturedPhoto
 * or handleGalleryImage, which by default upload the file through UploadController. The bus
 * handlers turn a UiEvent into a toast, a dialog or a progress change for any subclass that
 * registers.
 */
package fr.zaldevex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import fr.zaldevex.R;
import fr.zaldevex.controller.UploadController;
import fr.zaldevex.event.AuthenticationEvent;
import fr.zaldevex.event.UiEvent;
import fr.zaldevex.io.FileUtils;

import java.io.File;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base of every screen but the splash: the top bar, errors, progress, the keyboard and the photo
 * pickers. Subclasses that want bus events register themselves; the handlers here then apply to
 * them too.
 */
public abstract class BaseActivity extends Activity implements View.OnClickListener {

    /**
     * onActivityResult uses these codes to tell camera replies from gallery replies, so a subclass
     * that starts other activities for a result needs different codes.
     */
    public static final int RC_GALLERY = 7411, RC_CAMERA = 7412;

    protected TextView titleView;
    protected ImageView leftButton, rightButton;
    /**
     * Where the camera writes its photo; set by startCameraWithOutput.
     */
    protected File capturedPhoto;
    private ProgressDialog progressDialog;

    /**
     * Must run after setContentView with a layout that holds title_text, left_button and
     * right_button; otherwise findViewById returns null and the calls below throw.
     */
    protected void initTopBar(String title) {
        titleView = (TextView) findViewById(R.id.title_text);
        titleView.setText(title);
        leftButton = (ImageView) findViewById(R.id.left_button);
        leftButton.setOnClickListener(this);
        rightButton = (ImageView) findViewById(R.id.right_button);
        rightButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Views are compared by identity with those found in initTopBar, so a subclass that
        // overrides onClick must pass unknown views here or the top bar stops responding.
        if (v == leftButton) {
            onLeftButtonClicked();
        } else if (v == rightButton) {
            onRightButtonClicked();
        }
    }

    protected void onLeftButtonClicked() {
        finish();
    }

    protected void onRightButtonClicked() {
    }

    public void showError(String error) {
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }

    public void showProgress(boolean cancelable) {
        // The dialog is created once and reused, so repeated SHOW_PROGRESS events change its
        // cancelability instead of stacking dialogs.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setCancelable(cancelable);
        // The isShowing check means a second call only changes cancelability, and the isFinishing
        // check avoids showing a dialog on an activity that is closing.
        if (!progressDialog.isShowing() && !isFinishing()) {
            progressDialog.show();
        }
    }

    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void hideKeyboard() {
        View v = getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    public Point getScreenSize() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    protected void openGallery() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        startActivityForResult(i, RC_GALLERY);
    }

    protected void startCameraWithOutput() {
        // The timestamp gives each capture a new name in the external cache dir, and
        // handleCapturedPhoto reads this field back when the camera returns.
        capturedPhoto = new File(getExternalCacheDir(), "photo_" + System.currentTimeMillis() + ".jpg");
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(capturedPhoto));
        startActivityForResult(i, RC_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks are dropped before either handler runs.
        if (resultCode != RESULT_OK) {
            return;
        }
        // Camera replies are handled even when data is null, because the photo is written to
        // capturedPhoto and not returned in the intent.
        if (requestCode == RC_CAMERA) {
            handleCapturedPhoto();
        } else if (requestCode == RC_GALLERY && data != null) {
            handleGalleryImage(data);
        }
    }

    /**
     * By default the photo becomes the user's avatar.
     */
    protected void handleCapturedPhoto() {
        UploadController.uploadFile(capturedPhoto);
    }

    protected void handleGalleryImage(Intent data) {
        File f = getGalleryImageFromIntent(data);
        if (f != null) {
            UploadController.uploadFile(f);
        }
    }

    /**
     * A file URI gives its path; a content URI is resolved through the media store. Null when
     * neither gives a file.
     */
    protected File getGalleryImageFromIntent(Intent data) {
        Uri uri = data.getData();
        if (uri == null) {
            return null;
        }
        String path = "file".equals(uri.getScheme()) ? uri.getPath() : FileUtils.getRealPathFromURI(this, uri);
        return (path == null || path.isEmpty()) ? null : new File(path);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AuthenticationEvent e) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUiEvent(UiEvent e) {
        switch (e.getType()) {
            case UiEvent.DISPLAY_TOAST:
                showError(e.getErrorToastMessage());
                break;
            case UiEvent.SHOW_PROGRESS:
                showProgress(e.isProgressCancelable());
                break;
            case UiEvent.HIDE_PROGRESS:
                hideProgress();
                break;
            case UiEvent.DISPLAY_DIALOG:
                // The message is a string resource id carried in the event, and the dialog's one
                // OK button only closes it.
                new AlertDialog.Builder(this)
                        .setMessage(e.getDlgMessageTextId())
                        .setNeutralButton(R.string.ok, null)
                        .create().show();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the window goes away, so an open progress dialog does not
        // outlive its activity.
        hideProgress();
        super.onDestroy();
    }
}
