/*
 * Adapts the EventSink interface onto one m0_2 delegate. Each post method builds a b0_2, Z or Y_2
 * object bound to the delegate and hands it to delegate.b, while the query methods return
 * delegate.c, d, f or g results directly. Each request method also creates its own G_2, passes it
 * in an e0_2, and turns the result of g.i into a String through G_2.a0.
 */
package app.analytics;

import measurement.EventSink;

import android.os.Bundle;

import com.google.android.gms.internal.measurement.G_2;
import com.google.android.gms.internal.measurement.Y_2;
import com.google.android.gms.internal.measurement.Z;
import com.google.android.gms.internal.measurement.b0_2;
import com.google.android.gms.internal.measurement.e0_2;
import com.google.android.gms.internal.measurement.m0_2;

import java.util.List;
import java.util.Map;

public final class AnalyticsBridge implements EventSink {

    public final m0_2 delegate;

    public AnalyticsBridge(m0_2 delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void postStringOfKindOne(String origin) {
        // The two string posts differ only in the trailing int given to b0_2: 1 here and 0 in
        // postStringOfKindZero.
        delegate.b(new b0_2(delegate, origin, 1));
    }

    @Override
    public final void postStringOfKindZero(String origin) {
        delegate.b(new b0_2(delegate, origin, 0));
    }

    @Override
    public final void postEventOfKindZero(String origin, Bundle bundle, String name) {
        // Z receives name before bundle, the reverse of this method's parameter order; the event
        // posts differ only in the trailing int, 0 here and 1 in postEventOfKindOne.
        delegate.b(new Z(delegate, origin, name, bundle, 0));
    }

    @Override
    public final int queryInt(String key) {
        return delegate.c(key);
    }

    @Override
    public final void postBundle(Bundle params) {
        delegate.b(new Y_2(delegate, params, 0));
    }

    @Override
    public final void postEventOfKindOne(String origin, Bundle bundle, String name) {
        delegate.b(new Z(delegate, origin, name, bundle, 1));
    }

    @Override
    public final long queryLong() {
        return delegate.d();
    }

    @Override
    public final List queryList(String s, String s1) {
        return delegate.f(s, s1);
    }

    @Override
    public final Map queryMap(String s, String s1, boolean b) {
        return delegate.g(s, s1, b);
    }

    @Override
    public final String requestStringOfKindOne() {
        // A new G_2 is made for each call. The kind is the int given to e0_2, and this variant
        // alone passes 50L to g.i, where the other three pass 500L.
        G_2 g = new G_2();
        delegate.b(new e0_2(delegate, g, 1));
        return (String) G_2.a0(String.class, g.i(50L));
    }

    @Override
    public final String requestStringOfKindThree() {
        G_2 g = new G_2();
        delegate.b(new e0_2(delegate, g, 3));
        return (String) G_2.a0(String.class, g.i(500L));
    }

    @Override
    public final String requestStringOfKindZero() {
        G_2 g = new G_2();
        delegate.b(new e0_2(delegate, g, 0));
        return (String) G_2.a0(String.class, g.i(500L));
    }

    @Override
    public final String requestStringOfKindFour() {
        G_2 g = new G_2();
        delegate.b(new e0_2(delegate, g, 4));
        return (String) G_2.a0(String.class, g.i(500L));
    }
}
