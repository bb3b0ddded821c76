/*
 * Replacement for the ksoap2 SOAP client library (org.ksoap2, not served here): the envelope that writes
 * bodyOut as XML and reads the reply body into SoapObjects.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope extends SoapEnvelope {

    /** .NET 服务: 参数写在方法的命名空间里, 不带类型(这里总是如此, 应用也总设为 true) */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /** 应答的第一个属性; 没有属性时为 null; 服务返回错误时抛出 SoapFault */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        SoapObject result = (SoapObject) bodyIn;
        // With several properties, this gives only the first one, whereas ksoap2 returns them all
        // as a list.
        return result == null || result.getPropertyCount() == 0 ? null : result.getProperty(0);
    }

    /** 请求的 XML */
    public String write() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<v:Envelope xmlns:v=\"http://www.w3.org/2003/05/soap-envelope\">")
                .append("<v:Header /><v:Body>");
        writeObject(xml, (SoapObject) bodyOut);
        return xml.append("</v:Body></v:Envelope>").toString();
    }

    private static void writeObject(StringBuilder xml, SoapObject object) {
        xml.append("<").append(object.getName()).append(" xmlns=\"").append(escape(object.getNamespace())).append("\">");
        for (int i = 0; i < object.getPropertyCount(); i++) {
            String name = object.getPropertyName(i);
            // Each property value is written as its String.valueOf text, so a nested SoapObject
            // ends up as its toString text rather than as the nested element that ksoap2 writes.
            xml.append("<").append(name).append(">").append(escape(String.valueOf(object.getProperty(i))))
                    .append("</").append(name).append(">");
        }
        xml.append("</").append(object.getName()).append(">");
    }

    /** 读应答的 Body 元素 */
    public void parseBody(Element body) {
        Element first = firstChild(body);
        if (first == null) {
            bodyIn = null;
        } else if ("Fault".equals(first.getLocalName())) {
            bodyIn = new SoapFault(text(first, "Code"), text(first, "Reason"));
        } else {
            bodyIn = read(first);
        }
    }

    private static SoapObject read(Element element) {
        SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                Element child = (Element) node;
                object.addProperty(child.getLocalName(), firstChild(child) == null ? child.getTextContent() : read(child));
            }
        }
        return object;
    }

    private static Element firstChild(Element element) {
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                return (Element) node;
            }
        }
        return null;
    }

    private static String text(Element fault, String name) {
        for (Node node = fault.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (name.equals(node.getLocalName())) {
                return node.getTextContent().trim();
            }
        }
        return "";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
