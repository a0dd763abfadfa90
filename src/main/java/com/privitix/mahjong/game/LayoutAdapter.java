/*
 * Feeds layout selection's grid one cell per level layout, creating a LayoutView only when the
 * grid offers none to recycle and binding each cell to its position and layout.
 */
package com.privitix.mahjong.game;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import unnamed.BoardLayout;

/**
 * The cells of layout selection: a LayoutView for each level, a column of the screen wide and as
 * much of its height high.
 */
class LayoutAdapter extends BaseAdapter {
	private final Activity activity;
	private final BoardLayout[] layouts;
	private final int cellWidth;
	private final int cellHeight;

	LayoutAdapter(Activity activity, BoardLayout[] layouts, int screenWidth, int screenHeight, int columns) {
		this.activity = activity;
		this.layouts = layouts;
		// Both sizes divide by the column count, dropping any remainder: a 720 by 1280 screen in 3
		// columns gives cells of 240 by 426.
		cellWidth = screenWidth / columns;
		cellHeight = screenHeight / columns;
	}

	@Override
	public int getCount() {
		return layouts.length;
	}

	@Override
	public Object getItem(int position) {
		return layouts[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutView view = (LayoutView) convertView;
		// Only a new view gets the cell size; a recycled one keeps the parameters set here.
		if (view == null) {
			view = new LayoutView(activity, null);
			view.setLayoutParams(new AbsListView.LayoutParams(cellWidth, cellHeight));
		}
		view.bind(activity, position, layouts[position], true, true);
		return view;
	}
}
