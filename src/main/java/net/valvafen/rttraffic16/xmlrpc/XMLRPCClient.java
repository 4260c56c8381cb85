/*
 * Makes XML-RPC calls over HTTP POST. callEx writes the method name and each parameter into a
 * methodCall document with serialize and sends it through a new HttpClient, which is closed once
 * the reply is parsed. A fault element in the reply becomes an XMLRPCFault; otherwise parse
 * decodes the first param's value. serialize and parse mirror each other over scalars, arrays and
 * structs, and child and children walk only element nodes, so whitespace between tags is skipped.
 * Every failure leaves callEx as an XMLRPCException or its subclass.
 */
package net.valvafen.rttraffic16.xmlrpc;

import android.util.Base64;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Posts XML-RPC method calls to one server URI and decodes the method responses.
 */
public class XMLRPCClient {
    /**
     * Used both for writing and for reading dates; it names no time zone, so the device's default
     * zone applies both ways.
     */
    private static final String DATE_FORMAT = "yyyyMMdd'T'HH:mm:ss";

    private URI uri;
    private boolean flag;

    public XMLRPCClient(URI uri, boolean flag) {
        this.uri = uri;
        this.flag = flag;
    }

    /**
     * params may be null, which sends an empty params element; each parameter may itself be an
     * array, list, map or XMLRPCSerializable.
     */
    public Object callEx(String method, Object[] params) throws XMLRPCException {
        try {
            StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodCall><methodName>");
            body.append(escape(method)).append("</methodName><params>");
            if (params != null) {
                for (Object param : params) {
                    body.append("<param>");
                    serialize(body, param);
                    body.append("</param>");
                }
            }
            body.append("</params></methodCall>");

            HttpPost post = new HttpPost(uri);
            // The entity encoding and the header charset both say UTF-8, matching the XML
            // declaration at the start of the body.
            post.setEntity(new StringEntity(body.toString(), "UTF-8"));
            post.setHeader("Content-Type", "text/xml; charset=UTF-8");
            Element root;
            // httpclient's TLS socket factory clashes with the platform's own org.apache.http.conn.ssl
            // classes, so https goes through the platform's default one, with its certificate and host
            // checks. A refused connection comes as HttpHostConnectException.
            CloseableHttpClient client = HttpClients.custom().setConnectionManager(new BasicHttpClientConnectionManager(
                    RegistryBuilder.<ConnectionSocketFactory>create()
                            .register("http", PlainConnectionSocketFactory.getSocketFactory())
                            .register("https", new ConnectionSocketFactory() {
                                public Socket createSocket(HttpContext context) throws IOException {
                                    return SSLSocketFactory.getSocketFactory().createSocket();
                                }

                                public Socket connectSocket(int timeout, Socket socket, HttpHost host, InetSocketAddress remote,
                                        InetSocketAddress local, HttpContext context) throws IOException {
                                    HttpParams params = new BasicHttpParams();
                                    HttpConnectionParams.setConnectionTimeout(params, timeout);
                                    return SSLSocketFactory.getSocketFactory().connectSocket(socket, host.getHostName(), remote.getPort(),
                                            local == null ? null : local.getAddress(), local == null ? 0 : local.getPort(), params);
                                }
                            }).build())).build();
            // The client is built for each call and closed in finally, so no connection outlives
            // the call; the body is parsed before closing because its stream belongs to the
            // connection.
            try {
                HttpResponse response = client.execute(post);
                int status = response.getStatusLine().getStatusCode();
                // Any status but 200, such as 500, fails before the body is read.
                if (status != HttpStatus.SC_OK) {
                    throw new XMLRPCException("HTTP status code: " + status);
                }
                root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(response.getEntity().getContent()).getDocumentElement();
            } finally {
                client.close();
            }
            // A fault reply carries a struct with faultString and faultCode in place of params.
            Element fault = child(root, "fault");
            if (fault != null) {
                Map<?, ?> faultStruct = (Map<?, ?>) parse(child(fault, "value"));
                // faultCode must decode as an int element; any other value ends as a
                // ClassCastException, wrapped below.
                throw new XMLRPCFault((String) faultStruct.get("faultString"), (Integer) faultStruct.get("faultCode"));
            }
            // Only the first param is decoded; a reply with no params fails with a
            // NullPointerException, which is wrapped below.
            return parse(child(child(child(root, "params"), "param"), "value"));
        } catch (XMLRPCException e) {
            // Rethrown unchanged so that status errors and XMLRPCFault are not wrapped a second
            // time.
            throw e;
        } catch (Exception e) {
            // Everything else, such as I/O errors, parser errors and casts, is wrapped with its
            // cause.
            throw new XMLRPCException(e);
        }
    }

    private void serialize(StringBuilder out, Object object) {
        // Replaced by whatever getSerializable returns, which may be any supported type, another
        // serializable included.
        if (object instanceof XMLRPCSerializable) {
            serialize(out, ((XMLRPCSerializable) object).getSerializable());
            return;
        }
        out.append("<value>");
        if (object == null) {
            // null is written as nil, which parse maps back to null.
            out.append("<nil/>");
        } else if (object instanceof Integer) {
            out.append("<int>").append(object).append("</int>");
        } else if (object instanceof Double) {
            // Written by toString, which may use exponent form, such as 1.0E10.
            out.append("<double>").append(object).append("</double>");
        } else if (object instanceof Boolean) {
            out.append("<boolean>").append((Boolean) object ? "1" : "0").append("</boolean>");
        } else if (object instanceof Date) {
            // A new SimpleDateFormat is made for each value because instances hold mutable state.
            out.append("<dateTime.iso8601>").append(new SimpleDateFormat(DATE_FORMAT).format((Date) object)).append("</dateTime.iso8601>");
        } else if (object instanceof byte[]) {
            // NO_WRAP keeps the base64 text on one line.
            out.append("<base64>").append(Base64.encodeToString((byte[]) object, Base64.NO_WRAP)).append("</base64>");
        } else if (object instanceof Object[] || object instanceof List) {
            // Lists are turned into an array so that both kinds share one loop; elements recurse,
            // so arrays may nest.
            Object[] array = (object instanceof List) ? ((List<?>) object).toArray() : (Object[]) object;
            out.append("<array><data>");
            for (Object item : array) {
                serialize(out, item);
            }
            out.append("</data></array>");
        } else if (object instanceof Map) {
            out.append("<struct>");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
                // Keys of any type are written by toString and escaped; values recurse.
                out.append("<member><name>").append(escape(entry.getKey().toString())).append("</name>");
                serialize(out, entry.getValue());
                out.append("</member>");
            }
            out.append("</struct>");
        } else {
            // Any other type, including Long, Float and String, is sent as its escaped toString in
            // a string element.
            out.append("<string>").append(escape(object.toString())).append("</string>");
        }
        out.append("</value>");
    }

    /**
     * Decodes one value element into an Integer, Double, Boolean, byte[], Date, null, Object[] or
     * HashMap, recursing for arrays and structs.
     */
    private Object parse(Element value) throws Exception {
        Element typed = child(value, null);
        if (typed == null) {
            // A value with no type element is plain text and decodes as a String.
            return value.getTextContent();
        }
        String type = typed.getTagName();
        String text = typed.getTextContent();
        if (type.equals("string")) {
            return text;
        } else if (type.equals("int") || type.equals("i4")) {
            // int and i4 are the same type; surrounding whitespace is trimmed before parsing.
            return Integer.parseInt(text.trim());
        } else if (type.equals("double")) {
            return Double.parseDouble(text.trim());
        } else if (type.equals("boolean")) {
            // Only 1 counts as true; 0 or any other text is false.
            return text.trim().equals("1");
        } else if (type.equals("base64")) {
            return Base64.decode(text, Base64.DEFAULT);
        } else if (type.equals("dateTime.iso8601")) {
            return new SimpleDateFormat(DATE_FORMAT).parse(text.trim());
        } else if (type.equals("nil")) {
            return null;
        } else if (type.equals("array")) {
            // Array entries are the value elements under data, in document order.
            List<Element> values = children(child(typed, "data"));
            Object[] array = new Object[values.size()];
            for (int i = 0; i < array.length; i++) {
                array[i] = parse(values.get(i));
            }
            return array;
        } else if (type.equals("struct")) {
            Map<String, Object> struct = new HashMap<String, Object>();
            for (Element member : children(typed)) {
                // Each member is read from its name and value children; a repeated name keeps the
                // last value.
                struct.put(child(member, "name").getTextContent(), parse(child(member, "value")));
            }
            return struct;
        }
        // Any other tag, such as i8, fails the whole call.
        throw new XMLRPCException("Unknown XML-RPC type: " + type);
    }

    /**
     * Returns the first element child, of any name when name is null; parse uses this to find the
     * type tag.
     */
    private static Element child(Element parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (name == null || ((Element) node).getTagName().equals(name))) {
                return (Element) node;
            }
        }
        return null;
    }

    private static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<Element>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                list.add((Element) node);
            }
        }
        return list;
    }

    private static String escape(String text) {
        // & is replaced first so that the &amp; inside the added &lt; and &gt; is not escaped
        // again; quotes are left as they are.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
