/*
 * Game clock built on Android's CountDownTimer that keeps all its state in static fields, so one
 * running instance updates a shared TextView and callback. When MainActivity.getLayoutIndex() is 0
 * it counts remaining time down from totalTime, clicking each second in the last ten and reporting
 * time up at zero. Otherwise it counts elapsed seconds up on a very long timer that restarts
 * itself when it ends. begin creates and starts the instance, and setTimeView must have run before
 * the first tick because onTick and onFinish write to timeView.
 */
package unnamed;

import android.os.CountDownTimer;
import android.widget.TextView;

import com.privitix.mahjong.game.MainActivity;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class GameTimer extends CountDownTimer {

  private static GameTimer instance;
  private static TextView timeView;
  //total time remaining
  private static long remaining;
  //total countdown time
  private static long totalTime;
  private static TimerCallback listener;
  private static boolean paused;
  private static int elapsed = 0;

  private GameTimer(long remaining) {
    super(remaining, 1000);
    GameTimer.remaining = remaining;
  }

  @Override
  public void onFinish() {
    timeView.setText(formatTime(0));
    if (MainActivity.getLayoutIndex() == 0) {
      listener.onTimeUp();
    } else {
      // Restarts without reset, so elapsed and totalTime carry on past the long timer's end.
      begin(listener, 500000000, false);
    }
  }

  @Override
  public void onTick(long millisUntilFinished) {
    if (MainActivity.getLayoutIndex() == 0) {
      // millisUntilFinished is ignored: remaining is kept separately and lowered here, so other
      // calls to advance can take off more time than the tick schedule does.
      this.advance(1000);
      if (remaining <= 10000) {
        SoundPlayer.playClickButton();
      }
    } else {
      elapsed += 1000;
      timeView.setText(formatTime(elapsed));
    }
  }

  public void advance(long amount) {
    if (MainActivity.getLayoutIndex() == 1) {
      elapsed -= amount;
    } else {
      remaining -= amount;
      // Clamped at zero: remaining 800 with amount 1000 gives -200, which is stored as 0; the
      // timer then stops and time up is reported.
      if (remaining <= 0) {
        remaining = 0;
        instance.cancel();
        listener.onTimeUp();
      }
      timeView.setText(formatTime(remaining));
    }
  }

  public long getRemaining() {
    return remaining;
  }

  public void setTimeView(TextView timeView) {
    GameTimer.timeView = timeView;
  }

  /**
   * Starts the counter for the given period (expressed in ms), reporting to
   * the given callback.
   */
  public static GameTimer begin(TimerCallback listener, long totalTime,
          boolean reset) {
    if (reset) {
      elapsed = 0;
      GameTimer.totalTime = totalTime;
    }
    GameTimer.listener = listener;
    if (instance != null) {
      instance.cancel();
    }
    if (MainActivity.getLayoutIndex() == 0) {
      instance = new GameTimer(totalTime);
    } else {
      instance = new GameTimer(500000000);
    }
    instance.start();
    paused = false;
    return instance;
  }

  public void stop() {
    instance.cancel();
    paused = false;
    elapsed = 0;
  }

  public void pause() {
    instance.cancel();
    paused = true;
  }

  public GameTimer resume() {
    return paused ? begin(listener, remaining, false) : null;
  }

  public String currentText() {
    return (MainActivity.getLayoutIndex() == 0) ? formatTime(totalTime
            - remaining) : formatTime(elapsed);
  }

  /**
   * 3725000 ms gives t=3725 and min=62, so hr=1, min=2, sec=5 and the text is "01:02:05"; under an
   * hour only "mm:ss" is shown.
   */
  public String formatTime(long millis) {
    long t = millis / 1000;
    long min = t / 60;
    long hr = 0;
    if (min >= 60) {
      hr = min / 60;
      min = min % 60;
    }
    long sec = t % 60;
    String hrs = hr < 10 ? "0" + hr : String.valueOf(hr);
    String mins = min < 10 ? "0" + min : String.valueOf(min);
    String secs = sec < 10 ? "0" + sec : String.valueOf(sec);
    return hr == 0 ? mins + ":" + secs : hrs + ":" + mins + ":" + secs;
  }

  public void saveState(ObjectOutputStream objOutStream) {
    try {
      // Values are narrowed to int, and restoreState must read them back in this same order;
      // IOException is ignored.
      objOutStream.writeInt((int) totalTime);
      objOutStream.writeInt((int) remaining);
      objOutStream.writeInt(elapsed);
      objOutStream.writeBoolean(paused);
    } catch (IOException ex) {
    }
  }

  public void restoreState(ObjectInputStream objInStream) {
    try {
      totalTime = objInStream.readInt();
      remaining = objInStream.readInt();
      elapsed = objInStream.readInt();
      paused = objInStream.readBoolean();
    } catch (IOException ex) {
    }
  }
}
