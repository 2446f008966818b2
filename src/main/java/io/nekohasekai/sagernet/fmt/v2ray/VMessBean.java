/*
 * Settings for both VMess and VLESS in one bean, told apart by alterId -1. ProxyEntity stores both
 * under type 4 and names them with isVLESS.
 */
package io.nekohasekai.sagernet.fmt.v2ray;

import io.nekohasekai.sagernet.fmt.AbstractBean;

public class VMessBean extends AbstractBean {

    // -1 marks VLESS
    public Integer alterId;
    public String uuid;
    // For VLESS this holds the flow.
    public String encryption;
    public String type;
    public String security;
    public String sni;
    public String utlsFingerprint;
    public String realityPubKey;
    public String realityShortId;
    public boolean allowInsecure;

    public boolean isVLESS() {
        // A null alterId counts as VMess.
        return alterId != null && alterId == -1;
    }

    @Override
    public void initializeDefaultValues() {
        super.initializeDefaultValues();
        if (alterId == null) alterId = 0;
        if (uuid == null) uuid = "";
        // This reads alterId after it has been defaulted. A bean with neither field set gets
        // "auto", while a VLESS bean (alterId -1) gets an empty flow.
        if (encryption == null) encryption = isVLESS() ? "" : "auto";
        if (type == null) type = "tcp";
        if (security == null) security = "none";
        if (sni == null) sni = "";
        if (utlsFingerprint == null) utlsFingerprint = "";
        if (realityPubKey == null) realityPubKey = "";
        if (realityShortId == null) realityShortId = "";
    }

}
