/*
 * Supplies spinner rows for a fixed string array. The closed view and each drop-down row are both
 * built by one helper, which inflates a layout looked up by name from the form's activity and
 * writes the item text into it.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public final class CustomSpinnerAdapter extends ArrayAdapter<String> {
	private CardPaymentForm request;
	private String[] items;

	public CustomSpinnerAdapter(CardPaymentForm request, Context context,
			int textViewResourceId, String[] objects) {
		super(context, textViewResourceId, objects);
		this.request = request;
		this.items = objects;
	}

	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getItemView(position, parent);
	}

	public View getView(int pos, View convertView, ViewGroup parent) {
		return getItemView(pos, parent);
	}

	/**
	 * Inflates a fresh view on every call and never reuses convertView. pos must index items, or
	 * the array access throws. The layout and text view ids are resolved by name at run time, so a
	 * missing name gives id 0 and inflation or the cast fails.
	 */
	private View getItemView(int pos, ViewGroup parent) {
		LayoutInflater inflater = this.request.activity.getLayoutInflater();
		View view = inflater.inflate(this
				.request.activity
				.getResources()
				.getIdentifier(
						"custom_spinner",
						"layout",
						this.request.activity
								.getPackageName()), parent, false);
		TextView tv = (TextView) view
				.findViewById(this.request.activity
						.getResources()
						.getIdentifier("spinner_textView",
								"id",
								this.request.activity
										.getPackageName()));
		tv.setText(this.items[pos]);
		return view;
	}
}
