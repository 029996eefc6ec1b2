/*
 * Spring wiring for alert email rendering, with each bean feeding the next: a classpath template
 * resolver, a SpringTemplateEngine using it with the SpEL compiler enabled, and the
 * AlertEmailBodyGenerator built on that engine.
 */
package com.telteno.fspms.service.mail;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.thymeleaf.spring5.SpringTemplateEngine;
import org.thymeleaf.spring5.templateresolver.SpringResourceTemplateResolver;

@Configuration
public class EmailTemplateConfig {

    @Bean
     public AlertEmailBodyGenerator alertEmailBodyGenerator(SpringTemplateEngine emailTemplateEngine) {
        return new AlertEmailBodyGenerator(emailTemplateEngine);
    }

    @Bean
    public SpringTemplateEngine emailTemplateEngine(SpringResourceTemplateResolver emailTemplateResolver) {
        SpringTemplateEngine templateEngine = new SpringTemplateEngine();
        templateEngine.setTemplateResolver(emailTemplateResolver);
        templateEngine.setEnableSpringELCompiler(true);
        return templateEngine;
    }

    @Bean
    public SpringResourceTemplateResolver emailTemplateResolver() {
        SpringResourceTemplateResolver templateResolver = new SpringResourceTemplateResolver();
        // Template names are resolved under this prefix, so "alert.html" in composeEmail loads
        // from this package's classpath folder and is read as UTF-8.
        templateResolver.setPrefix("classpath:/com/telteno/fspms/service/mail/");
        templateResolver.setCharacterEncoding("UTF-8");
        return templateResolver;
    }
}
