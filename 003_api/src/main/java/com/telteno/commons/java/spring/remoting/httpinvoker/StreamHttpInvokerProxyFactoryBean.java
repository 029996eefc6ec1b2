package com.telteno.commons.java.spring.remoting.httpinvoker;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Optional;
import java.util.function.Supplier;

import org.aopalliance.intercept.MethodInvocation;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationResult;

/**
 * HTTP invoker client for services exported with {@link StreamHttpInvokerServiceExporter}: stream
 * arguments are passed as described in {@link StreamSupport}, and the service URL is taken from the
 * supplier for every request.
 */
public class StreamHttpInvokerProxyFactoryBean extends HttpInvokerProxyFactoryBean {

    private final Supplier<String> serviceUrlSupplier;
    private volatile boolean initialized;

    public StreamHttpInvokerProxyFactoryBean(Supplier<String> serviceUrlSupplier) {
        this.serviceUrlSupplier = serviceUrlSupplier;
    }

    @Override
    public void afterPropertiesSet() {
        super.afterPropertiesSet();
        initialized = true;
    }

    /**
     * The supplier is not evaluated during afterPropertiesSet, which only checks that a URL is set,
     * so a bad URL fails on the first call rather than when the proxy is built.
     */
    @Override
    public String getServiceUrl() {
        return initialized ? serviceUrlSupplier.get() : "";
    }

    @Override
    protected RemoteInvocation createRemoteInvocation(MethodInvocation methodInvocation) {
        RemoteInvocation invocation = super.createRemoteInvocation(methodInvocation);
        // A copy: the invocation shares the caller's argument array.
        Object[] arguments = invocation.getArguments().clone();
        boolean outputReplaced = false;
        for (int i = 0; i < arguments.length; i++) {
            if (arguments[i] instanceof InputStream) {
                arguments[i] = new StreamSupport.InputStreamArgument((InputStream) arguments[i]);
            } else if (arguments[i] instanceof OutputStream && !outputReplaced) {
                arguments[i] = new StreamSupport.OutputStreamArgument();
                outputReplaced = true;
            } else if (arguments[i] instanceof Optional) {
                arguments[i] = new StreamSupport.OptionalValue((Optional<?>) arguments[i]);
            }
        }
        invocation.setArguments(arguments);
        return invocation;
    }

    /**
     * For a call with an OutputStream argument, the streamed data is written to that stream while
     * the response is read, and the method's own result is returned.
     */
    @Override
    protected RemoteInvocationResult executeRequest(RemoteInvocation invocation, MethodInvocation originalInvocation)
            throws Exception {
        OutputStream target = findOutputStream(originalInvocation.getArguments());
        if (target == null) {
            return toOptional(super.executeRequest(invocation, originalInvocation));
        }
        OutputStream previous = StreamSupport.StreamedResult.setTarget(target);
        try {
            RemoteInvocationResult result = super.executeRequest(invocation, originalInvocation);
            Object value = result.getValue();
            return toOptional(value instanceof StreamSupport.StreamedResult ? ((StreamSupport.StreamedResult) value).getResult() : result);
        } finally {
            StreamSupport.StreamedResult.setTarget(previous);
        }
    }

    private static RemoteInvocationResult toOptional(RemoteInvocationResult result) {
        return result.getValue() instanceof StreamSupport.OptionalValue
                ? new RemoteInvocationResult(((StreamSupport.OptionalValue) result.getValue()).toOptional()) : result;
    }

    private static OutputStream findOutputStream(Object[] arguments) {
        for (Object argument : arguments) {
            if (argument instanceof OutputStream) {
                return (OutputStream) argument;
            }
        }
        return null;
    }
}
