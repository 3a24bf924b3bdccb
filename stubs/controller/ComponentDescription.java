// Stands in for the SDN controller's Declarative Services runtime: the component description it
// works from, read from the SCR annotations that the class file keeps (they are not visible to
// reflection).
package controller;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ComponentDescription {
    private static final String SCR = "Lorg/apache/felix/scr/annotations/";

    static final class Ref {
        final Class<?> type;
        final String bind;
        final String unbind;

        Ref(Class<?> type, String bind, String unbind) {
            this.type = type;
            this.bind = bind;
            this.unbind = unbind;
        }
    }

    final List<Ref> refs = new ArrayList<Ref>();
    String activate;
    String deactivate;

    static ComponentDescription read(Class<?> cls) throws IOException, ClassNotFoundException {
        ComponentDescription desc = new ComponentDescription();
        String file = cls.getName().substring(cls.getName().lastIndexOf('.') + 1) + ".class";
        InputStream stream = cls.getResourceAsStream(file);
        try {
            DataInputStream in = new DataInputStream(stream);
            in.skipBytes(8);
            Object[] pool = new Object[in.readUnsignedShort()];
            for (int i = 1; i < pool.length; i++) {
                int tag = in.readUnsignedByte();
                if (tag == 1)
                    pool[i] = in.readUTF();
                else if (tag == 5 || tag == 6) {
                    in.skipBytes(8);
                    i++;
                } else if (tag == 7 || tag == 8 || tag == 16 || tag == 19 || tag == 20)
                    in.skipBytes(2);
                else if (tag == 15)
                    in.skipBytes(3);
                else
                    in.skipBytes(4);
            }
            in.skipBytes(6);
            in.skipBytes(2 * in.readUnsignedShort());
            for (int kind = 0; kind < 2; kind++) {
                int count = in.readUnsignedShort();
                for (int m = 0; m < count; m++) {
                    in.skipBytes(2);
                    String name = (String) pool[in.readUnsignedShort()];
                    String type = (String) pool[in.readUnsignedShort()];
                    int attrs = in.readUnsignedShort();
                    for (int a = 0; a < attrs; a++) {
                        String attr = (String) pool[in.readUnsignedShort()];
                        int len = in.readInt();
                        if (!"RuntimeInvisibleAnnotations".equals(attr)) {
                            in.skipBytes(len);
                            continue;
                        }
                        int anns = in.readUnsignedShort();
                        for (int n = 0; n < anns; n++) {
                            Map<String, Object> values = new HashMap<String, Object>();
                            String ann = annotation(in, pool, values);
                            if (kind == 0 && ann.equals(SCR + "Reference;"))
                                desc.addRef(cls, name, type, values);
                            else if (kind == 1 && ann.equals(SCR + "Activate;"))
                                desc.activate = name;
                            else if (kind == 1 && ann.equals(SCR + "Deactivate;"))
                                desc.deactivate = name;
                        }
                    }
                }
            }
        } finally {
            stream.close();
        }
        return desc;
    }

    /**
     * Without explicit values the reference is named after the field, its interface is the
     * field's type and its methods are bind/unbind followed by the capitalised name.
     */
    private void addRef(Class<?> cls, String field, String fieldType, Map<String, Object> values)
            throws ClassNotFoundException {
        String name = values.containsKey("name") ? (String) values.get("name") : field;
        String type = values.containsKey("referenceInterface") ? (String) values.get("referenceInterface") : fieldType;
        String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        String bind = values.containsKey("bind") ? (String) values.get("bind") : "bind" + cap;
        String unbind = values.containsKey("unbind") ? (String) values.get("unbind") : "unbind" + cap;
        String className = type.substring(1, type.length() - 1).replace('/', '.');
        refs.add(new Ref(Class.forName(className, false, cls.getClassLoader()), bind, unbind));
    }

    private static String annotation(DataInputStream in, Object[] pool, Map<String, Object> values) throws IOException {
        String type = (String) pool[in.readUnsignedShort()];
        int pairs = in.readUnsignedShort();
        for (int p = 0; p < pairs; p++) {
            String name = (String) pool[in.readUnsignedShort()];
            values.put(name, value(in, pool));
        }
        return type;
    }

    private static Object value(DataInputStream in, Object[] pool) throws IOException {
        int tag = in.readUnsignedByte();
        switch (tag) {
            case 's':
            case 'c':
                return pool[in.readUnsignedShort()];
            case 'e':
                in.skipBytes(2);
                return pool[in.readUnsignedShort()];
            case '@':
                return annotation(in, pool, new HashMap<String, Object>());
            case '[':
                List<Object> list = new ArrayList<Object>();
                for (int n = in.readUnsignedShort(); n > 0; n--)
                    list.add(value(in, pool));
                return list;
            default:
                in.skipBytes(2);
                return null;
        }
    }
}
