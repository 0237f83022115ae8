/*
 * Converts objects to and from text in three forms: XML through one static XStream, JSON through
 * one static Genson that writes class names, and Java serialisation as Base64. Each reader only
 * accepts classes from listed packages: XStream through allowed-type wildcards, Genson through a
 * class-alias map that rejects other names, and Java deserialisation through an input filter. The
 * XML and serialised forms meet in the Throwable converter, so exceptions inside XML are read
 * through objFromSer and its filter.
 */
package scanclient.util;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import com.owlike.genson.Factory;
import com.owlike.genson.Genson;
import com.owlike.genson.GensonBuilder;
import com.owlike.genson.JsonBindingException;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Objects to and from XML (XStream), JSON (with class names, so a document reads back as the
 * class it was written from) and Java serialisation in Base64 text.
 */
public class ObjUtils {

    /**
     * Built once and shared by every XML method, so settings made through getXStream apply to all
     * of them.
     */
    private static final XStream XSTREAM = createXStream();
    /**
     * The classes that class metadata in JSON may name: the project's and plain java.lang/java.util ones.
     */
    private static final Pattern JSON_CLASSES = Pattern.compile(
            "(scanclient|scanserver|daltetec|com\\.miriria|com\\.telnotra)\\..+|java\\.(lang|util)\\.[^.]+");
    /**
     * Class metadata together with runtime type makes serialize write each object's concrete
     * class, which objFromJson then reads back with only Object.class given.
     */
    private static final Genson GENSON = new GensonBuilder() {
        /**
         * Genson looks up here the classes that class metadata in JSON names: the project's and
         * plain java.lang/java.util ones only.
         */
        @Override
        protected Genson create(Factory<com.owlike.genson.Converter<?>> factory, Map<String, Class<?>> classAliases) {
            return super.create(factory, new HashMap<String, Class<?>>(classAliases) {
                @Override
                public Class<?> get(Object name) {
                    // The check runs before any lookup, so a name outside JSON_CLASSES fails even
                    // if it has an alias. For example, "java.util.ArrayList" passes, but
                    // "java.util.concurrent.X" fails because [^.]+ allows no further dot.
                    if (!JSON_CLASSES.matcher(String.valueOf(name)).matches()) {
                        throw new JsonBindingException("Class not allowed in JSON: " + name);
                    }
                    return super.get(name);
                }
            });
        }
    }.useClassMetadata(true).useRuntimeType(true).create();
    /**
     * What the Java serialisation of exceptions and of log4j's ThrowableProxy holds: any Throwable
     * and the classes of these packages.
     */
    private static final ObjectInputFilter SER_CLASSES = ObjectInputFilter.Config.createFilter(
            "scanclient.**;scanserver.**;daltetec.**;com.miriria.**;com.telnotra.**;"
            + "java.lang.*;java.util.*;org.apache.logging.log4j.**;!*");
    /**
     * Any Throwable subclass is allowed whatever its package. SER_CLASSES decides everything else,
     * including checks where serialClass is null, and its final !* rejects any class that no
     * pattern matches.
     */
    private static final ObjectInputFilter SER_FILTER = info -> info.serialClass() != null
            && Throwable.class.isAssignableFrom(info.serialClass()) ? ObjectInputFilter.Status.ALLOWED
            : SER_CLASSES.checkInput(info);

    private ObjUtils() {
    }

    private static XStream createXStream() {
        XStream xs = new XStream();
        // These package trees and Color are allowed on top of XStream's own default permissions;
        // "**" includes sub-packages.
        xs.allowTypesByWildcard(new String[] {"scanclient.**", "scanserver.**", "daltetec.**", "com.miriria.**",
                "com.telnotra.**"});
        xs.allowTypes(new Class[] {Color.class});
        // Very high priority places this converter ahead of XStream's reflection converter for
        // every Throwable.
        xs.registerConverter(new SerializedThrowableConverter(), XStream.PRIORITY_VERY_HIGH);
        return xs;
    }

    /**
     * The shared XStream, e.g. to set the class loader that resolves the classes named in XML.
     */
    public static XStream getXStream() {
        return XSTREAM;
    }

    public static String objToXml(Object obj) {
        return XSTREAM.toXML(obj);
    }

    public static void objToXml(Object obj, OutputStream out) throws IOException {
        try {
            XSTREAM.toXML(obj, out);
        } catch (RuntimeException ex) {
            // XStream fails with unchecked exceptions. Wrapping them keeps the IOException
            // contract of the stream and file variants, while the String variants let them
            // through.
            throw new IOException("Cannot write object as XML", ex);
        }
    }

    public static void objToXml(Object obj, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            objToXml(obj, out);
        }
    }

    public static Object objFromXml(String xml) {
        return XSTREAM.fromXML(xml);
    }

    public static Object objFromXml(InputStream in) throws IOException {
        try {
            return XSTREAM.fromXML(in);
        } catch (RuntimeException ex) {
            throw new IOException("Cannot read object from XML", ex);
        }
    }

    public static Object objFromXml(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return objFromXml(in);
        }
    }

    public static String objToJson(Object obj) {
        return GENSON.serialize(obj);
    }

    public static Object objFromJson(InputStream in) throws IOException {
        try {
            // Object.class leaves the concrete type to the document's class metadata. A disallowed
            // name surfaces here as a JsonBindingException wrapped in an IOException.
            return GENSON.deserialize(in, Object.class);
        } catch (RuntimeException ex) {
            throw new IOException("Cannot read object from JSON", ex);
        }
    }

    /**
     * Java serialisation as one line of Base64.
     */
    public static String objToSer(Object obj) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Closing the ObjectOutputStream at the end of the try flushes its buffer into bos, so the
        // encoding below sees the complete data.
        try (ObjectOutputStream out = new ObjectOutputStream(bos)) {
            out.writeObject(obj);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        // Base64 without line breaks keeps the result on one line, so it fits a single XML text
        // value.
        return Base64.getEncoder().encodeToString(bos.toByteArray());
    }

    public static Object objFromSer(String ser) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(ser)))) {
            // The filter is set before readObject, so it checks every class in the stream, nested
            // ones included.
            in.setObjectInputFilter(SER_FILTER);
            return in.readObject();
        } catch (IOException ex) {
            // A class the filter rejects arrives as InvalidClassException, which is an
            // IOException, and so leaves here as an UncheckedIOException.
            throw new UncheckedIOException(ex);
        } catch (ClassNotFoundException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Exceptions go into the XML in Java serialisation: their fields are closed to reflection.
     */
    private static class SerializedThrowableConverter implements Converter {

        @Override
        public boolean canConvert(Class type) {
            // Matching subclasses as well sends every exception type through Java serialisation
            // instead of reflection.
            return type != null && Throwable.class.isAssignableFrom(type);
        }

        @Override
        public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
            writer.setValue(objToSer(source));
        }

        @Override
        public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
            // Reading goes through SER_FILTER, so an embedded exception must meet the same class
            // rules as any objFromSer input.
            return objFromSer(reader.getValue());
        }
    }
}
