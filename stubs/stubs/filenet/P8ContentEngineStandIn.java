/*
 * Stand-in for the FileNet P8 Content Engine web service (FNCEWS40, SOAP with MTOM), a commercial
 * server that cannot be had here. It is a JAX-WS endpoint implementing the client's
 * scanserver.released.p8.webref.FNCEWS40PortType and keeps in memory one domain, the object stores
 * and document classes it is given, and the folders, documents (properties, content elements,
 * check-in state) and folder filings that clients create. Every call must carry the WS-Security
 * UsernameToken of the configured user. Start: see README, "Stand-ins".
 */
package stubs.filenet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;
import javax.jws.WebService;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.ws.Endpoint;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.soap.MTOM;

import com.sun.net.httpserver.HttpServer;
import com.sun.xml.ws.api.message.Header;
import com.sun.xml.ws.api.message.MessageHeaders;
import com.sun.xml.ws.developer.JAXWSProperties;

import scanserver.released.p8.webref.*;

@WebService(endpointInterface = "scanserver.released.p8.webref.FNCEWS40PortType", serviceName = "FNCEWS40Service",
		portName = "FNCEWS40MTOMPort", targetNamespace = "http://www.filenet.com/ns/fnce/2006/11/ws/MTOM/wsdl")
@MTOM
public class P8ContentEngineStandIn implements FNCEWS40PortType {

	private static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

	/** A content element of a document. */
	public static class Content {
		public final String retrievalName, contentType;
		public final byte[] data;

		Content(String retrievalName, String contentType, byte[] data) {
			this.retrievalName = retrievalName;
			this.contentType = contentType;
			this.data = data;
		}
	}

	/** An object of the store: its class, id, object store, properties and (documents) content. */
	public static class P8Object {
		public final String classId, id, objectStore;
		public final Map<String, PropertyType> properties = new LinkedHashMap<>();
		public final List<Content> content = new ArrayList<>();
		public final List<String> folderPaths = new ArrayList<>();
		public String path;
		public boolean checkedIn, minorVersion;

		P8Object(String classId, String id, String objectStore) {
			this.classId = classId;
			this.id = id;
			this.objectStore = objectStore;
		}

		public String getString(String name) {
			PropertyType p = properties.get(name);
			return p instanceof SingletonString ? ((SingletonString) p).getValue() : null;
		}
	}

	private final String domainName, user, password;
	private final Map<String, P8Object> objects = new ConcurrentHashMap<>();
	private final List<P8Object> objectStores = new ArrayList<>();
	@Resource
	private WebServiceContext wsContext;
	private HttpServer server;

	public P8ContentEngineStandIn(String domainName, String user, String password) {
		this.domainName = domainName;
		this.user = user;
		this.password = password;
	}

	/** Adds an object store with its root folder "/". */
	public synchronized void addObjectStore(String id, String displayName) {
		P8Object os = new P8Object("ObjectStore", id, id);
		os.properties.put("DisplayName", string("DisplayName", displayName));
		objects.put(id, os);
		objectStores.add(os);
		P8Object root = new P8Object("Folder", newId(), id);
		root.path = "/";
		objects.put(root.id, root);
	}

	/**
	 * Adds a root document class with the definitions of its settable, visible properties, each
	 * {symbolicName, dataType number (DefinitionType), required}.
	 */
	public void addDocumentClass(String osId, String id, String symbolicName, String displayName, Object[]... props) {
		P8Object dc = new P8Object("DocumentClassDefinition", id, osId);
		dc.properties.put("SymbolicName", string("SymbolicName", symbolicName));
		dc.properties.put("DisplayName", string("DisplayName", displayName));
		ListOfObject defs = new ListOfObject();
		defs.setPropertyId("PropertyDefinitions");
		for (Object[] p : props) {
			DependentObjectType def = new DependentObjectType();
			def.setClassId("PropertyDefinition");
			def.getProperty().add(string("SymbolicName", (String) p[0]));
			def.getProperty().add(string("DisplayName", (String) p[0]));
			def.getProperty().add(integer("DataType", (Integer) p[1]));
			def.getProperty().add(integer("Settability", 0));
			def.getProperty().add(bool("IsSystemOwned", false));
			def.getProperty().add(bool("IsHidden", false));
			def.getProperty().add(bool("IsValueRequired", (Boolean) p[2]));
			defs.getValue().add(def);
		}
		dc.properties.put("PropertyDefinitions", defs);
		objects.put(id, dc);
	}

	/** The documents created in an object store, in no particular order. */
	public List<P8Object> getDocuments(String osId) {
		List<String> others = Arrays.asList("ObjectStore", "Folder", "DocumentClassDefinition",
				"DynamicReferentialContainmentRelationship");
		List<P8Object> docs = new ArrayList<>();
		for (P8Object o : objects.values())
			if (o.objectStore.equals(osId) && !others.contains(o.classId))
				docs.add(o);
		return docs;
	}

	/** The folder of a path, or null. */
	public P8Object getFolder(String osId, String path) {
		for (P8Object o : objects.values())
			if ("Folder".equals(o.classId) && o.objectStore.equals(osId) && path.equals(o.path))
				return o;
		return null;
	}

	/** Serves the endpoint at http://127.0.0.1:port/wsi/FNCEWS40MTOM/ (port 0: a free one); returns the URL. */
	public String start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		Endpoint.create(this).publish(server.createContext("/wsi/FNCEWS40MTOM/"));
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/wsi/FNCEWS40MTOM/";
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public GetObjectsResponse getObjects(GetObjectsRequest request) {
		authenticate();
		GetObjectsResponse resp = new GetObjectsResponse();
		for (ObjectRequestType req : request.getObjectRequest()) {
			ObjectReference src = req.getSourceSpecification();
			List<String> filter = new ArrayList<>();
			if (req.getPropertyFilter() != null)
				for (FilterElementType fe : req.getPropertyFilter().getIncludeProperties())
					filter.addAll(Arrays.asList(fe.getValue().split(" ")));
			P8Object o = find(src);
			if (o == null && !"Domain".equals(src.getClassId())) {
				resp.getObjectResponse().add(error(ErrorNameType.E_OBJECT_NOT_FOUND, "No object for " + describe(src)));
				continue;
			}
			SingleObjectResponse single = new SingleObjectResponse();
			single.setObject(o == null ? domain(filter) : value(o, filter));
			resp.getObjectResponse().add(single);
		}
		return resp;
	}

	@Override
	public synchronized ExecuteChangesResponse executeChanges(ExecuteChangesRequest request) {
		authenticate();
		ExecuteChangesResponse resp = new ExecuteChangesResponse();
		for (ChangeRequestType change : request.getChangeRequest()) {
			P8Object target = find(change.getTargetSpecification());
			if (target == null)
				throw new WebServiceException("E_OBJECT_NOT_FOUND: " + describe(change.getTargetSpecification()));
			for (ActionType action : change.getAction()) {
				if (action instanceof CreateAction) {
					String os = "ObjectStore".equals(target.classId) ? target.id : target.objectStore;
					target = new P8Object(((CreateAction) action).getClassId(), newId(), os);
					// Properties are stored as sent, with no check against the class's property
					// definitions (required values, data types, settability), unlike the Content
					// Engine, which rejects such changes.
					apply(target, change.getActionProperties());
					objects.put(target.id, target);
				} else if (action instanceof UpdateAction) {
					apply(target, change.getActionProperties());
				} else if (action instanceof CheckinAction) {
					// Check-in only sets these two flags. No version series, version numbers or
					// reservation objects are kept, unlike the Content Engine.
					target.checkedIn = true;
					target.minorVersion = Boolean.TRUE.equals(((CheckinAction) action).isCheckinMinorVersion());
				} else {
					throw new WebServiceException("Action not supported: " + action.getClass().getSimpleName());
				}
			}
			ChangeResponseType cr = new ChangeResponseType();
			cr.setId(change.getId());
			cr.setClassId(target.classId);
			cr.setObjectId(target.id);
			cr.setObjectStore(target.objectStore);
			cr.getProperty().addAll(target.properties.values());
			resp.getChangeResponse().add(cr);
		}
		return resp;
	}

	@Override
	public ObjectSetType executeSearch(SearchRequestType searchRequestType) {
		throw new WebServiceException("ExecuteSearch is not served by this stand-in");
	}

	@Override
	public GetSearchMetadataResponse getSearchMetadata(GetSearchMetadataRequest getSearchMetadataRequest) {
		throw new WebServiceException("GetSearchMetadata is not served by this stand-in");
	}

	@Override
	public GetContentResponse getContent(GetContentRequest getContentRequest) {
		throw new WebServiceException("GetContent is not served by this stand-in");
	}

	/** Sets the properties of a new or updated object; content elements are appended. */
	private void apply(P8Object o, ModifiedPropertiesType props) {
		if (props == null)
			return;
		for (PropertyType p : props.getProperty()) {
			if ("ContentElements".equals(p.getPropertyId())) {
				for (DependentObjectType element : ((ListOfObject) p).getValue())
					o.content.add(content(element));
			} else {
				o.properties.put(p.getPropertyId(), p);
			}
		}
		if ("Folder".equals(o.classId)) {
			P8Object parent = find((ObjectReference) ((SingletonObject) o.properties.get("Parent")).getValue());
			if (parent == null || parent.path == null)
				throw new WebServiceException("E_OBJECT_NOT_FOUND: parent folder");
			o.path = (parent.path.equals("/") ? "" : parent.path) + "/" + o.getString("FolderName");
			if (getFolder(o.objectStore, o.path) != null)
				throw new WebServiceException("E_NOT_UNIQUE: folder " + o.path);
		} else if ("DynamicReferentialContainmentRelationship".equals(o.classId)) {
			P8Object head = find((ObjectReference) ((SingletonObject) o.properties.get("Head")).getValue());
			P8Object tail = find((ObjectReference) ((SingletonObject) o.properties.get("Tail")).getValue());
			if (head == null || tail == null)
				throw new WebServiceException("E_OBJECT_NOT_FOUND: document or folder to file");
			head.folderPaths.add(tail.path);
			SingletonDateTime created = new SingletonDateTime();
			created.setPropertyId("DateCreated");
			try {
				created.setValue(DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar()));
			} catch (Exception ex) {
				throw new WebServiceException(ex);
			}
			o.properties.put("DateCreated", created);
		}
	}

	private static Content content(DependentObjectType element) {
		String name = null, type = null;
		byte[] data = null;
		for (PropertyType p : element.getProperty()) {
			if ("RetrievalName".equals(p.getPropertyId()))
				name = ((SingletonString) p).getValue();
			else if ("ContentType".equals(p.getPropertyId()))
				type = ((SingletonString) p).getValue();
			else if ("Content".equals(p.getPropertyId()))
				try (InputStream in = ((InlineContent) ((ContentData) p).getValue()).getBinary().getInputStream()) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					in.transferTo(out);
					data = out.toByteArray();
				} catch (IOException ex) {
					throw new WebServiceException(ex);
				}
		}
		if (data == null)
			throw new WebServiceException("E_BAD_VALUE: content element without content");
		return new Content(name, type, data);
	}

	/** Resolves a reference by id (object stores also by name) or, for folders, by path. */
	private P8Object find(ObjectReference ref) {
		if (ref instanceof ObjectSpecification && ((ObjectSpecification) ref).getPath() != null) {
			P8Object os = objectStore(ref.getObjectStore());
			return os == null ? null : getFolder(os.id, ((ObjectSpecification) ref).getPath());
		}
		if ("ObjectStore".equals(ref.getClassId()))
			return objectStore(ref.getObjectId() != null ? ref.getObjectId() : ref.getObjectStore());
		return ref.getObjectId() == null ? null : objects.get(ref.getObjectId());
	}

	private P8Object objectStore(String idOrName) {
		for (P8Object os : objectStores)
			if (os.id.equals(idOrName) || idOrName != null && idOrName.equals(os.getString("DisplayName")))
				return os;
		return null;
	}

	private ObjectValue domain(List<String> filter) {
		ObjectValue v = new ObjectValue();
		v.setClassId("Domain");
		if (filter.contains("Name"))
			v.getProperty().add(string("Name", domainName));
		if (filter.contains("ObjectStores"))
			v.getProperty().add(list("ObjectStores", objectStores, filter));
		return v;
	}

	private ObjectValue value(P8Object o, List<String> filter) {
		ObjectValue v = new ObjectValue();
		v.setClassId(o.classId);
		v.setObjectId(o.id);
		v.setObjectStore(o.objectStore);
		for (PropertyType p : o.properties.values())
			if (filter.isEmpty() || filter.contains(p.getPropertyId()))
				v.getProperty().add(p);
		if ("ObjectStore".equals(o.classId) && filter.contains("RootClassDefinitions")) {
			List<P8Object> roots = new ArrayList<>();
			for (P8Object c : objects.values())
				if ("DocumentClassDefinition".equals(c.classId) && c.objectStore.equals(o.id))
					roots.add(c);
			v.getProperty().add(list("RootClassDefinitions", roots, filter));
		}
		if ("DocumentClassDefinition".equals(o.classId) && filter.contains("ImmediateSubclassDefinitions"))
			v.getProperty().add(list("ImmediateSubclassDefinitions", new ArrayList<>(), filter));
		return v;
	}

	private EnumOfObject list(String name, List<P8Object> members, List<String> filter) {
		EnumOfObject e = new EnumOfObject();
		e.setPropertyId(name);
		for (P8Object m : members)
			e.getValue().add(value(m, filter));
		return e;
	}

	private static SingletonString string(String name, String value) {
		SingletonString s = new SingletonString();
		s.setPropertyId(name);
		s.setValue(value);
		return s;
	}

	private static SingletonInteger32 integer(String name, int value) {
		SingletonInteger32 i = new SingletonInteger32();
		i.setPropertyId(name);
		i.setValue(value);
		return i;
	}

	private static SingletonBoolean bool(String name, boolean value) {
		SingletonBoolean b = new SingletonBoolean();
		b.setPropertyId(name);
		b.setValue(value);
		return b;
	}

	private static ErrorStackResponse error(ErrorNameType name, String description) {
		ErrorStackType stack = new ErrorStackType();
		stack.setErrorName(name);
		ErrorRecordType record = new ErrorRecordType();
		record.setSource("P8ContentEngineStandIn");
		record.setDescription(description);
		stack.getErrorRecord().add(record);
		ErrorStackResponse resp = new ErrorStackResponse();
		resp.setErrorStack(stack);
		return resp;
	}

	private static String describe(ObjectReference ref) {
		return ref.getClassId() + " " + (ref.getObjectId() != null ? ref.getObjectId()
				: ref instanceof ObjectSpecification ? ((ObjectSpecification) ref).getPath() : "");
	}

	private static String newId() {
		return "{" + UUID.randomUUID().toString().toUpperCase() + "}";
	}

	/** Checks the UsernameToken of the WS-Security header against the configured user. */
	private void authenticate() {
		MessageHeaders headers = (MessageHeaders) wsContext.getMessageContext()
				.get(JAXWSProperties.INBOUND_HEADER_LIST_PROPERTY);
		Header security = headers == null ? null : headers.get(WSSE_NS, "Security", true);
		String u = null, p = null;
		if (security != null) {
			try {
				XMLStreamReader r = security.readHeader();
				while (r.hasNext()) {
					if (r.next() == XMLStreamConstants.START_ELEMENT) {
						if ("Username".equals(r.getLocalName()))
							u = r.getElementText();
						else if ("Password".equals(r.getLocalName()))
							p = r.getElementText();
					}
				}
			} catch (XMLStreamException ex) {
				throw new WebServiceException(ex);
			}
		}
		// Only the single configured user and password are accepted, compared as plain text from
		// the UsernameToken. No directory or other authentication is consulted.
		if (!user.equals(u) || !password.equals(p))
			throw new WebServiceException("E_NOT_AUTHENTICATED: bad or missing UsernameToken");
	}

	/**
	 * java stubs.filenet.P8ContentEngineStandIn [port [user [password]]]: serves domain "P8Domain"
	 * with object store "OS1" and document class "Document" (DocumentTitle) until killed.
	 */
	public static void main(String[] args) throws Exception {
		P8ContentEngineStandIn ce = new P8ContentEngineStandIn("P8Domain", args.length > 1 ? args[1] : "p8admin",
				args.length > 2 ? args[2] : "p8admin");
		ce.addObjectStore("{OS1}", "OS1");
		ce.addDocumentClass("{OS1}", "{DOCUMENT}", "Document", "Document", new Object[] { "DocumentTitle", 8, true });
		System.out.println("FileNet P8 CE stand-in at " + ce.start(args.length > 0 ? Integer.parseInt(args[0]) : 9080));
	}
}
