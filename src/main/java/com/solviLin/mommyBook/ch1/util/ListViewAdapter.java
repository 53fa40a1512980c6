/*
 * Keeps private copies of both lists, so the row count follows only what the constructor or
 * resetItemValue was given, never later changes to the caller's lists. Each change calls
 * notifyDataSetChanged so the bound list view redraws.
 */
package com.solviLin.mommyBook.ch1.util;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solviLin.mommyBook.ch1.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per item: the item as its title, the value (HTML) under it. The lists are copied, so
 * callers may pass the same lists again to resetItemValue.
 */
public class ListViewAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<String> item;
	private List<String> value;

	public ListViewAdapter(Context context, List<String> item, List<String> value) {
		inflater = LayoutInflater.from(context);
		resetItemValue(item, value);
	}

	/**
	 * The value list must be at least as long as the item list. getView reads value at every
	 * position below item's size, so a shorter value list throws on the missing rows.
	 */
	public void resetItemValue(List<String> item, List<String> value) {
		this.item = new ArrayList<String>(item);
		this.value = new ArrayList<String>(value);
		notifyDataSetChanged();
	}

	/**
	 * This empties only the adapter's own copies; the lists the caller passed in keep their
	 * entries.
	 */
	public void clear() {
		item.clear();
		value.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return item.size();
	}

	@Override
	public Object getItem(int position) {
		return item.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = (convertView != null) ? convertView : inflater.inflate(R.layout.list_item, parent, false);
		((TextView)row.findViewById(R.id.list_item_title)).setText(item.get(position));
		((TextView)row.findViewById(R.id.list_item_value)).setText(Html.fromHtml(value.get(position)));
		return row;
	}
}
