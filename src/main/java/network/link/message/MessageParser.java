package network.link.message;

/**
 * Provides methods to parse and serialize objects.
 * @param <E> the type of object which is to be parsed and serialized
 */
public interface MessageParser<E> {

    /**
     * Produces an Object from an array of bytes.
     * @param bytes the array of bytes
     * @return the Object formed from the array of bytes
     */
    E parse(byte[] bytes);

    /**
     * Converts an Object instance to an array of bytes.
     * @param o the Object instance to convert
     * @return the array of bytes
     */
    byte[] serialize(E o);

}
