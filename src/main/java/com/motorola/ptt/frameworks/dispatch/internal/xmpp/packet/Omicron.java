/*
 * Holds shared constants for the Omicron protocol: the service domain, the component addresses
 * derived from it, and the XML namespaces. It also holds one mutable padding target,
 * sBloatedOmicronMsgLength, which the floor and page-result builders read and act on only when it
 * is above zero.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

public class Omicron {

    public static final String DOMAIN = "omicron-service.example";

    public static final String XMPP_COMPONENT = "o1." + DOMAIN;

    public static final String CONTENT_SERVER_COMPONENT = "content." + DOMAIN;

    public static final String NAMESPACE = "omic1";

    public static final String CONTENT_NAMESPACE = "ocontent1";

    public static final String CONTACT_DISCOVERY_NAMESPACE = "contactprovider";
    public static final String CONTACT_NAMESPACE = "ocontact1";

    public static int sBloatedOmicronMsgLength = 0;

    public static final int BLOATED_OMICRON_MSG_LENGTH_MAX = 5000;
    public static final int BLOATED_OMICRON_MSG_LENGTH_DEFAULT = 0;
}
