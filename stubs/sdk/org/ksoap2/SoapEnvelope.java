/*
 * Replacement for the ksoap2 SOAP client library (org.ksoap2, not served here): the envelope of a call.
 * Only the members the app uses; HttpTransportSE writes bodyOut and fills bodyIn.
 */
package org.ksoap2;

public class SoapEnvelope {

    public static final int VER11 = 110;
    public static final int VER12 = 120;

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String ENV2003 = "http://www.w3.org/2003/05/soap-envelope";

    /** 请求体(SoapObject) */
    public Object bodyOut;
    /** 应答体: SoapObject, 或出错时的 SoapFault */
    public Object bodyIn;
    public final int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }

    public String envelopeNamespace() {
        return version == VER12 ? ENV2003 : ENV;
    }
}
