package com.tencent.open.a;

import java.io.IOException;

/**
 * The response of an SDK network call, as d_2 gives it: the body text, the body length, the
 * caller's own code and the HTTP status.
 */
interface g_2
{
  String a()
    throws IOException;

  int b();

  int c();

  int d();
}
