/*
 * Adjusts Robolectric per test method. createClassLoaderConfig decides which classes the sandbox
 * loads itself and which it takes from the host. getBuildSystemApiProperties swaps in a branded
 * resource apk when the class asks for one. beforeTest seeds the sandbox's SystemClock, then
 * points the JVM-wide TLS trust properties at NdmServices' store, before handing over to
 * Robolectric. afterTest resets the sandbox's HostServices and always finishes with Robolectric's
 * own cleanup.
 */
package com.motorola.ptt;

import android.os.SystemClock;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Method;
import java.util.Properties;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.util.ReflectionHelpers;

import operator.NdmServices;

/**
 * Robolectric with httpclient 4.5's own org.apache.http classes: the Android jar still carries old
 * org.apache.http.conn.ssl classes that would shadow them (as on a device without a repackaged
 * client), and EndUserLogger's upload needs the new ones. A test class marked {@link Brand} runs
 * under that branded build of the app: the resources the build made with its package (pom).
 * It also stands in for the phone's clock where the XMPP keep-alive measures idle time (XmppRil,
 * VoiceClient): on a phone that time passes while the keep-alive alarm waits; here those classes
 * read it from the host's clock, which moves with idleFor as the alarms do, and which starts at
 * this machine's date, as a phone's wall clock reads the date.
 * Each test runs in a sandbox of its own, as each start of the app on a phone is a new process:
 * the app's process-wide singletons and threads of one test do not reach the next, and its services
 * are destroyed when the test ends (HostServices), so what they hold (PTXManager's port) is free.
 * The phone trusts the operator's certificate from the start: the trust store of the stand-in
 * (NdmServices, made in each test's sandbox) is the host's default trust before the test runs;
 * Robolectric's TLS (Conscrypt, shared by all sandboxes) would keep the first default it made.
 */
public class HostTestRunner extends RobolectricTestRunner {
    public HostTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /** The package of the branded build a test class runs under (the pom makes target/brands/). */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Brand {
        /**
         * The brand's package name; it becomes one directory level of the resource apk path.
         */
        String value();
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        Properties properties = super.getBuildSystemApiProperties();
        Brand brand = getTestClass().getAnnotation(Brand.class);
        if (brand == null) {
            return properties;
        }
        // A copy, so the properties super returned are left untouched. For brand "p" and an apk at
        // out/res.ap_, the path becomes out/brands/p/res.ap_.
        Properties branded = new Properties();
        branded.putAll(properties);
        File apk = new File(properties.getProperty("android_resource_apk"));
        branded.setProperty("android_resource_apk", new File(apk.getParentFile(),
                "brands/" + brand.value() + "/" + apk.getName()).getPath());
        return branded;
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod)
            throws Throwable {
        // Uses the sandbox's own copy of SystemClock, the one app code sees, seeded with the
        // host's current time.
        ReflectionHelpers.callStaticMethod(sandbox.bootstrappedClass(SystemClock.class),
                "setCurrentTimeMillis",
                ReflectionHelpers.ClassParameter.from(long.class, System.currentTimeMillis()));
        // NdmServices is reached in the sandbox, where its store is made. The system properties it
        // sets are process-wide, so each test overwrites the last.
        File trust = ReflectionHelpers.callStaticMethod(
                sandbox.bootstrappedClass(NdmServices.class), "trustStore");
        System.setProperty("javax.net.ssl.trustStore", trust.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", NdmServices.TRUST_STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // Class.forName loads Conscrypt through the runner's loader. Clearing its cached default
        // trust manager makes the next default read the properties just set.
        ReflectionHelpers.setStaticField(Class.forName("org.conscrypt.SSLParametersImpl"),
                "defaultX509TrustManager", null);
        // Called last, so the test starts with the clock and trust already in place.
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        try {
            // HostServices is reached by name through the test method's class loader, because only
            // the sandbox's copy holds the test's services. The finally block runs super's cleanup
            // even if reset throws.
            ReflectionHelpers.callStaticMethod(bootstrappedMethod.getDeclaringClass().getClassLoader(),
                    "com.motorola.ptt.host.HostServices", "reset");
        } finally {
            super.afterTest(method, bootstrappedMethod);
        }
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Starts from Robolectric's configuration and adds to it. The per-method entry is a name
        // such as EndUserLoggingTest$logsSentAfterARefusal; no class has to exist under it for it
        // to set the configuration apart.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http")
                // Robolectric reuses a sandbox whose configuration has the same classes, whatever
                // its packages: naming one class keeps this sandbox apart.
                .doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory")
                // The keep-alive's idle time on the host's clock (System.currentTimeMillis).
                .addInstrumentedClass("com.elrefen.voice.core.VoiceClient")
                .addInstrumentedClass("com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil")
                // A class name of this test's own keeps its sandbox apart from every other test's.
                .doNotAcquireClass(method.getDeclaringClass().getName() + "$" + method.getName())
                .build();
    }
}
