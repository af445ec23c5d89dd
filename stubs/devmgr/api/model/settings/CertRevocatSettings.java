package devmgr.api.model.settings;

/**
 * Stand-in for the device manager API model library's CertRevocatSettings (not served by any
 * registry): the certificate revocation settings of the SSL connector.
 */
public class CertRevocatSettings {
    private boolean revocationChecking;
    private boolean strictCertVerificationEnabled;
    private String ocspResponderAddress = "";

    public boolean getRevocationChecking() {
        return revocationChecking;
    }

    public boolean getStrictCertVerificationEnabled() {
        return strictCertVerificationEnabled;
    }

    public String getOcspResponderAddress() {
        return ocspResponderAddress;
    }
}
