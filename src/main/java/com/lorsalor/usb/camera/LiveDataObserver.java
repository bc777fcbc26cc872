package com.lorsalor.usb.camera;

/**
 * Each value given to a is passed on to target.i.
 */
public final class LiveDataObserver implements androidx.lifecycle.D_2
{
    public final O3.l_2 target;

    public LiveDataObserver(O3.l_2 target) {
        this.target = target;
    }
    @Override
    public final void a(Object value) {
        target.i(value);
    }

    /**
     * Equality is decided by P3.h_2.a on the two targets. hashCode uses only target.
     */
    @Override
    public final boolean equals(final Object obj)
    {
        if(obj instanceof androidx.lifecycle.D_2)
        {
            if(obj instanceof LiveDataObserver)
            {
                return P3.h_2.a(
                        this.target,
                        ((LiveDataObserver) obj).target);
            }
        }
        return false;
    }

    @Override
    public final int hashCode()
    {
        return this.target.hashCode();
    }

}
