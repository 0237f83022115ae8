/*
 * Answers remote calls about a P8 content store: invoke matches the operation name without regard
 * to case, checks the argument count, casts the arguments to String and hands them to one of four
 * public methods. Each of those builds a fresh FilenetP8Connector from the URL, user and password
 * with the default connect and read timeouts from ReleaseCommon, makes one query and returns its
 * result, so no connection or state is kept between calls. Failures become
 * FilenetP8WebServiceException in those methods and then RpcException in invoke.
 */
package com.telnotra.p8.rpc;

import com.telnotra.p8.gui.ReleaseCommon;
import com.telnotra.p8.util.FilenetP8WebServiceException;
import com.miriria.rpc.server.RpcContext;
import com.miriria.rpc.server.RpcException;
import com.miriria.rpc.server.RpcExecutor;

import java.util.List;

import org.apache.log4j.Logger;

import scanserver.filenet.util.FilenetP8Connector;

/**
 * WebService executor for communicating with P8
 *
 */
public class WsExecutor implements RpcExecutor {
    private static final Logger logger = Logger.getLogger(WsExecutor.class);

    /**
     * The class keeps no fields besides the logger, so construction, initialize and shutdown have
     * nothing to do and calls need no set-up order.
     */
    public WsExecutor() {
    }

    @Override
    public void initialize() throws RpcException {
    }

    @Override
    public void shutdown() {
    }

    /**
     * Returns the chosen method's result, or null when the operation matches none of the four
     * names. The checks are separate ifs rather than else-if, but the four names differ, so at
     * most one branch runs. A null args array throws NullPointerException at a length check
     * outside any try, while a non-String argument throws ClassCastException inside the try and
     * comes out as RpcException.
     */
    @Override
    public Object invoke(RpcContext rpcCtx, String operation, Object[] args)
            throws RpcException {
    	
        logger.debug("invoke: entering");

        if(operation == null) {
            throw new RpcException("Invalid operation: null");
        }

        Object ret = null;

        // Expects URL, user and password in that order; arguments past the third are ignored, e.g.
        // four arguments pass the check and the fourth is dropped.
        if(operation.equalsIgnoreCase("authenticateUser")) {
            if(args.length < 3)
                throw new RpcException("Too few arguments for operation authenticateUser");

            try {
                // Only indexes 0 and 1 are logged; index 2 is passed on as the password and is
                // left out of the log line.
                logger.debug(String.format("RPC executing authenticateUser with args %s, %s", ((String)args[0]), ((String)args[1])));
                ret = authenticateUser((String)args[0],(String)args[1],(String)args[2]);
            } catch(Exception e) {
                    // Only the message text is carried over, giving "Web Service call failed: "
                    // followed by the message of the wrapped exception.
                    throw new RpcException("Web Service call failed: " + e.getMessage());
            }
        }

        if(operation.equalsIgnoreCase("getObjectStoresOfDomain")) {
            if(args.length < 3)
                throw new RpcException("Too few arguments for operation getObjectStoresOfDomain");

            try {
                logger.debug(String.format("RPC executing getObjectStoresOfDomain with args %s, %s", ((String)args[0]), ((String)args[1])));
                ret = getObjectStoresOfDomain((String)args[0],(String)args[1],(String)args[2]);
            } catch(Exception e) {
                    throw new RpcException("Web Service call failed: " + e.getMessage());
            }
        }
        
        if(operation.equalsIgnoreCase("getImmediateSubclassesOfRootDocumentClass")) {
            // Index 3 is the object store id passed to the connector.
            if(args.length < 4)
                throw new RpcException("Too few arguments for operation getImmediateSubclassesOfRootDocumentClass");

            try {
                // Index 2, the password, is skipped in the log line as in the other branches.
                logger.debug(String.format("RPC executing getImmediateSubclassesOfRootDocumentClass with args %s, %s, %s", ((String)args[0]), ((String)args[1]), ((String)args[3])));
                ret = getImmediateSubclassesOfRootDocumentClass((String)args[0], (String)args[1], (String)args[2], (String)args[3]);
            } catch(Exception e) {
                    throw new RpcException("Web Service call failed: " + e.getMessage());
            }
        }
        
        if(operation.equalsIgnoreCase("getDocumentClassFields")) {
            // Indexes 3 and 4 are the object store id and the document class id, in that order.
            if(args.length < 5)
                throw new RpcException("Too few arguments for operation getDocumentClassFields");

            try {
                logger.debug(String.format("RPC executing getDocumentClassFields with args %s, %s, %s, %s", ((String)args[0]), ((String)args[1]), ((String)args[3]), ((String)args[4])));
                ret = getDocumentClassFields((String)args[0], (String)args[1], (String)args[2], (String)args[3], (String)args[4]);
            } catch(Exception e) {
                    throw new RpcException("Web Service call failed: " + e.getMessage());
            }
        }
        
        return ret;
    }
    
    /**
     * Returns whatever the connector's authenticateUser gives. Any exception, including a
     * NumberFormatException from the timeout text, is rethrown as FilenetP8WebServiceException
     * with the same message.
     */
    public String authenticateUser(String webserviceURL, String user, String password
            ) throws FilenetP8WebServiceException {
    	
        // Authorization for the user.
        String p8Domain = null;
        FilenetP8Connector filenetP8Connector;
        try {
            // Integer.parseInt turns the default text "30" and "120" into the connect and read
            // timeouts; the ConnectTimeout and ReadTimeout release settings are not consulted
            // here.
            filenetP8Connector = new FilenetP8Connector(webserviceURL,
                    user, password, Integer.parseInt(ReleaseCommon.DEF_CONNECT_TIMEOUT), Integer.parseInt(ReleaseCommon.DEF_READ_TIMEOUT));
            
            p8Domain = filenetP8Connector.authenticateUser();
            
            return p8Domain;
        } catch (Exception ex) {
            throw new FilenetP8WebServiceException(ex.getMessage());
        }
    }
    
    /**
     * Each element is a String[] exactly as the connector returns it; the layout of each array is
     * set by the connector, not here.
     */
    public List<String[]> getObjectStoresOfDomain(String webserviceURL, String user, String password
    ) throws FilenetP8WebServiceException {

        FilenetP8Connector filenetP8Connector;
        List<String[]> objectStores = null;
        try {
            filenetP8Connector = new FilenetP8Connector(webserviceURL,
                    user, password, Integer.parseInt(ReleaseCommon.DEF_CONNECT_TIMEOUT), Integer.parseInt(ReleaseCommon.DEF_READ_TIMEOUT));
            
            objectStores = filenetP8Connector.getObjectStoresOfDomain();
            
            return objectStores;
        } catch (Exception ex) {
            throw new FilenetP8WebServiceException(ex.getMessage());
        }
    }   

    /**
     * objectStoreId selects the store to query; the local named objectStores actually holds the
     * subclass list.
     */
    public List<String[]> getImmediateSubclassesOfRootDocumentClass(String webserviceURL, String user, String password, String objectStoreId
        ) throws FilenetP8WebServiceException {

        FilenetP8Connector filenetP8Connector;
        List<String[]> objectStores = null;
        try {
            filenetP8Connector = new FilenetP8Connector(webserviceURL,
                user, password, Integer.parseInt(ReleaseCommon.DEF_CONNECT_TIMEOUT), Integer.parseInt(ReleaseCommon.DEF_READ_TIMEOUT));

            objectStores = filenetP8Connector.getImmediateSubclassesOfRootDocumentClass(objectStoreId);

            return objectStores;
        } catch (Exception ex) {
            throw new FilenetP8WebServiceException(ex.getMessage());
        }
    }

    /**
     * Needs both ids; the list comes straight from the connector's getDocumentClassFields without
     * change.
     */
    public List<String[]> getDocumentClassFields(String webserviceURL, String user, String password, String objStoreId, String docClassId
        ) throws FilenetP8WebServiceException {

        FilenetP8Connector filenetP8Connector;
        List<String[]> objectStores = null;
        try {
            filenetP8Connector = new FilenetP8Connector(webserviceURL,
                user, password, Integer.parseInt(ReleaseCommon.DEF_CONNECT_TIMEOUT), Integer.parseInt(ReleaseCommon.DEF_READ_TIMEOUT));

            objectStores = filenetP8Connector.getDocumentClassFields(objStoreId, docClassId);

            return objectStores;
        } catch (Exception ex) {
            throw new FilenetP8WebServiceException(ex.getMessage());
        }
    }
}
