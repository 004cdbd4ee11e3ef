/*
 * Serves a fixed list of ready-made views to a grid, returning the same view object for a position
 * every time instead of inflating or reusing convertView.
 */
package m_com.com.fusilorders.CustomControls;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Grid adapter whose items are the CustomButtons themselves.
 */
public class CustomAdapter extends BaseAdapter {
	private ArrayList<View> mButtons;

	public CustomAdapter(ArrayList<View> buttons) {
		mButtons = buttons;
	}

	@Override
	public int getCount() {
		return mButtons.size();
	}

	@Override
	public Object getItem(int position) {
		return mButtons.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, since the list carries no ids of its own.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return mButtons.get(position);
	}
}
