/*
 * Address substitution from the NAT table, the system property "mprm.nat": pairs
 * "address=replacement" separated by commas.
 */
package com.zalnoren.mprm.util.nat;

import java.util.StringTokenizer;

public class NAT {

  /**
   * The replacement for address, or null when the table has none.
   */
  public static String substituteAddress(String address) {
    String table = System.getProperty("mprm.nat");
    if (table == null) {
      return null;
    }
    for (StringTokenizer st = new StringTokenizer(table, ","); st.hasMoreTokens();) {
      String pair = st.nextToken().trim();
      int index = pair.indexOf('=');
      if (index != -1 && pair.substring(0, index).trim().equals(address)) {
        return pair.substring(index + 1).trim();
      }
    }
    return null;
  }
}
