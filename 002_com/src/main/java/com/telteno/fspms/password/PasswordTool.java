package com.telteno.fspms.password;

import com.telteno.common.console.ConsoleUi;
import com.telteno.common.console.ConsoleUiFactory;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.Platform;
import com.telteno.fspms.config.FspmsWebAppContext;
import com.telteno.fspms.config.MySqlCondition;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Java application entry point for the F-Secure Policy Manager password tool
 */
public final class PasswordTool {
	/**
	 * Entry point to the application
	 * @param args Command line arguments, passed on to {@link #run}
	 */
	public static void main(final String[] args) {
		final PasswordTool passwordTool = new PasswordTool();
		final ConsoleUi console = ConsoleUiFactory.getDefaultConsoleUi();
		// The password read from the input stream is Base64 encoded on Windows
		final boolean base64Decode = Platform.currentPlatform().isWindows();
		
		final int exitCode = passwordTool.run(System.in, console, base64Decode, args);
		
		System.exit(exitCode);
	}

	/**
	 * Runs the password tool 
	 * @param args Tool argument. The first position could be "resetPassword" or the customer ID depending on the tool mode.
	 * @return Returns the exit code (0 if successful, != 0 otherwise)
	 */
	public int run(final InputStream inputStream, final ConsoleUi console, final boolean base64Decode, final String... args) {
        if (args.length < 2) {
            console.println("Error: wrong number of arguments.");
            return 1;
        }

        boolean resetPasswordMode = false;

        // The first argument is matched without regard to case or surrounding spaces; anything
        // else is taken as the customer ID.
        if (StringUtils.toLowerCase(args[0].trim()).compareTo("resetpassword") == 0)
            resetPasswordMode = true;

        ConfigurableApplicationContext context = null;
        try {
            String newPassword;

            if (resetPasswordMode) {
                console.println("Warning: this tool will reset the password for your existing administrator account.");
                console.println();

                // Read password from console
                newPassword = new String(console.readPassword("Enter your new administrator password: "));

                // The length and confirmation checks apply only to interactive entry; a password
                // read from the stream is passed on unchecked.
                if (newPassword.length() < 6) {
                	console.println("Error: the new password must be at least 6 characters long.");
                    return 1;
                }

                final String confirmPassword = new String(console.readPassword("Confirm your new administrator password: "));
                if (!newPassword.equals(confirmPassword)) {
                	console.println("Error: the passwords you entered do not match.");
                    return 1;
                }

                // Both modes set dataPath as an absolute path before the Spring context is
                // created, so the context can read it as a system property.
                final String dataPath = new File(args[1]).getAbsolutePath();
                System.setProperty("dataPath", dataPath);
            }
            else {
                System.setProperty("customerId", args[0]);
                final String dataPath = new File(args[1]).getAbsolutePath();
                System.setProperty("dataPath", dataPath);

                // The stream is not closed here, because it is usually System.in.
                PasswordReader reader = new PasswordReader(inputStream, base64Decode);
                newPassword = reader.readPassword();
            }


            // The context is built only after the password has been read, so a bad argument or
            // mismatch never opens the data store.
            // The database is picked as the server picks it, from fspms.db.config in the data directory.
            final ClassPathXmlApplicationContext xmlContext = new ClassPathXmlApplicationContext();
            context = xmlContext;
            FspmsWebAppContext.configurePropertySources(xmlContext);
            if (MySqlCondition.matches(xmlContext.getEnvironment()))
                xmlContext.getEnvironment().setActiveProfiles("mysql");
            xmlContext.setConfigLocation("com/telteno/fspms/password/fspms-pwd.xml");
            xmlContext.refresh();

            final PasswordResetter passwordResetter = context.getBean(PasswordResetter.class);
            passwordResetter.resetAdminPassword(newPassword);

        } catch (IOException e) {
        	console.println("Error: cannot read password: " + e.getMessage());
            return 1;
        } catch (final Throwable e) {
            String errMsg = e.getMessage();

            // An "already in use" message means the database is locked, so the raw error is
            // swapped for advice to stop the server first.
            if (errMsg != null && errMsg.contains("already in use"))
                errMsg = "Unable to save the new password while the database is in use. To unlock the database, stop the F-Secure Policy Manager Server and try again.";

            console.println("Error: " + errMsg);

            return 1;
        } finally {
            // The context is closed on every path, including the early returns inside the try
            // block.
            if (context != null)
                context.close();
        }

        // In stream mode a success is reported only through the zero exit code.
        if (resetPasswordMode)
        	console.println("Password has been successfully changed.");

        return 0;
    }
}
