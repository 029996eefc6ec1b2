/*
 * Keeps the Avalon context and service manager that the container hands over, and exposes them
 * through a static instance to code that is not itself a container component. The container calls
 * contextualize and service; only service publishes the instance. Until service runs, getInstance
 * returns null, and getContext returns null if contextualize has not run. Lookups from both
 * sources rethrow checked Avalon exceptions as RuntimeException.
 */
package com.telteno.fspms.webreporting.scheduling;

import org.apache.avalon.framework.component.ComponentManager;
import org.apache.avalon.framework.component.WrapperComponentManager;
import org.apache.avalon.framework.context.Context;
import org.apache.avalon.framework.context.ContextException;
import org.apache.avalon.framework.context.Contextualizable;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.avalon.framework.thread.ThreadSafe;

public class AvalonContextHolder implements ThreadSafe, Serviceable, Contextualizable {

	/**
	 * Volatile so that a thread other than the one running service sees the published holder.
	 */
	private static volatile AvalonContextHolder INSTANCE = null;

	private ServiceManager serviceManager;
	private Context context;

	/**
	 * Components obtained through getComponentByRole are handed back to the same service manager
	 * here.
	 */
	public void releaseComponent(final Object component) {
		this.serviceManager.release(component);
	}

	public Context getContext() {
		return context;
	}

	public void contextualize(final Context context) {
		this.context = context;
	}

	public void service(final ServiceManager serviceManager) {
		this.serviceManager = serviceManager;
		nowMakeThisInstanceAvailableExternally();
	}

	private void nowMakeThisInstanceAvailableExternally() {
		INSTANCE = this;
	}

	public Object getComponentByRole(final String roleName) {
		try {
			return serviceManager.lookup(roleName);
		} catch (ServiceException ex) {
			throw new RuntimeException(ex);
		}
	}

	public Object getContextByName(final String contextName) {
		try {
			return context.get(contextName);
		} catch (ContextException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Adapts the service manager to the older ComponentManager interface.
	 */
	public ComponentManager createComponentManager() {
		return new WrapperComponentManager(serviceManager);
	}

	/**
	 * @return There is no meaningful guarantee if this will return
	 * the instance or null.
	 */
	public static AvalonContextHolder getInstance() {
		return INSTANCE;
	}
}
