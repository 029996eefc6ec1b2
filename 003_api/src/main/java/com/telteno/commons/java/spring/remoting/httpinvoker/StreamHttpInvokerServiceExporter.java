package com.telteno.commons.java.spring.remoting.httpinvoker;

import java.util.Optional;

import org.springframework.remoting.httpinvoker.HttpInvokerServiceExporter;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationResult;

/**
 * HTTP invoker exporter that also serves methods with InputStream and OutputStream parameters, for
 * clients built with {@link StreamHttpInvokerProxyFactoryBean} (see {@link StreamSupport}).
 * Methods without them use the plain HTTP invoker protocol; Optional arguments and results cross as
 * {@link StreamSupport.OptionalValue}.
 */
public class StreamHttpInvokerServiceExporter extends HttpInvokerServiceExporter {

    @Override
    protected RemoteInvocationResult invokeAndCreateResult(RemoteInvocation invocation, Object targetObject) {
        Object[] arguments = invocation.getArguments();
        int outputIndex = -1;
        for (int i = 0; i < arguments.length; i++) {
            if (arguments[i] instanceof StreamSupport.InputStreamArgument) {
                arguments[i] = ((StreamSupport.InputStreamArgument) arguments[i]).toInputStream();
            } else if (arguments[i] instanceof StreamSupport.OptionalValue) {
                arguments[i] = ((StreamSupport.OptionalValue) arguments[i]).toOptional();
            } else if (arguments[i] instanceof StreamSupport.OutputStreamArgument && outputIndex < 0) {
                outputIndex = i;
            }
        }
        if (outputIndex < 0) {
            return toOptionalValue(super.invokeAndCreateResult(invocation, targetObject));
        }
        // The method runs only when the response is written, so what it writes to the stream is
        // sent as it is produced.
        int index = outputIndex;
        return new RemoteInvocationResult(new StreamSupport.StreamedResult(out -> {
            arguments[index] = out;
            return toOptionalValue(super.invokeAndCreateResult(invocation, targetObject));
        }));
    }

    private static RemoteInvocationResult toOptionalValue(RemoteInvocationResult result) {
        return result.getValue() instanceof Optional
                ? new RemoteInvocationResult(new StreamSupport.OptionalValue((Optional<?>) result.getValue())) : result;
    }
}
