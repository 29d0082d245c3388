package com.zaldetra.controlm.services.server.comm.thrift;

/**
 * The EM servers the service talks to over thrift.
 */
public enum EmServerType {
    /** the GUI server, which answers the session and definition services */
    GSR,
    /** the configuration server, reached by XML requests through XMLDistributor */
    CMS
}
