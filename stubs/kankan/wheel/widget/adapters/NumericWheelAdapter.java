/*
 * Small replacement for the numeric adapter of the android-wheel widget, which no registry here
 * serves: it gives the whole numbers from min to max.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

public class NumericWheelAdapter {

	private final int minValue;
	private final int maxValue;

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	public CharSequence getItemText(int index) {
		return Integer.toString(minValue + index);
	}
}
