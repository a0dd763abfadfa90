/*
 * Preference row that shows a fixed icon and opens a cancelable picker dialog from a layout when
 * tapped. It saves no value of its own.
 */
package com.privitix.mahjong.game;

import android.app.Dialog;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class ImageOptionPreference extends Preference {

	private int defaultIconRes = R.drawable.icon;
	private ImageView imageView;

	public ImageOptionPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ImageOptionPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isPersistent() {
		// Returning false keeps the framework from writing this preference to storage.
		return false;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		// The bound layout must contain an ImageView with this id; every bind resets it to the
		// default icon.
		imageView = (ImageView) view.findViewById(R.id.pref_current_img);
		imageView.setImageResource(defaultIconRes);
	}

	@Override
	protected void onClick() {
		// A new dialog is built on every click before the base click handling runs.
		final Dialog d = new Dialog(this.getContext());
		d.setContentView(R.layout.pref_image_selector);
		d.setCancelable(true);
		d.show();
		super.onClick();
	}
}
