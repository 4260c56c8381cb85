/*
 * Parses an XML-RPC methodCall body with the DOM parser, refusing DOCTYPE declarations, and turns
 * each param into a String, Integer, Long, Double, Boolean, null, List or Map. It then dispatches
 * on the method name against the shared State. Arguments may come as separate params or wrapped in
 * one array param. Notifications are matched by id and ssn, and canceled ones are skipped. Saving
 * replaces position, bearing, type and speed only when all of them parse; speed is parsed only for
 * type 13 and is otherwise 0. Canceling just flags the record, and setGCMid stores the device line
 * under its first comma field. The result, or a Fault as a faultCode/faultString struct, goes
 * through one recursive writer and is returned with status 200 in both cases. In that writer,
 * Integers become int, Lists arrays, Maps structs and anything else an escaped string.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import standin.BackendServer.Reply;
import standin.State.Notif;
import standin.State.User;

/** The XML-RPC endpoint of the rpc hosts: rttraffic.GetUserNotifs, SaveUserNotif, CancelUserNotif, setGCMid. */
final class XmlRpc {
    private XmlRpc() {}

    @SuppressWarnings("serial")
    static final class Fault extends Exception {
        final int code;

        Fault(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static Reply handle(State s, byte[] body) {
        Object result;
        try {
            Element root;
            try {
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder b = f.newDocumentBuilder();
                b.setErrorHandler(new org.xml.sax.helpers.DefaultHandler());
                root = b.parse(new ByteArrayInputStream(body)).getDocumentElement();
            } catch (Exception e) {
                throw new Fault(-32700, "parse error: " + e.getMessage());
            }
            Element name = child(root, "methodName");
            if (!root.getTagName().equals("methodCall") || name == null) throw new Fault(-32600, "not a methodCall");
            List<Object> params = new ArrayList<>();
            Element ps = child(root, "params");
            if (ps != null) for (Element p : children(ps, "param")) params.add(value(child(p, "value")));
            result = "<params><param>" + write(call(s, name.getTextContent().trim(), params)) + "</param></params>";
        } catch (Fault f) {
            Map<String, Object> fault = new LinkedHashMap<>();
            fault.put("faultCode", f.code);
            fault.put("faultString", f.getMessage());
            result = "<fault>" + write(fault) + "</fault>";
        }
        return new Reply(200, "text/xml; charset=utf-8",
                ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<methodResponse>" + result + "</methodResponse>\n").getBytes(StandardCharsets.UTF_8));
    }

    private static Object call(State s, String method, List<Object> params) throws Fault {
        switch (method) {
            case "rttraffic.GetUserNotifs": {
                String ssn = str(args(params, 1).get(0));
                List<Object> lines = new ArrayList<>();
                for (Notif n : s.notifs) if (n.ssn.equals(ssn) && !n.canceled) lines.add(line(s, n));
                return lines;
            }
            case "rttraffic.SaveUserNotif": {
                List<Object> a = args(params, 7);
                Notif n = find(s, a);
                if (n == null) return "Unknown notification";
                try {
                    double lat = Double.parseDouble(str(a.get(2))), lon = Double.parseDouble(str(a.get(3)));
                    int bearing = (int) Double.parseDouble(str(a.get(4))), type = Integer.parseInt(str(a.get(5)));
                    int speed = type == 13 ? Integer.parseInt(str(a.get(6)).replaceFirst("\\D.*", "")) : 0; // "50" or "50 km/h"
                    n.lat = lat;
                    n.lon = lon;
                    n.bearing = bearing;
                    n.type = type;
                    n.speed = speed;
                } catch (NumberFormatException e) {
                    return "Invalid values";
                }
                n.updated = State.now();
                return "Ok";
            }
            case "rttraffic.CancelUserNotif": {
                Notif n = find(s, args(params, 2));
                if (n == null) return "Unknown notification";
                n.canceled = true;
                n.updated = State.now();
                return "Ok";
            }
            case "rttraffic.setGCMid": {
                String device = str(args(params, 1).get(0));
                String[] f = device.split(",", -1);
                if (f.length < 2 || f[0].trim().isEmpty() || f[1].trim().isEmpty()) return "Invalid device line";
                return s.devices.put(f[0].trim(), device) == null ? "Ok" : "Updated";
            }
            default:
                throw new Fault(-32601, "unknown method " + method);
        }
    }

    /** The caller's own live notification named by args [id, ssn, ...], or null. */
    private static Notif find(State s, List<Object> a) {
        String id = str(a.get(0)), ssn = str(a.get(1));
        for (Notif n : s.notifs) if (n.id.equals(id) && n.ssn.equals(ssn) && !n.canceled) return n;
        return null;
    }

    /** The fields 'f0','f1',...,'f16' of a notification, as the list screen splits them. */
    private static String line(State s, Notif n) {
        User owner = s.userBySsn(n.ssn);
        Object[] f = {n.id, num(n.lat), num(n.lon), n.bearing, n.ssn, n.type, "active", n.created, n.updated, n.confirmed,
                0, (n.bearing + 180) % 360, owner == null ? "" : owner.id, n.source, n.confirmed, n.speed, n.address};
        StringBuilder sb = new StringBuilder();
        for (Object o : f) sb.append(sb.length() == 0 ? "'" : "','").append(o);
        return sb.append("'").toString();
    }

    private static String num(double d) {
        return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
    }

    /** The call's arguments: the items of a single array parameter, or else the parameters themselves. */
    @SuppressWarnings("unchecked")
    private static List<Object> args(List<Object> params, int n) throws Fault {
        List<Object> a = params.size() == 1 && params.get(0) instanceof List ? (List<Object>) params.get(0) : params;
        if (a.size() < n) throw new Fault(-32602, "expected " + n + " arguments, got " + a.size());
        return a;
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString().trim();
    }

    private static Object value(Element v) throws Fault {
        if (v == null) throw new Fault(-32600, "param without value");
        Element t = first(v);
        if (t == null) return v.getTextContent();
        String x = t.getTextContent();
        try {
            switch (t.getTagName()) {
                case "string": case "dateTime.iso8601": return x;
                case "int": case "i4": return Integer.valueOf(x.trim());
                case "i8": return Long.valueOf(x.trim());
                case "double": return Double.valueOf(x.trim());
                case "boolean": return x.trim().equals("1") || x.trim().equalsIgnoreCase("true");
                case "nil": return null;
                case "array": {
                    List<Object> list = new ArrayList<>();
                    Element data = child(t, "data");
                    if (data != null) for (Element e : children(data, "value")) list.add(value(e));
                    return list;
                }
                case "struct": {
                    Map<String, Object> map = new LinkedHashMap<>();
                    for (Element m : children(t, "member")) {
                        Element name = child(m, "name");
                        if (name == null) throw new Fault(-32600, "struct member without name");
                        map.put(name.getTextContent(), value(child(m, "value")));
                    }
                    return map;
                }
                default: throw new Fault(-32602, "unsupported value type " + t.getTagName());
            }
        } catch (NumberFormatException e) {
            throw new Fault(-32602, "bad number: " + x);
        }
    }

    private static String write(Object o) {
        if (o == null) return "<value><nil/></value>";
        if (o instanceof Integer) return "<value><int>" + o + "</int></value>";
        StringBuilder sb = new StringBuilder("<value>");
        if (o instanceof List) {
            sb.append("<array><data>");
            for (Object x : (List<?>) o) sb.append(write(x));
            sb.append("</data></array>");
        } else if (o instanceof Map) {
            sb.append("<struct>");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
                sb.append("<member><name>").append(esc(e.getKey())).append("</name>").append(write(e.getValue())).append("</member>");
            sb.append("</struct>");
        } else {
            sb.append("<string>").append(esc(o)).append("</string>");
        }
        return sb.append("</value>").toString();
    }

    private static String esc(Object o) {
        return o.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Element first(Element e) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) return (Element) n;
        return null;
    }

    private static Element child(Element e, String tag) {
        List<Element> c = children(e, tag);
        return c.isEmpty() ? null : c.get(0);
    }

    private static List<Element> children(Element e, String tag) {
        List<Element> out = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && ((Element) n).getTagName().equals(tag)) out.add((Element) n);
        return out;
    }
}
