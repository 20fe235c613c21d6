/*
 * Part of the gateway stand-in (stubs/): a small replacement for the messenger's gateway server, which cannot be had.
 * Wire: builds and reads documents with the messenger's own codec (unnamed.DocumentCodec, XmlDocument, Element).
 */
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import unnamed.Attribute;
import unnamed.DocumentCodec;
import unnamed.Element;
import unnamed.XmlDocument;

final class Wire {
    private Wire() {
    }

    /** A new document whose root is an element of the given type. */
    static Element doc(int type) {
        XmlDocument d = new XmlDocument();
        Element root = d.createElement((short) type);
        d.setRoot(root);
        return root;
    }

    /** A new child of the given type, attached to the parent. */
    static Element child(Element parent, int type) {
        return attach(parent, parent.context.createElement((short) type));
    }

    /** Attaches an element (of any document) as a child of the parent. */
    static Element attach(Element parent, Element e) {
        try {
            parent.setChild(e);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
        return e;
    }

    /** Sets an attribute by the value's type: Integer, Long, String or byte[]; null is left out. */
    static Element put(Element e, int id, Object v) {
        if (v instanceof Integer) {
            e.setAttribute((short) id, ((Integer) v).intValue());
        } else if (v instanceof Long) {
            e.setAttribute((short) id, ((Long) v).longValue());
        } else if (v instanceof String) {
            e.setAttribute((short) id, (String) v);
        } else if (v instanceof byte[]) {
            e.setAttribute((short) id, (byte[]) v);
        }
        return e;
    }

    static String str(Element e, int id) {
        Attribute a = e == null ? null : e.getAttribute((short) id);
        try {
            return a == null ? null : a.readString();
        } catch (Exception ex) {
            return null;
        }
    }

    static int num(Element e, int id, int dflt) {
        Attribute a = e == null ? null : e.getAttribute((short) id);
        try {
            return a == null ? dflt : a.readInt();
        } catch (Exception ex) {
            return dflt;
        }
    }

    static long lng(Element e, int id, long dflt) {
        Attribute a = e == null ? null : e.getAttribute((short) id);
        try {
            return a == null ? dflt : a.readLong();
        } catch (Exception ex) {
            return dflt;
        }
    }

    /** Binary attribute as hex (passwords compare as sent), or null. */
    static String hex(Element e, int id) {
        Attribute a = e == null ? null : e.getAttribute((short) id);
        byte[] b;
        try {
            b = a == null ? null : a.readBytes();
        } catch (Exception ex) {
            return null;
        }
        if (b == null || b.length == 0) {
            return null;
        }
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x & 0xff));
        }
        return s.toString();
    }

    /** The children of the given type. */
    static List<Element> kids(Element e, int type) {
        List<Element> l = new ArrayList<>();
        for (int i = 0; i < e.getElementsByType((short) type).size(); i++) {
            l.add((Element) e.getElementsByType((short) type).get(i));
        }
        return l;
    }

    /** The first child element of any type, or null. */
    static Element first(Element e) {
        return e.getElements().size() == 0 ? null : (Element) e.getElements().get(0);
    }

    static XmlDocument read(InputStream in) throws IOException {
        try {
            return new DocumentCodec().read(in);
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IOException(ex.toString());
        }
    }

    /** The bytes of the document that holds this root, prefixed with the given bytes (frame header). */
    static byte[] bytes(Element root, byte... head) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head, 0, head.length);
        try {
            new DocumentCodec().write(root.context, out);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
        return out.toByteArray();
    }

    /** A well-formed e-mail style address: name@host.domain, no spaces. */
    static boolean address(String a) {
        if (a == null || a.indexOf(' ') >= 0) {
            return false;
        }
        int at = a.indexOf('@');
        int dot = a.lastIndexOf('.');
        return at > 0 && at == a.lastIndexOf('@') && dot > at + 1 && dot < a.length() - 1;
    }
}
