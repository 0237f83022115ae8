package scanserver.clientapi;

import java.io.Reader;

/**
 * Reads a request payload into an object (see {@link RestCallContext#readObjectInRequest(RestDeserializer)}).
 */
public interface RestDeserializer<T> {

    T deserialize(Reader reader);
}
