/*
 * Process-wide registry, created lazily in getInstance, where parser code is found by element name
 * and namespace. Registering and lookup both go through getKey, so a pair registered once is found
 * by any later lookup with the same two strings.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps element name and namespace pairs to the providers that parse them.
 */
public class ProviderManager {

    private static ProviderManager sInstance;

    /**
     * Concurrent maps, so providers can be added while other threads look them up.
     */
    private final Map<String, IQProvider> mIQProviders =
            new ConcurrentHashMap<String, IQProvider>();
    private final Map<String, PacketExtensionProvider> mExtensionProviders =
            new ConcurrentHashMap<String, PacketExtensionProvider>();

    private ProviderManager() {
    }

    public static synchronized ProviderManager getInstance() {
        if (sInstance == null) {
            sInstance = new ProviderManager();
        }
        return sInstance;
    }

    /**
     * Registers the provider of an iq child element; a later one for the same pair replaces it.
     */
    public void addIQProvider(String elementName, String namespace, IQProvider provider) {
        mIQProviders.put(getKey(elementName, namespace), provider);
    }

    /**
     * null when no provider is registered for the pair.
     */
    public IQProvider getIQProvider(String elementName, String namespace) {
        return mIQProviders.get(getKey(elementName, namespace));
    }

    public void addExtensionProvider(String elementName, String namespace,
            PacketExtensionProvider provider) {
        mExtensionProviders.put(getKey(elementName, namespace), provider);
    }

    public PacketExtensionProvider getExtensionProvider(String elementName, String namespace) {
        return mExtensionProviders.get(getKey(elementName, namespace));
    }

    private static String getKey(String elementName, String namespace) {
        // Example: ("query", "jabber:iq:roster") gives "<query/><jabber:iq:roster/>"; a null part
        // becomes the text "null".
        return "<" + elementName + "/><" + namespace + "/>";
    }
}
