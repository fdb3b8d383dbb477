/*
 * Stand-in host: starts Apache Felix with the bundles of target/bundles, the stand-ins and the
 * project's bundle, and runs until the framework stops or the process is interrupted.
 */
package com.zalnoren.stubs;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

public class Launcher {

  public static void main(String[] args) throws Exception {
    Map config = new HashMap();
    config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "javax.microedition.io");
    config.put(Constants.FRAMEWORK_STORAGE, "target/felix-cache");
    config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
    final Framework framework = ((FrameworkFactory) ServiceLoader.load(FrameworkFactory.class)
        .iterator().next()).newFramework(config);
    framework.start();
    BundleContext bc = framework.getBundleContext();

    File[] jars = new File("target/bundles").listFiles();
    Arrays.sort(jars);
    Vector bundles = new Vector();
    for (int i = 0; i < jars.length; i++) {
      bundles.addElement(bc.installBundle(jars[i].toURI().toString()));
    }
    bundles.addElement(bc.installBundle(new File("target/mprm-net-stubs.jar").toURI().toString()));
    Bundle bundle = bc.installBundle(new File("target/mprm-net.jar").toURI().toString());
    bundles.addElement(bundle);
    for (int i = 0; i < bundles.size(); i++) {
      ((Bundle) bundles.elementAt(i)).start();
    }

    StringBuffer sb = new StringBuffer(bundle.getSymbolicName() + " is "
        + (bundle.getState() == Bundle.ACTIVE ? "ACTIVE" : "not active") + ", registered:");
    ServiceReference[] refs = bundle.getRegisteredServices();
    for (int i = 0; refs != null && i < refs.length; i++) {
      sb.append(' ').append(
          Arrays.asList((String[]) refs[i].getProperty(Constants.OBJECTCLASS)));
    }
    System.out.println(sb);

    Runtime.getRuntime().addShutdownHook(new Thread() {
      public void run() {
        try {
          framework.stop();
          framework.waitForStop(10000);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
    framework.waitForStop(0);
  }
}
