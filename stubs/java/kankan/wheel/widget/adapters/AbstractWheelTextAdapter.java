/*
 * Stand-in for the kankan wheel library, which no registry serves: base adapter for WheelView
 * rows. A row is the given layout (inflated) or, with NO_RESOURCE, a plain centred TextView; the
 * text from getItemText goes into the TextView found by itemTextResource (or the row itself when
 * it is a TextView). A null text leaves the row's texts as they are.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter {

	public static final int NO_RESOURCE = 0;

	protected Context context;
	protected int itemResourceId;
	protected int itemTextResourceId;
	private int textSize = 18;

	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
		this.context = context;
		this.itemResourceId = itemResource;
		this.itemTextResourceId = itemTextResource;
	}

	public abstract int getItemsCount();

	protected abstract CharSequence getItemText(int index);

	/** Text size in sp for rows built as a plain TextView. */
	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	public View getItem(int index, View convertView, ViewGroup parent) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		View view = convertView;
		if (view == null) {
			if (itemResourceId == NO_RESOURCE) {
				TextView text = new TextView(context);
				text.setGravity(Gravity.CENTER);
				text.setTextColor(0xFF111111);
				text.setTextSize(textSize);
				int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
				text.setPadding(padding, padding, padding, padding);
				// rows have no parent, but setText needs layout params to relayout
				text.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				view = text;
			} else {
				view = LayoutInflater.from(context).inflate(itemResourceId, parent, false);
			}
		}
		TextView textView = null;
		if (itemTextResourceId != NO_RESOURCE) {
			textView = (TextView) view.findViewById(itemTextResourceId);
		} else if (view instanceof TextView) {
			textView = (TextView) view;
		}
		CharSequence text = getItemText(index);
		if (textView != null && text != null) {
			textView.setText(text);
		}
		return view;
	}
}
