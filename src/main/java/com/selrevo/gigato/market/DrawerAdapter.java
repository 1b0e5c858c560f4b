/*
 * Feeds a list of DrawerItem entries to an Android list view. getCount and getItem read the shared
 * items list, and getView fills one row per position from the item at that position. Each filled
 * row is tagged with that item's itemId, so code holding the row can tell which item it shows.
 */
package com.selrevo.gigato.market;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gigato.market.R;

import java.util.ArrayList;

class DrawerAdapter extends BaseAdapter {

	Context context;
	ArrayList<DrawerItem> items;

	public DrawerAdapter(Context context, ArrayList<DrawerItem> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every position reports id 0, so callers cannot tell rows apart by this id and must use
		// the view tag set in getView.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A recycled row from the list is refilled in place, so only a null convertView costs an
		// inflate.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.drawer_item, null);
		}

		TextView title = (TextView) convertView.findViewById(R.id.title);
		TextView subtitle = (TextView) convertView.findViewById(R.id.subtitle);
		ImageView icon = (ImageView) convertView.findViewById(R.id.icon);

		DrawerItem currentItem = items.get(position);

		title.setText(currentItem.title);
		subtitle.setText(currentItem.subtitle);
		icon.setImageResource(currentItem.iconResId);
		
		// The tag stores itemId rather than the position, so the row is identified by id even when
		// rows are reused.
		convertView.setTag(currentItem.itemId);
		return convertView;
	}

}
