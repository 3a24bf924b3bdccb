// Stands in for the SDN controller's Declarative Services runtime: the component description it
// works from, read from the SCR annotations that the class file keeps (they are not visible to
// reflection).
package controller;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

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

    static ComponentDescription read(final Class<?> cls) throws IOException {
        final ComponentDescription desc = new ComponentDescription();
        InputStream stream = cls.getResourceAsStream(cls.getSimpleName() + ".class");
        try {
            new ClassReader(stream).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public FieldVisitor visitField(int access, final String name, final String type, String signature,
                        Object value) {
                    return new FieldVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitAnnotation(String annotation, boolean visible) {
                            // Only the values a reference annotation holds directly are stored,
                            // and cardinality, policy and target never affect binding, so every
                            // reference acts as mandatory and takes the first matching service;
                            // the Declarative Services runtime lets optional references stay
                            // unbound and filters candidates by target.
                            if (!annotation.equals(SCR + "Reference;"))
                                return null;
                            final Map<String, Object> values = new HashMap<String, Object>();
                            return new AnnotationVisitor(Opcodes.ASM9) {
                                @Override
                                public void visit(String key, Object v) {
                                    values.put(key, v);
                                }

                                @Override
                                public void visitEnd() {
                                    desc.addRef(cls, name, type, values);
                                }
                            };
                        }
                    };
                }

                @Override
                public MethodVisitor visitMethod(int access, final String name, String type, String signature,
                        String[] exceptions) {
                    return new MethodVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitAnnotation(String annotation, boolean visible) {
                            if (annotation.equals(SCR + "Activate;"))
                                desc.activate = name;
                            else if (annotation.equals(SCR + "Deactivate;"))
                                desc.deactivate = name;
                            return null;
                        }
                    };
                }
            }, ClassReader.SKIP_CODE);
        } finally {
            stream.close();
        }
        return desc;
    }

    /**
     * Without explicit values the reference is named after the field, its interface is the
     * field's type and its methods are bind/unbind followed by the capitalised name.
     */
    private void addRef(Class<?> cls, String field, String fieldType, Map<String, Object> values) {
        String name = values.containsKey("name") ? (String) values.get("name") : field;
        Type type = values.containsKey("referenceInterface") ? (Type) values.get("referenceInterface")
                : Type.getType(fieldType);
        String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        String bind = values.containsKey("bind") ? (String) values.get("bind") : "bind" + cap;
        String unbind = values.containsKey("unbind") ? (String) values.get("unbind") : "unbind" + cap;
        try {
            refs.add(new Ref(Class.forName(type.getClassName(), false, cls.getClassLoader()), bind, unbind));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
