/*
 * A bound transport of an end point; closing it closes the transport and removes it from the end
 * point.
 */
package com.zalnoren.mprm.net.impl.message;

import com.zalnoren.mprm.net.message.Binding;
import com.zalnoren.mprm.net.transport.TransportBinding;

public class BindingImpl implements Binding {

  private EndPointImpl endPoint;
  private TransportBinding transportBinding;
  private String url;
  private boolean bound = true;

  public BindingImpl(EndPointImpl endPoint, TransportBinding transportBinding,
      String url) {
    this.endPoint = endPoint;
    this.transportBinding = transportBinding;
    this.url = url;
  }

  public String getURL() {
    return url;
  }

  public boolean isBound() {
    return bound;
  }

  public void close() {
    bound = false;
    try {
      transportBinding.close();
    } catch (Exception e) {
      endPoint.log.error(e.toString(), e);
    }
    endPoint.removeBinding(this);
  }
}
