/*
 * Clears lifecycle's cached view-model factory before each test, so the next StreamViewModel is
 * built against the current test's Application.
 */
package com.lorsalor.usb.camera;

import androidx.lifecycle.ViewModelProvider;
import java.lang.reflect.Field;
import org.junit.rules.ExternalResource;

/**
 * Host fix for tests: lifecycle's AndroidViewModelFactory keeps the first Application it sees in a
 * static, and Robolectric makes a new Application for every test in the same class loader. Without
 * this rule, a StreamViewModel of a later test would belong to an earlier test's Application (its
 * preferences, receivers and resources). Use as {@code @Rule public FreshViewModels vm = new FreshViewModels();}.
 */
public class FreshViewModels extends ExternalResource {
    @Override
    protected void before() throws Exception {
        Field instance = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // The field is static, so the target is null; once it is cleared, the factory's next
        // lookup makes a fresh instance. A missing field fails the test with NoSuchFieldException.
        instance.set(null, null);
    }
}
