package com.telteno.fspms.config;

import com.telteno.fspms.service.mail.MailSenderFactory;

import java.nio.charset.StandardCharsets;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.mail.javamail.JavaMailSenderImpl;

@Configuration
public class MailConfig {

    /**
     * Each sender is new and unconfigured apart from the encoding and one-minute SMTP timeouts (the
     * JavaMail default is to wait forever); server and credentials are set by the caller.
     */
    @Bean
    public MailSenderFactory mailSenderFactory() {
        return () -> {
            JavaMailSenderImpl mailSender = new JavaMailSenderImpl();
            mailSender.setDefaultEncoding(StandardCharsets.UTF_8.name());
            mailSender.getJavaMailProperties().setProperty("mail.smtp.connectiontimeout", "60000");
            mailSender.getJavaMailProperties().setProperty("mail.smtp.timeout", "60000");
            mailSender.getJavaMailProperties().setProperty("mail.smtp.writetimeout", "60000");
            return mailSender;
        };
    }
}
