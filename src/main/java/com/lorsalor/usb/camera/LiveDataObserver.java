package com.lorsalor.usb.camera;

import java.util.Objects;

import kotlin.jvm.functions.Function1;

/**
 * Each value given to onChanged is passed on to target.invoke.
 */
public final class LiveDataObserver implements androidx.lifecycle.Observer
{
    public final Function1 target;

    public LiveDataObserver(Function1 target) {
        this.target = target;
    }
    @Override
    public final void onChanged(Object value) {
        target.invoke(value);
    }

    /**
     * Equality is decided by Objects.equals on the two targets. hashCode uses only target.
     */
    @Override
    public final boolean equals(final Object obj)
    {
        if(obj instanceof androidx.lifecycle.Observer)
        {
            if(obj instanceof LiveDataObserver)
            {
                return Objects.equals(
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
