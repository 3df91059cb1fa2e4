/*
 * Stand-in for the IBM SDK's JCE provider named "IBMJCE", which impl/ibm/IbmIdentity asks for by
 * name. It serves what the IBMJCEFIPS stand-in serves. An IBM SDK installs it; here the system
 * property com.tibco.jceProviderClass=com.ibm.crypto.provider.IBMJCE has SecurityVendor_ibm do it.
 */
package com.ibm.crypto.provider;

import com.ibm.crypto.fips.provider.IBMJCEFIPS;

public class IBMJCE extends IBMJCEFIPS {
    private static final long serialVersionUID = 1L;

    public IBMJCE() {
        super("IBMJCE");
    }
}
