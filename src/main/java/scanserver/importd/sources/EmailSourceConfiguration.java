/*
 * Holds the settings for a polled mailbox source and uses the URL to choose which source class
 * runs it. The Office 365 URL is matched exactly first, then the URL scheme selects an Exchange or
 * JavaMail source, and any other scheme is a fatal error. The password is kept encrypted in the
 * field, encrypted by the setter and decrypted by the getter. The resource id is built from the
 * URL's protocol, host and port plus folder and username, with the password left out.
 */
package scanserver.importd.sources;

import com.miriria.importd.sources.PollingDocumentSourceConfiguration;

import java.net.URI;
import java.net.URISyntaxException;

import javax.mail.URLName;

import scanclient.util.EncryptUtils;
import scanclient.util.translate.Translator;

public class EmailSourceConfiguration extends PollingDocumentSourceConfiguration {

	public enum BatchCreationMethod
	{
		OneWithAllEmails, OneForEveryEmail;
		
		/**
		 * Shared by both constants; while it is null, toString gives the plain constant name.
		 */
		public static Translator translator=null; 
		@Override
		public String toString() {
			return translator==null?super.toString():translator.enumToString(this);
		}
	}

	protected String username;
	/**
	 * Holds the encrypted form written by setPassword, not the plain text.
	 */
	protected String password;
	protected String url;

	protected String watchFolderName;
	
	protected String graphAppId = null;
	protected String graphDirectoryId = null;
	
	protected BatchCreationMethod batchCreationMethod=BatchCreationMethod.OneForEveryEmail;
	/**
	 * A null value reads as true in isDiscardInlineImages.
	 */
	protected Boolean discardInlineImages = Boolean.TRUE;
	
	@Override
	public String getUniqueResourceId() {
		
		// Parses the URL only to reuse its protocol, host and port, then rebuilds it with the
		// folder as file and a null password, so equal mailboxes give equal lowercased ids; any
		// parse failure yields null.
		try {
			URLName urln=new URLName(getUrl());
			urln=new URLName(urln.getProtocol(), urln.getHost(), urln.getPort(), getWatchFolderName(), getUsername(), null);
			return urln.toString().toLowerCase();
		} catch (Exception e) {
			return null;
		}
	}
	
	@Override
	public String getDocumentSourceClassName() {
		
		// Only this exact string, with its trailing slash, selects the Graph source; without the
		// slash it falls through to the https branch and the Exchange source.
		if(url.equals("https://outlook.office365.com/"))
			return "scanserver.importd.sources.GraphEmailSource";
		
		String protocol=getProtocol(url);
		
		if("http".equals(protocol) || ("https".equals(protocol) ))
			return "scanserver.importd.sources.ExchangeEmailSource";
			
		else if("imap".equals(protocol) || "imaps".equals(protocol) || "pop3".equals(protocol) || "pop3s".equals(protocol))
			return "scanserver.importd.sources.JavamailSource";
		
		//fatal: should always match a supported protocol
		throw new RuntimeException("Unknow protocol "+protocol);
	}
	
	public static boolean isProtocolSupported(String protocol) 
	{ 
		
	return protocol != null && 
	(protocol.equals("http") || 
		protocol.equals("https") || 
		protocol.equals("imap") || 
		protocol.equals("imaps") || 
		protocol.equals("pop3") || 
		protocol.equals("pop3s"));
	}

	/**
	 * A URL with scheme imaps gives "imaps"; a string URI cannot parse gives "".
	 */
	public static String getProtocol(String _url)
	{
		try {
			URI _uri=new URI(_url);
			return _uri.getScheme();
		} catch (URISyntaxException e) {
			return "";
		}
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String _url) {
			this.url = _url;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String _username) {
		this.username = _username;
	}

	public String getPassword() {
		// A null field gives "" instead of null, so callers can always use the result as a string.
		return password!=null?EncryptUtils.decryptString(password):"";
	}

	public void setPassword(String _password) {
		this.password = _password!=null?EncryptUtils.encryptString(_password):null;
	}

	public String getWatchFolderName() {
		return watchFolderName;
	}

	public void setWatchFolderName(String watchFolderName) {
		this.watchFolderName = watchFolderName;
	}

	public BatchCreationMethod getBatchCreationMethod() {
		return batchCreationMethod;
	}
	public void setBatchCreationMethod(BatchCreationMethod _batchCreationMethod) {
		this.batchCreationMethod = _batchCreationMethod;
	}
	
	public boolean isDiscardInlineImages() {
		return this.discardInlineImages == null || discardInlineImages == Boolean.TRUE;
	}

	public void setDiscardInlineImages(boolean _discardInlineImages) {
		this.discardInlineImages = _discardInlineImages;
	}
	
	public String getGraphAppId() {
		return graphAppId;
	}

	public void setGraphAppId(String graphAppId) {
		this.graphAppId = graphAppId;
	}

	public String getGraphDirectoryId() {
		return graphDirectoryId;
	}

	public void setGraphDirectoryId(String graphDirectoryId) {
		this.graphDirectoryId = graphDirectoryId;
	}
}
