/*
 * Exposes SharePoint Online queries as named RPC operations. invoke matches the operation name,
 * unpacks the positional argument array into a SharepointConfig, and passes that config to one of
 * the public helper methods. Each helper builds a SharepointOnlineITFacade from the config and
 * returns its result. Two operations take plain strings and build the config themselves, choosing
 * the auth method from the client ID; these first resolve the full site through getGenericResponse
 * and return their result as a JSON string. The executor keeps no state between calls, so
 * initialize and shutdown have nothing to do.
 */
package com.telnotra.sharepoint.online.rpc;

import com.google.gson.Gson;
import com.telnotra.sharepoint.online.facade.SPDTO;
import com.telnotra.sharepoint.online.facade.SharepointOnlineITFacade;
import com.telnotra.sharepoint.online.util.ReleaseCommon;
import com.telnotra.sharepoint.online.util.SharepointConfig;
import com.miriria.rpc.server.RpcContext;
import com.miriria.rpc.server.RpcException;
import com.miriria.rpc.server.RpcExecutor;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Has no fields besides the logger, and every helper creates its own facade for each call.
 */
public class WsExecutor implements RpcExecutor {
	private static final Logger logger = Logger.getLogger(WsExecutor.class);

	public WsExecutor() {
	}

	public void initialize() throws RpcException {
	}

	public void shutdown() {
	}

	/**
	 * Operation names are compared case-insensitively and tested in order, and the first match
	 * returns. Inside each branch, every exception is wrapped in an RpcException with the same
	 * message, so only the cause tells failures apart. That includes a wrong argument type
	 * (ClassCastException), a too-short args array, or a null first argument, which fails at
	 * toString.
	 */
	public Object invoke(RpcContext rpcCtx, String operation, Object args[]) throws RpcException {
		logger.debug("invoke: entering");

		// A null name is rejected here because equalsIgnoreCase is called on it below, outside any
		// try block, and would otherwise throw NullPointerException.
		if (operation == null) {
			throw new RpcException("Invalid operation: null");
		}

		Object ret = null;
		if (operation.equalsIgnoreCase("getGenericResponse")) {

			try {
				// The first three operations expect a ready-built SharepointConfig as args[0]; any
				// further elements are ignored.
				SharepointConfig spConfig = (SharepointConfig) args[0];
				logger.debug("RPC executing getGenericResponse with args: " + spConfig.toString());
				ret = getGenericResponse(spConfig);
				return ret;
			} catch (Exception e) {
				throw new RpcException("Web Service call failed", e);
			}

		}

		if (operation.equalsIgnoreCase("getActiveLists")) {
			try {
				SharepointConfig spConfig = (SharepointConfig) args[0];
				logger.debug("RPC executing getActiveLists with args: " + spConfig.toString());
				ret = getActiveLists(spConfig);
				return ret;
			} catch (Exception e) {
				throw new RpcException("Web Service call failed", e);
			}
		}

		if (operation.equalsIgnoreCase("getIndexFieldsWithAttribs")) {
			try {
				SharepointConfig spConfig = (SharepointConfig) args[0];
				logger.debug("RPC executing getIndexFieldsWithAttribs with args: " + spConfig.toString());
				ret = getIndexFieldsWithAttribs(spConfig);
				return ret;
			} catch (Exception e) {
				throw new RpcException("Web Service call failed", e);
			}
		}

		if (operation.equalsIgnoreCase("getFolders")) {

			try {

				// Expects exactly seven positional strings in this order, and args[6] is the
				// folder path passed on to the facade. A shorter array fails with
				// ArrayIndexOutOfBoundsException, which is reported as an RpcException.
				String tenantName = (String) args[0]; // tenant name
				String siteName = (String) args[1]; // site
				String user = (String) args[2]; // username
				String password = (String) args[3]; // password
				String clientId = (String) args[4]; // client ID
				String clientSecret = (String) args[5]; // client secret
				String relativePath = (String) args[6]; // Relative Path

				SharepointConfig spConfig = new SharepointConfig();
				spConfig.setTenantName(tenantName);
				// Only the site name is known at this point; getFolders later replaces this
				// partial Site with the one the service returns.
				SPDTO.Site site = new SPDTO.Site();
				site.name = siteName;
				spConfig.setSite(site);
				spConfig.setUsername(user);
				spConfig.setPassword(password);
				spConfig.setClientId(clientId);
				spConfig.setClientSecret(clientSecret);

				// A non-null, non-empty client ID selects OAUTH_CCG. A null or empty one falls
				// back to AATO365, so a call carrying only a username and password uses that
				// method.
				if( clientId != null && !clientId.isEmpty() ){
					spConfig.setAuthMethod( ReleaseCommon.AuthMehod.OAUTH_CCG );
				}else{
					spConfig.setAuthMethod( ReleaseCommon.AuthMehod.AATO365 );
				}

				logger.debug("RPC executing getFolders with args: " + spConfig.toString() + " and relativePath= "
						+ relativePath);
				ret = getFolders(spConfig, relativePath);
				return ret;
			} catch (Exception e) {
				throw new RpcException("Web Service call failed", e);
			}
		}

		if (operation.equalsIgnoreCase("getActiveListsAsString")) {

			try {

				// Same layout as getFolders without the relative path: six strings, so args[6] is
				// never read.
				String tenantName = (String) args[0]; // tenant name
				String siteName = (String) args[1]; // site
				String user = (String) args[2]; // username
				String password = (String) args[3]; // password
				String clientId = (String) args[4]; // client ID
				String clientSecret = (String) args[5]; // client secret

				SharepointConfig spConfig = new SharepointConfig();
				spConfig.setTenantName(tenantName);
				SPDTO.Site site = new SPDTO.Site();
				site.name = siteName;
				spConfig.setSite(site);
				spConfig.setUsername(user);
				spConfig.setPassword(password);
				spConfig.setClientId(clientId);
				spConfig.setClientSecret(clientSecret);
					// Same auth rule as getFolders: a client ID present selects OAUTH_CCG,
					// otherwise AATO365.
					if( clientId != null && !clientId.isEmpty() ){
						spConfig.setAuthMethod( ReleaseCommon.AuthMehod.OAUTH_CCG );
					}else{
						spConfig.setAuthMethod( ReleaseCommon.AuthMehod.AATO365 );
					}


				logger.debug("RPC executing getActiveListsAsString with args: " + spConfig.toString());
				ret = getActiveListsAsString(spConfig);
				return ret;
			} catch (Exception e) {
				throw new RpcException("Web Service call failed", e);
			}

		}

		if (operation.equalsIgnoreCase("getContentTypesOfList")) {

			try {
				// Takes a prebuilt config as args[0], like the first three operations.
				SharepointConfig spConfig = (SharepointConfig) args[0];
				logger.debug("RPC executing getActiveLists with args: " + spConfig.toString());
				ret = getContentTypesOfList(spConfig);
				return ret;
			} catch (Exception e) {
				throw new RpcException("Web Service call failed", e);
			}
		}

		// Reached only when no branch matched, because every matching branch returns or throws
		// before this point.
		throw new RpcException("Unsupported opreration " + operation);

	}

	/**
	 * Each helper wraps one facade call on a fresh facade, and its exceptions propagate to invoke,
	 * which wraps them.
	 */
	public SPDTO.Generic getGenericResponse(SharepointConfig spConfig) throws Exception {
		SharepointOnlineITFacade fac = new SharepointOnlineITFacade(spConfig);
		SPDTO.Generic generic = fac.getGenericResponse();
		return generic;
	}

	public SPDTO.Lists getActiveLists(SharepointConfig spConfig) throws Exception {
		SharepointOnlineITFacade fac = new SharepointOnlineITFacade(spConfig);
		SPDTO.Lists lists = fac.getActiveLists();
		return lists;
	}

	public SPDTO.ContentTypes getContentTypesOfList(SharepointConfig spConfig) throws Exception {
		SharepointOnlineITFacade fac = new SharepointOnlineITFacade(spConfig);
		SPDTO.ContentTypes contentTypes = fac.getContentTypesOfList();
		return contentTypes;
	}

	public Map<String, List<String>> getIndexFieldsWithAttribs(SharepointConfig spConfig) throws Exception {
		SharepointOnlineITFacade fac = new SharepointOnlineITFacade(spConfig);
		Map<String, List<String>> indexFieldsWithAttribs = fac.getIndexFieldsWithAttributes();
		return indexFieldsWithAttribs;
	}

	/**
	 * Makes two round trips. The first facade fetches the generic response so that the config's
	 * name-only site is replaced by the service's full Site. Only after setSite is the second
	 * facade created, so it is built from the resolved site when it lists folders under
	 * relativePath. setSite mutates the passed config, so a caller reusing it afterwards sees the
	 * resolved site.
	 */
	public String getFolders(SharepointConfig spConfig, String relativePath) throws Exception {
		SharepointOnlineITFacade facForSite = new SharepointOnlineITFacade(spConfig);
		SPDTO.Generic generic = facForSite.getGenericResponse();
		spConfig.setSite(generic.site);

		SharepointOnlineITFacade fac = new SharepointOnlineITFacade(spConfig);
		SPDTO.Folders folders = fac.getFolders(relativePath);

		// Returns JSON text rather than the SPDTO object, unlike the helpers that take a prebuilt
		// config.
		Gson gson = new Gson();
		String foldersJson = gson.toJson(folders);

		return foldersJson;
	}

	/**
	 * Same two-step site resolution as getFolders, then the active lists are serialized to JSON;
	 * the passed config is likewise left holding the resolved site.
	 */
	public String getActiveListsAsString(SharepointConfig spConfig) throws Exception {
		SharepointOnlineITFacade facForSite = new SharepointOnlineITFacade(spConfig);
		SPDTO.Generic generic = facForSite.getGenericResponse();
		spConfig.setSite(generic.site);

		SharepointOnlineITFacade fac = new SharepointOnlineITFacade(spConfig);
		SPDTO.Lists lists = fac.getActiveLists();

		Gson gson = new Gson();
		String listsJson = gson.toJson(lists);

		return listsJson;
	}

}
