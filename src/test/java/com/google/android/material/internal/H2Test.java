/*
 * Robolectric tests that drive h_2 with a recording subclass of r0.d_2 and a recording h_2.b_2
 * delegate. They assert on the calls each one receives, on the TextPaint that e() returns, and on
 * the widths f() gives before and after i(true).
 */
package com.google.android.material.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.text.TextPaint;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class H2Test {
    /** The caller's appearance: size in o, colour from drawableState in n. */
    static class Gorunum extends r0.d_2 {
        final List<String> cagri = new ArrayList<>();
        final float boy;

        Gorunum(float boy) { this.boy = boy; }

        @Override public void o(Context c, TextPaint p, r0.f_2 cb) {
            // Records "o+durum" when a drawable state is already on the paint, so a plain "o"
            // shows that o ran before any state was set.
            cagri.add("o" + (p.drawableState == null ? "" : "+durum"));
            p.setTextSize(boy);
        }

        @Override public void n(Context c, TextPaint p, r0.f_2 cb) {
            cagri.add("n");
            // Red only for a non-empty state array, so a red result proves n saw the delegate's
            // state.
            p.setColor(p.drawableState != null && p.drawableState.length > 0 ? Color.RED : Color.BLUE);
        }
    }

    static class Temsilci implements h_2.b_2 {
        /**
         * state_pressed keeps the array non-empty, which is what Gorunum.n turns into red.
         */
        final int[] durum = {android.R.attr.state_pressed};
        int bildirim;
        int[] degisen;

        @Override public int[] getState() { return durum; }
        @Override public boolean onStateChange(int[] s) { degisen = s; return true; }
        @Override public void a() { bildirim++; }
    }

    @Test
    public void h_gorunumuUygular_temsilciyeBildirir() {
        Context ctx = RuntimeEnvironment.getApplication();
        Temsilci t = new Temsilci();
        h_2 h = new h_2(t);
        Gorunum g = new Gorunum(20f);
        h.h(g, ctx);
        // The order o then n, with no "+durum", means the state was put on the paint between the
        // two calls.
        assertEquals(List.of("o", "n"), g.cagri);
        assertEquals(20f, h.e().getTextSize(), 0f);
        assertEquals(Color.RED, h.e().getColor());
        assertSame(t.durum, h.e().drawableState);
        assertEquals(1, t.bildirim);
        assertSame(t.durum, t.degisen);
        assertSame(g, h.d());
        h.h(g, ctx);
        // The same appearance a second time adds no calls and sends no new notification.
        assertEquals(2, g.cagri.size());
        assertEquals(1, t.bildirim);
        h.h(null, ctx);
        assertEquals(2, t.bildirim);
    }

    @Test
    public void f_olcer_veI_trueOlanaKadarSaklar() {
        h_2 h = new h_2(new Temsilci());
        h.h(new Gorunum(20f), RuntimeEnvironment.getApplication());
        float kisa = h.f("ab");
        assertTrue(kisa > 0f);
        // Until i(true), the width measured for "ab" comes back for the longer text too.
        assertEquals(kisa, h.f("abcdefgh"), 0f);
        h.i(true);
        float uzun = h.f("abcdefgh");
        assertTrue(uzun > kisa);
        // A 40f appearance should measure wider than the 20f one did.
        h.h(new Gorunum(40f), RuntimeEnvironment.getApplication());
        assertTrue(h.f("abcdefghijkl") > uzun);
    }
}
