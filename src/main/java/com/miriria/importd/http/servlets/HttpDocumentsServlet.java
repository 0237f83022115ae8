/*
 * Receives application JSON by POST, passes the parsed object to HttpBatchCreator and writes back
 * the JSON string it returns; GET is answered with 405. The batch creator is injected through
 * setBatchCreator and must be set before the first POST.
 */
package com.miriria.importd.http.servlets;

import com.miriria.importd.http.HttpBatchCreator;
import com.miriria.importd.http.models.Application;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class HttpDocumentsServlet extends HttpServlet {

    private static final Logger LOG = Logger.getLogger(HttpDocumentsServlet.class);

    private HttpBatchCreator batchCreator;

    public HttpDocumentsServlet() {
    }

    public void setBatchCreator(HttpBatchCreator batchCreator) {
        this.batchCreator = batchCreator;
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String responseStr;

        // getSession creates a session when none exists; its id is used here only in the debug
        // log.
        String sessionId = request.getSession().getId();
        LOG.debug(String.format("New HTTP POST request with id %s from host %s", sessionId, request.getServerName()));

        Application application = (Application)HttpJsonUtils.fromJson(request, Application.class);
        // fromJson returns null both for an unreadable body and for JSON that cannot be bound to
        // Application, so both cases end in a 400.
        if (application == null) {
            response.sendError(400, "The request body is not an application in JSON");
            return;
        }
        LOG.info("application.getApplicationId(): " + application.getApplicationId());
        LOG.info("application.getJobName(): " + application.getJobName());

        // create reports its own failures inside the JSON, so a failed batch still reaches the
        // client in the response body rather than as an error status.
        responseStr = batchCreator.create(application);
        LOG.info("responseStr: " + responseStr);

        response.getWriter().write(responseStr);
        response.getWriter().flush();
        response.setStatus(200);
    }


    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) {
        String sessionId = request.getSession().getId();
        LOG.debug(String.format("New HTTP GET request with id %s from host %s", sessionId, request.getServerName()));

        // this endpoint is only used for creating batches (POST)
        response.setStatus(405);
    }

}
