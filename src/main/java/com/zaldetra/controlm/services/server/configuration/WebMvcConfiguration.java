package com.zaldetra.controlm.services.server.configuration;

import org.springframework.context.annotation.Configuration;
import org.springframework.http.MediaType;
import org.springframework.web.servlet.config.annotation.ContentNegotiationConfigurer;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.ViewResolverRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.view.InternalResourceViewResolver;

/**
 * Spring MVC with its message converters, so the REST controllers read and write JSON. JSON is
 * also the answer to a request that accepts any type (XML converters are on the class path too).
 * The view names SpecialHandlers returns are static files (license.html, the API documents),
 * forwarded to Jetty's static file servlet; the swagger-ui files come from its webjar.
 */
@Configuration
@EnableWebMvc
public class WebMvcConfiguration implements WebMvcConfigurer {

    @Override
    public void configureContentNegotiation(ContentNegotiationConfigurer configurer) {
        configurer.defaultContentType(MediaType.APPLICATION_JSON);
    }

    @Override
    public void configureViewResolvers(ViewResolverRegistry registry) {
        // "license.html" is forwarded to /license.html; "forward:/..." names keep their path.
        registry.viewResolver(new InternalResourceViewResolver("/", ""));
    }

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        // For example /webjars/swagger-ui/5.35.1/swagger-ui-bundle.js, which swagger-ui.html loads.
        registry.addResourceHandler("/webjars/**").addResourceLocations("classpath:/META-INF/resources/webjars/");
    }
}
