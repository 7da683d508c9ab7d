package at.theapp.unitedoptics;

import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.IOException;

/**
 * Camera preview with a zoom bar, used as a magnifier. The camera is opened on resume and released
 * on pause.
 */
public class MagnifierFragment extends Fragment {

	private static final String TAG = MagnifierFragment.class.getSimpleName();

	/**
	 * Non-null only while this fragment holds the camera. MainActivity opens the magnifier only
	 * while it is null, so it is always released and cleared on pause.
	 */
	public static Camera camera;
	private SurfaceHolder previewHolder;
	private boolean surfaceReady = false;
	private SeekBar zoomBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_magnifier, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		zoomBar = (SeekBar) view.findViewById(R.id.seekbar_zoom);
		zoomBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				setZoom(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		previewHolder = ((SurfaceView) view.findViewById(R.id.surface_magnifier)).getHolder();
		previewHolder.addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				// The surface may come before or after the camera; whichever is last starts the
				// preview.
				surfaceReady = true;
				startPreview();
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				surfaceReady = false;
				if(camera != null) {
					camera.stopPreview();
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		if(camera == null) {
			try {
				camera = Camera.open();
			} catch(Exception e) {
				Log.d(TAG, "Camera.open failed", e);
			}
		}
		// Without a camera the preview stays black and the zoom bar does nothing.
		if(camera == null) {
			zoomBar.setEnabled(false);
			return;
		}

		Camera.Parameters params = camera.getParameters();
		zoomBar.setEnabled(true);
		zoomBar.setMax(params.getMaxZoom());
		// The zoom chosen before a pause is applied to the reopened camera.
		setZoom(zoomBar.getProgress());

		if(surfaceReady) {
			startPreview();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if(camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void startPreview() {
		if(camera == null) {
			return;
		}
		try {
			camera.setPreviewDisplay(previewHolder);
			camera.setDisplayOrientation(90);
			camera.startPreview();
		} catch(IOException e) {
			Log.e(TAG, "Exception in setPreviewDisplay()", e);
		}
	}

	/**
	 * The value runs from 0 (no zoom) to the camera's getMaxZoom().
	 */
	private void setZoom(int zoom) {
		if(camera == null) {
			return;
		}
		Camera.Parameters params = camera.getParameters();
		params.setZoom(zoom);
		camera.setParameters(params);
	}
}
