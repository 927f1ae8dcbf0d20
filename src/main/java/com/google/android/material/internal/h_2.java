package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import java.lang.ref.WeakReference;

/**
 * Owns the TextPaint used to draw a text appearance and caches the measured text width until it is
 * marked dirty.
 */
public class h_2 {

  // Cached text width, valid while textWidthDirty is false.
  private float textWidth;
  private r0.d_2 textAppearance;
  private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
  private final r0.f_2 fontCallback =
      new r0.f_2() {
        @Override
        public void b(Typeface typeface, boolean fontResolvedSynchronously) {
          // A font resolved synchronously arrives while h() is still running, and h() sets
          // textWidthDirty itself. Only late async results need to invalidate the width and
          // notify the delegate.
          if (!fontResolvedSynchronously) {
            h_2.this.textWidthDirty = true;
            b_2 delegate = h_2.this.delegateReference.get();
            if (delegate != null) {
              delegate.a();
            }
          }
        }

        @Override
        public void a(int fontResolutionResult) {
          h_2.this.textWidthDirty = true;
          b_2 delegate = h_2.this.delegateReference.get();
          if (delegate != null) {
            delegate.a();
          }
        }
      };

  // True when the text width has to be measured again.
  private boolean textWidthDirty = true;

  /**
   * Held weakly so this helper never keeps the delegate alive. It starts empty, so every get()
   * must be null-checked.
   */
  private WeakReference<b_2> delegateReference = new WeakReference<>(null);

  public interface b_2 {
    int[] getState();

    boolean onStateChange(int[] state);

    void a();
  }

  public h_2(b_2 delegate) {
    g(delegate);
  }

  private float calculateTextWidth(CharSequence charSequence) {
    if (charSequence == null) {
      return 0;
    }
    return textPaint.measureText(charSequence, 0, charSequence.length());
  }

  public r0.d_2 d() {
    return textAppearance;
  }

  public TextPaint e() {
    return textPaint;
  }

  /**
   * The argument is ignored while textWidthDirty is false, so callers must call i(true)
   * whenever the text changes.
   */
  public float f(String text) {
    if (!textWidthDirty) {
      return textWidth;
    }
    textWidth = calculateTextWidth(text);
    textWidthDirty = false;
    return textWidth;
  }

  public void g(b_2 delegate) {
    delegateReference = new WeakReference<>(delegate);
  }

  public void h(r0.d_2 textAppearance, Context context) {
    if (this.textAppearance != textAppearance) {
      this.textAppearance = textAppearance;

      // The order matters: o runs first, then drawableState is copied from the delegate, then n
      // applies the state-dependent parts.
      if (textAppearance != null) {
        textAppearance.o(context, textPaint, fontCallback);
        b_2 delegate = delegateReference.get();
        if (delegate != null) {
          textPaint.drawableState = delegate.getState();
        }
        textAppearance.n(context, textPaint, fontCallback);
        textWidthDirty = true;
      }

      // The delegate is notified even when the appearance is cleared to null.
      b_2 delegate = delegateReference.get();
      if (delegate != null) {
        delegate.a();
        delegate.onStateChange(delegate.getState());
      }
    }
  }

  public void i(boolean textWidthDirty) {
    this.textWidthDirty = textWidthDirty;
  }

  public void j(Context context) {
    // Assumes h() has already set a non-null appearance.
    textAppearance.n(context, textPaint, fontCallback);
  }
}
