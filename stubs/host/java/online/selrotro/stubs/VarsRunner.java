// The host's part: runs the app under Robolectric as the TV edition (the default resource apk) or,
// through Phone, as the phone edition. The stand-in server stays outside the sandbox, so every test
// class shares the one instance on the proxy port.
package online.selrotro.stubs;

import java.io.InputStream;
import java.util.Properties;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.internal.DefaultManifestFactory;
import org.robolectric.internal.ManifestFactory;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class VarsRunner extends RobolectricTestRunner {
    public VarsRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("online.selrotro.stubs.server").build();
    }

    /** The phone edition: the same resources renamed to online.selrotro.app.premium. */
    public static class Phone extends VarsRunner {
        public Phone(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override protected ManifestFactory getManifestFactory(Config config) {
            Properties properties = new Properties();
            try (InputStream in = getClass().getClassLoader()
                    .getResourceAsStream("com/android/tools/test_config.properties")) {
                properties.load(in);
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
            properties.setProperty("android_resource_apk", System.getProperty("phone.apk"));
            return new DefaultManifestFactory(properties);
        }
    }
}
