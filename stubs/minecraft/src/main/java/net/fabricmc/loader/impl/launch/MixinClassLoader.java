// Stand-in for Fabric Loader's class loading: defines the game's, the stand-ins' and the mod's classes
// itself and passes each through the real Mixin transformer, so brivarex.mixins.json applies.
// Used as the JVM's system class loader (-Djava.system.class.loader=...MixinClassLoader).
package net.fabricmc.loader.impl.launch;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public class MixinClassLoader extends ClassLoader {
    static {
        registerAsParallelCapable();
    }

    /** Classes the parent loader keeps: the JDK, libraries, test runners and this loader's own parts. */
    private static final String[] PARENT_FIRST = {"java.", "javax.", "jdk.", "sun.", "com.sun.", "org.xml.", "org.w3c.",
            "org.spongepowered.", "org.objectweb.asm.", "com.google.", "org.slf4j.", "org.junit.", "org.opentest4j.",
            "org.apiguardian.", "org.apache.maven.surefire.", "net.fabricmc.loader.impl.launch.MixinClassLoader",
            "net.fabricmc.loader.impl.launch.StubMixinService", "net.fabricmc.loader.impl.launch.GlobalProperties"};

    private static IMixinTransformer transformer;
    private static boolean initializing;

    public MixinClassLoader(ClassLoader parent) {
        super("brivarex-mixin", parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String prefix : PARENT_FIRST) {
            if (name.startsWith(prefix)) return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                byte[] bytes = readClass(name);
                if (bytes == null) return super.loadClass(name, resolve);
                IMixinTransformer t = transformer();
                if (t != null) bytes = t.transformClassBytes(name, name, bytes);
                c = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    /** The class file's bytes as the class path holds them, or null. */
    byte[] readClass(String name) {
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    /** Starts Mixin on the first class this loader defines, with the mod's configuration, client side. */
    private static synchronized IMixinTransformer transformer() {
        if (transformer != null || initializing) return transformer;
        initializing = true;
        try {
            MixinBootstrap.init();
            // Only this one config is added, always client side; Fabric Loader adds every mod's
            // "mixins" from its fabric.mod.json and takes the side from the environment.
            Mixins.addConfiguration("brivarex.mixins.json");
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
            transformer = StubMixinService.factory.createTransformer();
            return transformer;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Mixin could not start", e);
        }
    }
}
