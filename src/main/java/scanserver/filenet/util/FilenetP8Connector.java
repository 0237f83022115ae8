/*
 * Wraps the FileNet P8 Content Engine SOAP web service (FNCEWS40 with MTOM) to read a domain's
 * name, its object stores, document classes and class fields, and to create, update, check in and
 * file documents and folders. Every public method gets a per-thread port from getP8Port, builds a
 * GetObjectsRequest or ExecuteChangesRequest from the generated web-reference types, sends it, and
 * picks values out of the first object or change response by property id. Each port carries the
 * configured endpoint address and timeouts, plus a handler that adds a WS-Security UsernameToken
 * with the stored user and password to every outbound message. A document made by createDocument
 * stays a reservation until checkInDocument runs, whereas executeChanges sends create and check-in
 * in one request. fileDocument then needs the document id that either path returns.
 */
package scanserver.filenet.util;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;
import javax.xml.ws.soap.MTOMFeature;

import org.apache.log4j.Logger;

import scanserver.released.p8.webref.ActionType;
import scanserver.released.p8.webref.ChangeRequestType;
import scanserver.released.p8.webref.ChangeResponseType;
import scanserver.released.p8.webref.CheckinAction;
import scanserver.released.p8.webref.CreateAction;
import scanserver.released.p8.webref.DependentObjectType;
import scanserver.released.p8.webref.EnumOfObject;
import scanserver.released.p8.webref.ExecuteChangesRequest;
import scanserver.released.p8.webref.ExecuteChangesResponse;
import scanserver.released.p8.webref.FNCEWS40PortType;
import scanserver.released.p8.webref.FNCEWS40Service;
import scanserver.released.p8.webref.FilterElementType;
import scanserver.released.p8.webref.GetObjectsRequest;
import scanserver.released.p8.webref.GetObjectsResponse;
import scanserver.released.p8.webref.ListOfObject;
import scanserver.released.p8.webref.ModifiedPropertiesType;
import scanserver.released.p8.webref.ObjectReference;
import scanserver.released.p8.webref.ObjectRequestType;
import scanserver.released.p8.webref.ObjectResponseType;
import scanserver.released.p8.webref.ObjectSpecification;
import scanserver.released.p8.webref.ObjectStoreScope;
import scanserver.released.p8.webref.ObjectValue;
import scanserver.released.p8.webref.PropertyFilterType;
import scanserver.released.p8.webref.PropertyType;
import scanserver.released.p8.webref.SingleObjectResponse;
import scanserver.released.p8.webref.SingletonBoolean;
import scanserver.released.p8.webref.SingletonDateTime;
import scanserver.released.p8.webref.SingletonInteger32;
import scanserver.released.p8.webref.SingletonObject;
import scanserver.released.p8.webref.SingletonString;
import scanserver.released.p8.webref.UpdateAction;

public class FilenetP8Connector {
	/**
	 * Set in the static block rather than here, after the WSDL URL has been resolved.
	 */
	private static final Logger logger;

	/**
	 * Codes for the integer DataType of a property definition; each constant's value equals its
	 * ordinal, which getDocumentClassFields relies on to turn a number back into a name with
	 * values()[n].
	 */
	public enum DefinitionType {
		Unknown(0), Binary(1), Boolean(2), DateTime(3), Float(4), ID(5), Integer(6), Object(7), String(8);
		private final int value;

		DefinitionType(int val) {
			this.value = val;
		}

		public int getValue() {
			return value;
		}
	};

	/**
	 * Connection settings fixed at construction. wsdlLocation is used as the SOAP endpoint address
	 * of each port, not to load the WSDL, and user and password go into the security header of
	 * every request.
	 */
	private final String user, password, wsdlLocation;
	private final int connectTimeoutSec, readTimeoutSec;
	/**
	 * One configured port per calling thread, created lazily by getP8Port, so concurrent callers
	 * never share a port's request context or handler chain.
	 */
	private final ThreadLocal<FNCEWS40PortType> p8Port = new ThreadLocal<FNCEWS40PortType>();

	private static final URL initUrl;
	public static final FNCEWS40Service p8Service;

	static {
		// The WSDL is looked up on the classpath, first as an absolute resource through the class
		// and then through the class loader, whose resource paths take no leading slash; if both
		// miss, initUrl stays null.
		URL tmpUrl = FilenetP8Connector.class.getResource("/META-INF/wsdl/fncews40mtom.wsdl");
		if (tmpUrl == null)
			tmpUrl = FilenetP8Connector.class.getClassLoader().getResource("META-INF/wsdl/fncews40mtom.wsdl");
		initUrl = tmpUrl;
		logger = Logger.getLogger(FilenetP8Connector.class);
		// One service object shared by all instances and threads. The QName has to match the
		// service name in the bundled WSDL, and ports taken from it are later pointed at the
		// configured endpoint.
		p8Service = new FNCEWS40Service(initUrl,
				new QName("http://www.filenet.com/ns/fnce/2006/11/ws/MTOM/wsdl", "FNCEWS40Service"));
	}

	/**
	 * Only stores the settings and logs them; no request is sent until a method first builds this
	 * thread's port. The password is left out of the log line.
	 */
	public FilenetP8Connector(final String wsdlLocation, final String user, final String password,
			final int connectTimeoutSec, final int readTimeoutSec) {
		this.wsdlLocation = wsdlLocation;
		this.user = user;
		this.password = password;
		this.connectTimeoutSec = connectTimeoutSec;
		this.readTimeoutSec = readTimeoutSec;
		logger.info(String.format("FilenetP8Connector constructed with wsdlLocation=%s, user=%s", this.wsdlLocation,
				this.user));
	}

	/**
	 * Get P8 domain after authenticating user
	 * 
	 * @return p8Domain
	 * @throws Exception
	 */
	public String authenticateUser() throws Exception {
		logger.debug(String.format("authenticateUser -> with wsdlLocation=%s, user=%s", this.wsdlLocation, this.user));
		String p8Domain = null;
		try {
			final FNCEWS40PortType port = getP8Port();
			final GetObjectsRequest domainObjectStores = new GetObjectsRequest();
			final ObjectRequestType requestTypeObjectStores = new ObjectRequestType();
			final ObjectReference objectReferenceObjectStores = new ObjectReference();
			// A reference that has a class id of Domain but no object id names the domain itself;
			// the filter asks only for its Name property.
			objectReferenceObjectStores.setClassId("Domain");
			requestTypeObjectStores.setSourceSpecification(objectReferenceObjectStores);
			final PropertyFilterType propertyFilterObjectStores = new PropertyFilterType();
			final FilterElementType fetObjectStores = new FilterElementType();
			fetObjectStores.setMaxRecursion(1);
			fetObjectStores.setValue("Name");
			propertyFilterObjectStores.getIncludeProperties().add(fetObjectStores);
			requestTypeObjectStores.setPropertyFilter(propertyFilterObjectStores);
			domainObjectStores.getObjectRequest().add(requestTypeObjectStores);
			final GetObjectsResponse getObjectsResponseObjectStores = port.getObjects(domainObjectStores);
			// Only the first response is read, and the cast expects a single object; any other
			// response type makes the cast throw ClassCastException, which propagates to the
			// caller.
			final SingleObjectResponse responseObjectStores = (SingleObjectResponse) getObjectsResponseObjectStores
					.getObjectResponse().get(0);
			// Properties with other ids are skipped; if several Name properties came back, the
			// last one wins.
			for (PropertyType propertyType : responseObjectStores.getObject().getProperty()) {
				if (propertyType.getPropertyId().equalsIgnoreCase("Name")) {
					SingletonString singletonString = (SingletonString) propertyType;
					p8Domain = singletonString.getValue();
				}
			}
		} catch (Exception ex) {
			throw ex;
		}
		// A domain that came back without a Name property leaves the result null, and that is
		// turned into an exception so callers never receive null.
		if (p8Domain == null)
			throw new Exception("Could not retrieve Filenet P8 domain. None is found!");
		logger.debug(String.format("authenticateUser -> domain=%s", p8Domain));
		return p8Domain;
	}
	
	/**
	 * Get object stores of domain
	 * 
	 * @return list of object stores, each as [objectId, displayName]
	 * @throws Exception
	 */
	@SuppressWarnings("resource")
	public List<String[]> getObjectStoresOfDomain() throws Exception {
		logger.debug(String.format("getObjectStoresOfDomain -> with wsdlLocation=%s, user=%s", this.wsdlLocation,
				this.user));
		List<String[]> objectStores = new ArrayList<String[]>();
		try {
			final FNCEWS40PortType port = getP8Port();
			final GetObjectsRequest domainObjectStores = new GetObjectsRequest();
			final ObjectRequestType requestTypeObjectStores = new ObjectRequestType();
			final ObjectReference objectReferenceObjectStores = new ObjectReference();
			objectReferenceObjectStores.setClassId("Domain");
			requestTypeObjectStores.setSourceSpecification(objectReferenceObjectStores);
			final PropertyFilterType propertyFilterObjectStores = new PropertyFilterType();
			final FilterElementType fetObjectStores = new FilterElementType();
			fetObjectStores.setMaxRecursion(1);
			// The filter value is a space-separated list of property names: ObjectStores on the
			// domain and DisplayName on each store returned inside it, so one round trip yields
			// both ids and names.
			fetObjectStores.setValue("ObjectStores DisplayName");
			propertyFilterObjectStores.getIncludeProperties().add(fetObjectStores);
			requestTypeObjectStores.setPropertyFilter(propertyFilterObjectStores);
			domainObjectStores.getObjectRequest().add(requestTypeObjectStores);
			final GetObjectsResponse getObjectsResponseObjectStores = port.getObjects(domainObjectStores);
			final SingleObjectResponse responseObjectStores = (SingleObjectResponse) getObjectsResponseObjectStores
					.getObjectResponse().get(0);
			for (PropertyType propertyType : responseObjectStores.getObject().getProperty()) {
				if (propertyType.getPropertyId().equalsIgnoreCase("ObjectStores")) {
					// ObjectStores arrives as an enum of independent objects, one ObjectValue per
					// store.
					EnumOfObject enumOfObject = (EnumOfObject) propertyType;
					for (ObjectValue objectValue : enumOfObject.getValue()) {
						// Index 0 is the store's object id and index 1 its display name; index 1
						// stays null when a store carries no DisplayName property.
						String[] objectStore = new String[2];
						objectStore[0] = objectValue.getObjectId();
						for (PropertyType pt : objectValue.getProperty()) {
							if (pt.getPropertyId().equalsIgnoreCase("DisplayName")) {
								objectStore[1] = ((SingletonString) pt).getValue();
							}
						}
						objectStores.add(objectStore);
					}
				}
			}
		} catch (Exception ex) {
			throw ex;
		}
		// An empty list, whether the ObjectStores property was missing or empty, is reported as an
		// exception rather than returned.
		if (objectStores.isEmpty())
			throw new Exception("Could not retrieve Filenet P8 object stores. None is found!");
		logger.debug(String.format("getObjectStoresOfDomain -> Found %d objectStores", objectStores.size()));
		return objectStores;
	}
	
	/**
	 * Get root document classes and their subclasses (up to three levels deep),
	 * each as [objectId, displayName]
	 * 
	 * @param objectStoreId
	 * @return list of document classes
	 * @throws Exception
	 */
	@SuppressWarnings("resource")
	public List<String[]> getImmediateSubclassesOfRootDocumentClass(final String objectStoreId) throws Exception {
		logger.debug(String.format(
				"getImmediateSubclassesOfRootDocumentClass -> with wsdlLocation=%s, user=%s, objectStoreId=%s",
				this.wsdlLocation, this.user, objectStoreId));
		List<String[]> documentClasses = new ArrayList<String[]>();
		try {
			final FNCEWS40PortType port = getP8Port();
			final GetObjectsRequest gorDocumentClasses = new GetObjectsRequest();
			final ObjectRequestType requestTypeRootClassDefinitions = new ObjectRequestType();
			final ObjectReference objectReferenceDocumentClasses = new ObjectReference();
			// The object store itself is the source here. Its RootClassDefinitions property lists
			// root classes of every kind, so only entries whose class id is
			// DocumentClassDefinition are kept below.
			objectReferenceDocumentClasses.setClassId("ObjectStore");
			objectReferenceDocumentClasses.setObjectStore(objectStoreId);
			requestTypeRootClassDefinitions.setSourceSpecification(objectReferenceDocumentClasses);
			final PropertyFilterType propertyFilterDocumentClasses = new PropertyFilterType();
			final FilterElementType fetRootClassDefinitions = new FilterElementType();
			fetRootClassDefinitions.setMaxRecursion(1);
			fetRootClassDefinitions.setValue("RootClassDefinitions DisplayName");
			propertyFilterDocumentClasses.getIncludeProperties().add(fetRootClassDefinitions);
			requestTypeRootClassDefinitions.setPropertyFilter(propertyFilterDocumentClasses);
			gorDocumentClasses.getObjectRequest().add(requestTypeRootClassDefinitions);
			final GetObjectsResponse getObjectsResponseDocumentClasses = port.getObjects(gorDocumentClasses);
			final SingleObjectResponse responseRootClassDefinitions = (SingleObjectResponse) getObjectsResponseDocumentClasses
					.getObjectResponse().get(0);
			for (PropertyType propertyTypeRCD : responseRootClassDefinitions.getObject().getProperty()) {
				if (propertyTypeRCD.getPropertyId().equalsIgnoreCase("RootClassDefinitions")) {
					EnumOfObject enumOfObjectRCD = (EnumOfObject) propertyTypeRCD;
					for (ObjectValue objectValueRCD : enumOfObjectRCD.getValue()) {
						if (objectValueRCD.getClassId().equalsIgnoreCase("DocumentClassDefinition")) {
							String dcObjectId = objectValueRCD.getObjectId();
							final String[] dc = new String[2];
							dc[0] = dcObjectId;
							for (PropertyType pt : objectValueRCD.getProperty()) {
								if (pt.getPropertyId().equalsIgnoreCase("DisplayName")) {
									dc[1] = ((SingletonString) pt).getValue();
								}
							}
							// The root class is added before its subclasses are requested, so it
							// precedes all of them in the result.
							documentClasses.add(dc);
							
							// Get subclasses of document class
							final GetObjectsRequest gorImmediateSubclassDefinitions = new GetObjectsRequest();
							final ObjectRequestType requestTypeImmediateSubclassDefinitions = new ObjectRequestType();
							final ObjectReference objectReferenceTypeImmediateSubclassDefinitions = new ObjectReference();
							objectReferenceTypeImmediateSubclassDefinitions.setClassId("DocumentClassDefinition");
							objectReferenceTypeImmediateSubclassDefinitions.setObjectId(dcObjectId);
							objectReferenceTypeImmediateSubclassDefinitions.setObjectStore(objectStoreId);
							requestTypeImmediateSubclassDefinitions
									.setSourceSpecification(objectReferenceTypeImmediateSubclassDefinitions);
							final PropertyFilterType propertyFilterImmediateSubclassDefinitions = new PropertyFilterType();
							final FilterElementType fetDcIsSystemOwned = new FilterElementType();
							// A recursion depth of 9 lets the reply carry
							// ImmediateSubclassDefinitions nested inside each returned subclass.
							// The loops below read these down to three levels, and any deeper
							// levels are not read.
							fetDcIsSystemOwned.setMaxRecursion(9);
							fetDcIsSystemOwned.setValue("ImmediateSubclassDefinitions DisplayName");
							propertyFilterImmediateSubclassDefinitions.getIncludeProperties().add(fetDcIsSystemOwned);
							requestTypeImmediateSubclassDefinitions
									.setPropertyFilter(propertyFilterImmediateSubclassDefinitions);
							gorImmediateSubclassDefinitions.getObjectRequest()
									.add(requestTypeImmediateSubclassDefinitions);
							final GetObjectsResponse getObjectsResponseImmediateSubclassDefinitions = port
									.getObjects(gorImmediateSubclassDefinitions);
							// Any other response type is skipped, which leaves the root class in
							// the list without subclasses and moves on to the next root.
							if (getObjectsResponseImmediateSubclassDefinitions.getObjectResponse()
									.get(0) instanceof SingleObjectResponse) {

								final SingleObjectResponse responseImmediateSubclassDefinitions = (SingleObjectResponse) getObjectsResponseImmediateSubclassDefinitions
										.getObjectResponse().get(0);
								for (PropertyType pt : responseImmediateSubclassDefinitions.getObject().getProperty()) {
									if (pt.getPropertyId().equalsIgnoreCase("ImmediateSubclassDefinitions")) {
										EnumOfObject enumOfObjectISCD = (EnumOfObject) pt;
										for (ObjectValue objectValueICD : enumOfObjectISCD.getValue()) {
											// Level one is a direct subclass. Its children and
											// grandchildren are added while its properties are
											// scanned, so each entry appears after its own
											// descendants; for example root R, child C, grandchild
											// G and great-grandchild H yield R, H, G, C.
											final String[] dsc = new String[2];
											dsc[0] = objectValueICD.getObjectId();
											for (PropertyType ptDsc : objectValueICD.getProperty()) {
												// DisplayName and the nested list are told apart by
												// property id in whatever order they arrive, so the
												// name is filled in before or after the nested
												// entries are added.
												if (ptDsc.getPropertyId().equalsIgnoreCase("ImmediateSubclassDefinitions")) {
													EnumOfObject enumOfObjectISCDL1 = (EnumOfObject) ptDsc;
													for (ObjectValue objectValueISCDL1 : enumOfObjectISCDL1.getValue()) {
														final String[] dscL1 = new String[2];
														dscL1[0] = objectValueISCDL1.getObjectId();
														for (PropertyType ptDscL1 : objectValueISCDL1.getProperty()) {
															if (ptDscL1.getPropertyId().equalsIgnoreCase("ImmediateSubclassDefinitions")) {
																EnumOfObject enumOfObjectISCDL2 = (EnumOfObject) ptDscL1;
																for (ObjectValue objectValueISCDL2 : enumOfObjectISCDL2.getValue()) {
																	final String[] dscL2 = new String[2];
																	dscL2[0] = objectValueISCDL2.getObjectId();
																	for (PropertyType ptDscL2 : objectValueISCDL2.getProperty()) {
																		if (ptDscL2.getPropertyId().equalsIgnoreCase("DisplayName")) {
																			dscL2[1] = ((SingletonString) ptDscL2).getValue();
																		}
																	}
																	// Level-three entries keep only their id and display
																	// name; nothing nested below them is examined.
																	documentClasses.add(dscL2);
																}
															}
															else if (ptDscL1.getPropertyId().equalsIgnoreCase("DisplayName")) {
																dscL1[1] = ((SingletonString) ptDscL1).getValue();
															}
														}
														documentClasses.add(dscL1);
													}
												}
												else if (ptDsc.getPropertyId().equalsIgnoreCase("DisplayName")) {
													dsc[1] = ((SingletonString) ptDsc).getValue();
												}
											}
											documentClasses.add(dsc);
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			throw ex;
		}
		// Reaching here with an empty list means the store had no document root class, and that is
		// reported as an exception.
		if (documentClasses.isEmpty())
			throw new Exception("Could not retrieve Filenet P8 document classes. None is found!");
		logger.debug(String.format("getImmediateSubclassesOfRootDocumentClass -> Found %d documentClasses",
				documentClasses.size()));
		return documentClasses;
	}
	
	/**
	 * Get document fields, each as
	 * [symbolicName, displayName, data type name, required flag]
	 * 
	 * @param objStoreId
	 * @param docClassId
	 * @return list of fields
	 * @throws Exception
	 */
	@SuppressWarnings("resource")
	public List<String[]> getDocumentClassFields(final String objStoreId, final String docClassId) throws Exception {
		logger.debug(String
				.format("getDocumentClassFields -> with wsdlLocation=%s, user=%s, objStoreId=%s, docClassId=%s",
						this.wsdlLocation, this.user, objStoreId, docClassId));
		List<String[]> indexFields = new ArrayList<String[]>();
		try {
			final FNCEWS40PortType port = getP8Port();
			final GetObjectsRequest gorDocumentClassFields = new GetObjectsRequest();
			final ObjectRequestType requestTypeDocumentClassFields = new ObjectRequestType();
			final ObjectReference objectReferenceTypeDocumentClassFields = new ObjectReference();
			objectReferenceTypeDocumentClassFields.setClassId("DocumentClassDefinition");
			objectReferenceTypeDocumentClassFields.setObjectId(docClassId);
			objectReferenceTypeDocumentClassFields.setObjectStore(objStoreId);
			requestTypeDocumentClassFields.setSourceSpecification(objectReferenceTypeDocumentClassFields);
			final PropertyFilterType propertyFilterDocumentClassFields = new PropertyFilterType();
			final FilterElementType fetDcIsSystemOwned = new FilterElementType();
			fetDcIsSystemOwned.setMaxRecursion(1);
			// One list of names serves both levels: DisplayName and SymbolicName for the class
			// itself, plus PropertyDefinitions and, inside each definition, its DisplayName,
			// SymbolicName, IsSystemOwned, IsHidden, DataType, Settability and IsValueRequired.
			fetDcIsSystemOwned
					.setValue("DisplayName SymbolicName IsSystemOwned IsHidden PropertyDefinitions DataType Settability IsValueRequired");
			propertyFilterDocumentClassFields.getIncludeProperties().add(fetDcIsSystemOwned);
			requestTypeDocumentClassFields.setPropertyFilter(propertyFilterDocumentClassFields);
			gorDocumentClassFields.getObjectRequest().add(requestTypeDocumentClassFields);
			final GetObjectsResponse getObjectsResponseDocumentClassFields = port
					.getObjects(gorDocumentClassFields);
			if (getObjectsResponseDocumentClassFields.getObjectResponse().get(0) instanceof SingleObjectResponse) {

				final SingleObjectResponse responseDocumentClassFields = (SingleObjectResponse) getObjectsResponseDocumentClassFields
						.getObjectResponse().get(0);
				for (PropertyType pt : responseDocumentClassFields.getObject().getProperty()) {
					if (pt.getPropertyId().equalsIgnoreCase("PropertyDefinitions")) {
						// PropertyDefinitions arrives as a list of dependent objects rather than
						// an enum of independent ones as in the other lookups, hence the
						// ListOfObject cast.
						ListOfObject listOfObjectPD = (ListOfObject) pt;
						for (DependentObjectType dependentObjectTypePD : listOfObjectPD.getValue()) {

							// These defaults make a definition that lacks a property fail the
							// filter below, because an Unknown data type and settability -1 match
							// none of the accepted values.
							String symbolicName = null, displayName = null;
							boolean systemOwned = false, hidden = false, required = false;
							int dataType = DefinitionType.Unknown.getValue(), settability = -1;

							for (PropertyType ptPD : dependentObjectTypePD.getProperty()) {
								if (ptPD.getPropertyId().equalsIgnoreCase("DisplayName")) {
									displayName = ((SingletonString) ptPD).getValue();
								} else if (ptPD.getPropertyId().equalsIgnoreCase("SymbolicName")) {
									symbolicName = ((SingletonString) ptPD).getValue();
								} else if (ptPD.getPropertyId().equalsIgnoreCase("IsHidden")) {
									hidden = ((SingletonBoolean) ptPD).isValue();
								} else if (ptPD.getPropertyId().equalsIgnoreCase("IsSystemOwned")) {
									systemOwned = ((SingletonBoolean) ptPD).isValue();
								} else if (ptPD.getPropertyId().equalsIgnoreCase("DataType")) {
									dataType = ((SingletonInteger32) ptPD).getValue();
								} else if (ptPD.getPropertyId().equalsIgnoreCase("Settability")) {
									settability = ((SingletonInteger32) ptPD).getValue();
								} else if (ptPD.getPropertyId().equalsIgnoreCase("IsValueRequired")) {
									required = ((SingletonBoolean) ptPD).isValue();
								}
							}

							// Skip system-owned and hidden fields; keep only settability 0 and simple data types
							if (!hidden && !systemOwned && settability == 0 &&
									(dataType == DefinitionType.Boolean.getValue() ||
									dataType == DefinitionType.DateTime.getValue() ||
									dataType == DefinitionType.Float.getValue() ||
									dataType == DefinitionType.ID.getValue() ||
									dataType == DefinitionType.Integer.getValue() ||
									dataType == DefinitionType.String.getValue())) {
								final String[] idxField = new String[4];
								idxField[0] = symbolicName;
								idxField[1] = displayName;
								// The required flag is stored as the text "true" or "false"; a
								// definition without IsValueRequired yields "false".
								idxField[3] = Boolean.toString(required);
								try {
									// Because each constant's value equals its ordinal,
									// values()[dataType] maps the number back to a name, e.g.
									// DataType 8 gives String and DataType 3 gives DateTime.
									idxField[2] = DefinitionType.values()[dataType].name();
								}
								catch (ArrayIndexOutOfBoundsException aioobe) {
									//ignore
								}
								indexFields.add(idxField);
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			throw ex;
		}
		// A class whose definitions are all filtered out is treated the same as a class with no
		// definitions and raises an exception.
		if (indexFields.isEmpty())
			throw new Exception("Could not retrieve Filenet P8 index fields. None is found!");
		logger.debug(String.format("getDocumentClassFields -> Found %d indexFields", indexFields.size()));
		return indexFields;
	}
	
	/**
	 * Get symbolic name of document class
	 * 
	 * @param objStoreId
	 * @param docClassId
	 * @return document class symbolic name
	 * @throws Exception
	 */
	@SuppressWarnings("resource")
	public String getDocClassSymbolicName(final String objStoreId, final String docClassId) throws Exception {
		logger.debug(String.format(
				"getDocClassSymbolicName -> with wsdlLocation=%s, user=%s, objStoreId=%s, docClassId=%s",
				this.wsdlLocation, this.user, objStoreId, docClassId));
		String docClassSymbolicName = null;
		try {
			final FNCEWS40PortType port = getP8Port();
			final GetObjectsRequest gorDocClass = new GetObjectsRequest();
			final ObjectRequestType requestTypeDocClass = new ObjectRequestType();
			final ObjectReference objectReferenceTypeDocClass = new ObjectReference();
			objectReferenceTypeDocClass.setClassId("DocumentClassDefinition");
			objectReferenceTypeDocClass.setObjectId(docClassId);
			objectReferenceTypeDocClass.setObjectStore(objStoreId);
			requestTypeDocClass.setSourceSpecification(objectReferenceTypeDocClass);
			final PropertyFilterType propertyFilterDocClass = new PropertyFilterType();
			final FilterElementType fetDcIsSystemOwned = new FilterElementType();
			fetDcIsSystemOwned.setMaxRecursion(1);
			// Only SymbolicName is requested, since the method returns nothing else.
			fetDcIsSystemOwned.setValue("SymbolicName");
			propertyFilterDocClass.getIncludeProperties().add(fetDcIsSystemOwned);
			requestTypeDocClass.setPropertyFilter(propertyFilterDocClass);
			gorDocClass.getObjectRequest().add(requestTypeDocClass);
			final GetObjectsResponse resp = port.getObjects(gorDocClass);
			if (resp.getObjectResponse().get(0) instanceof SingleObjectResponse) {

				final SingleObjectResponse responseDocClass = (SingleObjectResponse) resp.getObjectResponse().get(0);
				for (PropertyType pt : responseDocClass.getObject().getProperty()) {
					if (pt.getPropertyId().equalsIgnoreCase("SymbolicName")) {
						docClassSymbolicName = ((SingletonString) pt).getValue();
					}
				}
			}
		} catch (Exception ex) {
			throw ex;
		}
		// A non-single response, a missing property and an empty name all end in the same
		// exception.
		if (docClassSymbolicName == null || docClassSymbolicName.isEmpty())
			throw new Exception("getObjects returned null response");
		logger.debug(String.format("getDocClassSymbolicName -> docClassSymbolicName=%s", docClassSymbolicName));
		return docClassSymbolicName;
	}
	
	
	/**
	 * Creates and checks in document to Filenet P8 object store
	 * 
	 * @param createAction 
	 * @param modProps 
	 * @param objStoreId 
	 * @return documentId
	 * @throws Exception
	 */
	public String executeChanges(final CreateAction createAction, final ModifiedPropertiesType modProps,
			final String objStoreId) throws Exception {
		logger.debug(String.format("executeChanges -> with wsdlLocation=%s, user=%s, objStoreId=%s",
				this.wsdlLocation, this.user, objStoreId));
		String p8DocId = null;
		try {
			final FNCEWS40PortType port = getP8Port();
			// Create and check-in go as two actions in one change request against the object
			// store, so one round trip both makes and checks in the document. The caller supplies
			// the CreateAction with its class id, and modProps holds the new document's
			// properties.
			final CheckinAction checkinAction = new CheckinAction();
			final ChangeRequestType changeReq = new ChangeRequestType();
			changeReq.getAction().add(createAction);
			changeReq.getAction().add(checkinAction);
			changeReq.setActionProperties(modProps);
			final ObjectReference targetSpec = new ObjectReference();
			targetSpec.setClassId("ObjectStore");
			targetSpec.setObjectId(objStoreId);
			changeReq.setTargetSpecification(targetSpec);
			final ExecuteChangesRequest req = new ExecuteChangesRequest();
			req.getChangeRequest().add(changeReq);
			// Refresh asks the server to return the affected object, and the new document's object
			// id is read from the first change response.
			req.setRefresh(true);
			final ExecuteChangesResponse resp = port.executeChanges(req);
			p8DocId = resp.getChangeResponse().get(0).getObjectId();
		} catch (Exception ex) {
			throw ex;
		}
		if (p8DocId == null || p8DocId.isEmpty())
			throw new Exception("executeChanges returned null response for document");
		logger.debug(String.format("executeChanges -> p8DocId=%s", p8DocId));
		return p8DocId;
	}
	
	/**
	 * Files a document in a particular folder
	 * 
	 * @param exportedFolderpath - Folderpath
	 * @param documentTitle - Name of container
	 * @param objectId - Object id of document
	 * @param objectStoreId - Object store
	 * @param docClassId - Class of the document
	 * @throws Exception
	 */
	@SuppressWarnings("resource")
	public void fileDocument(final String exportedFolderpath, final String documentTitle, final String objectId,
			final String objectStoreId, final String docClassId) throws Exception {
		logger.debug(String.format(
				"fileDocument -> with wsdlLocation=%s, user=%s, exportedFolderpath=%s, documentTitle=%s, objectId=%s, objectStoreId=%s",
				this.wsdlLocation,
				this.user,
				exportedFolderpath,
				documentTitle,
				objectId,
				objectStoreId));
		try {
			final FNCEWS40PortType port = getP8Port();
			final CreateAction objCreate = new CreateAction();
			// Filing creates a containment relationship object whose Head points at the document
			// and whose Tail points at the folder; ContainmentName gives the document's name
			// inside that folder.
			objCreate.setClassId("DynamicReferentialContainmentRelationship");
			final ChangeRequestType objChangeRequestType = new ChangeRequestType();
			objChangeRequestType.getAction().add(objCreate);
			objChangeRequestType.setTargetSpecification(new ObjectReference());
			objChangeRequestType.getTargetSpecification().setClassId("ObjectStore");
			objChangeRequestType.getTargetSpecification().setObjectId(objectStoreId);
			objChangeRequestType.setId("1");
			final ModifiedPropertiesType objInputProps = new ModifiedPropertiesType();
			final SingletonString prpContainmentName = new SingletonString();
			prpContainmentName.setValue(documentTitle);
			prpContainmentName.setPropertyId("ContainmentName");
			objInputProps.getProperty().add(prpContainmentName);
			final ObjectStoreScope objObjectStoreScope = new ObjectStoreScope();
			objObjectStoreScope.setObjectStore(objectStoreId);
			logger.debug("fileDocument -> Document prpId: " + objectId);
			final ObjectReference objDocument = new ObjectReference();
			objDocument.setClassId(docClassId);
			objDocument.setObjectStore(objectStoreId);
			objDocument.setObjectId(objectId);
			// The folder is addressed by its path in the store, so no folder id lookup is needed
			// before filing.
			final ObjectSpecification objFolder = new ObjectSpecification();
			objFolder.setClassId("Folder");
			objFolder.setObjectStore(objectStoreId);
			objFolder.setPath(exportedFolderpath);
			final SingletonObject prpHead = new SingletonObject();
			prpHead.setPropertyId("Head");
			prpHead.setValue(objDocument);
			objInputProps.getProperty().add(prpHead);
			final SingletonObject prpTail = new SingletonObject();
			prpTail.setPropertyId("Tail");
			prpTail.setValue(objFolder);
			objInputProps.getProperty().add(prpTail);
			objChangeRequestType.setActionProperties(objInputProps);
			final PropertyFilterType filter = new PropertyFilterType();
			// The refresh filter drops Owner and DateLastModified from the returned object; the
			// two values read afterwards serve only the log line.
			filter.getExcludeProperties().add("Owner");
			filter.getExcludeProperties().add("DateLastModified");
			objChangeRequestType.setRefreshFilter(filter);
			final ExecuteChangesRequest objExecuteChangesRequest = new ExecuteChangesRequest();
			objExecuteChangesRequest.getChangeRequest().add(objChangeRequestType);
			objExecuteChangesRequest.setRefresh(true);
			final ExecuteChangesResponse resp = port.executeChanges(objExecuteChangesRequest);
			// An empty change-response list is treated as a failure; otherwise the method returns
			// nothing and its results are only logged.
			if(resp.getChangeResponse().isEmpty())
				throw new Exception("executeChanges returned null response for document");
			String srContainmentName = null;
			List<ChangeResponseType> changeResponses = resp.getChangeResponse();
			// Only the first change response is inspected
			Iterator<ChangeResponseType> containmentIterator = changeResponses.iterator();
			if (containmentIterator.hasNext()) {
				List<PropertyType> props = containmentIterator.next().getProperty();
				for (PropertyType propertyType : props) {
					if( "ContainmentName".equals(propertyType.getPropertyId())){
						SingletonString val = (SingletonString)propertyType;
						srContainmentName = val.getValue();
						break;
					}
				}
			}
			XMLGregorianCalendar dateCreated = null;
			// A fresh iterator reads the same first change response again, this time for
			// DateCreated; either logged value stays null if its property is absent.
			Iterator<ChangeResponseType> dateIterator = changeResponses.iterator();
			if (dateIterator.hasNext()) {
				List<PropertyType> props = dateIterator.next().getProperty();
				for (PropertyType propertyType : props) {
					if( "DateCreated".equals(propertyType.getPropertyId())){
						SingletonDateTime val = ((SingletonDateTime)propertyType);
						dateCreated = val.getValue();
						break;
					}
				}
			}
			logger.info(String.format("fileDocument -> The DRCR %s was successfully created %s .",
					srContainmentName, dateCreated));
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Looks a folder up by its path
	 * 
	 * @param folderName - name of the folder (for the log)
	 * @param folderPath - full path of the folder, "/" for the root folder
	 * @param objectStoreName - object store
	 * @return the folder's object id, or null when no folder has that path
	 * @throws Exception
	 */
	public String getFolderObjectIdByName(final String folderName, final String folderPath,
			final String objectStoreName) throws Exception {
		logger.debug(String.format("getFolderObjectIdByName -> folderName=%s, folderPath=%s, objectStoreName=%s",
				folderName, folderPath, objectStoreName));
		// The folder is addressed by path within the named store; folderName serves only the log
		// line.
		final ObjectSpecification folder = new ObjectSpecification();
		folder.setClassId("Folder");
		folder.setObjectStore(objectStoreName);
		folder.setPath(folderPath);
		final ObjectRequestType request = new ObjectRequestType();
		request.setSourceSpecification(folder);
		final PropertyFilterType filter = new PropertyFilterType();
		final FilterElementType fet = new FilterElementType();
		// Only Id is requested, since the response object's id is all the method returns.
		fet.setValue("Id");
		filter.getIncludeProperties().add(fet);
		request.setPropertyFilter(filter);
		final GetObjectsRequest req = new GetObjectsRequest();
		req.getObjectRequest().add(request);
		final ObjectResponseType resp = getP8Port().getObjects(req).getObjectResponse().get(0);
		// An error stack in place of the object means that no folder has this path.
		if (!(resp instanceof SingleObjectResponse))
			return null;
		return ((SingleObjectResponse) resp).getObject().getObjectId();
	}

	/**
	 * Creates a folder under a parent folder
	 * 
	 * @return the new folder's object id
	 * @throws Exception
	 */
	public String createFolder(final String folderName, final String objectStoreId, final String objectStoreName,
			final String parentFolderId) throws Exception {
		logger.debug(String.format("createFolder -> folderName=%s, objectStoreId=%s, parentFolderId=%s", folderName,
				objectStoreId, parentFolderId));
		// The new folder's name and its parent are set as properties of the create action. The
		// parent is referenced by id within objectStoreName, while the change itself targets the
		// store by objectStoreId.
		final ModifiedPropertiesType props = new ModifiedPropertiesType();
		final SingletonString name = new SingletonString();
		name.setPropertyId("FolderName");
		name.setValue(folderName);
		props.getProperty().add(name);
		final ObjectReference parent = new ObjectReference();
		parent.setClassId("Folder");
		parent.setObjectId(parentFolderId);
		parent.setObjectStore(objectStoreName);
		final SingletonObject prpParent = new SingletonObject();
		prpParent.setPropertyId("Parent");
		prpParent.setValue(parent);
		props.getProperty().add(prpParent);
		final CreateAction create = new CreateAction();
		create.setClassId("Folder");
		// "folder" only names the object in the message of the exception thrown when no id comes
		// back.
		return executeChange(create, props, objectStoreReference(objectStoreId), "folder");
	}

	/**
	 * Creates a document (still a reservation, see checkInDocument) with the given properties
	 * 
	 * @return the new document's object id
	 * @throws Exception
	 */
	public String createDocument(final String docClassId, final ModifiedPropertiesType modProps,
			final String objectStoreId) throws Exception {
		logger.debug(String.format("createDocument -> docClassId=%s, objectStoreId=%s", docClassId, objectStoreId));
		// The class id on the create action decides the new document's class, and modProps holds
		// the properties it starts with.
		final CreateAction create = new CreateAction();
		create.setClassId(docClassId);
		return executeChange(create, modProps, objectStoreReference(objectStoreId), "document");
	}

	/**
	 * Sets properties (e.g. further content elements) on an existing document
	 * 
	 * @throws Exception
	 */
	public void updateDocument(final String docClassId, final ModifiedPropertiesType modProps, final String docId,
			final String objectStoreName) throws Exception {
		logger.debug(String.format("updateDocument -> docClassId=%s, docId=%s", docClassId, docId));
		// The update targets the existing document by class, id and store name. executeChange
		// still requires an object id in the reply and throws without one, and the returned id is
		// dropped here.
		executeChange(new UpdateAction(), modProps, documentReference(docClassId, docId, objectStoreName), "update");
	}

	/**
	 * Checks a document in as a major or minor version
	 * 
	 * @throws Exception
	 */
	public void checkInDocument(final String docId, final String objectStoreName, final String docClassId,
			final boolean minorVersion) throws Exception {
		logger.debug(String.format("checkInDocument -> docId=%s, minorVersion=%b", docId, minorVersion));
		final CheckinAction checkin = new CheckinAction();
		// true checks the document in as a minor version, false as a major one.
		checkin.setCheckinMinorVersion(minorVersion);
		// A check-in sets no properties, so null is passed as the action properties.
		executeChange(checkin, null, documentReference(docClassId, docId, objectStoreName), "checkin");
	}

	/**
	 * Refers to an object store by id alone; used as the target of create actions.
	 */
	private static ObjectReference objectStoreReference(final String objectStoreId) {
		final ObjectReference target = new ObjectReference();
		target.setClassId("ObjectStore");
		target.setObjectId(objectStoreId);
		return target;
	}

	/**
	 * Refers to an existing document by class id, object id and store name together, for update
	 * and check-in actions.
	 */
	private static ObjectReference documentReference(final String docClassId, final String docId,
			final String objectStoreName) {
		final ObjectReference target = new ObjectReference();
		target.setClassId(docClassId);
		target.setObjectId(docId);
		target.setObjectStore(objectStoreName);
		return target;
	}

	/**
	 * Sends one change request and returns the object id of the refreshed object
	 */
	private String executeChange(final ActionType action, final ModifiedPropertiesType props,
			final ObjectReference target, final String what) throws Exception {
		// Shared by createFolder, createDocument, updateDocument and checkInDocument, which differ
		// only in the action, properties and target they pass.
		final ChangeRequestType changeReq = new ChangeRequestType();
		changeReq.getAction().add(action);
		changeReq.setActionProperties(props);
		changeReq.setTargetSpecification(target);
		// Each call sends a single change request, so a fixed id is enough to label it.
		changeReq.setId("1");
		final ExecuteChangesRequest req = new ExecuteChangesRequest();
		req.getChangeRequest().add(changeReq);
		req.setRefresh(true);
		final ExecuteChangesResponse resp = getP8Port().executeChanges(req);
		// An empty response list is treated like a missing id, so any failure to get an id ends in
		// an exception named after what, e.g. "executeChanges returned null response for folder".
		final String objectId = resp.getChangeResponse().isEmpty() ? null
				: resp.getChangeResponse().get(0).getObjectId();
		if (objectId == null || objectId.isEmpty())
			throw new Exception("executeChanges returned null response for " + what);
		return objectId;
	}

	/************************* Helper methods and static class ************************/

	private FNCEWS40PortType getP8Port() throws Exception {

		// Each thread builds its port once, and later calls on the same thread reuse it with its
		// endpoint, timeouts and handler already set.
		FNCEWS40PortType port = p8Port.get();
		if (port == null) {
			
			// MTOM is enabled so binary content can travel as attachments instead of inline
			// base64.
			port = p8Service.getFNCEWS40MTOMPort(new MTOMFeature());

			// Point the port at the configured endpoint address
			BindingProvider bp = (BindingProvider) port;
			final Map<String, Object> reqCtx = bp.getRequestContext();
			// The value of wsdlLocation replaces the address given in the bundled WSDL.
			reqCtx.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, this.wsdlLocation);
			
			// Chunked streaming with 8192-byte chunks is set under both the standalone JAX-WS RI
			// key and the JDK-internal key, so it applies whichever runtime supplies the port.
			final int streamingChunkSize = 8192;
			reqCtx.put("com.sun.xml.ws.transport.http.client.streaming.chunk.size", streamingChunkSize);
			reqCtx.put("com.sun.xml.internal.ws.transport.http.client.streaming.chunk.size", streamingChunkSize);
			// The runtime expects milliseconds, so the seconds are multiplied by 1000; for
			// example, connectTimeoutSec 30 becomes 30000.
			reqCtx.put("com.sun.xml.ws.connect.timeout", connectTimeoutSec * 1000);
			reqCtx.put("com.sun.xml.ws.request.timeout", readTimeoutSec * 1000);

			// The handler list is fetched, extended and set back, because JAX-WS installs a
			// changed chain only through setHandlerChain.
			List<Handler> handlers = bp.getBinding().getHandlerChain();
			try {
				handlers.add(new P8SecurityHandler(this.user, this.password));
			} catch (SOAPException ex) {
				// A failure to create the SOAPFactory is wrapped so that callers see a single
				// checked exception type.
				throw new Exception("Error while setting up WS-Security SOAPHandler", ex);
			}
			bp.getBinding().setHandlerChain(handlers);
			// The port is stored only after full setup, so a failure above leaves no half-built
			// port for this thread and the next call starts over.
			p8Port.set(port);
		}

		return port;
	}

	/**
	 * Class for adding UsernameToken SOAP Header before each outbound SOAP
	 * request to the P8 web service
	 * 
	 */
	private static class P8SecurityHandler implements SOAPHandler<SOAPMessageContext> {

		private static final String XML_PREFIX = "wsse";
		/**
		 * Namespace and prefix of the OASIS WS-Security 1.0 extension schema, which the Security
		 * element and its children belong to.
		 */
		private static final String XML_URI = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
		/**
		 * One factory per handler, and so one per port; it is built in the constructor so each
		 * message only has to create elements.
		 */
		private final SOAPFactory soapFactory;
		private final String username, password;

		private P8SecurityHandler(String username, String password) throws SOAPException {
			this.username = username;
			this.password = password;
			this.soapFactory = SOAPFactory.newInstance();
		}

		@Override
		public Set<QName> getHeaders() {
			return null;
		}

		@Override
		public boolean handleMessage(SOAPMessageContext context) {
			// The handler sees both outbound requests and inbound replies, and the header is added
			// to outbound messages only.
			Boolean outboundProperty = (Boolean) context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);

			if (outboundProperty) {
				try {

					// A new Security element is built for every message, holding a UsernameToken
					// with the username and the password as plain text, because each request is
					// its own SOAP envelope.
					SOAPElement secElem = soapFactory.createElement("Security", XML_PREFIX, XML_URI);
					SOAPElement tokenElem = soapFactory.createElement("UsernameToken", XML_PREFIX, XML_URI);
					SOAPElement userElem = soapFactory.createElement("Username", XML_PREFIX, XML_URI);
					SOAPElement pwdElem = soapFactory.createElement("Password", XML_PREFIX, XML_URI);

					userElem.addTextNode(username);
					pwdElem.addTextNode(password);
					tokenElem.addChildElement(userElem);
					tokenElem.addChildElement(pwdElem);
					secElem.addChildElement(tokenElem);

					// The envelope may have no Header element yet, in which case one is created
					// before the Security element is appended.
					if (context.getMessage().getSOAPPart().getEnvelope().getHeader() == null)
						context.getMessage().getSOAPPart().getEnvelope().addHeader().addChildElement(secElem);
					else
						context.getMessage().getSOAPPart().getEnvelope().getHeader().addChildElement(secElem);
				} catch (SOAPException ex) {
					// handleMessage cannot throw checked exceptions, so the SOAPException is
					// wrapped in a RuntimeException, which surfaces from the port call.
					throw new RuntimeException("Error while setting WS-Security SOAP Header", ex);
				}
			}

			// Returning true lets processing continue to the next handler and the transport.
			return true;
		}

		@Override
		public boolean handleFault(SOAPMessageContext context) {
			// Faults pass through unchanged for the port call to report.
			return true;
		}

		@Override
		public void close(MessageContext context) {
		}

	}

}
