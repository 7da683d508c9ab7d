package at.theapp.unitedoptics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.camera2.CameraManager;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import at.theapp.unitedoptics.info.CorpInfoFragment;
import at.theapp.unitedoptics.info.FaqFragment;
import at.theapp.unitedoptics.info.ImpressumFragment;
import at.theapp.unitedoptics.info.InfoFragment;
import at.theapp.unitedoptics.preferences.PreferenceHelper;

/** Reading light and info screens (jobs 11, 12). */
@RunWith(RobolectricTestRunner.class)
public class InfoLightTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private MainActivity activity;
	private ShadowCameraManager torch;

	@Before
	public void setUp() throws Exception {
		AppHost.startStandIns();
		PreferenceHelper.setFirstStart(app, false);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		torch = shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE));
		torch.addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppHost.idleUntil(() -> AppHost.count("affiliates") > 0);
	}

	private void menu(int id) {
		activity.findViewById(R.id.satellite_menu).findViewWithTag(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	private Fragment shown() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	private float brightness() {
		return activity.getWindow().getAttributes().screenBrightness;
	}

	private void mailAppInstalled() {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "mail";
		info.activityInfo.name = "Mail";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("message/rfc822"), info);
	}

	// ---- job 11: reading light

	@Test
	public void toggleSwitchesTorchAndFullBrightnessOnAndOff() {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		menu(MainActivity.MENU_LIGHT);
		assertTrue(shown() instanceof LightFragment);

		click(R.id.toggle_light);
		assertTrue(torch.getTorchMode("0"));
		assertEquals(1f, brightness(), 0f);

		click(R.id.toggle_light);
		assertFalse(torch.getTorchMode("0"));
		assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, brightness(), 0f);
	}

	@Test
	public void leavingTheLightScreenSwitchesItOff() {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		menu(MainActivity.MENU_LIGHT);
		click(R.id.toggle_light);
		assertTrue(torch.getTorchMode("0"));

		menu(MainActivity.MENU_INFO);
		assertTrue(shown() instanceof InfoFragment);
		assertFalse(torch.getTorchMode("0"));
		assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, brightness(), 0f);
	}

	@Test
	public void withoutCameraPermissionTheToggleAsksAndLightsOnceGranted() {
		menu(MainActivity.MENU_LIGHT);
		ToggleButton toggle = activity.findViewById(R.id.toggle_light);
		toggle.performClick();
		assertFalse(toggle.isChecked());
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);

		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		ShadowLooper.idleMainLooper();
		assertTrue(toggle.isChecked());
		assertTrue(torch.getTorchMode("0"));
		assertEquals(1f, brightness(), 0f);
	}

	// ---- job 12: info

	@Test
	public void feedbackMailsTheAppMakerOrSaysThereIsNoMailApp() {
		menu(MainActivity.MENU_INFO);
		click(R.id.text_feedback);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(app.getString(R.string.no_email_client_installed), ShadowToast.getTextOfLatestToast());

		mailAppInstalled();
		click(R.id.text_feedback);
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(app.getString(R.string.theapp_info_mail), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains(app.getString(R.string.app_name)));
	}

	@Test
	public void infoEntriesOpenCompanyImprintFaqAndLogin() {
		menu(MainActivity.MENU_INFO);
		click(R.id.text_corp_info);
		assertTrue(shown() instanceof CorpInfoFragment);
		activity.onBackPressed();
		ShadowLooper.idleMainLooper();
		assertTrue(shown() instanceof InfoFragment);

		click(R.id.text_impressum);
		assertTrue(shown() instanceof ImpressumFragment);
		activity.onBackPressed();
		ShadowLooper.idleMainLooper();

		click(R.id.text_faq);
		assertTrue(shown() instanceof FaqFragment);
		assertTrue(((TextView) activity.findViewById(R.id.text_text)).getText().length() > 0);
		mailAppInstalled();
		click(R.id.faq_text_feedback);
		assertEquals(app.getString(R.string.theapp_info_mail), shadowOf(activity).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		activity.onBackPressed();
		ShadowLooper.idleMainLooper();

		click(R.id.text_login);
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
