/*
 * Stand-in for the SatelliteMenu library, which no registry serves: a small working replacement of
 * the members this app calls. A round main button at the bottom centre opens and closes the menu;
 * when open, the item buttons stand on a half circle above it, the middle item at its top.
 * Finding the views: the main button is getChildAt(0); each item is an ImageButton whose tag is
 * its item id as an Integer (findViewWithTag(id)). A click on an item closes the menu and then
 * calls eventOccured(id).
 */
package android.view.ext;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SatelliteMenu extends FrameLayout {

	public interface SateliteClickedListener {
		public void eventOccured(int id);
	}

	private final List<SatelliteMenuItem> items = new ArrayList<SatelliteMenuItem>();
	private final List<View> itemViews = new ArrayList<View>();
	private SatelliteMenuItem middleItem;
	private SateliteClickedListener listener;
	private boolean expanded;
	private final TextView mainButton;
	private final int mainSize;
	private final int itemSize;
	private final int radius;

	public SatelliteMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		mainSize = (int) (64 * density);
		itemSize = (int) (48 * density);
		radius = (int) (120 * density);

		GradientDrawable circle = new GradientDrawable();
		circle.setShape(GradientDrawable.OVAL);
		circle.setColor(0xFF1E5AA0);
		mainButton = new TextView(context);
		mainButton.setBackground(circle);
		mainButton.setGravity(Gravity.CENTER);
		mainButton.setTextColor(Color.WHITE);
		mainButton.setTextSize(30);
		mainButton.setText("+");
		mainButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (expanded) {
					close();
				} else {
					expand();
				}
			}
		});
		addView(mainButton, new LayoutParams(mainSize, mainSize));
	}

	public void addItems(List<SatelliteMenuItem> newItems) {
		items.addAll(newItems);
		rebuildItems();
	}

	public void addMiddleItem(SatelliteMenuItem item) {
		middleItem = item;
		rebuildItems();
	}

	public void removeAllItems() {
		items.clear();
		middleItem = null;
		rebuildItems();
	}

	public void setOnItemClickedListener(SateliteClickedListener listener) {
		this.listener = listener;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void close() {
		setExpanded(false);
	}

	private void expand() {
		setExpanded(true);
	}

	private void setExpanded(boolean expanded) {
		this.expanded = expanded;
		mainButton.setText(expanded ? "\u00d7" : "+");
		for (View v : itemViews) {
			v.setVisibility(expanded ? VISIBLE : GONE);
		}
	}

	// Items in arc order: the middle item goes between the two halves of the others.
	private void rebuildItems() {
		for (View v : itemViews) {
			removeView(v);
		}
		itemViews.clear();
		List<SatelliteMenuItem> ordered = new ArrayList<SatelliteMenuItem>(items);
		if (middleItem != null) {
			ordered.add(ordered.size() / 2, middleItem);
		}
		for (final SatelliteMenuItem item : ordered) {
			ImageButton button = new ImageButton(getContext());
			button.setImageResource(item.drawableRes);
			button.setBackground(null);
			button.setPadding(0, 0, 0, 0);
			button.setScaleType(ImageView.ScaleType.FIT_CENTER);
			button.setTag(Integer.valueOf(item.id));
			button.setVisibility(expanded ? VISIBLE : GONE);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					close();
					if (listener != null) {
						listener.eventOccured(item.id);
					}
				}
			});
			addView(button, new LayoutParams(itemSize, itemSize));
			itemViews.add(button);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(MeasureSpec.makeMeasureSpec(itemSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(itemSize, MeasureSpec.EXACTLY));
		mainButton.measure(MeasureSpec.makeMeasureSpec(mainSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mainSize, MeasureSpec.EXACTLY));
		int width = Math.max(2 * radius + itemSize, mainSize) + getPaddingLeft() + getPaddingRight();
		int height = mainSize / 2 + radius + itemSize / 2 + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int cx = (right - left) / 2;
		int cy = bottom - top - getPaddingBottom() - mainSize / 2;
		mainButton.layout(cx - mainSize / 2, cy - mainSize / 2, cx + mainSize / 2, cy + mainSize / 2);
		int n = itemViews.size();
		for (int i = 0; i < n; i++) {
			// From the left (180 degrees) over the top to the right (0 degrees).
			double angle = n == 1 ? Math.PI / 2 : Math.PI - Math.PI * i / (n - 1);
			int x = cx + (int) Math.round(radius * Math.cos(angle));
			int y = cy - (int) Math.round(radius * Math.sin(angle));
			itemViews.get(i).layout(x - itemSize / 2, y - itemSize / 2, x + itemSize / 2, y + itemSize / 2);
		}
	}
}
