/*
 * Hysteria settings on top of the shared server fields. protocolVersion defaults to 2, which
 * displayType shows as Hysteria2.
 */
package io.nekohasekai.sagernet.fmt.hysteria;

import io.nekohasekai.sagernet.fmt.AbstractBean;

public class HysteriaBean extends AbstractBean {

    public Integer protocolVersion;
    public String authPayload;
    public String serverPorts;
    public String sni;
    public String caText;
    public boolean allowInsecure;

    @Override
    public void initializeDefaultValues() {
        super.initializeDefaultValues();
        if (protocolVersion == null) protocolVersion = 2;
        if (authPayload == null) authPayload = "";
        // This runs after super, so serverPort is already set. A bean with no ports gets that
        // single port, for example "443".
        if (serverPorts == null) serverPorts = String.valueOf(serverPort);
        if (sni == null) sni = "";
        if (caText == null) caText = "";
    }

}
