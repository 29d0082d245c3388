package com.zaldetra.controlm.services.server.ConfigApi.trial;

import com.zaldetra.controlm.services.server.configuration.EmbeddedJettyBase;

import java.util.Properties;

import org.springframework.stereotype.Service;

/**
 * Tells whether this deployment is a trial one, from the property trial.environment.
 */
@Service
public class TrialService {

    static final String TRIAL_PROPERTY = "trial.environment";

    public boolean isTrialEnvironment() {
        Properties properties = EmbeddedJettyBase.getProperties();
        return properties != null && Boolean.parseBoolean(properties.getProperty(TRIAL_PROPERTY, "false").trim());
    }
}
