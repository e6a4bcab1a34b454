package com.alipay.apmobilesecuritysdk.f;

import java.util.LinkedList;
import java.util.List;

/*
 * Stand-in for the Alipay device-security SDK's task queue (obfuscated b), the owner of the in-tree
 * worker c_2: c_2 drains the list c and then calls access$4500 to mark the worker as finished.
 */
final class b_2
{
  final List<Runnable> c = new LinkedList<Runnable>();
  private boolean running;

  static void access$4500(b_2 owner)
  {
    owner.running = false;
  }
}
