/*
 * Turns a Serializable into Java serialization bytes and back, and parse accepts only classes
 * allowed by the constructor's list. Both methods log any IOException and then return null; parse
 * does the same on a ClassNotFoundException.
 */
package network.link.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

import network.link.platform.Platform;

/**
 * Provides methods to parse and serialize instances of Serializable.
 * @param <E> the type of Serializable which is to be parsed and serialized
 */
public class SerializableParser<E extends Serializable>
        implements MessageParser<Serializable> {

    /**
     * The classes that parse reads, each with its superclasses. Any other class in the bytes
     * makes parse return null.
     */
    private final Class<?>[] accepted;

    /**
     * The array is kept as given, and an empty list makes every parse fail and return null.
     */
    public SerializableParser(Class<?>... accepted) {
        this.accepted = accepted;
    }

    @Override
    public E parse(byte[] bytes) {
        Serializable serializable = null;
        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
            ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    Class<?> cls = super.resolveClass(desc);
                    for (Class<?> a : accepted) {
                        // isAssignableFrom accepts cls when some accepted class is cls itself or a
                        // subclass or implementation of it. For example, with ArrayList accepted,
                        // AbstractList and List resolve but HashMap does not.
                        if (cls.isAssignableFrom(a)) {
                            return cls;
                        }
                    }
                    // InvalidClassException is an IOException, so a refused class ends in the
                    // catch below and parse returns null instead of throwing.
                    throw new InvalidClassException(desc.getName(), "not accepted");
                }
            };
            serializable = (Serializable) objectInputStream.readObject();
        } catch (IOException | ClassNotFoundException e) {
            Platform.log(e);
        }
        return (E) serializable;
    }

    @Override
    public byte[] serialize(Serializable serializable) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] bytes = null;
        try {
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            // Flushing right after construction pushes the stream header into the byte buffer
            // before the object is written.
            objectOutputStream.flush();
            objectOutputStream.writeObject(serializable);
            bytes = byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            Platform.log(e);
        }
        try {
            byteArrayOutputStream.close();
        } catch (IOException e) {
            Platform.log(e);
        }
        return bytes;
    }

}
