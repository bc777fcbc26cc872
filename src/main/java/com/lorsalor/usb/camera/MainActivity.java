package com.lorsalor.usb.camera;

import android.os.Bundle;

import java.util.concurrent.atomic.AtomicBoolean;

public final class MainActivity extends AbsMainActivity {
    public static final int DEFAULT_VALUE = 0;
    public final AtomicBoolean adStarted = new AtomicBoolean(false);
    public P1.O_2 consentInformation;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        i4.c_2 requestParameters = new i4.c_2();
        P1.O_2 consentInformation = (P1.O_2) ((P1.I_2) P1.b_2.b(this).C).zza();
        this.consentInformation = consentInformation;
        ConsentRequestListener requestListener = new ConsentRequestListener(this);
        ComponentFactory factory = new ComponentFactory(0);
        // d is set under c's lock before the request is queued on the executor.
        synchronized (consentInformation.c) {
            consentInformation.d = true;
        }
        P1.b_2 requester = consentInformation.b;
        ((P1.u_2) requester.y).execute(new P1.T_2(requester, this, requestParameters, requestListener, factory, 0));
        P1.O_2 info = this.consentInformation;
        // If a() is already true the task starts without waiting for the update; adStarted limits
        // it to one start across both paths.
        if (info.a() && !this.adStarted.getAndSet(true)) {
            new Thread(new MainActivityTask(this, 1)).start();
        }
    }
}
