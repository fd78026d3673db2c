/*
 * Bundles three component objects, given to the package-private constructor or created by the
 * default one, into a fixed read-only collection that b() returns, and reports fixed identifier
 * and version strings from k() and m().
 */
package app.crashreport;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import w1.b_2;

import app.beta.a_2;

import y1.k_2;

import z2.i_2;
import z2.j_2;

public class CrashlyticsKit extends i_2<Void> implements j_2 {
    public final b_2 core;
    public final a_2 answers;
    public final Collection<? extends i_2> kits;
    public final k_2 beta;

    public CrashlyticsKit() {
        this(new b_2(),new a_2(),new k_2());
    }
    CrashlyticsKit(b_2 core,a_2 answers,k_2 beta)
    {
        this.core = core;
        this.answers = answers;
        this.beta = beta;
        // The unmodifiable wrapper stops callers of b() from adding or removing entries; the order
        // is core, answers, beta.
        this.kits = Collections.unmodifiableCollection(Arrays.asList(new i_2[]{core, answers, beta}));
    }

    @Override
    public Collection<? extends i_2> b() {
        return this.kits;
    }

    @Override
    public String k() {
        return "com.crashlytics.sdk.android:crashlytics";
    }

    @Override
    public String m() {
        return "2.9.5.27";
    }

    @Override
    protected Void f() {
        return null;
    }
}
