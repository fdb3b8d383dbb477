/*
 * Parts of transport URLs.
 */
package com.zalnoren.mprm.net.transport;

public class URLParser {

  /**
   * The host between "//" and the next ':', '/', '?' or the end; null when there is none.
   */
  public static String getHost(String url) {
    int start = url.indexOf("//");
    if (start == -1) {
      return null;
    }
    start += 2;
    int end = start;
    while (end < url.length() && ":/?".indexOf(url.charAt(end)) == -1) {
      end++;
    }
    return end == start ? null : url.substring(start, end);
  }
}
