package r0;

import android.graphics.Typeface;

/** Told when a text appearance's font has been resolved, or has failed to resolve. */
public abstract class f_2 {
  public abstract void b(Typeface typeface, boolean fontResolvedSynchronously);

  public abstract void a(int fontResolutionResult);
}
