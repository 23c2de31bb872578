/*
 * Gives each test Robolectric's class loader, set up to leave two things alone.
 */
package runner;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs the framework parts in Robolectric with the stand-in android.net.NetworkUtils from the
 * class path, and android.chpatch uninstrumented so that its native library loads for real.
 */
public class FrameworkTestRunner extends RobolectricTestRunner {
    public FrameworkTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // doNotAcquireClass leaves NetworkUtils to the parent class loader, which finds the class
        // path copy. doNotInstrumentPackage keeps the android.chpatch bytecode unchanged, so its
        // native methods are not replaced.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("android.net.NetworkUtils")
                .doNotInstrumentPackage("android.chpatch")
                .build();
    }
}
