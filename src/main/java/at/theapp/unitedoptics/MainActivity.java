/*
 * Hosts the app's screens as fragments in one container, switched from a satellite menu, while two
 * buttons slide a contact panel in and out at the bottom. Every navigation goes through
 * replaceFragmentWith, which puts a new instance tagged with its class name in the container and
 * on the back stack. The appointment and buy buttons fill the shared top and lower panel buttons
 * with actions for the favorite branch read from DbHelper. toggleExpand then runs mAnimationStep
 * on a Handler, which moves height between the top and bottom layouts until a limit is reached. A
 * fresh start also starts a data load, opens a lens pass given by a link, and may show the
 * first-start screen or redo push registration.
 */
package at.theapp.unitedoptics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ext.SatelliteMenu;
import android.view.ext.SatelliteMenu.SateliteClickedListener;
import android.view.ext.SatelliteMenuItem;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import at.theapp.unitedoptics.ComposeEmailBaseActivity.Type;
import at.theapp.unitedoptics.affiliates.AffiliateFragment;
import at.theapp.unitedoptics.glaspass.GlassPassFragment;
import at.theapp.unitedoptics.glaspass.GlassPassViewFragment;
import at.theapp.unitedoptics.info.InfoFragment;
import at.theapp.unitedoptics.net.DataLoadTask;
import at.theapp.unitedoptics.preferences.PreferenceHelper;
import at.theapp.unitedoptics.timer.TimerFragment;
import at.theapp.unitedoptics.tracking.ServiceFragment;
import at.theapp.unitedoptics.util.CalendarHelper;
import at.theapp.unitedoptics.util.ContactUtil;
import at.theapp.unitedoptics.util.LensOrderUtil;

import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMRegistrar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
	public static final String FLURRY_KEY = "YOUR_FLURRY_API_KEY";
	private static final String TAG = "MainActivity";
	private static final String CAMERA_PERMISSION = "android.permission.CAMERA";
	public static final int MENU_AFFILIATES = 0;
	public static final int MENU_TIMER = 1;
	public static final int MENU_PASS = 2;
	public static final int MENU_HOME = 3;
	public static final int MENU_MAGNIFIER = 4;
	public static final int MENU_LIGHT = 5;
	public static final int MENU_INFO = 6;
	public static final int MENU_SERVICE = 7;
	public static final int TAG_MENU_APPOINTMENT = 0;
	public static final int TAG_MENU_BUY_LENS = 1;
	/**
	 * Time in ms over which the whole height span would move; each step scales its distance by the
	 * time passed divided by this value.
	 */
	private static final int ANIMATION_DURATION = 400;
	/**
	 * Open height of the bottom panel in dp, converted once to pixels in toggleExpand.
	 */
	private final int FINAL_BOTTOM_HEIGHT_DP = 120;
	/**
	 * Stays 0 until the first toggleExpand call; the animation only starts from there, so it never
	 * reads the 0.
	 */
	private int finalBottemHeightPixels = 0;
	private Activity activity;
	/**
	 * True while a step is posted, so toggleExpand never starts a second loop.
	 */
	private boolean isAnimating = false;
	/**
	 * Time of the previous step, so each step moves only by the time passed since then.
	 */
	private long animTime;
	/**
	 * Direction of the animation: true grows the bottom panel, false grows the top layout back.
	 */
	private boolean isExpand = false;
	private Handler animHandler = new Handler();
	/**
	 * Total height shared by the top and bottom layouts, taken from the top layout's declared
	 * height in onCreate.
	 */
	private int heightSum;
	private SatelliteMenu satMenu;
	private LinearLayout buttonArea;

	private RelativeLayout topLayout;
	private LinearLayout bottomLayout;
	private LinearLayout mainLayout;

	private Button mTopButton;
	private Button mLowerButton;
	/**
	 * Email type sent by the top panel button; set by the two panel setup methods and read when
	 * the button is clicked.
	 */
	private Type mType;
	/**
	 * Registered in the constructor because result launchers must be registered before the
	 * activity starts.
	 */
	private ActivityResultLauncher<String> cameraPermission;

	static {
		// The fragments look up their views through the activity, so a replaced fragment's view
		// must be gone before the new fragment's onActivityCreated, as the old state manager does.
		FragmentManager.enableNewStateManager(false);
	}

	public MainActivity() {
		this.activity = this;
		// On grant the camera check in initMagnifierFragment runs; on denial only a short toast
		// appears.
		cameraPermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
			if(isGranted) {
				initMagnifierFragment();
			} else {
				Toast.makeText(getApplicationContext(), R.string.permission_toast, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Crash report collection is switched on at runtime on every creation.
		FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

		setContentView(R.layout.activity_main);

		mainLayout = (LinearLayout) findViewById(R.id.main_activity_layout_main);
		topLayout = (RelativeLayout) findViewById(R.id.layout_top);
		bottomLayout = (LinearLayout) findViewById(R.id.menu_bottom);
		// The top layout's declared height becomes the total that the animation later splits
		// between the two layouts.
		heightSum = ((LinearLayout.LayoutParams) topLayout.getLayoutParams()).height;
		buttonArea = (LinearLayout) findViewById(R.id.main_menu_buttons);

		mTopButton = (Button) bottomLayout.findViewById(R.id.button_send_mail);
		mLowerButton = (Button) bottomLayout.findViewById(R.id.button_call);

		// Only on a fresh start: after a restore the fragment manager brings back the fragments
		// itself, and the load, link handling and start checks are not repeated.
		if(savedInstanceState == null) {

			// add first fragment
			HomeFragment fragment = new HomeFragment();
			// Home is added without a back stack entry, so back on the home screen leaves the
			// activity.
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, HomeFragment.class.getName()).commit();

			initMenu();

			//preload affiliates
			DbHelper.getInstance(this);
			String baseUrl = getString(R.string.get_data_url) + "2012.01.01";

			DataLoadTask loadTask = new DataLoadTask(MainActivity.this, new DataLoadTask.Callback() {

				@Override
				public void onFinished() {
				}

			});
			loadTask.execute(baseUrl);

			// Open UO App by the HTML-Mail Lens-Pass
			Uri intentData = this.getIntent().getData();
			// A link that opened the app carries lens pass values in its last path segment.
			if(intentData != null) {
				String lensValues = intentData.toString();

				// Only the part after the last slash is kept; for example, a link ending in /A%3D1
				// gives A%3D1, which decoding turns into A=1.
				lensValues = lensValues.substring(lensValues.lastIndexOf("/") + 1);

				try {
					lensValues = URLDecoder.decode(lensValues, "ISO-8859-1");
				} catch(UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				// Stored as an intent extra because the one-argument replaceFragmentWith hands the
				// intent extras to the new fragment as its arguments.
				this.getIntent().putExtra("EXTRA_GLASS_PASS_VALUES", lensValues);
				this.replaceFragmentWith(GlassPassViewFragment.class);

			}

			if(PreferenceHelper.isFirstStart(this)) {
				startActivity(new Intent(this, FirstStartActivity.class));
			}

			// Push registration is redone only for signed-in users, and only once, because
			// reRegisterOnGcm sets the flag that alreadyReRegistered reads.
			if(isSignedIn() && !alreadyReRegistered()) {
				reRegisterOnGcm();
			}
		}
	}

	private boolean alreadyReRegistered() {
		return PreferenceHelper.getReregisteredPushToken(this);
	}

	/**
	 * A null or empty stored customer id both count as signed out.
	 */
	private boolean isSignedIn() {
		String id = PreferenceHelper.getCustomerId(this);
		return (id != null && id.length() > 0);
	}

	// region Animation
	private Runnable mAnimationStep = new Runnable() {

		@Override
		public void run() {
			long now = System.currentTimeMillis();
			long timeDiff = now - animTime;
			// The distance grows with elapsed time: with heightSum 900 px, a final height of 300
			// px and 20 ms passed, the step is 20/400*600 = 30 px. The compound assignments below
			// truncate it to int.
			float heightDiff = (float) timeDiff / ANIMATION_DURATION * (heightSum - finalBottemHeightPixels);

			ViewGroup.LayoutParams topParams = topLayout.getLayoutParams();
			ViewGroup.LayoutParams botParams = bottomLayout.getLayoutParams();

			// When isExpand is true, height moves from top to bottom. Otherwise it moves from bottom
			// to top.
			topParams.height += isExpand ? -heightDiff : heightDiff;
			botParams.height += isExpand ? heightDiff : -heightDiff;

			// Collapsing ends once the top layout is back at full height, and expanding ends once
			// the bottom passes its final height. Both branches set exact values, which removes
			// the overshoot of the last step.
			if(topParams.height >= heightSum) {
				isAnimating = false;
				topParams.height = heightSum;
				botParams.height = 0;
			} else if(botParams.height > finalBottemHeightPixels) {
				isAnimating = false;
				topParams.height = heightSum - finalBottemHeightPixels;
				botParams.height = finalBottemHeightPixels;
			}

			// The layout params were changed in place, so a layout pass is needed before the new
			// heights show.
			mainLayout.requestLayout();
			animTime = now;
			// The loop reposts itself every 20 ms until a limit clears isAnimating.
			if(isAnimating) {
				animHandler.postDelayed(mAnimationStep, 20);
			}
		}
	};
	// endregion

	@Override
	protected void onStart() {
		// The analytics session runs from onStart to onStop, where onEndSession closes it.
		FlurryAgent.onStartSession(this, FLURRY_KEY);
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The menu is rebuilt on every resume, so changes to the stored affiliate URL or customer
		// id show up when returning.
		initMenu();
	}

	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	// region Navigation
	public void replaceFragmentWith(Class<? extends Fragment> clazz) {
		// Extras put on the intent, such as EXTRA_GLASS_PASS_VALUES in onCreate, reach the new
		// fragment as its arguments; without extras the arguments are null.
		replaceFragmentWith(clazz, getIntent().getExtras());
	}

	public void replaceFragmentWith(Class<? extends Fragment> clazz, Bundle args) {
		FragmentManager fMgr = getSupportFragmentManager();
		Fragment fragment = fMgr.findFragmentByTag(clazz.getName());

		// A fragment found by tag and not being removed is already in place, so nothing is done
		// and the screen keeps its state.
		if(fragment != null) {
			if(!fragment.isRemoving())
				return;
		}
		// A fragment that is being removed (kept for back navigation) is not reused: a new
		// instance gets the new arguments.
		fragment = createFragmentWith(clazz);
		// createFragmentWith gives null when the class cannot be instantiated; arguments are set
		// only on a real instance.
		if(fragment != null) {
			fragment.setArguments(args);
		}
		FragmentTransaction fTrans = fMgr.beginTransaction();

		// grow animates the entering fragment and shrink the leaving one.
		fTrans.setCustomAnimations(R.anim.grow, R.anim.shrink);
		fTrans.replace(R.id.fragment_container, fragment, clazz.getName());
		// Each navigation becomes a back stack entry named by class, and onBackPressed pops these
		// entries.
		fTrans.addToBackStack(clazz.getName());
		fTrans.commit();

	}

	/**
	 * Uses the class's public no-argument constructor; on either exception the stack trace is
	 * printed and null is returned.
	 */
	private Fragment createFragmentWith(Class<? extends Fragment> clazz) {
		Fragment fragment = null;

		try {
			fragment = clazz.newInstance();
		} catch(IllegalAccessException e) {
			e.printStackTrace();
		} catch(InstantiationException e) {
			e.printStackTrace();
		}

		return fragment;
	}
	// endregion

	public void initMenu() {
		((Button) findViewById(R.id.button_appointment)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				initAndToggleBottomMenu(true);
			}
		});
		((Button) findViewById(R.id.button_buy)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				initAndToggleBottomMenu(false);
			}
		});

		// Existing items are removed first because initMenu runs again on every resume.
		satMenu = (SatelliteMenu) findViewById(R.id.satellite_menu);
		satMenu.removeAllItems();

		String baseUrl = PreferenceHelper.getAffiliateBaseUrl(this);
		String customerId = PreferenceHelper.getCustomerId(this);
		// The registered entries need both a non-empty affiliate base URL and a non-empty customer
		// id.
		boolean showRegisteredItems = baseUrl != null && baseUrl.length() > 0 && customerId != null && customerId.length() > 0;

		List<SatelliteMenuItem> items = new ArrayList<SatelliteMenuItem>();
		items.add(new SatelliteMenuItem(MENU_AFFILIATES, R.drawable.button_partner));
		items.add(new SatelliteMenuItem(MENU_TIMER, R.drawable.button_timer));
		items.add(new SatelliteMenuItem(MENU_PASS, R.drawable.button_pass));
		SatelliteMenuItem homeItem = new SatelliteMenuItem(MENU_HOME, R.drawable.button_home);
		// When registered, home becomes the middle item and the service entry is added; otherwise
		// home is an ordinary item. A signed-out user gets seven items: affiliates, timer, pass,
		// home, magnifier, light and info.
		if(showRegisteredItems) {
			satMenu.addMiddleItem(homeItem);
		} else {
			items.add(homeItem);
		}
		items.add(new SatelliteMenuItem(MENU_MAGNIFIER, R.drawable.button_lupe));
		items.add(new SatelliteMenuItem(MENU_LIGHT, R.drawable.button_leselicht));
		items.add(new SatelliteMenuItem(MENU_INFO, R.drawable.button_info));
		if(showRegisteredItems) {
			items.add(new SatelliteMenuItem(MENU_SERVICE, R.drawable.button_service));
		}
		satMenu.addItems(items);
		// Maps each item id to the fragment class it shows; the magnifier first goes through the
		// permission check.
		satMenu.setOnItemClickedListener(new SateliteClickedListener() {

			public void eventOccured(int id) {
				switch(id) {
					case MENU_TIMER:
						replaceFragmentWith(TimerFragment.class);
						break;
					case MENU_PASS:
						replaceFragmentWith(GlassPassFragment.class);
						break;
					case MENU_MAGNIFIER:
						// The runtime permission is checked from SDK 23. Below, the camera is
						// tried directly.
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							if(ContextCompat.checkSelfPermission(getApplicationContext(), CAMERA_PERMISSION) == PackageManager.PERMISSION_GRANTED) {
								initMagnifierFragment();
							}else{
								// The answer arrives in the callback registered in the
								// constructor.
								cameraPermission.launch(CAMERA_PERMISSION);
							}
						}else{
							initMagnifierFragment();
						}

						break;
					case MENU_AFFILIATES:
						replaceFragmentWith(AffiliateFragment.class);
						break;
					case MENU_HOME:
						replaceFragmentWith(HomeFragment.class);
						break;
					case MENU_INFO:
						replaceFragmentWith(InfoFragment.class);
						break;
					case MENU_LIGHT:
						replaceFragmentWith(LightFragment.class);
						break;
					case MENU_SERVICE:
						replaceFragmentWith(ServiceFragment.class);
					default:
						break;
				}

			}
		});

	}

	/**
	 * Opens the camera only briefly to test zoom support, then releases it and leaves the static
	 * field null. A failed open or no zoom leads to the no-magnifier screen. When the static field
	 * already holds a camera, nothing happens.
	 */
	public void initMagnifierFragment() {
		if(MagnifierFragment.camera == null) {
			try {
				MagnifierFragment.camera = Camera.open();
			} catch(Exception e) {
				Log.d(TAG, e.getMessage());
				e.printStackTrace();
			}

			if(MagnifierFragment.camera == null) {
				replaceFragmentWith(NoMagnifierFragment.class);
				return;
			}

			Camera.Parameters params = MagnifierFragment.camera.getParameters();
			boolean canUseZoom = params.isZoomSupported();
			// Released before navigating, so this check does not keep the camera open.
			MagnifierFragment.camera.release();
			MagnifierFragment.camera = null;

			if(canUseZoom) {
				replaceFragmentWith(MagnifierFragment.class);
			} else {
				replaceFragmentWith(NoMagnifierFragment.class);
			}
		}

	}

	@Override
	public void onBackPressed() {
		// Back order: first collapse the shown panel, then close the satellite menu, and only then
		// pop fragments. Afterwards the menus hidden for the lens-order web page are shown again.
		if(bottomLayout != null && bottomLayout.getVisibility() == View.VISIBLE && bottomLayout.getLayoutParams().height > 0) {
			toggleExpand(false);
		} else {
			if(satMenu != null && satMenu.isExpanded()) {
				satMenu.close();
			} else {
				super.onBackPressed(); // pop Fragments
			}
		}
		// Brings back the views hidden by onOrderLensesClicked before it showed the order web
		// page; buttonArea stands for all three.
		if(buttonArea.getVisibility() == View.GONE) {
			buttonArea.setVisibility(View.VISIBLE);
			satMenu.setVisibility(View.VISIBLE);
			bottomLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sets both panel buttons for buying lenses at the favorite branch of the favorite affiliate.
	 * If no branch row is found it returns and the buttons keep their previous text and actions.
	 */
	private void initBottomMenuRight() {
		int branchId = PreferenceHelper.getFavoriteBranchId(activity);
		int affiliateId = PreferenceHelper.getFavoriteAffiliateId(activity);

		Cursor c = DbHelper.getInstance(this).getBrancheCursor(branchId, affiliateId);
		if(c == null || !c.moveToFirst()) {
			return;
		}

		// Values are read from the first row only and the cursor is closed before the listeners
		// are built.
		final String email = c.getString(c.getColumnIndex("email"));
		final String name = c.getString(c.getColumnIndex("name"));
		final String phone = c.getString(c.getColumnIndex("telefon"));
		c.close();

		String lensType = null;
		String lensDate = null;
		String customerNumber = null;
		String orderNumber = null;

		//Wenn Reorder von GlasspassViewFragment getriggert wird
		Fragment f = this.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		// A reorder from the lens pass applies only while GlassPassViewFragment is shown with a
		// non-empty lens type. Otherwise it is a plain reorder.
		mType = Type.REORDER;
		if(f instanceof GlassPassViewFragment) {
			GlassPassViewFragment fragment = (GlassPassViewFragment) f;

			lensType = fragment.getLensType();
			if(lensType != null && !lensType.isEmpty()) {
				lensDate = fragment.getLensPassDate();
				customerNumber = fragment.getCustomerNumber();
				orderNumber = fragment.getOrderNumber();
				mType = Type.REORDER_FROM_LENSPASS;

			}
		}

		mTopButton.setText(this.getString(R.string.buy_lenses_mail));
		mLowerButton.setText(this.getString(R.string.buy_lenses_web));

		// The tag lets initAndToggleBottomMenu tell whether the same side was asked for again.
		mTopButton.setTag(Integer.valueOf(TAG_MENU_BUY_LENS));

		//Damit die Werte an den dynamisch zusammengebauten Inhalt angehängt werden können, müssen die Member zuerst in lokale Variablen gespeichert werden
		final String fLensType = lensType;
		final String fLensDate = lensDate;
		final String fCustomerNumber = customerNumber;
		final String fOrderNumber = orderNumber;

		// The lens pass order email gets the four values captured above. Both email screens get
		// EXTRA_TYPE and the branch email.
		mTopButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent;
				if(mType == Type.REORDER_FROM_LENSPASS) {
					intent = new Intent(MainActivity.this, ComposeLenspassOrderEmailActivity.class);
					intent.putExtra(ComposeLenspassOrderEmailActivity.EXTRA_LENSTYPE, fLensType);
					intent.putExtra(ComposeLenspassOrderEmailActivity.EXTRA_LENSDATE, fLensDate);
					intent.putExtra(ComposeLenspassOrderEmailActivity.EXTRA_CUSTOMERNUMBER, fCustomerNumber);
					intent.putExtra(ComposeLenspassOrderEmailActivity.EXTRA_ORDERNUMBER, fOrderNumber);
				} else {
					intent = new Intent(MainActivity.this, ComposeEmailActivity.class);
				}
				intent.putExtra(ComposeEmailActivity.EXTRA_TYPE, mType);
				intent.putExtra(ComposeEmailActivity.EXTRA_EMAIL, email);
				startActivity(intent);

			}
		});

		mLowerButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Ordering on the web goes through onOrderLensesClicked, which hides the menus
				// while the page is shown.
				onOrderLensesClicked();
			}
		});
	}

	/**
	 * Sets the panel for appointments: the top button opens an appointment email to the branch,
	 * and the lower button calls the branch phone. As in the buy variant, a missing branch row
	 * leaves the buttons unchanged.
	 */
	private void initBottomMenuLeft() {
		int branchId = PreferenceHelper.getFavoriteBranchId(activity);
		int affiliateId = PreferenceHelper.getFavoriteAffiliateId(activity);

		Cursor c = DbHelper.getInstance(this).getBrancheCursor(branchId, affiliateId);
		if(c == null || !c.moveToFirst()) {
			return;
		}

		final String email = c.getString(c.getColumnIndex("email"));
		final String name = c.getString(c.getColumnIndex("name"));
		final String phone = c.getString(c.getColumnIndex("telefon"));
		c.close();

		mTopButton.setText(this.getString(R.string.appointment_mail));
		mLowerButton.setText(this.getString(R.string.appointment_call));

		mTopButton.setTag(Integer.valueOf(TAG_MENU_APPOINTMENT));
		mType = Type.APPOINTMENT;
		mTopButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, ComposeEmailActivity.class);
				intent.putExtra(ComposeEmailActivity.EXTRA_TYPE, mType);
				intent.putExtra(ComposeEmailActivity.EXTRA_EMAIL, email);
				startActivity(intent);
			}
		});

		mLowerButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ContactUtil.call(activity, phone);
			}
		});
	}

	/**
	 * A favorite branch id below 0 means none is set, and a dialog asks for one instead of opening
	 * the panel.
	 */
	private void initAndToggleBottomMenu(boolean left) {
		int branchId = PreferenceHelper.getFavoriteBranchId(activity);

		if(branchId > -1) {
			Button btn = (Button) findViewById(R.id.button_send_mail);
			// Read before the setup method overwrites the tag, so the comparison below can tell
			// whether the same side was clicked again.
			Object previousTag = btn.getTag();

			//init on clicks
			if(left) {
				initBottomMenuLeft();
			} else { // right
				initBottomMenuRight();
			}

			// The panel opens when its height is 0 and closes otherwise. == works here because
			// Integer.valueOf returns cached instances for 0 and 1. For example, appointment then
			// buy while expanded gives tag 0 then 1, so the panel stays open with new button
			// content.
			if(previousTag == btn.getTag()
					|| !isExpand) { //Same button again or menu hidden -> toggle
				toggleExpand(bottomLayout.getLayoutParams().height == 0);
			}
		} else {
			new AlertDialog.Builder(this)
					.setMessage(activity.getString(R.string.no_favorite_message))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					})
					.create()
					.show();

		}
	}

	/**
	 * Sets the direction and starts the step loop only if it is not running. A call during an
	 * animation only reverses the direction for the remaining steps.
	 */
	@SuppressWarnings("deprecation")
	private void toggleExpand(boolean expand) {
		this.isExpand = expand;

		if(finalBottemHeightPixels == 0) {
			// dp to pixels: 120 dp at a density of 2.0 gives 240 px.
			finalBottemHeightPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, FINAL_BOTTOM_HEIGHT_DP, getResources().getDisplayMetrics());
		}

		if(!isAnimating) {
			isAnimating = true;
			animTime = System.currentTimeMillis();
			animHandler.postDelayed(mAnimationStep, 30);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			// Settings returns false, so the selection is not handled here.
			case R.id.menu_settings:
				return false;
			case R.id.pick_calendar:
				CalendarHelper ch = new CalendarHelper(this);
				ch.selectDefaultCalendarDialog();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Finds the favorite affiliate's name by scanning all affiliates for the id in column 0, then
	 * asks LensOrderUtil for that affiliate's order URL. With a URL, the menus and panel are
	 * hidden and a WebViewFragment gets the URL under URL_TO_LOAD. Without a URL, or without a
	 * favorite, a dialog explains instead.
	 */
	private void onOrderLensesClicked() {

		int affiliateId = PreferenceHelper.getFavoriteAffiliateId(activity);
		DbHelper dao = DbHelper.getInstance(this);

		Cursor affiliateCursor = dao.getAffilateCursor(null);
		String name = null;
		// Stops at the first match; name stays null if no row has the id.
		while(affiliateCursor.moveToNext()) {
			if(affiliateCursor.getInt(0) == affiliateId) {
				name = affiliateCursor.getString(affiliateCursor.getColumnIndex("name"));
				break;
			}
		}
		affiliateCursor.close();

		if(affiliateId > -1 && name != null) {
			final String url = LensOrderUtil.getUrlForLensOrders(name);

			if(url != null) {
				buttonArea.setVisibility(View.GONE);
				satMenu.setVisibility(View.GONE);
				Bundle args = new Bundle();
				args.putString("URL_TO_LOAD", url);
				bottomLayout.setVisibility(View.GONE);
				replaceFragmentWith(WebViewFragment.class, args);
			} else {
				new AlertDialog.Builder(this)
						.setMessage(activity.getString(R.string.no_lens_ordering))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						})
						.create()
						.show();
			}

		} else {
			new AlertDialog.Builder(this)
					.setMessage(activity.getString(R.string.no_favorite_message))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					})
					.create()
					.show();
		}
	}

	/**
	 * Unregisters, checks the device and manifest, then registers again with
	 * GCMIntentService.SENDER_ID; any exception shows a toast.
	 */
	private void reRegisterOnGcm() {
		Log.d(TAG, "reRegisterOnGcm");
		try {
			GCMRegistrar.unregister(this);
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
			GCMRegistrar.register(this, GCMIntentService.SENDER_ID);

			Log.d(TAG, "reregisterOnGcm done!");
		} catch(Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.no_google_play_services, Toast.LENGTH_LONG).show();
		}

		// The flag is set even when registration threw, so the attempt is made only once.
		PreferenceHelper.setReregisteredPushToken(this, true);
	}
}
