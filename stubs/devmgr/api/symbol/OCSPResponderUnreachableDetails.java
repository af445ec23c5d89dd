package devmgr.api.symbol;

import java.io.Serializable;

/**
 * Stand-in for the device manager API model library's OCSPResponderUnreachableDetails (not served by any
 * registry): the server and the OCSP responder that could not be reached.
 */
public class OCSPResponderUnreachableDetails implements Serializable {
    private static final long serialVersionUID = 1L;
    private String serverAddress;
    private String ocspResponderServerNetworkAddress;

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public void setOcspResponderServerNetworkAddress(String ocspResponderServerNetworkAddress) {
        this.ocspResponderServerNetworkAddress = ocspResponderServerNetworkAddress;
    }
}
