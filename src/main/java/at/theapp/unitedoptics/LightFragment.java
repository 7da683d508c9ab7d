/*
 * Works the device's flash as a torch from a toggle button, and also sets the screen to full
 * brightness while the toggle is on. On Android versions before M it drives the legacy Camera: it
 * opens the camera, attaches a tiny preview to a surface view, starts the preview and sets the
 * torch flash mode. From M on it calls CameraManager.setTorchMode on camera "0". Above M the
 * CAMERA permission is requested first, and the grant callback re-checks the toggle. The light is
 * switched off on pause and stop through the static closeCamera.
 */
package at.theapp.unitedoptics;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.List;

public class LightFragment extends Fragment {
    /**
     * Taken from the activity's view hierarchy, not from this fragment's inflated view.
     */
    ToggleButton mTb;

    private static final String TAG = LightFragment.class.getSimpleName();

    /**
     * Static so the static closeCamera can release it. It is shared by every instance and is
     * non-null only on the legacy path while the camera is held.
     */
    private static Camera camera;
    private SurfaceHolder previewHolder = null;
    private boolean mIsChecked = false;
    /**
     * Set the first time setLights runs on M or later. Until then, closeCamera has nothing to
     * switch off on those versions.
     */
    private static CameraManager _cameraManager;
    /**
     * The torch is always driven on this one camera id.
     */
    private static final String CAMERA_ID = "0";

    private static final String CAMERA_PERMISSION = Manifest.permission.CAMERA;
    /**
     * Registered as a field initializer, so it exists before the fragment is created, as the
     * Activity Result API requires.
     */
    private ActivityResultLauncher<String> cameraPermission = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    // Re-checking the button fires the checked-change listener again, which now
                    // passes the permission check and turns the light on.
                    mTb.setChecked(true);
                    setLights(mIsChecked);
                } else {
                    // After a denial the toggle stays off and only a toast explains why.
                    Toast.makeText(getActivity().getApplicationContext(), R.string.permission_toast, Toast.LENGTH_SHORT).show();
                }
            });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_light, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTb = (ToggleButton) this.getActivity().findViewById(R.id.toggle_light);

        mTb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Remembered so the permission callback can apply the requested state after the
                // dialog closes.
                mIsChecked = isChecked;

                // This compares strictly greater than M, so API 23 itself skips the runtime check
                // and goes straight to setLights.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), CAMERA_PERMISSION) == PackageManager.PERMISSION_GRANTED) {
                        setLights(mIsChecked);
                    } else {
                        // The button is unchecked while the permission dialog is open, and the
                        // grant callback checks it again.
                        mTb.setChecked(false);
                        cameraPermission.launch(CAMERA_PERMISSION);
                    }
                } else {
                    setLights(isChecked);
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // The light goes off whenever the fragment pauses, even though the toggle stays checked
        // until onStop.
        closeCamera();
    }

    @Override
    public void onStop() {
        super.onStop();
        ToggleButton tbLight = (ToggleButton) this.getActivity().findViewById(R.id.toggle_light);
        // If the toggle was checked, this fires its listener, which calls setLights(false) and
        // restores the screen brightness.
        tbLight.setChecked(false);

        closeCamera();
    }

    /**
     * Static, so it works without an instance, using only the static camera fields. On M and later
     * it turns the torch off if a CameraManager was ever obtained. Earlier it stops and releases
     * the held camera and clears the field, so the next setLights reopens it.
     */
    public static void closeCamera() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (_cameraManager != null) {
                try {
                    _cameraManager.setTorchMode(CAMERA_ID, false);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (camera != null) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        }
    }

    private void setLights(boolean status) {
        Activity activity = getActivity();
        WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
        if (status) {
            // 1 forces full brightness. -1 removes the window override, so the system brightness
            // setting applies again.
            layoutParams.screenBrightness = 1;
        } else {
            layoutParams.screenBrightness = -1;
        }
        activity.getWindow().setAttributes(layoutParams);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Turn it off.
            if (!status) {
                // Switching off with a held camera turns the flash off and releases the camera.
                // The field is cleared, so the next switch-on opens it anew. Without a held
                // camera there is nothing to turn off.
                if (camera != null) {
                    Camera.Parameters parameters = camera.getParameters();
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(parameters);
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                }
                return;
            }

            // Without a flash feature nothing is opened, and only the brightness changes.
            boolean isDeviceEquipedWithFlashLight = activity.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
            if (isDeviceEquipedWithFlashLight) {
                if (camera == null) {
                    // An already held camera is reused instead of being opened a second time.
                    camera = Camera.open();
                }

                final Camera.Parameters parameters = camera.getParameters();
                List<String> flashModes = parameters.getSupportedFlashModes();

                // The callback configures the camera only once the surface view's surface exists:
                // a 1x1 preview and picture size, JPEG format and 90-degree display orientation.
                previewHolder = ((SurfaceView) activity.findViewById(R.id.surface_view)).getHolder();
                // Install a SurfaceHolder.Callback so we get notified when the
                // underlying surface is created and destroyed.
                previewHolder.addCallback(new SurfaceHolder.Callback() {
                    @Override
                    public void surfaceCreated(SurfaceHolder holder) {
                        try {
                            Camera.Parameters param = camera.getParameters();
                            camera.setPreviewDisplay(previewHolder);
                            param.setPreviewSize(1, 1);
                            param.setPictureSize(1, 1);
                            param.setPictureFormat(ImageFormat.JPEG);
                            camera.setDisplayOrientation(90);
                            camera.setParameters(param);

                        } catch (Throwable t) {
                            // Any failure while configuring the preview is logged and shown as a
                            // toast, and the light request goes on regardless.
                            Log.e("PreviewDemo-surfaceCall", "Exception in setPreviewDisplay()", t);
                            Toast.makeText(getActivity().getApplicationContext(),
                                    t.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void surfaceDestroyed(SurfaceHolder holder) {
                    }

                    @Override
                    public void surfaceChanged(SurfaceHolder holder, int format,
                                               int w, int h) {
                    }
                });

                // With a null or empty list of flash modes, the camera stays open but no flash
                // mode is set.
                if (flashModes != null && !flashModes.isEmpty()) {
                    if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                        // Turn it off.
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        // The flash is written as off first, and torch mode is applied only after
                        // the preview has started below.
                        camera.setParameters(parameters);

                        List<String> focusModes = parameters.getSupportedFocusModes();
                        // Infinity focus is preferred. Otherwise the first mode other than auto is
                        // taken; for example, from [auto, macro] macro is chosen.
                        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
                            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                        } else {
                            for (String focusMode : focusModes) {
                                if (!focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                                    parameters.setFocusMode(focusMode);
                                    break;
                                }
                            }
                        }
                        // The preview is started before torch mode is applied at the next
                        // setParameters.
                        camera.startPreview();
                        // Turn it on.
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        camera.setParameters(parameters);
                    } else {
                        // No torch mode: use the flash with continuous auto focus.
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                        camera.setParameters(parameters);
                        camera.startPreview();

                        // Each completed autofocus immediately requests another one, so focusing
                        // repeats for as long as the preview runs.
                        camera.autoFocus(new Camera.AutoFocusCallback() {

                            @Override
                            public void onAutoFocus(boolean success, Camera camera) {
                                camera.autoFocus(this);
                            }
                        });
                    }
                }
            }
        } else {
            // Fetched on every call and kept in the static field, so closeCamera can turn the
            // torch off later; it is the application's, so the field keeps no activity.
            _cameraManager = (CameraManager) getActivity().getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
            if (status) {
                // Both a camera and a flash must be reported; otherwise only the brightness
                // changes.
                if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) && getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                    try {
                        _cameraManager.setTorchMode(CAMERA_ID, true);
                    } catch (CameraAccessException e) {
                        // An access failure is only printed, and the torch stays in its previous
                        // state.
                        e.printStackTrace();
                    }

                }
            } else {
                if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) && getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                    try {
                        _cameraManager.setTorchMode(CAMERA_ID, false);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
