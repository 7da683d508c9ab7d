/*
 * Stand-in for the kankan wheel library, which no registry serves: listener for the start and the
 * end of a WheelView scroll.
 */
package kankan.wheel.widget;

public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
