/*
 * Log through the framework's LogService, lines prefixed by the transport name. The constructor
 * throws when there is no context or no LogService, so that Log.getLog falls back.
 */
package com.zalnoren.mprm.net.impl.log.fw;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

public class LogImpl extends com.zalnoren.mprm.net.impl.log.be.LogImpl {
	private BundleContext bc;
	private ServiceReference ref;
	private LogService logService;

	public LogImpl(BundleContext bc, String transport) {
		super(transport);
		if(bc == null) throw new IllegalArgumentException("No bundle context");
		ref = bc.getServiceReference(LogService.class.getName());
		if(ref == null) throw new IllegalStateException("No LogService");
		this.bc = bc;
		logService = (LogService)bc.getService(ref);
	}

	protected void print(int level, String str, Throwable throwable) {
		logService.log(level, category + ": " + str, throwable);
	}

	public void close() {
		bc.ungetService(ref);
	}
}
