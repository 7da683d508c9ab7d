/*
 * Lays out one list with appointments first and order trackings after, each section under a header
 * row that exists only when that section has items. The position arithmetic in getItem and
 * getItemViewType rests on headerCount and trackingHeaderPos, both fixed in the constructor from
 * the array lengths. A header row returns its section's first item from getItem, and getView uses
 * that item to pick the header text.
 */
package at.theapp.unitedoptics.tracking;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import at.theapp.unitedoptics.R;
import at.theapp.unitedoptics.domain.Appointment;
import at.theapp.unitedoptics.domain.Tracking;
import at.theapp.unitedoptics.util.DateUtil;

import java.util.Date;

public class ServiceAdapter extends BaseAdapter {
	
	/**
	 * View type codes; header is 0, and getItemViewType returns it for both section headers.
	 */
	private final static int TYPE_TRACKING = 1, TYPE_APPOINTMENT = 2, TYPE_HEADER = 0;
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Number of header rows, one per non-empty array, so from 0 to 2.
	 */
	private int headerCount = 0;
	/**
	 * Position of the tracking header: after every appointment row plus the appointment header, if
	 * there is one. With 2 appointments it is 3; with none it is 0, the same position as the top
	 * header.
	 */
	int trackingHeaderPos = 0;
	
	private Appointment[] appointments;
	private Tracking[] trackings;

	/**
	 * Both arrays must be non-null, since their lengths are read here.
	 */
	public ServiceAdapter(Context context, Tracking[] trackings, Appointment[] appointments) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.trackings = trackings;
		this.appointments = appointments;
		
		if(trackings.length > 0) {
			headerCount++;
		}
		
		if(appointments.length > 0) {
			headerCount++;
		}
		
		trackingHeaderPos = appointments.length;
		
		if(appointments.length > 0) {
			trackingHeaderPos++;
		}
	}

	@Override
	public int getCount() {
		// Example: 2 appointments and 3 trackings give 3 + 2 + 2 = 7 rows.
		return trackings.length + appointments.length + headerCount;
	}

	@Override
	public Object getItem(int pos) {
		// Tracking rows subtract the appointments and all headers: with 2 appointments and 3
		// trackings, position 4 maps to 4 - 2 - 2 = 0; with no appointments, position 1 maps to 1
		// - 0 - 1 = 0.
		if(pos == 0) {
			return (appointments.length > 0) ? appointments[0] : trackings[0];
		} else if(pos < appointments.length + 1) {
			return appointments[pos - 1];
		} else if(pos == trackingHeaderPos) {
			return trackings[0];
		} else {
			return trackings[pos - appointments.length - headerCount];
		}
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// A header row is not tapped, so it is never taken for its section's first item.
		return getItemViewType(position) != TYPE_HEADER;
	}

	@Override
	public int getViewTypeCount() {
        return headerCount + 2 > 0 ? 1 : 0;
    }
	
	@Override
	public int getItemViewType(int position) {
		// Uses the same position split as getItem, so the two must change together.
		if(position == 0) {
			return TYPE_HEADER;
		} else if(position < appointments.length + 1) {
			return TYPE_APPOINTMENT;
		} else if(position == trackingHeaderPos) {
			return TYPE_HEADER;
		} else {
			return TYPE_TRACKING;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Every call inflates a new row; convertView is not read.
		View row = null;
		int type = getItemViewType(position);
		if(type == TYPE_HEADER) {
			row = inflater.inflate(R.layout.seperator_text_view, null);
			TextView tv = (TextView) row.findViewById(R.id.text_seperator);
			// The header's item tells the sections apart: an Appointment means the appointment
			// header, anything else the tracking header.
			if(getItem(position) instanceof Appointment) {
				tv.setText(context.getText(R.string.appointments));
			} else {
				tv.setText(context.getText(R.string.order_tracking));
			}
		} else if(getItemViewType(position) == TYPE_TRACKING) {
			row = inflater.inflate(R.layout.item_tracking, null);
			
			Tracking t = (Tracking) getItem(position);
			TextView text = (TextView) row.findViewById(R.id.text_caption);
			text.setText(t.getText());
			
			TextView date = (TextView) row.findViewById(R.id.text_date);
			date.setText(DateUtil.reformatDateForUser(context, t.getDue()));
			
			// Trackings of type "AG" show the info icon and a long toast when the row is tapped.
			if("AG".equals(t.getType())) {
				row.findViewById(R.id.image_info).setVisibility(View.VISIBLE);
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Toast.makeText(context, R.string.glasses_only_pickup_text, Toast.LENGTH_LONG).show();
					}
				});
			}
			
			// Finished trackings swap in the pickup-ready image and hide two labels with
			// INVISIBLE, which keeps their layout space.
			if(t.isFinished()) {
				ImageView icon = (ImageView) row.findViewById(R.id.image_pickup_ready);
				icon.setImageResource(R.drawable.abholbereit);
				
				TextView textView = (TextView) row.findViewById(R.id.text_pickup_ready);
				textView.setVisibility(View.INVISIBLE);
				
				textView = (TextView) row.findViewById(R.id.text_at);
				textView.setVisibility(View.INVISIBLE);
			}
		} else {
			row = inflater.inflate(R.layout.item_appointment, null);
			
			Appointment a = (Appointment) getItem(position);
			TextView text = (TextView) row.findViewById(R.id.text_caption);
			text.setText(a.getText());
			
			// When the helper returns null, both the date and the time text are set to null.
			Date date = DateUtil.getDateTimeFromBackendString(a.getDatetime());
			
			TextView textView = (TextView) row.findViewById(R.id.text_date);
			String dateText = (date != null) ? DateUtil.formatDateForUser(context, date) : null;
			textView.setText(dateText);
			
			textView = (TextView) row.findViewById(R.id.text_time);
			String timeText = (date != null) ? DateUtil.formatTimeForUser(context, date) : null;
			textView.setText(timeText);
		}
		return row;
	}
}
