package com.miriria.importd.infuse.servlets;

import com.google.common.base.Strings;
import com.miriria.importd.infuse.InfuseService;
import com.miriria.importd.infuse.models.DTOs;
import com.miriria.importd.infuse.persist.InfuseDocument;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import scanserver.importd.sources.InfuseSource;

public class IncomingDocumentsServlet extends HttpServlet {

    private static final Logger LOG = Logger.getLogger(IncomingDocumentsServlet.class);
    private static final Pattern fileNamePattern = Pattern.compile("^/[0-9_]*/file/([a-zA-Z-_.0-9]+)/?$");
    private static final Pattern documentIdPattern = Pattern.compile("^/([0-9_]*)/?($|/file*)");

    @Override
    public void doPost(final HttpServletRequest request, final HttpServletResponse response) {

        final String sessionId = request.getSession().getId();
        LOG.debug(String.format("New POST request with id %s from host %s", sessionId, request.getServerName()));

        final int statusCode = this.handlePost(request, sessionId);
        response.setStatus(statusCode);
    }

    /**
     * Handle post request.
     *
     * @param request   the request
     * @param sessionId the session id
     * @return the http status code we must return after this method call.
     */
    private int handlePost(final HttpServletRequest request, final String sessionId) {

        final String pathInfo = request.getPathInfo();
        if (Strings.isNullOrEmpty(pathInfo)) {
            LOG.error("PathInfo is empty.");
            return 500;
        }

        // Extract the Infuse plugin key from the servlet path
        final String sPath = request.getServletPath().replaceAll("/api/document","").substring(1);

        // Find the Infuse plugin registered for this servlet path
        final InfuseService infuseService = InfuseSource.ServletPluginMapper.get(sPath);
        if (infuseService == null) {
            LOG.error("Plugin " + sPath + " does not have a valid servlet context.");
            return 500;
        }

        // Is this Infuse plugin enabled?
        if (!infuseService.getInfuseSourceConfiguration().isEnabled()) {
            LOG.error("Plugin " + infuseService.getInfuseSourceConfiguration().getPluginName() + " is disabled!.");
            return 500;
        }

        // Check for documentId/Path to a file (is a document ready to be downloaded)
        final UrlPathRequestPostDto pathRequestPostDto = dispatchPostRequest(pathInfo);

        // Check if we have a documentId to handle
        if (!pathRequestPostDto.isValid()) {
            LOG.warn(String.format("No valid DocumentId was found. Path: %s , sessionId: %s", pathInfo, sessionId));
            return 500;
        }

        if (pathRequestPostDto.isStreamDeliveryPage()) {
            LOG.debug(String.format("File %s is delivered to DS and is available for download. sessionId: %s", pathRequestPostDto.filenameRequested, sessionId));
            return 200;
        }

        // Deserialize the document state sent in the request body
        DTOs.DocumentWithState documentDTO = (DTOs.DocumentWithState) JsonUtils.fromJson(request, DTOs.DocumentWithState.class);
        if (!Objects.isNull(documentDTO) && (documentDTO.state != null)) {

            if (!documentDTO.isValidStatus()) {
                LOG.error("Not valid state of DocumentStatus: " + documentDTO.state);
                return 500;
            }

            // Synchronize on this, because incoming documents may be duplicated: two threads could both find
            // the document missing and store it on the database, which leads to a uniqueness violation.
            synchronized (this) {

                InfuseDocument document = infuseService.getDocument(pathRequestPostDto.documentId);

                // Either if it's a fresh document or a resumed one, we pass it further down the line
                if (Objects.isNull(document)) {
                    String newId = infuseService.store(pathRequestPostDto.documentId, documentDTO);
                    if (Strings.isNullOrEmpty(newId)) {
                        return 500;
                    }
                    document = infuseService.getDocument(newId);
                }

                if (Objects.isNull(document)) {
                    LOG.error("Could not retrieve an Infuse document from our database.");
                    return 500;
                }

                document.setInfuseService(infuseService);

                InfuseSource.DocumentsQueue.enqueue(document);
            }

            return 200;
        }

        LOG.error("Could not deserialize request to DocumentStatus");
        return 500;
    }

    private UrlPathRequestPostDto dispatchPostRequest(final String pathInfo) {
        final UrlPathRequestPostDto dto = new UrlPathRequestPostDto();
        dto.documentId = getFirstGroupMatched(documentIdPattern.matcher(pathInfo));
        dto.filenameRequested = getFirstGroupMatched(fileNamePattern.matcher(pathInfo));
        return dto;
    }

    private String getFirstGroupMatched(final Matcher matcher) {
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * Helper class for this servlet. Carries data needed by this servlet.
     */
    static class UrlPathRequestPostDto {
        protected String documentId;
        protected String filenameRequested;

        public boolean isStreamDeliveryPage() {
            return !StringUtils.isEmpty(documentId) &&
                    !StringUtils.isEmpty(filenameRequested);
        }

        public boolean isValid() {
            return !Strings.isNullOrEmpty(documentId);
        }
    }
}
