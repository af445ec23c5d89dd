package devmgr.api.symbol;

import java.io.Serializable;

/**
 * Stand-in for the device manager API model library's RevokedCertificateDetails (not served by any
 * registry): the server and the distinguished name of a revoked certificate.
 */
public class RevokedCertificateDetails implements Serializable {
    private static final long serialVersionUID = 1L;
    private String serverAddress;
    private String certificateDistinguishedName;

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public void setCertificateDistinguishedName(String certificateDistinguishedName) {
        this.certificateDistinguishedName = certificateDistinguishedName;
    }
}
