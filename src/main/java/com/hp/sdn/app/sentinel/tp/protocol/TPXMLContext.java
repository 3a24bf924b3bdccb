/*
 * Converts objects of the xmldto package to and from XML through one JAXBContext, created on first
 * use and shared by every caller. Each toXML or fromXML overload wraps its argument in a writer or
 * StreamSource. It then hands off to a fresh marshaller or unmarshaller. Errors while creating the
 * context or a marshaller surface as RuntimeException; errors during conversion surface as
 * JAXBException.
 */
package com.hp.sdn.app.sentinel.tp.protocol;

import com.hp.sdn.app.sentinel.tp.protocol.xmldto.ObjectFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

public final class TPXMLContext {
    private TPXMLContext() {}

    private static final class ContextHolder {
        private static final ContextHolder INSTANCE;
        static {
            // A local holds the result because the final static field must be assigned exactly
            // once; a failure here fails the holder's class initialization, so later uses fail
            // too.
            ContextHolder tmp;
            try {
                tmp = new ContextHolder();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            INSTANCE = tmp;
        }

        private final JAXBContext ctx;

        private ContextHolder() throws JAXBException {
            Class<?> klass    = ObjectFactory.class;
            // The context path is ObjectFactory's package, resolved with ObjectFactory's own class
            // loader rather than the thread's context loader.
            ctx = JAXBContext.newInstance(
                    klass.getPackage().getName(),
                    klass.getClassLoader());
        }
    }

    /**
     * A new marshaller on every call: the context is thread-safe, its marshallers are not.
     */
    public static Marshaller getMarshaller() {
        try {
            Marshaller marshaller = ContextHolder.INSTANCE.ctx.createMarshaller();
            // Output stays on one line, without indentation.
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.FALSE);
            return marshaller;
        } catch (JAXBException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A new unmarshaller on every call, for the same reason.
     */
    public static Unmarshaller getUnmarshaller() {
        try {
            return ContextHolder.INSTANCE.ctx.createUnmarshaller();
        } catch (JAXBException e) {
            throw new RuntimeException(e);
        }
    }

    public static String toXML(Object obj) throws JAXBException {
        StringWriter sw = new StringWriter();
        getMarshaller().marshal(obj, sw);
        return sw.toString();
    }

    public static void toXML(Object obj,OutputStream out) throws JAXBException {
        getMarshaller().marshal(obj, out);

    }

    public static <T> T fromXML(String value,Class<T> klass) throws JAXBException {
         return fromXML(new StreamSource(new StringReader(value)), klass);
    }

    public static <T> T fromXML(InputStream in,Class<T> klass) throws JAXBException {
        return fromXML(new StreamSource(in), klass);
    }

    public static <T> T fromXML(Source in,Class<T> klass) throws JAXBException {
        // The cast throws ClassCastException when the root element maps to another class, e.g. a
        // RequestForm document read with ServiceInfo.class.
        return klass.cast(getUnmarshaller().unmarshal(in));
    }
}
