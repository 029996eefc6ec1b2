/*
 * Adapts ResourceUtils string lookup to Spring's MessageSource. Both code-based overloads ignore
 * the locale and the default message and delegate to one private lookup, while the
 * resolvable-based overload is unsupported.
 */
package com.telteno.fspms.web;

import com.telteno.common.util.ResourceUtils;

import java.util.Locale;

import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceResolvable;
import org.springframework.context.NoSuchMessageException;

public class WebInterfaceMessages implements MessageSource {
    @Override
    public String getMessage(String code, Object[] args, String defaultMessage, Locale locale) {
        return getMessage(code, args);
    }

    @Override
    public String getMessage(String code, Object[] args, Locale locale) {
        return getMessage(code, args);
    }

    private String getMessage(String code, Object[] args) {
        String message;
        // A null args array selects the lookup without arguments; any non-null array, even an
        // empty one, goes to the overload that takes arguments.
        if( args == null ) {
            message = ResourceUtils.getResourceString(code);
        } else {
            message = ResourceUtils.getResourceString(code, args);
        }

        return message;
    }

    @Override
    public String getMessage(MessageSourceResolvable resolvable, Locale locale) throws NoSuchMessageException {
        // This overload throws UnsupportedOperationException on every call rather than the
        // declared NoSuchMessageException.
        throw new UnsupportedOperationException();
    }
}
