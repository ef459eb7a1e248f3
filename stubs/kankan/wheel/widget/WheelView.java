/*
 * Small replacement for the wheel view of the android-wheel widget, which no registry here serves.
 * It shows its adapter's text for the current item; a turn of the wheel is setCurrentItem. It does
 * not scroll, so it has no use for the interpolator.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.TextView;

import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class WheelView extends TextView {

	private NumericWheelAdapter viewAdapter;
	private int currentItem;
	private boolean isCyclic;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setViewAdapter(NumericWheelAdapter viewAdapter) {
		this.viewAdapter = viewAdapter;
		setCurrentItem(currentItem);
	}

	/**
	 * A cyclic wheel wraps an index past either end; a plain one ignores it.
	 */
	public void setCurrentItem(int index) {
		int count = viewAdapter == null ? 0 : viewAdapter.getItemsCount();
		if (count == 0) {
			return;
		}
		if (isCyclic) {
			index = (index % count + count) % count;
		} else if (index < 0 || index >= count) {
			return;
		}
		currentItem = index;
		setText(viewAdapter.getItemText(index));
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCyclic(boolean isCyclic) {
		this.isCyclic = isCyclic;
	}

	public void setInterpolator(Interpolator interpolator) {
	}
}
