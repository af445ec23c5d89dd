package devmgr.api.symbol;

import java.io.Serializable;

/**
 * Stand-in for the device manager API model library's CertificateRevokedDesc (not served by any
 * registry): sent on topic certificateRevoked.
 */
public class CertificateRevokedDesc implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean revoked;
    private RevokedCertificateDetails revokedCertificateDetails;

    public void setIsRevoked(boolean revoked) {
        this.revoked = revoked;
    }

    public void setRevokedCertificateDetails(RevokedCertificateDetails revokedCertificateDetails) {
        this.revokedCertificateDetails = revokedCertificateDetails;
    }
}
