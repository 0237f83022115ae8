/*
 * Answers health-check POSTs for one INFUSE plugin, chosen by servlet path. A missing body or
 * blank token gets 400, an unmapped or disabled plugin gets 500, and otherwise the status is 200
 * or 500 depending on isUpAndRunning.
 */
package com.miriria.importd.infuse.servlets;

import com.miriria.importd.infuse.InfuseService;
import com.miriria.importd.infuse.models.DTOs;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import scanserver.importd.sources.InfuseSource;

public class PostHealthCheckServlet extends HttpServlet {
    private static final Logger LOG = Logger.getLogger(PostHealthCheckServlet.class);

    @Override
    public void doPost(final HttpServletRequest request, final HttpServletResponse response) {

        // getSession() creates a session when the request has none, so each check may open one.
        LOG.info(String.format("Health check requested with id %s from host %s", request.getSession().getId(), request.getServerName()));

        // check if the json has been deserialized correctly
        DTOs.HealthCheckRequest healthCheckRequest = (DTOs.HealthCheckRequest) JsonUtils.fromJson(request, DTOs.HealthCheckRequest.class);
        // The token is only checked for being non-blank, and this happens before the plugin
        // lookup, so a blank token yields 400 even for an unknown plugin.
        if (healthCheckRequest == null || StringUtils.isBlank(healthCheckRequest.token)) {
            // the servlet received an empty request
            response.setStatus(400);
            return;
        }

        // Removes the route text and then the leading slash to get the mapper key:
        // /api/healthcheck/scanA becomes /scanA, then scanA.
        final String sPath = request.getServletPath().replaceAll("/api/healthcheck","").substring(1);

        // Find the Infuse plugin registered for this servlet path
        final InfuseService infuseService = InfuseSource.ServletPluginMapper.get(sPath);
        if (infuseService == null) {
            LOG.error("Plugin " + sPath + " does not have a valid servlet context.");
            response.setStatus(500);
            return;
        }

        // Is this Infuse plugin enabled?
        if (!infuseService.getInfuseSourceConfiguration().isEnabled()) {
            LOG.error("Plugin " + infuseService.getInfuseSourceConfiguration().getPluginName() + " is disabled!.");
            response.setStatus(500);
            return;
        }

        if(infuseService.isUpAndRunning()) {
            response.setStatus(200);
        } else {
            response.setStatus(500);
            LOG.error(String.format("Health check request failed with id %s from host %s", request.getSession().getId(), request.getServerName()));
        }
    }

}
