package r0;

import android.content.Context;
import android.text.TextPaint;

/**
 * A text appearance that h_2 applies to its TextPaint. h_2's caller hands in the implementation.
 */
public abstract class d_2 {
  /** Applies the state-independent parts (typeface, text size) to the paint. */
  public abstract void o(Context context, TextPaint textPaint, f_2 callback);

  /** Applies the parts that depend on the paint's drawableState (colours). */
  public abstract void n(Context context, TextPaint textPaint, f_2 callback);
}
