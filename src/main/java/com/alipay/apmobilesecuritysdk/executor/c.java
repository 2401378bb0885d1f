package com.alipay.apmobilesecuritysdk.executor;

final class c implements Runnable {
  final b a;
  c(b owner) {
    a = owner;
  }
  @Override
  public final void run() {
    try {
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
      // Drains the shared queue until empty, taking each task and clearing the owner's thread field
      // under the owner's lock, so a submit either is taken by this worker or starts a new one.
      while (true) {
        Runnable runnable;
        synchronized (a) {
          if (a.c.isEmpty()) {
            a.b = null;
            return;
          }
          runnable = a.c.remove(0);
        }
        if (runnable != null) {
          runnable.run();
        }
      }
    } catch (Exception e) {
      // Any exception thrown by a task ends the worker and leaves remaining queued tasks to the
      // next worker started by a submit.
      return;
    } finally {
      synchronized (a) {
        if (a.b == Thread.currentThread()) a.b = null;
      }
    }
  }
}
