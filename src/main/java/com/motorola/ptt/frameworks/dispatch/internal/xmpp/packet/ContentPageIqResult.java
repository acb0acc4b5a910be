/*
 * Reply to a content page that echoes orig, ctype and cid under the same content-page element in
 * ocontent1. Unlike the call-page results, nothing here copies the packet ID, addresses or fields
 * from the request, so each is set by whoever builds it. Unset fields are written as the text
 * null.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

public class ContentPageIqResult extends IQ {
    public static final String ELEMENT_NAME = "content-page";

    public String orig;
    public String ctype;
    public String cid;

    public String getOrig() {
        return orig;
    }

    public String getCid() {
        return cid;
    }

    public String getCtype() {
        return ctype;
    }

    public void setOrig(String orig) {
        this.orig = orig;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public void setCtype(String ctype) {
        this.ctype = ctype;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder str = new StringBuilder();
        str.append("<").append(ELEMENT_NAME);
        str.append(" xmlns='").append("ocontent1").append("'");
        str.append(" ctype='").append(ctype).append("'");
        str.append(" cid='").append(cid).append("'");
        str.append(" orig='").append(orig).append("'");
        str.append(" />");
        return str.toString();
    }
}
