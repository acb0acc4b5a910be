/*
 * One callback carries both outcomes: the implementation gets the result list and the exception in
 * the same call and must inspect both.
 */
package com.motorola.ptt.frameworks.dispatch.internal.contactdiscover;

import java.util.List;

/**
 * Receives the contacts of a contact discovery response, or the exception that ended it.
 */
public interface ContactDiscoveryListener {

    void onContactDiscoveryResponse(List<ContactDiscoveredInfo> contactDiscoveryResult,
            ContactDiscoveryException exception);
}
