/*
 * Abstract logging facade whose static factory picks an implementation by reflection. It first
 * builds one implementation class from a bundle context and the transport name. If any step of
 * that throws, it falls back to a second class built from the category alone.
 */
package com.zalnoren.mprm.net.impl;

import java.lang.reflect.Constructor;

import org.osgi.framework.BundleContext;

public abstract class Log {
	
	/**
	 * Any exception from the first attempt is discarded, including a missing class or constructor
	 * and a failing constructor, so only failures of the fallback reach the caller. The first path
	 * receives transport and the second receives category.
	 */
	public static Log getLog(BundleContext bc, String category, String transport) throws Exception{
		try{
			Class lc = Class.forName("com.zalnoren.mprm.net.impl.log.fw.LogImpl");
			Constructor c = lc.getConstructor(new Class[] {BundleContext.class, String.class});
			return (Log)c.newInstance(new Object[] {bc, transport});
		} catch(Exception e){}
		// fall back to the log implementation that takes only a category
		Class lc = Class.forName("com.zalnoren.mprm.net.impl.log.be.LogImpl");
		Constructor c = lc.getConstructor(new Class[] {String.class});
		return (Log)c.newInstance(new Object[] {category});
	}
	
    public abstract void debug(String str);

    public abstract void debug(String str, Throwable throwable);

    public abstract void warning(String str, Throwable throwable);

    public abstract void error(String str, Throwable throwable);

    public abstract void debugArray(String str, byte[] data);

    public abstract boolean isDebugOn();
    
    public abstract void close();

}
