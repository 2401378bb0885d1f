/*
 * Singleton serial executor: a(Runnable) queues the task under the lock and starts a c worker
 * thread only when none is running.
 */
package com.alipay.apmobilesecuritysdk.executor;

import java.util.LinkedList;

public final class b {
  private static b a = new b();
  LinkedList<Runnable> c = new LinkedList<Runnable>();
  Thread b = null;
  public static b a(){return  a;}
  public final synchronized void  a(Runnable runnable) {
    c.add(runnable);
    if (b == null) {
      b = new Thread(new c(this));
      b.start();
    }
  }
}
