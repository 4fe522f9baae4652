// Host shim, not app code: android-all holds the framework's few org.apache.http classes (an old
// SSLSocketFactory among them), and Robolectric's sandbox prefers them to httpclient 4.5's, so an https
// request fails on a mix of the two. This runner takes org.apache.http whole from the class path, where
// pom.xml puts httpclient first, so the app's client is one library, as the library on a device is.
package host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class HostRunner extends RobolectricTestRunner {

	public HostRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.").build();
	}
}
