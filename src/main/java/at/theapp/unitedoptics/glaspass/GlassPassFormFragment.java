/*
 * Edits one pass record, which can be a glass, lens or hearing-aid pass, together with its
 * right-eye and left-eye detail rows. onActivityCreated wires the type spinner and loads an
 * existing record when the intent carries a positive glasPassId. It then hooks the save and delete
 * buttons and attaches a change watcher and back-key listener to every field. save writes the main
 * row first, keeps the id returned by DbHelper and then writes both eye rows with that id as
 * parentId. A shared hasChanged flag, set by any edit and cleared by save, decides whether the
 * back key asks to save before leaving.
 */
package at.theapp.unitedoptics.glaspass;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import at.theapp.unitedoptics.DbHelper;
import at.theapp.unitedoptics.HomeFragment;
import at.theapp.unitedoptics.MainActivity;
import at.theapp.unitedoptics.R;

import com.flurry.android.FlurryAgent;

public class GlassPassFormFragment extends Fragment {
	private DbHelper db = null;
	
	private Activity activity;
	/**
	 * -1 means nothing is loaded yet. The value comes from the intent extras and is then replaced
	 * by whatever saveGlassPass returns, so repeated saves pass the same id back to DbHelper.
	 */
	int id = -1;
	private Spinner spinner;
	/**
	 * Set by changeWatcher after any edit and cleared at the end of save; saveDialogOnBack reads
	 * it to decide whether to prompt.
	 */
	private boolean hasChanged = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_glas_pass_form, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		this.activity = getActivity();
		this.db = DbHelper.getInstance(activity);
		
		// Views are looked up through the activity, since by onActivityCreated the fragment layout
		// is attached to the activity's window.
		spinner = (Spinner) activity.findViewById(R.id.spinner_type);
		// The array order fixes the spinner positions (0 glass, 1 lens, 2 hearing aid), which the
		// listener below, fillForms and save all map to type codes.
		String[] glassPassType = new String[] {getString(R.string.glass_pass),
											   getString(R.string.lens_pass),
											   getString(R.string.hearingaid_pass)};
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.spinner_text_item, glassPassType);
		spinner.setAdapter(adapter);
		spinner.setSelection(0);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int index, long arg3) {
				// Maps the position to a code: position 2 gives "PH" and shows the hearing-aid
				// table, position 1 gives "PL", and position 0 keeps "PB".
				String type = "PB";
				if (index == 2) type = "PH";
				if (index == 1) type = "PL";
				setUpControls(type);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
			
		});
		
		Bundle extras =	activity.getIntent().getExtras(); 
		if(extras != null){
        	// Bundle.getInt returns 0 when the key is absent, so id can become 0, which the check
        	// below treats like -1 as no stored pass.
        	id = extras.getInt("glasPassId");
        }
		if (id > 0) {
			fillForms(id);
		}
		
		ImageButton saveBtn		= (ImageButton) activity.findViewById(R.id.button_save);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The save runs before the pop so all field values are read while the views still
				// exist.
				save();
				FlurryAgent.logEvent("Brillenpass gespeichert");
				getFragmentManager().popBackStack();
			}
		});
		ImageButton deleteBtn		= (ImageButton) activity.findViewById(R.id.button_delete);
		deleteBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reads id at click time, so it reflects any id assigned by an earlier save in
				// this fragment.
				final int glassPassId    = id;
				final FragmentManager fm = getFragmentManager();
				deleteGlassPass(glassPassId, fm);
			}
		});
		
		// Listeners are attached only after fillForms, so loading an existing pass does not set
		// hasChanged and pressing back straight away does not prompt.
		setEditTextListeners();
	}

	/**
	 * Asks for confirmation first, and only the positive button deletes; the negative button just
	 * closes the dialog.
	 */
	private void deleteGlassPass(final int glassPassId, final FragmentManager fm) {
		new AlertDialog.Builder(getActivity())
							.setMessage(getString(R.string.are_you_sure_you_want_to_delete_this_glass_pass))
							.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The helper is fetched again because this callback runs
									// later, when the user answers the dialog.
									DbHelper db	= DbHelper.getInstance(getActivity());
									db.delteGlassPass(glassPassId);
									db.close();
									
									// After leaving the form, the code tries to return to the pass
									// list and then to the home screen. popBackStackImmediate with
									// flags 0 pops down to the named entry and leaves that entry
									// showing. If neither entry is on the back stack, MainActivity
									// swaps in HomeFragment.
									fm.popBackStack();
									if(!fm.popBackStackImmediate(GlassPassFragment.class.getName(), 0)
										&& !fm.popBackStackImmediate(HomeFragment.class.getName(), 0)){
										
										FragmentActivity activity = getActivity();
										// getActivity can be null if the fragment was detached
										// before the user answered.
										if(activity != null){
											((MainActivity)activity).replaceFragmentWith(HomeFragment.class);
										}
									}
								}
							})
							.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							}).create().show();
	}

	/**
	 * Each editable field needs both listeners; a field left out here neither marks the form as
	 * changed nor catches the back key.
	 */
	private void setEditTextListeners() {
		addEditTextListeners(R.id.edit_glas_type);
		addEditTextListeners(R.id.edit_customer_id);
		addEditTextListeners(R.id.edit_first_name);
		addEditTextListeners(R.id.edit_last_name);
		addEditTextListeners(R.id.edit_street);
		addEditTextListeners(R.id.edit_postal);
		addEditTextListeners(R.id.edit_city);
		addEditTextListeners(R.id.edit_date);
		addEditTextListeners(R.id.edit_amplification);
		addEditTextListeners(R.id.edit_r_sph);
		addEditTextListeners(R.id.edit_r_cyl);
		addEditTextListeners(R.id.edit_r_axe);
		addEditTextListeners(R.id.edit_r_add);
		addEditTextListeners(R.id.edit_l_sph);
		addEditTextListeners(R.id.edit_l_cyl);
		addEditTextListeners(R.id.edit_l_axe);
		addEditTextListeners(R.id.edit_l_add);
	}
	
	/**
	 * changeWatcher and saveDialogOnBack are field initializers, so they already exist when
	 * onActivityCreated reaches this method.
	 */
	private void addEditTextListeners(int id){
		EditText editText = (EditText) activity.findViewById(id);
		editText.addTextChangedListener(changeWatcher );
		editText.setOnKeyListener(saveDialogOnBack);
	}
	
	/**
	 * "PH" shows the hearing-aid table and hides the glass table. "PB" and "PL" share the glass
	 * table and differ only in the type label. Any other code leaves the views as they are.
	 */
	private void setUpControls(String type) {
		TextView title = (TextView) activity.findViewById(R.id.text_type);
		if ("PH".equals(type)) {
			activity.findViewById(R.id.table_glass_pass).setVisibility(View.GONE);
			activity.findViewById(R.id.table_hearingaid).setVisibility(View.VISIBLE);
			title.setText(activity.getText(R.string.hearingaid_type));
		}
		else if ("PB".equals(type)) {
			activity.findViewById(R.id.table_glass_pass).setVisibility(View.VISIBLE);
			activity.findViewById(R.id.table_hearingaid).setVisibility(View.GONE);
			title.setText(activity.getText(R.string.glass_type));
		} else if ("PL".equals(type)) {
			activity.findViewById(R.id.table_glass_pass).setVisibility(View.VISIBLE);
			activity.findViewById(R.id.table_hearingaid).setVisibility(View.GONE);
			title.setText(activity.getText(R.string.lens_type));
		}
	}

	/**
	 * Reads the first row of three queries in turn: the main pass row, then the "R" and "L" eye
	 * rows. Each cursor is closed before the next query.
	 */
	private void fillForms(int id) {
		this.db = DbHelper.getInstance(activity);
		
		Cursor data = db.getGlassPassDetailsCurser(id);
        data.moveToFirst(); 
        String type = data.getString(data.getColumnIndex("type"));
        // For "PB" the spinner keeps position 0 from onActivityCreated. setUpControls is called
        // directly so the tables and label match the stored type right away.
        if ("PL".equals(type)) {
        	spinner.setSelection(1);
        } else if ("PH".equals(type)) {
        	spinner.setSelection(2);
        }
        setUpControls(type);
        EditText control = (EditText) activity.findViewById(R.id.edit_glas_type);
        control.setText(data.getString(data.getColumnIndex("glassType")));
        control = (EditText) activity.findViewById(R.id.edit_customer_id);
        control.setText(data.getString(data.getColumnIndex("custumerId")));
        control = (EditText) activity.findViewById(R.id.edit_first_name);
        control.setText(data.getString(data.getColumnIndex("firstName")));
        control = (EditText) activity.findViewById(R.id.edit_last_name);
        control.setText(data.getString(data.getColumnIndex("lastName")));
        control = (EditText) activity.findViewById(R.id.edit_street);
        control.setText(data.getString(data.getColumnIndex("street")));
        control = (EditText) activity.findViewById(R.id.edit_postal);
        control.setText(data.getString(data.getColumnIndex("postal")));
        control = (EditText) activity.findViewById(R.id.edit_city);
        control.setText(data.getString(data.getColumnIndex("city")));
        control = (EditText) activity.findViewById(R.id.edit_date);
        control.setText(data.getString(data.getColumnIndex("date")));
        control = (EditText) activity.findViewById(R.id.edit_amplification);
        control.setText(data.getString(data.getColumnIndex("amplification")));
        data.close();
        
        // The "R" and "L" arguments match the eye codes that save writes into the "eye" column.
        data = db.getGlassPassEyeDetailsCurser(id, "R");
        data.moveToFirst();
        
        control = (EditText)activity.findViewById(R.id.edit_r_sph);
        control.setText(data.getString(data.getColumnIndex("sph")));
        control = (EditText)activity.findViewById(R.id.edit_r_cyl);
        control.setText(data.getString(data.getColumnIndex("cyl")));
        control = (EditText)activity.findViewById(R.id.edit_r_axe);
        control.setText(data.getString(data.getColumnIndex("axe")));
        control = (EditText)activity.findViewById(R.id.edit_r_add);
        control.setText(data.getString(data.getColumnIndex("addition")));
        data.close();
        
        data = db.getGlassPassEyeDetailsCurser(id, "L");
        data.moveToFirst();
        control = (EditText)activity.findViewById(R.id.edit_l_sph);
        control.setText(data.getString(data.getColumnIndex("sph")));
        control = (EditText)activity.findViewById(R.id.edit_l_cyl);
        control.setText(data.getString(data.getColumnIndex("cyl")));
        control = (EditText)activity.findViewById(R.id.edit_l_axe);
        control.setText(data.getString(data.getColumnIndex("axe")));
        control = (EditText)activity.findViewById(R.id.edit_l_add);
        control.setText(data.getString(data.getColumnIndex("addition")));
        data.close();
        
        
	}

	/**
	 * The order matters because each eye row needs the main row's id as parentId. For example,
	 * with id -1 the call to saveGlassPass returns, say, 7, and both eye rows then get parentId 7.
	 * The next save passes 7 instead of -1.
	 */
	private void save() {
		ContentValues values = new ContentValues();
		EditText control = (EditText) activity.findViewById(R.id.edit_glas_type);
		values.put("glassType", control.getText().toString());
		control = (EditText) activity.findViewById(R.id.edit_first_name);
		values.put("firstName", control.getText().toString());
		control = (EditText) activity.findViewById(R.id.edit_last_name);
		values.put("lastName", control.getText().toString());
		control = (EditText) activity.findViewById(R.id.edit_street);
		values.put("street", control.getText().toString());
		control = (EditText) activity.findViewById(R.id.edit_city);
		values.put("city", control.getText().toString());
		control = (EditText) activity.findViewById(R.id.edit_postal);
		values.put("postal", control.getText().toString());
		control = (EditText) activity.findViewById(R.id.edit_date);
		values.put("date", control.getText().toString());
		control = (EditText) activity.findViewById(R.id.edit_customer_id);
		values.put("custumerId", control.getText().toString());
		control = (EditText) activity.findViewById(R.id.edit_amplification);
		values.put("amplification", control.getText().toString());
		// Uses the same position-to-code mapping as the spinner listener, so the stored type
		// follows the current selection.
		int position = spinner.getSelectedItemPosition();
		String type = "PB";
		if (position == 2) type = "PH";
		if (position == 1) type = "PL";
		values.put("type", type);
		
		this.db = DbHelper.getInstance(activity);
		this.id = db.saveGlassPass(this.id, values);
		
		values = new ContentValues();
		values.put("parentId", id);
		values.put("eye", "R");
		control = (EditText) activity.findViewById(R.id.edit_r_sph);
		values.put("sph", control.getText().toString());
		control = (EditText) activity.findViewById(R.id.edit_r_cyl);
		values.put("cyl", control.getText().toString());
		control = (EditText) activity.findViewById(R.id.edit_r_axe);
		values.put("axe", control.getText().toString());
		control = (EditText) activity.findViewById(R.id.edit_r_add);
		values.put("addition", control.getText().toString());
		db.saveEyeDetails(values);
		
		values = new ContentValues();
		values.put("parentId", id);
		values.put("eye", "L");
		control = (EditText) activity.findViewById(R.id.edit_l_sph);
		values.put("sph", control.getText().toString());
		control = (EditText) activity.findViewById(R.id.edit_l_cyl);
		values.put("cyl", control.getText().toString());
		control = (EditText) activity.findViewById(R.id.edit_l_axe);
		values.put("axe", control.getText().toString());
		control = (EditText) activity.findViewById(R.id.edit_l_add);
		values.put("addition", control.getText().toString());
		db.saveEyeDetails(values);
		// Cleared only after all three rows are written, so pressing back right after a save
		// leaves without prompting.
		hasChanged = false;
		Toast.makeText(activity, getString(R.string.data_saved), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Only afterTextChanged does anything. Every edit, including one that restores the old text,
	 * marks the form as changed.
	 */
	TextWatcher changeWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int before, int count) {}
		
		@Override
		public void afterTextChanged(Editable s) {
			hasChanged = true;
		}
	};
	/**
	 * Reacts only to the back key's ACTION_UP. When there are unsaved edits it shows a three-way
	 * dialog and returns true to consume the key: yes saves and leaves, no leaves without saving,
	 * and cancel stays on the form. Returning false lets the normal back handling run.
	 */
	View.OnKeyListener saveDialogOnBack = new View.OnKeyListener() {
		
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP){
				
				if(hasChanged){
					
					AlertDialog.Builder alert = new AlertDialog.Builder(GlassPassFormFragment.this.activity);

					alert.setTitle(getString(R.string.save)+"?");
					alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							GlassPassFormFragment.this.save();
							getFragmentManager().popBackStack();
						}
					});
					alert.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							getFragmentManager().popBackStack();
						}
					});
					alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					alert.create().show();
					return true;
				}else {
					
					return false;
				}
			}else{
				return false;
			}
		}
	};
	
	@Override
	public void onStop() {
		 // All fields share the activity window, so the glass-type field's window token is enough
		 // to hide the keyboard whichever field has focus.
		 InputMethodManager imm = (InputMethodManager)
		          getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		 EditText editText = (EditText) activity.findViewById(R.id.edit_glas_type);
	     imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

		super.onStop();
	}

}
