package scanserver.clientapi;

/**
 * A set of REST resource classes that {@link RestServlet#addRestApi(RestApi)} publishes under a
 * namespace.
 */
public interface RestApi {

    /** First path element of the API's endpoints; null or empty for none. */
    String getNameSpace();

    Iterable<Class<?>> getResourceClasses();

    /** The instance serving a resource class, or null to have one created by its no-arg constructor. */
    Object getInstanceForResourceClass(Class<?> resourceClass);
}
