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
      // Drains the shared queue until empty; the finally block clears the owner's thread field so
      // the next submit starts a new worker.
      while (!a.c.isEmpty()) {
        Runnable runnable = a.c.get(0);
        a.c.remove(0);
        if (runnable != null) {
          runnable.run();
        }
      }
    } catch (Exception e) {
      // Any exception thrown by a task ends the worker and leaves remaining queued tasks to the
      // next worker started by a submit.
      return;
    } finally {
      a.b = null;
    }
  }
}
