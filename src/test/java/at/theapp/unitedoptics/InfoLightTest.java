/*
 * Checks the reading-light and info screens of the main activity. setUp declares camera and flash
 * features on the shadow package manager and adds one camera, id "0", to the shadow CameraManager
 * before the activity starts; every torch assertion reads that id through getTorchMode. The light
 * tests look at torch mode and the window's screenBrightness: turning on and off, switching off
 * when the screen is left, and the camera permission request. The info tests cover the feedback
 * mail intent with and without a mail app, the imprint's last line against the bottom buttons, and
 * navigation to the company, imprint, FAQ and login screens.
 */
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import at.theapp.unitedoptics.info.CorpInfoFragment;
import at.theapp.unitedoptics.info.FaqFragment;
import at.theapp.unitedoptics.info.ImpressumFragment;
import at.theapp.unitedoptics.info.InfoFragment;

/** Reading light and info screens (jobs 11, 12). */
@RunWith(RobolectricTestRunner.class)
public class InfoLightTest {

	/**
	 * Taken when the test instance is created, before setUp runs, and used by every test.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private MainActivity activity;
	/**
	 * Shadow of the system CameraManager; the torch assertions read camera "0" through it.
	 */
	private ShadowCameraManager torch;

	@Before
	public void setUp() throws Exception {
		AppHost.startStandIns();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		torch = shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE));
		// The camera is added before startMainAfterFirstStart, so the activity starts with the
		// camera already registered.
		torch.addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
		activity = AppHost.startMainAfterFirstStart();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * 1f means full brightness. BRIGHTNESS_OVERRIDE_NONE, a negative value, leaves brightness to
	 * the system.
	 */
	private float brightness() {
		return activity.getWindow().getAttributes().screenBrightness;
	}

	/**
	 * Registers a resolver for ACTION_SEND with type message/rfc822, so a lookup for a mail app
	 * finds one; until this runs, nothing resolves that intent.
	 */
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
		// The permission is granted before the screen opens, so the first toggle lights at once.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		AppHost.tapSatellite(activity, MainActivity.MENU_LIGHT);
		assertTrue(AppHost.shown(activity) instanceof LightFragment);

		click(R.id.toggle_light);
		assertTrue(torch.getTorchMode("0"));
		// A delta of 0 demands an exact match.
		assertEquals(1f, brightness(), 0f);

		click(R.id.toggle_light);
		assertFalse(torch.getTorchMode("0"));
		assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, brightness(), 0f);
	}

	@Test
	public void leavingTheLightScreenSwitchesItOff() {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		AppHost.tapSatellite(activity, MainActivity.MENU_LIGHT);
		click(R.id.toggle_light);
		assertTrue(torch.getTorchMode("0"));

		AppHost.tapSatellite(activity, MainActivity.MENU_INFO);
		// Switching screens alone must turn the torch off and give brightness back to the system.
		assertTrue(AppHost.shown(activity) instanceof InfoFragment);
		assertFalse(torch.getTorchMode("0"));
		assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, brightness(), 0f);
	}

	@Test
	public void withoutCameraPermissionTheToggleAsksAndLightsOnceGranted() {
		AppHost.tapSatellite(activity, MainActivity.MENU_LIGHT);
		ToggleButton toggle = activity.findViewById(R.id.toggle_light);
		toggle.performClick();
		// Without the permission, the toggle stays unchecked and a CAMERA request is made instead.
		assertFalse(toggle.isChecked());
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);

		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		// The callback is called by hand with the request's own code and permissions, after the
		// grant is recorded on the shadow app, so a permission check made inside it also passes.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		ShadowLooper.idleMainLooper();
		assertTrue(toggle.isChecked());
		assertTrue(torch.getTorchMode("0"));
		assertEquals(1f, brightness(), 0f);
	}

	// ---- job 12: info

	@Test
	public void feedbackMailsTheAppMakerOrSaysThereIsNoMailApp() {
		AppHost.tapSatellite(activity, MainActivity.MENU_INFO);
		click(R.id.text_feedback);
		// With no mail app, nothing is started and a toast with the no-client text appears
		// instead.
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
	@GraphicsMode(GraphicsMode.Mode.NATIVE)   // for the screenshot
	public void imprintScrolledToItsEndShowsItsLastLineAboveTheBottomButtons() throws Exception {
		AppHost.tapSatellite(activity, MainActivity.MENU_INFO);
		click(R.id.text_impressum);
		// The imprint fragment's root view is a ScrollView whose first child holds the text views.
		ScrollView imprint = (ScrollView) AppHost.shown(activity).getView();
		ViewGroup content = (ViewGroup) imprint.getChildAt(0);
		// Scrolling by the content's full height asks for more than the scroll range, and
		// ScrollView clamps it to the end.
		imprint.scrollTo(0, content.getHeight());   // to its end
		ShadowLooper.idleMainLooper();

		TextView text = (TextView) content.getChildAt(content.getChildCount() - 1);
		int[] textAt = new int[2], buttonsAt = new int[2];
		text.getLocationInWindow(textAt);
		activity.findViewById(R.id.main_menu_buttons).getLocationInWindow(buttonsAt);
		// The text's window y plus its top padding plus the bottom of its last layout line gives
		// where that line ends. For example, text at y 900 with padding 8 and a last line bottom
		// of 400 ends at 1308, which must not exceed the buttons' top.
		int lastLineBottom = textAt[1] + text.getPaddingTop() + text.getLayout().getLineBottom(text.getLineCount() - 1);
		// The failure message shows both numbers.
		assertTrue(lastLineBottom + " <= " + buttonsAt[1], lastLineBottom <= buttonsAt[1]);
		AppHost.screenshot(activity, "imprint-screen");
	}

	@Test
	public void infoEntriesOpenCompanyImprintFaqAndLogin() {
		AppHost.tapSatellite(activity, MainActivity.MENU_INFO);
		click(R.id.text_corp_info);
		assertTrue(AppHost.shown(activity) instanceof CorpInfoFragment);
		// Back returns to the info screen, where the next entry is clicked.
		activity.onBackPressed();
		ShadowLooper.idleMainLooper();
		assertTrue(AppHost.shown(activity) instanceof InfoFragment);

		click(R.id.text_impressum);
		assertTrue(AppHost.shown(activity) instanceof ImpressumFragment);
		activity.onBackPressed();
		ShadowLooper.idleMainLooper();

		click(R.id.text_faq);
		assertTrue(AppHost.shown(activity) instanceof FaqFragment);
		assertTrue(((TextView) activity.findViewById(R.id.text_text)).getText().length() > 0);
		mailAppInstalled();
		click(R.id.faq_text_feedback);
		// The FAQ's own feedback entry addresses the same mail recipient as the info screen's
		// entry.
		assertEquals(app.getString(R.string.theapp_info_mail), shadowOf(activity).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		activity.onBackPressed();
		ShadowLooper.idleMainLooper();

		click(R.id.text_login);
		// Login is a separate activity, so only the started intent's class is checked.
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
