/*
 * Part of the engine stand-in: has Robolectric run ShadowDnmpActivity's @Resetter after each
 * test, as the shadow provider that Robolectric's annotation processor would generate does.
 */
package dnmp.host;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class EngineShadowProvider implements ShadowProvider {
    @Override
    public void reset(ClassTracker tracker) {
        ShadowDnmpActivity.resetEngine();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
