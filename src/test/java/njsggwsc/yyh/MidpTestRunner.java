package njsggwsc.yyh;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric never loads javax.* classes in its sandbox, so the J2ME runtime under
 * javax.microedition and javax.wireless would see the plain android.jar and a second copy of
 * every app class. This runner has the sandbox load them like app classes. Use it for every test
 * that runs the game or the runtime: {@code @RunWith(MidpTestRunner.class)}.
 */
public class MidpTestRunner extends RobolectricTestRunner {
    private static final String RUNTIME = "javax.microedition.";
    private static final String MESSAGING = "javax.wireless.";

    public MidpTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        InstrumentationConfiguration config = super.createClassLoaderConfig(method);
        try {
            return new Config(config);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object field(InstrumentationConfiguration config, String name)
            throws ReflectiveOperationException {
        Field field = InstrumentationConfiguration.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(config);
    }

    /** The same configuration, except that it acquires the runtime's javax classes. */
    @SuppressWarnings("unchecked")
    private static final class Config extends InstrumentationConfiguration {
        Config(InstrumentationConfiguration c) throws ReflectiveOperationException {
            super((Map<String, String>) field(c, "classNameTranslations"),
                    (Collection) field(c, "interceptedMethods"),
                    (Collection<String>) field(c, "instrumentedPackages"),
                    (Collection<String>) field(c, "instrumentedClasses"),
                    (Collection<String>) field(c, "classesToNotAcquire"),
                    (Collection<String>) field(c, "packagesToNotAcquire"),
                    (Collection<String>) field(c, "classesToNotInstrument"),
                    (Collection<String>) field(c, "packagesToNotInstrument"),
                    (String) field(c, "classesToNotInstrumentRegex"));
        }

        @Override
        public boolean shouldAcquire(String name) {
            return name.startsWith(RUNTIME) && !name.startsWith(RUNTIME + "khronos.")
                    || name.startsWith(MESSAGING) || super.shouldAcquire(name);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Config && super.equals(other);
        }

        @Override
        public int hashCode() {
            return ~super.hashCode();
        }
    }
}
