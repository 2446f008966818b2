/*
 * Trojan settings on top of the shared server fields. Defaults fill only null fields, setting
 * security to "tls" and the others to empty.
 */
package io.nekohasekai.sagernet.fmt.trojan;

import io.nekohasekai.sagernet.fmt.AbstractBean;

public class TrojanBean extends AbstractBean {

    public String password;
    public String security;
    public String sni;
    public boolean allowInsecure;

    @Override
    public void initializeDefaultValues() {
        super.initializeDefaultValues();
        if (password == null) password = "";
        if (security == null) security = "tls";
        if (sni == null) sni = "";
    }

}
