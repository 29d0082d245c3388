package com.zaldetra.controlm.services.server.ArchiveApi;

import com.zaldetra.controlm.services.server.comm.ConfigThriftClient;
import com.zaldetra.ctmem.thrift.ArchiveStatus;

import io.swagger.api.ApiException;

/**
 * ArchiveComm over the thrift ArchiveAPI of a ConfigThriftClient, for the session of a token. The
 * user name of the requests is the one that logged in with that token.
 */
public class ArchiveThriftComm implements ArchiveComm {

    private final ConfigThriftClient client;
    private final String token;

    public ArchiveThriftComm(ConfigThriftClient client, String token) {
        this.client = client;
        this.token = token;
    }

    @Override
    public String invoke(String xmlRequest) throws Exception {
        return client.archiveInvoke(token, null, xmlRequest);
    }

    @Override
    public ArchiveStatus getStatus() throws ApiException {
        return client.getArchiveStatus(token);
    }
}
