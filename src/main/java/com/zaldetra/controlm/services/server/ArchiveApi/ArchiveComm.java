package com.zaldetra.controlm.services.server.ArchiveApi;

import com.zaldetra.ctmem.thrift.ArchiveStatus;

import io.swagger.api.ApiException;

/**
 * Talks to the EM archive server for one session.
 */
public interface ArchiveComm {

    /**
     * Sends an XML request to the archive server.
     *
     * @return the archive server's XML answer, or null when it did not answer in time
     */
    String invoke(String xmlRequest) throws Exception;

    ArchiveStatus getStatus() throws ApiException;
}
