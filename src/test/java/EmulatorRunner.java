/*
 * Builds a headless MicroEmulator context and a MIDletClassLoader over the compiled main and test
 * classes, once per JVM and under a lock. It then hands JUnit the test class as that loader
 * defines it. Every test class using this runner shares the one loader, so game statics such as
 * Unit.grid and LoadProgress stay the same classes across test classes in one JVM.
 */
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.Injected;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs a test class on MicroEmulator's headless device (as org.microemu.app.Headless starts it, with
 * the record stores in memory), the test class and the game loaded through a MIDletClassLoader so that
 * the game reads its resources as it does in the emulator.
 */
public class EmulatorRunner extends BlockJUnit4ClassRunner {
    private static MIDletClassLoader loader;

    public EmulatorRunner(Class<?> testClass) throws Exception {
        // The class must be reloaded before the parent constructor inspects it, so that JUnit
        // scans the copy defined by the MIDlet loader.
        super(reload(testClass));
    }

    private static synchronized Class<?> reload(Class<?> testClass) throws Exception {
        if (loader == null) {
            EmulatorContext context = new EmulatorContext() {
                private final DisplayComponent displayComponent = new NoUiDisplayComponent();
                private final InputMethod inputMethod = new J2SEInputMethod();
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final FontManager fontManager = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() {
                    return displayComponent;
                }

                public InputMethod getDeviceInputMethod() {
                    return inputMethod;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return deviceDisplay;
                }

                public FontManager getDeviceFontManager() {
                    return fontManager;
                }

                public InputStream getResourceAsStream(String name) {
                    // ClassLoader resource names take no leading slash, unlike
                    // Class.getResourceAsStream, so one is stripped: /a.png becomes a.png.
                    return loader.getResourceAsStream(name.startsWith("/") ? name.substring(1) : name);
                }

                public boolean platformRequest(String url) {
                    // Every request to open a URL or platform service is refused.
                    return false;
                }
            };
            // Record stores kept in memory start empty in each JVM and write nothing to disk.
            List<String> params = new ArrayList<>();
            params.add("--rms");
            params.add("memory");
            new Common(context).initParams(params,
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
            loader = new MIDletClassLoader(EmulatorRunner.class.getClassLoader()) {
                // JUnit, Hamcrest and MicroEmulator come from the parent, so the reloaded test
                // uses the same annotation, Assert and emulator classes as the runner; a second
                // copy of org.junit would make its @Test annotations invisible to JUnit.
                public boolean classLoadByParent(String name) {
                    return name.startsWith("org.junit.") || name.startsWith("org.hamcrest.")
                            || name.startsWith("org.microemu.") || super.classLoadByParent(name);
                }
            };
            // Both paths are relative to the working directory.
            loader.addURL(new File("target/classes").toURI().toURL());
            loader.addURL(new File("target/test-classes").toURI().toURL());
            loader.disableClassPreporcessing(Injected.class);
            // Resources the emulator loads go through the same loader.
            MIDletResourceLoader.classLoader = loader;
        }
        return loader.loadClass(testClass.getName());
    }
}
