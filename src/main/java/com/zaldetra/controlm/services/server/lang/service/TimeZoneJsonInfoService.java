package com.zaldetra.controlm.services.server.lang.service;

import org.springframework.stereotype.Service;

/**
 * The time zone information service that each EmDataProvider of a request is handed, so the job
 * model code reading that provider can reach it.
 */
@Service
public class TimeZoneJsonInfoService {
}
