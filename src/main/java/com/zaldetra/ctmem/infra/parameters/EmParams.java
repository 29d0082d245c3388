/*
 * Holds one process-wide Properties object, loaded on first use by getInstance and never reloaded.
 * When the file is not set, the instance stays empty and every lookup gives "".
 */
package com.zaldetra.ctmem.infra.parameters;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The EM parameters, read once from a properties file named by the system property
 * "em.params.file" or else the environment variable EM_PARAMS_FILE (keys such as DB.SERVER_NAME,
 * DB.SERVER_PORT, DB.DATABASE_NAME, DB.USER, DB.PASSWORD, DB.PG_SSL, DB.PG_SSL_MODE, DB.PG_SSL_ROOT_CERT).
 */
public class EmParams implements IDBConnInitializationParams {
    private static final Logger logger = LoggerFactory.getLogger(EmParams.class);
    private static volatile EmParams instance;

    private final Properties properties = new Properties();

    private EmParams() {
        // The system property wins; the environment variable is only its default.
        String file = System.getProperty("em.params.file", System.getenv("EM_PARAMS_FILE"));
        if (file == null || file.isBlank()) {
            logger.warn("EM parameters file is not set (em.params.file / EM_PARAMS_FILE)");
            return;
        }
        try (Reader reader = Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException e) {
            logger.error("EM parameters file {} could not be read: {}", file, e.getMessage());
        }
    }

    public static EmParams getInstance() {
        if (instance == null) {
            synchronized (EmParams.class) {
                if (instance == null) {
                    instance = new EmParams();
                }
            }
        }
        return instance;
    }

    @Override
    public String getProperty(String name) {
        // Missing keys give "" and values lose surrounding spaces, so callers can compare without
        // null checks.
        return properties.getProperty(name, "").trim();
    }
}
