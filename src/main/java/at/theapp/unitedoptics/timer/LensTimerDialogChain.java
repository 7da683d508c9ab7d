/*
 * Runs a three-step dialog wizard that collects the settings for a contact lens timer: a wheel for
 * the lens type, a date dialog for the pack start, and a wheel for the wear days per week. All
 * steps read and write the same instance fields, so stepping back reopens an earlier dialog with
 * the values already chosen. Each wheel writes its choice into those fields only when scrolling
 * finishes. Next dismisses one dialog and opens the following one, and the final OK hands every
 * collected value to the OnFinishedListener. setValues, setNeutralButton and setBackAction are
 * read when a dialog is built, so they take effect on the first dialog only if called before show.
 */
package at.theapp.unitedoptics.timer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import at.theapp.unitedoptics.DateDialogBuilder;
import at.theapp.unitedoptics.R;

import java.util.Calendar;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class LensTimerDialogChain {

	/**
	 * -1 means no lens type chosen yet; openLensTypeDialog then picks index 0 and loads that
	 * entry's pack values.
	 */
	private int selectedLensIdx = -1;
	private int lensUsableDays = 0;
	private int packSize = 0;
	private int remindDays = 0;
	/**
	 * The default of 7 maps to wheel index 0 (daily) in the usage dialog.
	 */
	private int usePerWeekDays = 7;
	
	private Calendar packStart = null; 
	
	private OnFinishedListener onFinishedAction = null;
	private Activity activity;
	
	/**
	 * The lens type index selects the same entry in this array and the three below, so all four
	 * need entries for every lens type.
	 */
	private String[] lensTypes;
	private int[] useDaysArray;
	private int[] packSizes;
	private int[] remindDaysArray;

	private String neutralButtonName=null;
	private DialogInterface.OnClickListener neutralButtonAction=null;
	private DialogInterface.OnKeyListener firstBackAction = null;
	
	public LensTimerDialogChain(Activity activity, OnFinishedListener onFinishedAction){
		this.activity = activity;
		
		this.onFinishedAction = onFinishedAction;
		
		lensTypes = activity.getResources().getStringArray(R.array.lense_types);
		useDaysArray = activity.getResources().getIntArray(R.array.lens_use_days);
		packSizes  = activity.getResources().getIntArray(R.array.lens_package_size);
		remindDaysArray = activity.getResources().getIntArray(R.array.lens_reorder_remind_days);
		
		// The default pack start is today at 10:00; seconds and milliseconds keep the values of
		// the moment the chain was created.
		packStart = Calendar.getInstance();
		packStart.set(Calendar.HOUR_OF_DAY, 10);
		packStart.set(Calendar.MINUTE, 0);
	}
		
	public Dialog show(){
		return openLensTypeDialog();
	}

	/**
	 * Returns the dialog only to the caller of show; when Back reopens this step from a later
	 * dialog, the returned dialog is ignored.
	 */
	private Dialog openLensTypeDialog() {
		LayoutInflater inflater = activity.getLayoutInflater();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		View layout = inflater.inflate(R.layout.wheel, null);
		builder.setView(layout);
		builder.setMessage(activity.getString(R.string.pick_used_lenses));
		WheelView lenseTypeWheel = (WheelView) layout.findViewById(R.id.wheel);
		lenseTypeWheel.setCyclic(false);
		lenseTypeWheel.setVisibleItems(5);
		ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(activity, lensTypes);
		adapter.setTextSize(24);
		lenseTypeWheel.setViewAdapter(adapter);
		
		// Applies only on the first opening when setValues gave no lens type; after that the index
		// from the wheel or from setValues is kept.
		if (selectedLensIdx < 0) {
			selectedLensIdx = 0;
			packSize = packSizes[0]; 
			lensUsableDays = useDaysArray[0];
			remindDays = remindDaysArray[0];
		}
		
		// Restores the earlier choice when this dialog is reopened through Back.
		lenseTypeWheel.setCurrentItem(selectedLensIdx);
		lenseTypeWheel
				.addScrollingListener(new OnWheelScrollListener() {

					@Override
					public void onScrollingStarted(WheelView wheel) {
					}

					@Override
					public void onScrollingFinished(WheelView wheel) {
						selectedLensIdx = wheel.getCurrentItem();
						lensUsableDays = useDaysArray[selectedLensIdx];
						packSize = packSizes[selectedLensIdx];
						remindDays = remindDaysArray[selectedLensIdx];
					}
				});

		// Every step puts the forward action on the negative button and the backward or cancel
		// action on the positive one.
		builder.setNegativeButton(activity.getString(R.string.next),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						openPackStartDateDialog();
						dialog.dismiss();
					}
				});

		builder.setPositiveButton(activity.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		
		// Both a label and a listener are needed; if either is missing, the dialog has no neutral
		// button.
		if (neutralButtonAction!=null && neutralButtonName!=null){
			builder.setNeutralButton(neutralButtonName, neutralButtonAction);
		}
		
		Dialog dialog = builder.create();
		
		// Only the first step uses the caller's key listener; the later steps install an
		// OnBackKeyListener that returns to the previous step.
		if (firstBackAction!=null){
			dialog.setOnKeyListener(firstBackAction);
		}
		
		dialog.show();
		return dialog;
	}
	
	private void openPackStartDateDialog() {
		
		// The date dialog starts from the current packStart, so after Back and Next it shows the
		// date picked before.
		DateDialogBuilder builder = new DateDialogBuilder(activity, 2, 2, packStart);
		
		builder.setMessage(activity.getString(R.string.lenses_pack_start));
		
		builder.setNegativeButton(activity.getString(R.string.next),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						openLensUsageDialog();
					}
				});

		builder.setPositiveButton(activity.getString(R.string.back),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						openLensTypeDialog();
					}
				});
		
		builder.setOnDateChangeListener(new DateDialogBuilder.OnDateChangedListener() {
			
			@Override
			public void onDateChanged(Calendar date) {
				// Keeps the Calendar instance handed over by the listener as the new pack start,
				// replacing the earlier one.
				packStart = date;
				System.out.println(date.getTime());
			}
		});
		
		Dialog dialog = builder.create();
		// The hardware back key behaves like the Back button and returns to the lens type wheel.
		dialog.setOnKeyListener(new OnBackKeyListener() {
			
			@Override
			public void onBackKey() {
				openLensTypeDialog();				
			}
		});
		dialog.show();
	}
	
	private void openLensUsageDialog() {

		LayoutInflater inflater = activity.getLayoutInflater();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		View layout = inflater.inflate(R.layout.wheel, null);
		builder.setView(layout);
		builder.setMessage(activity.getString(R.string.pick_usage_days));
		WheelView detailsWheel = (WheelView) layout.findViewById(R.id.wheel);
		final String perWeek = activity.getString(R.string.days_per_week);
		// Seven labels, where index i stands for 7 - i wear days per week, from daily down to one
		// day per week.
		String[] daysPerWeek = { activity.getString(R.string.daily), "6 "+perWeek, "5 "+perWeek, "4 "+perWeek, "3 "+perWeek, "2 "+perWeek, activity.getString(R.string.one_day_per_week)};
		detailsWheel.setCyclic(false);
		detailsWheel.setVisibleItems(5);
		detailsWheel.setViewAdapter(new ArrayWheelAdapter<String>(
				activity, daysPerWeek));
		// wheel index 0 means 7 days per week, the last index 1 day per week
		detailsWheel.setCurrentItem((this.usePerWeekDays - 7)*-1);
		detailsWheel.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingStarted(WheelView wheel) {
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				int idx = wheel.getCurrentItem();				
				// Inverts the label order, for example index 2 gives 7 - 2 = 5 days per week.
				usePerWeekDays = 7 + (idx * -1);
			}
		});

		builder.setNegativeButton(activity.getString(R.string.ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (onFinishedAction != null) {
							// Passes the fields as they stand, so steps whose wheel was never
							// scrolled report the values from setValues or the defaults.
							onFinishedAction.onFinished(selectedLensIdx, lensUsableDays, packSize, usePerWeekDays, remindDays, packStart);
						}
					}
				});
		builder.setPositiveButton(activity.getString(R.string.back),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						openPackStartDateDialog();
					}
				});
		Dialog dialog = builder.create();
		dialog.setOnKeyListener(new OnBackKeyListener() {
			
			@Override
			public void onBackKey() {
				openPackStartDateDialog();				
			}
		});
		dialog.show();
	}

	/**
	 * usePerWeekDays should lie between 1 and 7 to match a wheel entry (3 selects index 4). A
	 * negative lenseType leaves the pack values unchanged, and the first dialog then resets the
	 * selection to index 0.
	 */
	public void setValues(Calendar startDate, int lenseType, int usePerWeekDays){
		this.packStart = startDate;
		this.selectedLensIdx = lenseType;
		this.usePerWeekDays = usePerWeekDays;
		
		if (lenseType >= 0){
			this.packSize = packSizes[lenseType];
			this.lensUsableDays = useDaysArray[lenseType];
			this.remindDays = remindDaysArray[lenseType];
		}
	}
	
	public void setNeutralButton(String name, DialogInterface.OnClickListener listener){
		this.neutralButtonAction = listener;
		this.neutralButtonName  = name;
	}
	
	public void setBackAction(DialogInterface.OnKeyListener listener){
		this.firstBackAction = listener;
	}
	
	public interface OnFinishedListener {
		public void onFinished(int lenseTypeIdx, int usableDaysPerPair, int packageSize, int usePerWeek, int remindDays, Calendar packStart);
	}
	
	/**
	 * Subclasses only supply onBackKey; this class decides which key events count as a back press.
	 */
	public abstract class OnBackKeyListener implements DialogInterface.OnKeyListener {
		
		public abstract void onBackKey();		
		
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode,
				KeyEvent event) {
			if ((keyCode ==  android.view.KeyEvent.KEYCODE_BACK)) {
				// Acts on the release of an uncanceled back press and consumes it, so the dialog's
				// default back handling does not also run. Key down events and other keys return
				// false and go to that default handling.
				if (event.getAction() == android.view.KeyEvent.ACTION_UP && !event.isCanceled()) {
					dialog.dismiss();
					onBackKey();
					return true;
	            }
	        }
	        return false;		
		}		
	}
}
