package com.motorola.ptt;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with httpclient 4.5's own org.apache.http classes: the Android jar still carries old
 * org.apache.http.conn.ssl classes that would shadow them (as on a device without a repackaged
 * client), and EndUserLogger's upload needs the new ones.
 * It also stands in for the phone's clock where the XMPP keep-alive measures idle time (XmppRil,
 * VoiceClient): on a phone that time passes while the keep-alive alarm waits; here those classes
 * read it from the host's clock, which moves with idleFor as the alarms do.
 */
public class HostTestRunner extends RobolectricTestRunner {
    public HostTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http")
                // Robolectric reuses a sandbox whose configuration has the same classes, whatever
                // its packages: naming one class keeps this sandbox apart.
                .doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory")
                // The keep-alive's idle time on the host's clock (System.currentTimeMillis).
                .addInstrumentedClass("com.elrefen.voice.core.VoiceClient")
                .addInstrumentedClass("com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil")
                .build();
    }
}
