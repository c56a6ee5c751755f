/*
 * A horizontal scroller over a tick-mark ruler that reports the tick under the scroll position and
 * snaps to whole ticks. Each scroll step reports onTickChanged, and a lift of the finger, or a
 * slow drift that ends between ticks, starts a smooth scroll to the nearest tick and reports
 * onTickSettled. The touching, flinging and snapping flags, shared between the touch listener and
 * onScrollChanged, decide when a snap starts. Tick width comes from one tenth of the tick
 * drawable's width.
 */
package com.obreno.apps.pregnancy.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.obreno.apps.lvhn.pregnancy.R;

public class ScaleScrollView extends HorizontalScrollView {

  public interface TickListener {
    public void onTickChanged(int ticks);
    public void onTickSettled(int ticks);
  }

  /**
   * Tick index of scroll position 0; at 0 every offset term below is zero.
   */
  private final int origin = 0;
  private TickListener listener;

  private int tickWidth;
  private int ticksPerWidth = 10;

  private int currentTicks;
  private boolean touching = false;
  private boolean flinging = false;
  private boolean snapping;

  public ScaleScrollView(Context context) {
    super(context);
    initTickMarks();
  }

  public ScaleScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initTickMarks();
  }

  public ScaleScrollView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initTickMarks();
  }

  private void initTickMarks() {
    Context context = getContext();
    assert context != null;

    Drawable ticks = context.getResources().getDrawable(R.drawable.bg_tickmarks_metric);
    assert ticks != null;

    // Example: a 400 px wide tick drawable gives 40 px per tick.
    tickWidth = ticks.getIntrinsicWidth() / ticksPerWidth;

    setClipToPadding(false);
    setClipChildren(false);
    setHorizontalScrollBarEnabled(false);
    setOverScrollMode(OVER_SCROLL_NEVER);

    setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
          touching = true;
          snapping = false;
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP
            || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
          // Returning true when not flinging consumes the up event; during a fling it passes on so
          // the scroll view can keep its momentum.
          touching = false;
          snapToTick();
          return !flinging;
        }

        return false;
      }
    });
  }

  @Override
  protected void onScrollChanged(int newX, int newY, int oldX, int oldY) {
    super.onScrollChanged(newX, newY, oldX, oldY);

    // Negative tick indices are reported as 0.
    currentTicks = toTickIndex(alignToTick(newX));
    int ticks = currentTicks > 0 ? currentTicks : 0;
    if (listener != null)
      listener.onTickChanged(ticks);

    int deltaX = Math.abs(newX - oldX);
    // Movement of more than 1 px since the last callback counts as flinging.
    flinging = deltaX > 1;

    if (touching)
      return;

    int currentX = getScrollX();

    // While a snap is running, a position off the tick grid clears the flag, so a later slow
    // movement can trigger a new snap. Without a snap running, a move of under 2 px that ends
    // between ticks is treated as the end of a fling and snaps.
    if (snapping) {
      if (currentX % tickWidth != 0) {
        snapping = false;
      }
    } else if (currentX % tickWidth != 0 && deltaX < 2) {
      snapToTick();
    }
  }

  /**
   * Rounds to the nearest multiple of tickWidth, with halves going forward. With 40 px ticks, 95
   * has remainder 15 < 20 and steps back to 80, while 105 has remainder 25 >= 20 and steps forward
   * to 120.
   */
  private int alignToTick(int position) {
    int offset = tickWidth * origin;
    boolean forward = ((position + offset) % tickWidth) >= tickWidth / 2;
    if (forward) {
      while (Math.abs(position) % Math.round(tickWidth) != 0)
        position++;
    } else {
      while (Math.abs(position) % Math.round(tickWidth) != 0)
        position--;
    }

    return position;
  }

  private int getSnapTarget() {
    int currentX = getScrollX();
    return alignToTick(currentX);
  }

  /**
   * Example: 120 / 40 gives tick 3.
   */
  private int toTickIndex(int position) {
    return (position / tickWidth) + origin;
  }

  /**
   * The settled tick is reported when the smooth scroll starts, not when it finishes.
   */
  private void snapToTick() {
    int target = getSnapTarget();
    snapping = true;

    smoothScrollTo(target, 0);

    currentTicks = toTickIndex(target);
    if (listener != null) {
      int ticks = currentTicks > 0 ? currentTicks : 0;
      listener.onTickSettled(ticks);
    }
  }

  public void setListener(TickListener listener) {
    this.listener = listener;
  }

  /**
   * scrollTo fires onScrollChanged, so the listener gets onTickChanged for the new position too.
   */
  public void setCurrentTicks(int ticks) {
    currentTicks = ticks;
    int deltaX = (ticks - origin) * tickWidth;
    scrollTo(deltaX, 0);
  }

}
