package com.zaldetra.controlm.services.server.comm;

import com.zaldetra.controlm.services.server.comm.thrift.EmServerType;
import com.zaldetra.controlm.services.server.configuration.SystemParameter;

import io.swagger.api.ApiException;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;

/**
 * A client of the EM server. Requests name the session through the token their request carries.
 * Close it when done: it holds a thrift session.
 */
public interface IClient extends AutoCloseable {

    void setupThriftSession(HttpServletRequest request) throws ApiException;

    String ctmLogout(HttpServletRequest request) throws ApiException;

    /**
     * Reads an EM system parameter; a tokenless one is read without the request's token.
     *
     * @throws ApiException 404 when EM does not define the parameter
     */
    String getSystemConfigurationParamValue(SystemParameter systemParameter, HttpServletRequest request) throws ApiException;

    /**
     * @return the time in milliseconds the given EM server took to answer a light request
     */
    long emServerHeartBeat(EmServerType emServer) throws Exception;

    String getUserNameForSession(HttpServletRequest request) throws ApiException;

    List<String> getCtmsNameList(HttpServletRequest request) throws ApiException;

    int getSiteStandardID(HttpServletRequest request, String name) throws ApiException;

    Map<String, Boolean> getBusinessFieldsBySiteStandardName(HttpServletRequest request, String siteStandardName) throws ApiException;

    /**
     * @return the first day of the week of each CTM server
     */
    List<Integer> getAllCtmsStartDay(HttpServletRequest request) throws ApiException;

    int getCtmsStartDay(HttpServletRequest request, String ctmName) throws ApiException;

    boolean getCtmsIsDataCenterUpperCase(HttpServletRequest request, String ctmName) throws ApiException;

    boolean hasWCMActivated(HttpServletRequest request) throws ApiException;

    String cmRequest(HttpServletRequest request, String ctm, String xmlRequest) throws Exception;
}
