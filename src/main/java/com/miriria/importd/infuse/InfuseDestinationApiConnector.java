/*
 * Wraps the remote destination and feedback HTTP endpoints with bounded retry loops: it downloads
 * a document file to local storage, posts progress and error feedback, deletes documents, lists
 * documents, and logs in to obtain a bearer token. The attempt count, base URLs and download
 * directory come from the configuration object, so setInfuseSourceConfiguration must be called
 * before any request method, or those reads throw. getBearerToken makes one unretried login call,
 * and its result is the token passed to the other methods. Every request goes through the injected
 * OkHttpClient, and failed responses are read through tryGetErrorMessage.
 */
package com.miriria.importd.infuse;

import com.miriria.importd.infuse.models.DTOs;
import com.owlike.genson.Genson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.log4j.Logger;

import scanclient.util.AtomicFile;
import scanclient.util.EncryptUtils;

import scanserver.importd.sources.InfuseSourceConfiguration;

public class InfuseDestinationApiConnector
{
	private static final Logger   LOG          = Logger.getLogger(InfuseDestinationApiConnector.class);
	public  static final String   METADATA_JSON_FILE = "metadata.json";
	private static final MediaType         JSON         = MediaType.parse("application/json; charset=utf-8");
	/**
	 * One Genson instance is shared by all instances to serialize request DTOs and parse the
	 * document list.
	 */
	private static final Genson genson = new Genson();
	/**
	 * A shared zero-length result, so a failed getDocuments still gives callers an array they can
	 * iterate without a null check.
	 */
	private static final DTOs.DocumentInfo [] NO_DOCUMENTINFOS = new DTOs.DocumentInfo[0];

	/**
	 * Not final and initially null; it is replaced only through the setter, and every request
	 * method dereferences it on entry.
	 */
	private InfuseSourceConfiguration configuration;
	private final OkHttpClient httpClient;
	
	public InfuseDestinationApiConnector(OkHttpClient httpClient)
	{
		this.httpClient = httpClient;
	}

	public void setInfuseSourceConfiguration(InfuseSourceConfiguration configuration)
	{
		this.configuration = configuration;
	}
	
	public Optional<File> retrieveAndWriteFile(
		String fileUrl,
		String token,
		String documentId)
	{
		LOG.debug(String.format("retrieveAndWriteFile({%s}, {%s}) BEGIN", fileUrl, documentId));

		// while (retries-- > 0) makes exactly max attempts, so a max of 0 or less makes none and
		// falls straight to the retries-exceeded return; the logged count is what remains, e.g.
		// max 3 logs 2, 1, 0.
		int retries = configuration.getMaxRetriesInfuseApi();
		String downloadDirectory = configuration.getDownloadDirectory();
		while (retries-- > 0)
		{
			try
			{
				// Takes the text after the last slash, e.g. ".../docs/report.pdf" gives
				// "report.pdf"; a leading-dot name such as ".x" also fails the check below and
				// becomes the metadata file.
				String resolveFilename = fileUrl.substring(fileUrl.lastIndexOf("/") + 1);
				// if we got a filename with no extension, then its the metadata
				if (resolveFilename.indexOf(".") <= 0) 
				{
					resolveFilename = METADATA_JSON_FILE;
				}
				Path fileToWrite = Paths.get(downloadDirectory, documentId, resolveFilename);
				// A path escaping the document directory is not a transient failure, so it returns
				// empty at once instead of using up retries.
				if (!isInsideDocumentDirectory(downloadDirectory, documentId, fileToWrite))
				{
					LOG.error(String.format("retrieveAndWriteFile: path for {%s} resolves outside of the download directory, not writing it.", fileUrl));
					return Optional.empty();
				}
				// AtomicFile stages the write; the base file is returned only after finishWrite,
				// and failWrite is called on an I/O error.
				AtomicFile atomicFile = new AtomicFile(fileToWrite.toFile());

				Request request = new Request.Builder()
					.url(fileUrl)
					.addHeader("Authorization", "Bearer " + token)
					.build();
				try (Response response = httpClient.newCall(request).execute())
				{
					if (response.isSuccessful())
					{
						FileOutputStream out = null;
						if (response.body() == null)
						{
							// A successful response with no body returns empty immediately,
							// without retrying or sleeping.
							return Optional.empty();
						}
						try (InputStream in = response.body().byteStream();
							ReadableByteChannel rbc = Channels.newChannel(in))
						{
							out = atomicFile.startWrite();
							// A count of Long.MAX_VALUE bounds the copy only by the end of the
							// blocking response stream, starting at offset 0 of the staged file.
							out.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
							atomicFile.finishWrite(out);
							LOG.debug("retrieveAndWriteFile completed, filename: " + atomicFile);
							return Optional.ofNullable(atomicFile.getBaseFile());
						}
						catch (IOException ex)
						{
							atomicFile.failWrite(out);
							LOG.error(String.format("Exception writing file {%s} to storage device. We'll retry {%d} more times...", fileUrl, retries), ex);
						}
					}
					else
					{
						String error = tryGetErrorMessage(response);
						LOG.error(String.format("This plugin had a problem retrieving the file (%s) from the Destination Service. Response Code={%d}, Error=[%s]. We will retry this {%d} more times...", fileUrl, response.code(), error, retries));
					}
					// Sleep if either we got an unsuccessful http response, or a caught exception writing the file
					Thread.sleep(5000);
				}
			}
			catch (Exception ex)
			{
				// This also catches an InterruptedException from the sleep above. The interrupt flag
				// is restored and the method returns empty without retrying.
				if (ex instanceof InterruptedException)
				{
					Thread.currentThread().interrupt();
					return Optional.empty();
				}
				// Network and other failures, including an exception from startWrite, are logged
				// here and get their own five-second pause before the next attempt.
				LOG.error(String.format("Exception retrieving {%s}, message:{%s}. We'll retry {%d} more times...", fileUrl, ex.getMessage(), retries), ex);
				try {Thread.sleep(5000);} catch (InterruptedException e) {Thread.currentThread().interrupt(); return Optional.empty();}
			}
		}
		LOG.error("RETRIES EXCEEDED trying to retrieve: " + fileUrl);
		return Optional.empty();
	}

	public boolean sendFeedbackSuccess(String token, String text, boolean done)
	{
		LOG.debug(String.format("SendFeedback({%s})", text));
		// INFO is sent for progress updates and SUCCESS only when done is true; done is also
		// carried in the payload.
		DTOs.Feedback.Level level = DTOs.Feedback.Level.INFO;
		if (done)
		{
			level = DTOs.Feedback.Level.SUCCESS;
		}
		int retries = configuration.getMaxRetriesInfuseApi();
		String url = configuration.getInfuseUrl() + "/api/feedback";
		while (retries-- > 0)
		{
			try
			{
				DTOs.Feedback feedback = new DTOs.Feedback(text, level, done);
				String json = genson.serialize(feedback);
				RequestBody body = RequestBody.create(JSON, json);
				Request request = new Request.Builder()
					.url(url)
					.addHeader("Authorization", "Bearer " + token)
					.post(body)
					.build();

				try (Response response = httpClient.newCall(request).execute())
				{
					if (response.isSuccessful())
					{
						LOG.info("Sent success feedback");
						return true;
					} 
					else 
					{
						String error = tryGetErrorMessage(response);
						LOG.error(String.format("sendFeedback(): Error sending feedback to Destination Service.  Response Code=%s, Error=[%s].  We will retry this {%d} more times...", response.code(), error, retries));
						// An expired token is the one failure that ends the loop early with false,
						// since retrying with the same token cannot succeed; tryGetErrorMessage
						// returns an empty string when the body is unreadable, so this check then
						// never matches.
						if (error.contains("Expired token"))
						{
							return false;
						}
					}
				}
				// something went wrong.  Sleep then try again.
				Thread.sleep(5000);
			}
			catch (Exception ex)
			{
				if (ex instanceof InterruptedException)
				{
					Thread.currentThread().interrupt();
					break;
				}
				LOG.error(String.format("Exception Send Success Feedback to destination service: {%s}. Message:%s We will retry {%d} more times...", url, ex.getMessage(), retries), ex);
				// Exceptions back off two seconds, while unsuccessful responses back off five.
				try {Thread.sleep(2000);} catch (InterruptedException e) {Thread.currentThread().interrupt(); break;}
			}
		}
		// Reached when attempts run out or the thread is interrupted, and both still report true,
		// so true does not by itself confirm delivery.
		return true;
	}	

	public boolean sendFeedbackError(String token, String text)
	{
		LOG.debug(String.format("sendFeedbackError({%s})", text));
		int retries = configuration.getMaxRetriesInfuseApi();
		String url = configuration.getInfuseUrl() + "/api/feedback";
		while (retries-- > 0)
		{
			try
			{
				// Error feedback is always sent with done set to true, marking the run as
				// finished.
				DTOs.Feedback feedback = new DTOs.Feedback(text, DTOs.Feedback.Level.ERROR, true);
				String json = genson.serialize(feedback);
				RequestBody body = RequestBody.create(JSON, json);
				Request request = new Request.Builder()
					.url(url)
					.addHeader("Authorization", "Bearer " + token)
					.post(body)
					.build();

				try (Response response = httpClient.newCall(request).execute())
				{
					if (response.isSuccessful())
					{
						LOG.info("Sent error feedback");
						return true;
					} 
					else 
					{
						String error = tryGetErrorMessage(response);
						LOG.error(String.format("sendFeedbackError(): Error sending feedback to Destination Service.  Response Code=%s, Error=[%s].  We will retry this {%d} more times...", response.code(), error, retries));
						if (error.contains("Expired token"))
						{
							return false;
						}
					}
				}
				// something went wrong.  Sleep then try again.
				Thread.sleep(5000);
			}
			catch (Exception ex)
			{
				if (ex instanceof InterruptedException)
				{
					Thread.currentThread().interrupt();
					break;
				}
				LOG.error(String.format("Exception Send Error Feedback to destination service: {%s}. Message:%s We will retry {%d} more times...", url, ex.getMessage(), retries), ex);
				try {Thread.sleep(2000);} catch (InterruptedException e) {Thread.currentThread().interrupt(); break;}
			}
		}
		// As with success feedback, exhaustion and interruption both return true, and only the
		// expired-token case returns false.
		return true;
	}	

	// delete document off of destination service. (infuse)
	public boolean deleteDocument(String token, String documentId)
	{
		LOG.debug("Plugin DeleteDocument({" + documentId + "}) BEGIN");
		int retries = configuration.getMaxRetriesInfuseApi();
		// This uses the destination service URL, not the feedback/login URL, with documentId
		// appended as a raw path segment.
		String url = configuration.getDestinationServiceUrl() + "/api/document/" + documentId;
		while (retries-- > 0)
		{
			try
			{
				Request request = new Request.Builder()
					.url(url)
					.delete()
					.addHeader("Authorization", "Bearer " + token)
					.build();

				try (Response response = httpClient.newCall(request).execute())
				{
					if (response.isSuccessful())
					{
						LOG.debug(String.format("DeleteDocument(): Successfully deleted (%s) from the Destination Service.", url));
						return true;
					}
					else
					{
						String error = tryGetErrorMessage(response);
						LOG.error(String.format("DeleteDocument(): Error deleting document (%s) from the Destination Service.  Response Code=%s, Response=[%s].  We will retry this {%d} more times...", url, response.code(), error, retries));
						// The back-off runs inside the try-with-resources, so the response is
						// closed only after the pause.
						Thread.sleep(2000);
					}
				}
			}
			catch (Exception ex)
			{
				if (ex instanceof InterruptedException)
				{
					Thread.currentThread().interrupt();
					break;
				}
				LOG.error(String.format("Exception deleting document %s from destination service: {%s}. We will retry {%d} more times...", url, ex.getMessage(), retries));
				try {Thread.sleep(2000);} catch (InterruptedException e) {Thread.currentThread().interrupt(); break;}
			}
		}
		LOG.error("RETRIES EXCEEDED trying to delete: " + url);
		// An interrupt breaks out of the loop and also reaches this line, so the retries-exceeded
		// message is logged for that case as well.
		return false;
	}	
	
	// gets bearer token from infuse service
	public String getBearerToken(String orgId, String pluginKey)
	{
		try
		{
			// A failure to decrypt the stored plugin key throws into the catch below and yields
			// the same empty string as a rejected login.
			DTOs.PluginCredential pluginCredential = new DTOs.PluginCredential(orgId, EncryptUtils.decryptString(pluginKey));
			String json = genson.serialize(pluginCredential);
			String loginUrl = configuration.getInfuseUrl() + "/api/pluginlogin";
			// No Authorization header is sent, because this request is what obtains the bearer
			// token.
			Request request = new Request.Builder()
				.url(loginUrl)
				.post(RequestBody.create(JSON, json))
				.build();
			try (Response response = httpClient.newCall(request).execute())
			{
				if (response.isSuccessful())
				{
					LOG.info("Bearer token received.");
					if (response.body() == null) 
					{
						return "";
					}
					// The whole response body is returned unparsed as the token; an empty string
					// is the only failure signal callers get.
					String returnValue = response.body().string();
					return returnValue;
				} else {
					String error = tryGetErrorMessage(response);
					LOG.error(String.format("login(): Login error Response Code=%s, Error=[%s].", response.code(), error));
					return "";
				}
			}
		}
		catch (Exception e)
		{
			LOG.error("login() exception thrown.", e);
			return "";
		}
	}

	public DTOs.DocumentInfo [] getDocuments(String token)
	{
		LOG.debug("Retrieving document list passively");
		DTOs.DocumentInfo[] documentList;
		int retries = configuration.getMaxRetriesInfuseApi();
		String url = configuration.getDestinationServiceUrl() + "/api/documents?extendedInfo=true";
		while (retries-- > 0)
		{
			try
			{
				Request request = new Request.Builder()
					.url(url)
					.addHeader("Authorization", "Bearer " + token)
					.build();
				try (Response response = httpClient.newCall(request).execute())
				{
					if (response.isSuccessful())
					{
						String json = "";
						if (response.body() != null)
						{
							json = response.body().string();
						}
						// A successful response with no body is parsed from an empty string, and
						// any parse exception is caught below and retried like a network failure.
						documentList = genson.deserialize(json, DTOs.DocumentInfo[].class);
						return documentList;
					}
					else
					{
						String error = tryGetErrorMessage(response);
						LOG.error(String.format("This plugin had a problem retrieving all documents from the Destination Service. Url={%s} Response Code={%d}, Error=[%s]. We will retry this {%d} more times...", 
							url, response.code(), error, retries));
					}
					Thread.sleep(5000);
				}
			}
			catch (Exception ex)
			{
				if (ex instanceof InterruptedException)
				{
					Thread.currentThread().interrupt();
					break;
				}
				LOG.error(String.format("Exception retrieving all documents, message:{%s}. We'll retry {%d} more times...",
					ex.getMessage(), retries), ex);
				try {Thread.sleep(5000);} catch (InterruptedException e) {Thread.currentThread().interrupt(); break;}
			}
		}
		LOG.error("RETRIES EXCEEDED trying to retrieve passively documents.");
		// Exhaustion and interruption both return the shared empty array, so an empty result
		// cannot be told apart from a service with no documents.
		return NO_DOCUMENTINFOS;
	}


	/**
	 * Both paths are made absolute and normalized before comparing, so ".." segments are resolved,
	 * and Path.startsWith compares whole elements. Example: base "/dl" with documentId "42" and
	 * "a.pdf" gives "/dl/42/a.pdf", which passes; documentId "../x" normalizes to "/x", which
	 * fails the first test; and "/dl2" does not start with "/dl".
	 */
	private static boolean isInsideDocumentDirectory(String downloadDirectory, String documentId, Path fileToWrite)
	{
		Path base = Paths.get(downloadDirectory).toAbsolutePath().normalize();
		Path documentDir = Paths.get(downloadDirectory, documentId).toAbsolutePath().normalize();
		Path target = fileToWrite.toAbsolutePath().normalize();
		return documentDir.startsWith(base)
			&& target.startsWith(documentDir)
			&& !target.equals(documentDir);
	}

	private String tryGetErrorMessage(Response response)
	{
		String error = "";
		try
		{
			// Reading the body consumes it, so this is the only read of an error response; a null
			// body throws here and is caught.
			error = response.body().string();
		}
		catch (Exception ex)
		{
			LOG.error(ex);
		}
		// Returns an empty string rather than null on any failure, so callers can call contains on
		// the result without a null check.
		return error;
	}
}
