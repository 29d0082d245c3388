/*
 * Maps each metric that the sampling code reports to the dotted wire name it is sent under.
 * Callers pass the constant's name field, such as IS_ALIVE.name, to the sender.
 */
package com.zaldetra.controlm.services.server.metrics;

/**
 * Datadog metrics.
 */
public enum Metric {
    TIMING_A_REQ_IN_AAPI("aapi.timingJustInAapi"),
    TIMING_A_REQ_IN_TOTAL("aapi.timingTotal"),
    REQ_WAITING_IN_QUEUE("aapi.reqWaitingInQueue"),
    SERVER_THREADS_VS_PARALLEL_REQ("aapi.threadVsReqRatio"),
    PARALLEL_REQUESTS("aapi.parallelRequests"),
    TOTAL_REQUESTS("aapi.totalRequests"),
    API_ERROR("aapi.serverError"),
    IS_ALIVE("aapi.isAlive"),
    GSR_PING_TIME("aapi.gsrPingTime"),
    CMS_PING_TIME("aapi.cmsPingTime"),
    LOGGERS_IN_DEBUG("aapi.loggersInDebug"),
    CHECK_LOGGERS_IN_DEBUG("aapi.checkLoggersInDebug"),
    API_TOKEN_CREATED("aapi.apiTokenCreated"),
    API_TOKEN_USED("aapi.apiTokenUsed"),
    MCP_ENABLED("aapi.mcp.enabled"),
    MCP_ACTIVE_USERS("aapi.mcp.activeUsers"),
    MCP_ACTIVE_SESSIONS("aapi.mcp.activeSessions"),
    MCP_MAX_SESSIONS_PER_USER("aapi.mcp.maxSessionsPerUser"),
    MCP_AVG_SESSIONS_PER_USER("aapi.mcp.avgSessionsPerUser"),
    MCP_SESSIONS_PER_USER("aapi.mcp.sessionsPerUser");

    /**
     * Metric name
     */
    public String name;

    /**
     * ctor
     * @param name the metric name
     */
    Metric(String name) {
        // This field holds the wire string and is separate from the built-in name() method. For
        // example, IS_ALIVE.name is aapi.isAlive, while IS_ALIVE.name() returns IS_ALIVE.
        this.name = name;
    }
}
