/*
 * Replacement for the ksoap2 SOAP client library (org.ksoap2, not served here): posts the SOAP 1.2 envelope over
 * HTTP (application/soap+xml) and parses the reply into the envelope's bodyIn.
 */
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

public class HttpTransportSE {

    private final String url;
    /** 应用设为 true; 这里不保留请求和应答 */
    public boolean debug;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    /**
     * soapAction is ignored, and the Content-Type is always the SOAP 1.2 one whatever the
     * envelope's version, unlike ksoap2, which sends a SOAPAction header and text/xml for SOAP 1.1
     * envelopes.
     */
    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        SoapSerializationEnvelope soap = (SoapSerializationEnvelope) envelope;
        byte[] request = soap.write().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
        connection.setRequestProperty("Content-Type", "application/soap+xml;charset=utf-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(request);
        }
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        byte[] response = in == null ? new byte[0] : readAll(in);
        connection.disconnect();
        Element body = body(response);
        if (body == null) {
            throw new IOException("HTTP " + status + ": no SOAP envelope");
        }
        soap.parseBody(body);
    }

    private static Element body(byte[] response) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(response));
            for (Node node = document.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
                if ("Body".equals(node.getLocalName())) {
                    return (Element) node;
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
