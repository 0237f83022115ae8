package scanserver.released.p8.webref;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * This is the primary web service interface for all communication and requests to the FileNet P8 server. 
 *         
 * 
 */
@WebService(name = "FNCEWS40PortType", targetNamespace = "http://www.filenet.com/ns/fnce/2006/11/ws/wsdl")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({
    // Listing ObjectFactory pulls its element declarations, such as ErrorStack and the
    // ExecuteSearch request and response, into the JAXB context used by this interface. With BARE
    // style each request object is the whole SOAP body element; the Security header is added by
    // the client's SOAP handler, not passed as a parameter. The action URIs and element names must match
    // the service description exactly, or the server will not route the call.
    ObjectFactory.class
})
public interface FNCEWS40PortType {


    /**
     * 
     * @param getObjectsRequest
     * @return
     *     returns scanserver.released.p8.webref.GetObjectsResponse
     * @throws FaultResponse
     */
    @WebMethod(operationName = "GetObjects", action = "http://www.filenet.com/ns/fnce/2006/11/ws/MTOM#GetObjects")
    @WebResult(name = "GetObjectsResponse", targetNamespace = "http://www.filenet.com/ns/fnce/2006/11/ws/schema", partName = "response")
    public GetObjectsResponse getObjects(
        @WebParam(name = "GetObjectsRequest", targetNamespace = "http://www.filenet.com/ns/fnce/2006/11/ws/schema", partName = "request")
        GetObjectsRequest getObjectsRequest)
        throws FaultResponse
    ;

    /**
     * 
     * @param executeChangesRequest
     * @return
     *     returns scanserver.released.p8.webref.ExecuteChangesResponse
     * @throws FaultResponse
     */
    @WebMethod(operationName = "ExecuteChanges", action = "http://www.filenet.com/ns/fnce/2006/11/ws/MTOM#ExecuteChanges")
    @WebResult(name = "ExecuteChangesResponse", targetNamespace = "http://www.filenet.com/ns/fnce/2006/11/ws/schema", partName = "response")
    public ExecuteChangesResponse executeChanges(
        @WebParam(name = "ExecuteChangesRequest", targetNamespace = "http://www.filenet.com/ns/fnce/2006/11/ws/schema", partName = "request")
        ExecuteChangesRequest executeChangesRequest)
        throws FaultResponse
    ;

    /**
     * 
     * @param searchRequestType
     * @return
     *     returns scanserver.released.p8.webref.ObjectSetType
     * @throws FaultResponse
     */
    @WebMethod(operationName = "ExecuteSearch", action = "http://www.filenet.com/ns/fnce/2006/11/ws/MTOM#ExecuteSearch")
    @WebResult(name = "ExecuteSearchResponse", targetNamespace = "http://www.filenet.com/ns/fnce/2006/11/ws/schema", partName = "response")
    public ObjectSetType executeSearch(
        @WebParam(name = "ExecuteSearchRequest", targetNamespace = "http://www.filenet.com/ns/fnce/2006/11/ws/schema", partName = "request")
        SearchRequestType searchRequestType)
        throws FaultResponse
    ;

    /**
     * 
     * @param getSearchMetadataRequest
     * @return
     *     returns scanserver.released.p8.webref.GetSearchMetadataResponse
     * @throws FaultResponse
     */
    @WebMethod(operationName = "GetSearchMetadata", action = "http://www.filenet.com/ns/fnce/2006/11/ws/MTOM#GetSearchMetadata")
    @WebResult(name = "GetSearchMetadataResponse", targetNamespace = "http://www.filenet.com/ns/fnce/2006/11/ws/schema", partName = "response")
    public GetSearchMetadataResponse getSearchMetadata(
        @WebParam(name = "GetSearchMetadataRequest", targetNamespace = "http://www.filenet.com/ns/fnce/2006/11/ws/schema", partName = "request")
        GetSearchMetadataRequest getSearchMetadataRequest)
        throws FaultResponse
    ;

    /**
     * 
     * @param getContentRequest
     * @return
     *     returns scanserver.released.p8.webref.GetContentResponse
     * @throws FaultResponse
     */
    @WebMethod(operationName = "GetContent", action = "http://www.filenet.com/ns/fnce/2006/11/ws/MTOM#GetContent")
    @WebResult(name = "GetContentResponse", targetNamespace = "http://www.filenet.com/ns/fnce/2006/11/ws/schema", partName = "response")
    public GetContentResponse getContent(
        @WebParam(name = "GetContentRequest", targetNamespace = "http://www.filenet.com/ns/fnce/2006/11/ws/schema", partName = "request")
        GetContentRequest getContentRequest)
        throws FaultResponse
    ;

}
