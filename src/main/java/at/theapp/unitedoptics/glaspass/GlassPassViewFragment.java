/*
 * Shows one stored glass pass and can first create it from a link-style parameter string. In
 * onActivityCreated the pass id comes from the host activity's intent extras; if a value string is
 * also present, saveGlassPassFromLinkValues parses it, writes a header row plus one row per eye
 * through DbHelper, and its new id replaces the one from the extras. fillForms then reads those
 * rows back into the layout's text views. The edit button writes the current id back into the same
 * intent before switching to GlassPassFormFragment, so intent extras carry the pass id between the
 * two fragments.
 */
package at.theapp.unitedoptics.glaspass;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import at.theapp.unitedoptics.DbHelper;
import at.theapp.unitedoptics.MainActivity;
import at.theapp.unitedoptics.R;
import at.theapp.unitedoptics.views.VerticalTextView;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class GlassPassViewFragment extends Fragment {
	
	private Activity activity;
	private DbHelper db = null;
	
	/**
	 * Lens fields stay empty strings unless fillForms loads a pass whose type is "PL".
	 */
	private String lensType = "";
	private String customerNumber = "";
	private String lensPassDate = "";

	/**
	 * The id shown and edited; -1 until onActivityCreated finds extras.
	 */
	int id = -1;
    private String orderNumber = "";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
        // Return a View for this fragment
        return inflater.inflate(R.layout.fragment_glas_pass_view, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
		// The assignment inside the call sets the activity field before the intent and views are
		// read through it below.
		this.db = DbHelper.getInstance(activity = getActivity());

		// Get extras
        Bundle extras = activity.getIntent().getExtras();
        if (extras != null) {
            // Bundle.getInt gives 0 when the key is absent, so a bundle without "glasPassId" loads
            // id 0.
            id = extras.getInt("glasPassId");
            String glasPassValues = extras.getString("EXTRA_GLASS_PASS_VALUES");
            if (glasPassValues != null) {
                // The freshly saved pass takes precedence over any id passed alongside it.
                id = saveGlassPassFromLinkValues(glasPassValues);
                // Removing the string means a later run against the same intent reuses the stored
                // pass instead of saving a second copy.
                activity.getIntent().removeExtra("EXTRA_GLASS_PASS_VALUES");
            }
            
            // fill forms
            fillForms(id);
            
    		// The listener is only attached when extras exist.
    		ImageButton editBtn = (ImageButton) activity.findViewById(R.id.button_edit);
    		editBtn.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				// store glasPassId
    				activity.getIntent().putExtra("glasPassId", id);
    				((MainActivity)activity).replaceFragmentWith(GlassPassFormFragment.class);
    			}
    		});
        }
	}

	private void fillForms(int id) {	
		db = DbHelper.getInstance(activity);
		
		// read glass pass details
		Cursor gpc = db.getGlassPassDetailsCurser(id);
		// With no header row the method closes the cursor and returns early, leaving the eye
		// fields unset.
		if (!gpc.moveToFirst()) {
			gpc.close();
			return;
		}
		// The type column both swaps the pass image and decides whether the lens getters get
		// values.
		String type = gpc.getString(gpc.getColumnIndex("type"));
		if ("PL".equals(type)) {
			((ImageView)activity.findViewById(R.id.image_pass)).setImageResource(R.drawable.linsenpassansicht);
		}
		
		// fill general details
		String sType = gpc.getString(gpc.getColumnIndex("glassType"));
		String sDate = gpc.getString(gpc.getColumnIndex("date"));

		if ("PL".equals(type)) {
			// Save lens pass details
			lensType = sType;
			lensPassDate = sDate;
			// Column name "custumerId" must match the key used when saving in
			// saveGlassPassFromLinkValues.
			customerNumber = gpc.getString(gpc.getColumnIndex("custumerId"));
			orderNumber = gpc.getString(gpc.getColumnIndex("orderId"));
		}
		
		((VerticalTextView)activity.findViewById(R.id.text_type)).setText(sType);
		// Name is shown surname first: lastName "A" and firstName "B" give "A B".
		String sName = gpc.getString(gpc.getColumnIndex("lastName"))+" "+gpc.getString(gpc.getColumnIndex("firstName"));
		((VerticalTextView)activity.findViewById(R.id.text_name)).setText(sName);
		((VerticalTextView)activity.findViewById(R.id.text_date)).setText(sDate);
		
		// Each cursor is closed before the next query reuses the variable.
		gpc.close();
		
		// Eye rows are looked up by the parent id and the "R" or "L" marker written on save.
		gpc = db.getGlassPassEyeDetailsCurser(id, "R");
		gpc.moveToFirst();
		((VerticalTextView)activity.findViewById(R.id.text_r_sph)).setText(gpc.getString(gpc.getColumnIndex("sph")));
		((VerticalTextView)activity.findViewById(R.id.text_r_cyl)).setText(gpc.getString(gpc.getColumnIndex("cyl")));
		((VerticalTextView)activity.findViewById(R.id.text_r_axis)).setText(gpc.getString(gpc.getColumnIndex("axe")));
		((VerticalTextView)activity.findViewById(R.id.text_r_add)).setText(gpc.getString(gpc.getColumnIndex("addition")));
		gpc.close();
		
		gpc = db.getGlassPassEyeDetailsCurser(id, "L");
		gpc.moveToFirst();
		((VerticalTextView)activity.findViewById(R.id.text_l_sph)).setText(gpc.getString(gpc.getColumnIndex("sph")));
		((VerticalTextView)activity.findViewById(R.id.text_l_cyl)).setText(gpc.getString(gpc.getColumnIndex("cyl")));
		((VerticalTextView)activity.findViewById(R.id.text_l_axis)).setText(gpc.getString(gpc.getColumnIndex("axe")));
		((VerticalTextView)activity.findViewById(R.id.text_l_add)).setText(gpc.getString(gpc.getColumnIndex("addition")));
		gpc.close();
	}

	private int saveGlassPassFromLinkValues(String glasPassValuesString) {
		// Pairs are split on "&", then each on the first "=" only: "type=a=b" gives key "type" and
		// value "a=b"; a repeated key keeps its last value.
		String[] params = glasPassValuesString.split("&");
		Map<String, String> glasPassValues = new HashMap<String, String>();
		
		for (String keyString : params) {
			String[] pair = keyString.split("=", 2);
			// a parameter without a value is stored as empty
			glasPassValues.put(pair[0], pair.length > 1 ? pair[1] : "");
		}
		
		// create values for glas pass details
		ContentValues glasPassDetValues = new ContentValues();
		// Link keys differ from column names here, for example "name" feeds firstName, "surname"
		// feeds lastName and "zipCity" feeds postal; absent keys put null.
		glasPassDetValues.put("glassType", glasPassValues.get("type"));
		glasPassDetValues.put("firstName", glasPassValues.get("name"));
		glasPassDetValues.put("lastName", glasPassValues.get("surname"));
		glasPassDetValues.put("street", glasPassValues.get("address"));
		glasPassDetValues.put("city", glasPassValues.get("city"));
		glasPassDetValues.put("postal", glasPassValues.get("zipCity"));
		glasPassDetValues.put("date", glasPassValues.get("createDate"));
		glasPassDetValues.put("custumerId", glasPassValues.get("customerId"));
		// Creation time is stored in whole seconds by dividing epoch milliseconds by 1000.
		glasPassDetValues.put("created", System.currentTimeMillis()/1000);
		
		// save to database
		int gpId = db.saveGlassPass(-1, glasPassDetValues);
		
		// create value for r eye
		ContentValues eyeDetValuesR = new ContentValues();
		// The id returned by saveGlassPass ties this row to the header as parentId.
		eyeDetValuesR.put("parentId", gpId);
		eyeDetValuesR.put("eye", "R");
		eyeDetValuesR.put("sph", glasPassValues.get("sphRight"));
		eyeDetValuesR.put("cyl", glasPassValues.get("cylRight"));
		eyeDetValuesR.put("axe", glasPassValues.get("axeRight"));
		eyeDetValuesR.put("addition", glasPassValues.get("addRight"));
		eyeDetValuesR.put("prism1", glasPassValues.get("prism1Right"));
		eyeDetValuesR.put("prism2", glasPassValues.get("prism2Right"));
		eyeDetValuesR.put("basis1", glasPassValues.get("basis1Right"));
		eyeDetValuesR.put("basis2", glasPassValues.get("basis2Right"));
		eyeDetValuesR.put("height", glasPassValues.get("heightRight"));
		eyeDetValuesR.put("pd", glasPassValues.get("pdRight"));
		
		// save to database
		db.saveEyeDetails(eyeDetValuesR);
		
		// create value for l eye
		ContentValues eyeDetValuesL = new ContentValues();
		eyeDetValuesL.put("parentId", gpId);
		eyeDetValuesL.put("eye", "L");
		eyeDetValuesL.put("sph", glasPassValues.get("sphLeft"));
		eyeDetValuesL.put("cyl", glasPassValues.get("cylLeft"));
		eyeDetValuesL.put("axe", glasPassValues.get("axeLeft"));
		eyeDetValuesL.put("addition", glasPassValues.get("addLeft"));
		eyeDetValuesL.put("prism1", glasPassValues.get("prism1Left"));
		eyeDetValuesL.put("prism2", glasPassValues.get("prism2Left"));
		eyeDetValuesL.put("basis1", glasPassValues.get("basis1Left"));
		eyeDetValuesL.put("basis2", glasPassValues.get("basis2Left"));
		eyeDetValuesL.put("height", glasPassValues.get("heightLeft"));
		eyeDetValuesL.put("pd", glasPassValues.get("pdLeft"));
		
		// save to database
		db.saveEyeDetails(eyeDetValuesL);
		
		// log
		FlurryAgent.logEvent("Brillenpass per Mail angelegt");
		
		// The caller shows and edits this id from then on.
		return gpId;
	}

    // Lens pass details
    public String getLensType() { return lensType; }
    /**
     * These getters report what the last fillForms stored; before that, or for non-"PL" passes,
     * they return "".
     */
    public String getCustomerNumber() { return customerNumber; }
    public String getOrderNumber() { return orderNumber; }
    public String getLensPassDate() { return lensPassDate; }
}
