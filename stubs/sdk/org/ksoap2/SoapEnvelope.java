/*
 * Replacement for the ksoap2 SOAP client library (org.ksoap2, not served here): the envelope of a call.
 * Only the members the app uses, and only SOAP 1.2 (the app's version); HttpTransportSE writes bodyOut and fills
 * bodyIn.
 */
package org.ksoap2;

public class SoapEnvelope {

    public static final int VER12 = 120;

    /** 请求体(SoapObject) */
    public Object bodyOut;
    /** 应答体: SoapObject, 或出错时的 SoapFault */
    public Object bodyIn;

    /** version: VER12, the only one spoken here */
    public SoapEnvelope(int version) {
    }
}
