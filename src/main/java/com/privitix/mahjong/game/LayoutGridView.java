/*
 * Empty list screen that adds nothing to ListActivity.
 */
package com.privitix.mahjong.game;

import android.app.ListActivity;

public class LayoutGridView extends ListActivity {
}
