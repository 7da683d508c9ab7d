package at.theapp.unitedoptics;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * Dialog with month, day and year wheels that reports each finished scroll as a Calendar.
 */
public class DateDialogBuilder extends AlertDialog.Builder {


    private WheelView month;
    private WheelView year;
    private WheelView day;

    private Activity activity;
    private Calendar selectedCal;
    private int startYear = 0;


    public interface OnDateChangedListener{
        public void onDateChanged(Calendar cal);
    }

    private OnDateChangedListener dateChangeListener = null;

    public void setOnDateChangeListener(OnDateChangedListener listener) {
        this.dateChangeListener = listener;
    }


    /**
     * The year wheel runs from the selected year minus yearsBefore to plus yearsAfter.
     */
    public DateDialogBuilder(Activity activity, int yearsBefore, int yearsAfter, Calendar selCal)
    {
        super(activity);
        this.activity = activity;

        LayoutInflater inflater = activity.getLayoutInflater();
        View v = inflater.inflate(R.layout.wheel_date, null);

        setView(v);


        // layout
        month = (WheelView) v.findViewById(R.id.month);
        year = (WheelView) v.findViewById(R.id.year);
        day = (WheelView) v.findViewById(R.id.day);


        // Used by both month and year wheels, since either change can alter the number of days.
        OnWheelScrollListener scrollListenerYear = new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {

            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                // update days
                updateDays();
                dateChanged();
            }
        };

        OnWheelScrollListener scrollListenerDay = new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {

            }

            @Override
            public void onScrollingFinished(WheelView wheel) {

                // notify listener that selection finished
                dateChanged();
            }
        };


        if(selCal == null) {
            selectedCal = Calendar.getInstance();
        } else {
            // The given Calendar is kept as is, not copied, until the first change replaces it.
            selectedCal = selCal;
        }

        // determine selected month
        int selectedMonth = selectedCal.get(Calendar.MONTH);

        // Month names follow the default locale, and index 0 is January as in Calendar.MONTH.
        // getMonths adds a blank thirteenth entry, which the wheel leaves out.
        String[] months = Arrays.copyOf(new DateFormatSymbols().getMonths(), 12);

        // adapter
        month.setViewAdapter(new ArrayWheelAdapter<String>(activity, months));
        month.setCurrentItem(selectedMonth);
        month.addScrollingListener(scrollListenerYear);

        // adapter
        int selectedYear = selectedCal.get(Calendar.YEAR);
        // Year wheel items are offsets from startYear; e.g. 2020 with yearsBefore 5 gives start
        // 2015 and item 5 for 2020.
        startYear = selectedYear - yearsBefore;
        year.setViewAdapter(new NumericWheelAdapter(activity, startYear, selectedYear + yearsAfter));
        year.setCurrentItem(yearsBefore);
        year.addScrollingListener(scrollListenerYear);

        // The day wheel needs its range for the chosen month before its current item can be set.
        updateDays();

        // determine selected day
        day.setCurrentItem(selectedCal.get(Calendar.DAY_OF_MONTH) - 1);
        day.addScrollingListener(scrollListenerDay);
    }


    private void dateChanged()
    {
        int selectedYear = startYear + year.getCurrentItem();
        // Months go from 0 to 11 in Java.
        int selectedMonth = month.getCurrentItem();
        // Days go from 1 to 3x apparently.
        int selectedDay = day.getCurrentItem() + 1;

        // if we dont set the time here, we get a random time because its just the current time of the current day
        selectedCal =  new GregorianCalendar(selectedYear, selectedMonth, selectedDay, 10, 0);

        if (dateChangeListener != null) {
            dateChangeListener.onDateChanged(selectedCal);
        }
    }


    /**
     * Updates day wheel. Sets max days according to selected month and year
     */
    private void updateDays()
    {
        Calendar calendar = Calendar.getInstance();

        // start from the first day so that a short month does not roll over into the next one
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // The year is set before the month, with the day already 1, so Feb 29 cannot shift to
        // March.
        calendar.set(Calendar.YEAR, startYear + year.getCurrentItem());
        calendar.set(Calendar.MONTH, month.getCurrentItem());

        int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        day.setViewAdapter(new NumericWheelAdapter(activity, 1, maxDays, null));

        // Clamps the old day into the new month; day 31 in April becomes 30.
        int curDay = Math.min(maxDays, day.getCurrentItem() + 1);

        day.setCurrentItem(curDay - 1, true);
    }

}
