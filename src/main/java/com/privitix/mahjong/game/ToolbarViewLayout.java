/*
 * A LinearLayout that passes its new width and height to GameViewActivity.setToolbarSize whenever
 * its size changes.
 */
package com.privitix.mahjong.game;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ToolbarViewLayout extends LinearLayout
{
  public ToolbarViewLayout(Context context)
  {
    super(context);
  }

  public ToolbarViewLayout(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  @Override
  public void onSizeChanged(int w, int h, int oldw, int oldh)
  {
    GameViewActivity.setToolbarSize(w, h);
  }
}
