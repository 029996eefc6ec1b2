/*
 * Makes @Transactional roll back on any Throwable by swapping the bean that resolves transaction
 * attributes. A static BeanFactoryPostProcessor runs before ordinary beans are created and checks
 * that the transactionAttributeSource definition exists. It then replaces that definition with
 * RollbackOnAnyExceptionTransactionAttributeSource. That subclass reads annotations as usual and
 * appends a catch-all rollback rule to each rule-based attribute it resolves.
 */
package com.telteno.commons.java.spring.transaction;

import java.lang.reflect.AnnotatedElement;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.transaction.annotation.AnnotationTransactionAttributeSource;
import org.springframework.transaction.interceptor.RollbackRuleAttribute;
import org.springframework.transaction.interceptor.RuleBasedTransactionAttribute;
import org.springframework.transaction.interceptor.TransactionAttribute;

/**
 * Replaces the transaction attribute source that {@code @EnableTransactionManagement} registers with
 * one that adds a rollback rule for every Throwable, see {@link RollbackTransactionsOnAnyException}.
 */
@Configuration(proxyBeanMethods = false)
public class RollbackTransactionsOnAnyExceptionConfiguration {

    /**
     * Bean name used by Spring's ProxyTransactionManagementConfiguration.
     */
    static final String TRANSACTION_ATTRIBUTE_SOURCE_BEAN_NAME = "transactionAttributeSource";

    @Bean
    public static BeanFactoryPostProcessor rollbackOnAnyExceptionAttributeSourceRegistrar() {
        return beanFactory -> {
            // Only a BeanDefinitionRegistry allows removing and registering definitions, so other
            // factories fail here at startup.
            if (!(beanFactory instanceof BeanDefinitionRegistry)) {
                throw new IllegalStateException("Cannot replace the transaction attribute source in " + beanFactory);
            }
            final BeanDefinitionRegistry registry = (BeanDefinitionRegistry) beanFactory;
            if (!registry.containsBeanDefinition(TRANSACTION_ATTRIBUTE_SOURCE_BEAN_NAME)) {
                throw new IllegalStateException("@RollbackTransactionsOnAnyException needs @EnableTransactionManagement in proxy mode");
            }
            // If the definition already names the replacement class, it is left as it is, so
            // running this processor again changes nothing.
            if (RollbackOnAnyExceptionTransactionAttributeSource.class.getName().equals(
                    registry.getBeanDefinition(TRANSACTION_ATTRIBUTE_SOURCE_BEAN_NAME).getBeanClassName())) {
                return;
            }
            final RootBeanDefinition definition = new RootBeanDefinition(RollbackOnAnyExceptionTransactionAttributeSource.class);
            definition.setRole(BeanDefinition.ROLE_INFRASTRUCTURE);
            // Removing first avoids the registry rejecting a second definition under the same name
            // when overriding is disabled; keeping the name means references to
            // transactionAttributeSource get the replacement.
            registry.removeBeanDefinition(TRANSACTION_ATTRIBUTE_SOURCE_BEAN_NAME);
            registry.registerBeanDefinition(TRANSACTION_ATTRIBUTE_SOURCE_BEAN_NAME, definition);
        };
    }

    public static class RollbackOnAnyExceptionTransactionAttributeSource extends AnnotationTransactionAttributeSource {

        @Override
        protected TransactionAttribute determineTransactionAttribute(final AnnotatedElement element) {
            final TransactionAttribute attribute = super.determineTransactionAttribute(element);
            // Anything other than a RuleBasedTransactionAttribute, including null for elements
            // without @Transactional, is returned as it is.
            if (!(attribute instanceof RuleBasedTransactionAttribute)) {
                return attribute;
            }
            // Rules closer to the thrown exception win, so this catch-all only decides when no
            // rule of the annotation matches.
            final RuleBasedTransactionAttribute ruleBasedAttribute = new RuleBasedTransactionAttribute((RuleBasedTransactionAttribute) attribute);
            // The annotation's rules are followed by the catch-all; e.g. with rollbackFor
            // IOException and noRollbackFor IllegalArgumentException, an IllegalArgumentException
            // still commits, while a SQLException, which matches only Throwable, rolls back.
            final List<RollbackRuleAttribute> rules = new ArrayList<>(ruleBasedAttribute.getRollbackRules());
            rules.add(new RollbackRuleAttribute(Throwable.class));
            ruleBasedAttribute.setRollbackRules(rules);
            return ruleBasedAttribute;
        }
    }
}
