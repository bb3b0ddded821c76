/*
 * Replacement for the ksoap2 SOAP client library (org.ksoap2, not served here): a fault the service answered.
 */
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {

    public SoapFault(String code, String reason) {
        super(code + ": " + reason);
    }
}
