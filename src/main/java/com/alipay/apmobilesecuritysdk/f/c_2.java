/*
 * Runs at default priority, taking each head of the owner's list c and running it if non-null
 * until the list is empty. Any exception ends the loop silently, and b_2.access$4500 is called on
 * the owner afterwards either way.
 */
package com.alipay.apmobilesecuritysdk.f;

final class c_2
  implements Runnable
{
  final b_2 a;

  c_2(b_2 owner)
  {
    this.a = owner;
  }

  public final void run()
  {
    try
    {
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
      // Drain the owner's queue, running each task in order
      while (!this.a.c.isEmpty())
      {
        Runnable task = this.a.c.get(0);
        // The head is removed before it runs, so a task that throws is dropped rather than
        // retried.
        this.a.c.remove(0);
        if (task != null)
          task.run();
      }
    }
    catch (Exception e)
    {
    }
    finally
    {
      b_2.access$4500(this.a);
    }
  }
}
