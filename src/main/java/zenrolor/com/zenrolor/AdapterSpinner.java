/*
 * Turns a String array into spinner views and restyles each one after the base ArrayAdapter builds
 * it: the closed view and every drop-down row pass through setFont, which applies the current size
 * in sp and the current colour. Either setter calls notifyDataSetChanged so the rows on screen are
 * rebuilt with the new value.
 */
package zenrolor.com.zenrolor;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Spinner items drawn in one font size and colour; a later colour redraws the items.
 */
public class AdapterSpinner extends ArrayAdapter<String> {
    int fontSize = 14;
    int fontColor = Color.BLACK;

    public AdapterSpinner(Context context, int resource, String[] items) {
        super(context, resource, items);
    }

    public void setFontSize(int size) {
        fontSize = size;
        notifyDataSetChanged();
    }

    /**
     * Color.parseColor throws IllegalArgumentException for text it can't parse, and the old colour
     * then stays.
     */
    public void setFontColor(String color) {
        fontColor = Color.parseColor(color);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return setFont(super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return setFont(super.getDropDownView(position, convertView, parent));
    }

    View setFont(View view) {
        TextView tv = (TextView) view;
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        tv.setTextColor(fontColor);
        return view;
    }
}
