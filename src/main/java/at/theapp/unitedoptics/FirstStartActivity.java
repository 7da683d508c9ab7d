/*
 * Runs the first-start setup. After the user agrees to a location-based choice, it asks for fine
 * location permission and makes sure GPS is on. On the first location fix it lists stored branches
 * within 50.1 km, nearest first, in a wheel dialog. Choosing a branch stores the affiliate, the
 * branch and the API endpoint in preferences, and shows its logo, which can be tapped to choose
 * again. The save button marks the first start as done and can add a glass-service reminder to the
 * calendar and a timer to the database. It then offers a login only when an affiliate endpoint is
 * stored; location updates started here are removed in onStop.
 */
package at.theapp.unitedoptics;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import at.theapp.unitedoptics.affiliates.ImageLoadTask;
import at.theapp.unitedoptics.preferences.PreferenceHelper;
import at.theapp.unitedoptics.util.CalendarHelper;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class FirstStartActivity extends AppCompatActivity {
	private static final String LOCATION_PERMISSION = Manifest.permission.ACCESS_FINE_LOCATION;

	/**
	 * Set in onCreate and used again in onStop, so every lifecycle path after creation can rely on
	 * it being non-null.
	 */
	private LocationManager locMan = null;
	
	private DbHelper db = null;
	/**
	 * Alias for this, used inside the anonymous listeners, where this would refer to the listener
	 * itself.
	 */
	private Activity activity = this;
	
	/**
	 * Last reported coordinates, written by locationListener and read when the branch list is
	 * built; they stay 0 until a fix arrives.
	 */
	double currentLat = 0;
	double currentLng = 0;
	
	/**
	 * Lets only the first location fix open the branch dialog; later fixes from the running
	 * updates just refresh the coordinates.
	 */
	private boolean isFirstFound = true;
	private ActivityResultLauncher<String> locationPermission;

	{
		// Registered in an instance initializer so the launcher exists before the activity is
		// started, as the Activity Result API requires; a denial only shows a toast.
		locationPermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
				granted -> {
					if (granted) {
						onLocationPermissionGranted();
					} else {
						Toast.makeText(getApplicationContext(), R.string.permission_toast, Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * Index into the distance-sorted list that the wheel shows; it keeps its value across openings
	 * of the dialog.
	 */
	private int selectedFavorite = 0;
	
	/**
	 * A CheckedTextView does not toggle itself on click, so the checked state is flipped by hand
	 * here.
	 */
	private View.OnClickListener toggleListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final CheckedTextView checkBox = (CheckedTextView) findViewById(R.id.checked_yes);
			checkBox.setChecked(!checkBox.isChecked());			
		}
	};
	
	private View.OnClickListener onFinishedListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CheckedTextView checkBox = (CheckedTextView) findViewById(R.id.checked_yes);
			// The first-start flag is stored before the reminder branch, so it is saved whichever
			// path follows.
			PreferenceHelper.setFirstStart(activity, false);
			if (checkBox.isChecked()) {
				
				// retrieve calendar for remainder
				final Calendar cal = Calendar.getInstance();
				// The reminder falls 14 days ahead at 10:00; a tap on a Monday afternoon gives the
				// Monday two weeks later at 10:00 local time.
				cal.add(Calendar.DATE, 14);
				cal.set(Calendar.HOUR_OF_DAY, 10);
				cal.set(Calendar.MINUTE, 0);
				
				// add event to calendar
				CalendarHelper calHelper = new CalendarHelper(activity);
				// The timer is written and the flow continues only inside this callback, once the
				// calendar step reports back; a null uri is stored as a null string.
				calHelper.addEvent(getString(R.string.free_glass_service), getString(R.string.free_glass_service_desc), cal.getTimeInMillis(), 180, new CalendarHelper.OnEventAddedListener() {
					
					@Override
					public void onEventAdded(Uri uri) {
						String uriString = uri != null ? uri.toString() : null;
						db.addTimer(DbHelper.TIMER_TYPE_GLASS_SERVICE, cal, uriString, getString(R.string.glass_service));
						
						openLoginOrFinish();
					}
				});				
			} else {
				openLoginOrFinish();
			}				
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_firststart);
		
        locMan = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        db = DbHelper.getInstance(this);
        
        TextView tvGlassService = (TextView) findViewById(R.id.text_glass_service);
        // Html.fromHtml renders the markup held in the string resource instead of showing the
        // tags.
        tvGlassService.setText(Html.fromHtml(getString(R.string.glass_service_welcome_text)));
        
        // checkbox ein / ausschalten
        CheckedTextView checkBox = (CheckedTextView) findViewById(R.id.checked_yes);
        checkBox.setOnClickListener(toggleListener);
                
        ImageButton btnSave = (ImageButton) findViewById(R.id.button_save);
        btnSave.setOnClickListener(onFinishedListener);
        
        // request location permission first
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		// Setup starts with this prompt: OK leads to the permission request, and Cancel marks the
		// first start done and closes the screen without a favorite.
		alert.setMessage(R.string.favorite_by_position);
		alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
                locationPermission.launch(LOCATION_PERMISSION);
			}
		});
		alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				PreferenceHelper.setFirstStart(activity, false);
				finish();
			}
		});
		alert.create().show();
	}
	
	@Override
	protected void onStart() {
		FlurryAgent.onStartSession(this, MainActivity.FLURRY_KEY);		
		super.onStart();
	}

	@Override
	public void onStop() {
		FlurryAgent.onEndSession(this);
		// Removes the updates requested in setFavoriteThroughGPS; the call is also made when no
		// updates were requested.
		locMan.removeUpdates(locationListener);
		super.onStop();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reached on return from the location settings screen opened with request code 1; the GPS
		// check is repeated inside, so nothing happens if the user left GPS off.
		setFavoriteThroughGPS();
	}
	
	/**
	 * Called if permission was granted. Tries to enable GPS.
	 */
	private void onLocationPermissionGranted() {
		if (!locMan.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1);
		} else {
			setFavoriteThroughGPS();
		}
	}
	
	private void setFavoriteThroughGPS() {
		if (!locMan.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			return;
		}
		
		// get location
		Criteria criteria = new Criteria();
		// Empty criteria with enabledOnly set to false choose among all providers, not only the
		// GPS provider checked above.
		String provider = locMan.getBestProvider(criteria, false);
		
		// A cached fix is passed to the listener at once, so the dialog can open without waiting
		// for a fresh one.
		Location loc = locMan.getLastKnownLocation(provider);
		if (loc != null) {
			locationListener.onLocationChanged(loc);
		}
		              
        // Updates every 400 ms or 1 m of movement at most keep currentLat and currentLng fresh
        // until onStop removes the listener.
        locMan.requestLocationUpdates(provider, 400, 1, locationListener);
	}
	
	private void openFavoriteSelectionDialog() {
		final LayoutInflater li = activity.getLayoutInflater();
		final AlertDialog.Builder dialog = new AlertDialog.Builder(activity);			
	   
		final View inflatedView = li.inflate(R.layout.wheel, null);
		dialog.setView(inflatedView);
		dialog.setMessage(activity.getString(R.string.pick_favorite));
		
        final WheelView branchWheel = (WheelView) inflatedView.findViewById(R.id.wheel);
        branchWheel.setCyclic(false);
	    branchWheel.setVisibleItems(5);
	    
		// 50.1 is a radius in km, compared against distances that getNearestBranchesList converts
		// from metres.
		ArrayList<HashMap<String, Object>> list = getNearestBranchesList(db.getBranches(), currentLat, currentLng, 50.1F);
		
		// Null means the cursor was null or had no rows, and an empty list means no branch lies
		// within the radius; in both cases no dialog opens.
		if (list != null && list.size() != 0) {
		    branchWheel.setViewAdapter(new BranchWheelAdapter(activity, list));	    

		    // selectedFavorite survives between openings, so reopening via the logo starts on the
		    // last chosen index; the wheel keeps it within a shorter list, and it is taken back.
		    branchWheel.setCurrentItem(selectedFavorite);
		    selectedFavorite = branchWheel.getCurrentItem();

		    branchWheel.addScrollingListener(new OnWheelScrollListener() {

				@Override
				public void onScrollingStarted(WheelView wheel) {
					
				}

				@Override
				public void onScrollingFinished(WheelView wheel) {
					selectedFavorite = wheel.getCurrentItem();						
				}
			});

		    // The confirm action uses the negative button slot but carries the OK label.
		    dialog.setNegativeButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {

		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        	FlurryAgent.logEvent("Favorit gesetzt");
		        	// selectedFavorite indexes this list, the one the wheel was built from.
		        	HashMap<String, Object> highlightedItem = list.get(selectedFavorite);
		        	PreferenceHelper.setFavoriteAffiliateId(activity, (Integer) highlightedItem.get("parentId"));
		        	PreferenceHelper.setFavoriteBranchId(activity, (Integer) highlightedItem.get("id"));
		        	// API endpoint
                    String affiliateBaseUrl = (String) highlightedItem.get("apiEndpoint");
		        	// An empty endpoint is stored as null, so openLoginOrFinish treats both alike
		        	// and finishes without a login prompt.
		        	if (affiliateBaseUrl != null && affiliateBaseUrl.length() == 0)
		        		affiliateBaseUrl = null;
		        	PreferenceHelper.setAffiliateBaseUrl(activity, affiliateBaseUrl);
		        	
		        	// Logo
		        	TextView tvOrtStrasse = (TextView) findViewById(R.id.text_logo);
		        	// An ortImportant value of 1 shows the town; any other value shows the street,
		        	// the same choice the wheel rows make.
		        	if ((Integer) highlightedItem.get("ortImportant") == 1)
		        		tvOrtStrasse.setText((String) highlightedItem.get("ort"));
		        	else
		        		tvOrtStrasse.setText((String) highlightedItem.get("strasse"));
		        	
		        	ImageView ivLogo = (ImageView) findViewById(R.id.image_logo);
		        	ProgressBar pbLoading = (ProgressBar) findViewById(R.id.progress_circle);
		        	ImageLoadTask imageLoadTask = new ImageLoadTask(activity, ivLogo, pbLoading);
		        	imageLoadTask.execute((String) highlightedItem.get("logoUrl"));
		        	// Tapping the logo reopens the dialog, starting at the last chosen index.
		        	ivLogo.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							openFavoriteSelectionDialog();
						}
					});		        	
		        	
		            dialog.dismiss();
		        }          
		    });
		    dialog.create().show();
		} else {
			isFirstFound = false;
		}
	}
	
	/**
	 * Receives both the cached fix and the live updates; only the coordinates and the first-fix
	 * flag change here.
	 */
	private LocationListener locationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onLocationChanged(Location location) {			
			currentLat = location.getLatitude();
			currentLng = location.getLongitude();
			
			if (isFirstFound) {
				openFavoriteSelectionDialog();
			}
			isFirstFound = false;
		}
	};
	
	/**
	 * Turns the branch cursor into row maps within radius km of the given point, keeping the list
	 * sorted by ascending distance by inserting each row in place.
	 */
	private ArrayList<HashMap<String, Object>> getNearestBranchesList(Cursor cursor, double myLat, double myLon, float radius) {

		if (cursor != null && cursor.moveToFirst()) {							
			int parentIdColumn = cursor.getColumnIndex("parentId");
			int idColumn = cursor.getColumnIndex("id");
			int logoUrlColumn = cursor.getColumnIndex("logoUrl");
			int nameColumn = cursor.getColumnIndex("name");
			int strasseColumn = cursor.getColumnIndex("strasse");
			int ortColumn = cursor.getColumnIndex("ort");
			int ortImportantColumn = cursor.getColumnIndex("ortImportant");
			int latColumn = cursor.getColumnIndex("latitude");
			int lngColumn = cursor.getColumnIndex("longitude");
            int apiEndpointColumn = cursor.getColumnIndex("apiEndpoint");
			
			ArrayList<HashMap<String, Object>> branches = new ArrayList<HashMap<String,Object>>();
			do {			
				float lat = cursor.getFloat(latColumn);
				float lng = cursor.getFloat(lngColumn);
				
				float[] dist = new float[] {0};				
			    Location.distanceBetween(myLat, myLon, lat, lng, dist);
				// distanceBetween gives metres: 12,345 m becomes 12.345 km and passes a 50.1 km
				// radius, while 60,000 m becomes 60 km and is dropped.
				float distance = dist[0] / 1000;
				
	    		// nur disteanzen innerhalb eines bestimmten radius ausgeben
	    		if (distance > radius)
	    			continue;
	    		
			    HashMap<String, Object> map = new HashMap<String, Object>();
			    map.put("parentId", cursor.getInt(parentIdColumn));
			    map.put("id", cursor.getInt(idColumn));
			    map.put("name", cursor.getString(nameColumn));
			    map.put("logoUrl", cursor.getString(logoUrlColumn));
			    map.put("strasse", cursor.getString(strasseColumn));
			    map.put("ort", cursor.getString(ortColumn));
			    map.put("ortImportant", cursor.getInt(ortImportantColumn));
			    map.put("distance", distance);
                map.put("apiEndpoint", cursor.getString(apiEndpointColumn));
			    
			    boolean inserted = false;
			    int size = branches.size();
			    
			    if (size == 0) {
			    	branches.add(map);
			    	continue;
			    }
			    
			    // Each row goes in before the first entry that is farther away: with 1.5 and 7.0
			    // km listed, 3.2 km lands at index 1. Equal distances go after the existing
			    // entries because the test is strict.
			    for (int i = 0; i < size; i++)
			    {
			    	// Solange get durchlaufen bis die Distanz höher ist
			    	float dst = (Float) branches.get(i).get("distance");
			        if (distance < dst)
			        {
				    	branches.add(i, map);
				    	inserted = true;
			 	       	break;
			        }
			    }
			    
			    if (!inserted)
			    	branches.add(map);
				
			} while (cursor.moveToNext());		
			cursor.close();
			
			return branches;
		}		
		
		// A null cursor or a cursor without rows gives null rather than an empty list.
		return null;
	}
	
	/**
	 * Ends the setup, showing a login prompt first when an affiliate endpoint is stored; the
	 * reminder path reaches this only after the calendar callback.
	 */
	private void openLoginOrFinish() {
		String affiliateBaseUrl = PreferenceHelper.getAffiliateBaseUrl(activity);
		// only sign in to affiliate
		if (affiliateBaseUrl == null || affiliateBaseUrl.length() == 0) {
			finish();
			return;
		}
		
		new AlertDialog.Builder(FirstStartActivity.this)
		   .setTitle(getText(R.string.login_caption))
		   .setMessage(getText(R.string.login_dialog_message))
		   .setNegativeButton(getText(R.string.sign_in), new DialogInterface.OnClickListener() {
			   
			   // Sign in closes this screen and opens LoginActivity; the later choice only closes
			   // the screen.
			   public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					finish();
					
					Intent loginIntent = new Intent(FirstStartActivity.this, LoginActivity.class);
					startActivity(loginIntent);
			   }
		   })
		   .setPositiveButton(getText(R.string.sign_in_later), new DialogInterface.OnClickListener() {
			   
			   public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					finish();
			   }
		   })
	   .show();
	}
	
	/**
	 * Feeds the branch maps to the wheel; rows are bound in getItem, so the adapter's own text
	 * hook returns null.
	 */
	private class BranchWheelAdapter extends AbstractWheelTextAdapter {
		private ArrayList<HashMap<String, Object>> list;
		
		protected BranchWheelAdapter(Context context, ArrayList<HashMap<String, Object>> list) {
			super(context, R.layout.text_header_subheader_detail, NO_RESOURCE);			
			this.list = list;
		}

		@Override
		public View getItem(int index, View convertView, ViewGroup parent) {
			View view = super.getItem(index, convertView, parent);
			
			HashMap<String, Object> map = list.get(index);
			
			TextView tvHeader = (TextView) view.findViewById(R.id.text_header);
			TextView tvSubheader = (TextView) view.findViewById(R.id.text_subheader);
			TextView tvDetail = (TextView) view.findViewById(R.id.text_detail);
			TextView tvRight = (TextView) view.findViewById(R.id.text_right);
			
			String ort = (String) map.get("ort");
    		String strasse = (String) map.get("strasse");
    		
	        // Distance in km with two decimals; for example, 1.5 shows as "1.50 km".
	        tvRight.setText(String.format("%.2f km", (Float) map.get("distance")));
	        tvHeader.setText((String) map.get("name"));
	        
	        // ortImportant swaps which of the town and the street becomes the subheader and which
	        // the detail.
	        boolean ortImportant = (Integer) map.get("ortImportant") == 1;
			if (ortImportant) {
				tvSubheader.setText(ort);
				tvDetail.setText(strasse);
			} else {
				tvSubheader.setText(strasse);
				tvDetail.setText(ort);
			}			
			
			return view;
		}

		@Override
		protected CharSequence getItemText(int index) {
			return null;
		}

		@Override
		public int getItemsCount() {
			// The count is the size of the list, so wheel indexes match the indexes used with
			// selectedFavorite.
			return list.size();
		}		
	}
}
