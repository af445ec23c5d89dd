package devmgr.api.symbol;

import java.io.Serializable;

/**
 * Stand-in for the device manager API model library's OCSPResponderUnreachableDesc (not served by any
 * registry): sent on topic ocspUnreachable.
 */
public class OCSPResponderUnreachableDesc implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean ocspResponderServerUnreachable;
    private OCSPResponderUnreachableDetails ocspResponderUnreachableDetails;

    public void setOcspResponderServerUnreachable(boolean ocspResponderServerUnreachable) {
        this.ocspResponderServerUnreachable = ocspResponderServerUnreachable;
    }

    public void setOcspResponderUnreachableDetails(OCSPResponderUnreachableDetails ocspResponderUnreachableDetails) {
        this.ocspResponderUnreachableDetails = ocspResponderUnreachableDetails;
    }
}
