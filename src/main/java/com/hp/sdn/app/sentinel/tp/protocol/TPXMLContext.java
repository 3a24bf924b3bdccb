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
            ContextHolder tmp;
            try {
                tmp = new ContextHolder();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            INSTANCE = tmp;
        }

        private Marshaller marshaller;
        private Unmarshaller unmarshaller;

        private ContextHolder() throws JAXBException {
            Class<?> klass    = ObjectFactory.class;
            JAXBContext   ctx = JAXBContext.newInstance(
                    klass.getPackage().getName(),
                    klass.getClassLoader());
            marshaller = ctx.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.FALSE);

            unmarshaller = ctx.createUnmarshaller();
        }
    }

    public static Marshaller getMarshaller() {
        return ContextHolder.INSTANCE.marshaller;
    }

    public static Unmarshaller getUnmarshaller() {
        return ContextHolder.INSTANCE.unmarshaller;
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
        return klass.cast(getUnmarshaller().unmarshal(in));
    }
}
