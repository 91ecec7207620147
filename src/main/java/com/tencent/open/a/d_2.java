/*
 * Wraps an OkHttp Response with a caller-supplied code, recording the HTTP status and declared
 * body length at construction and reading the body text only on demand.
 */
package com.tencent.open.a;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;

class d_2 implements g_2
{
  private String b = null;

  private int d;

  private int e;

  private Response a;

  private int c;

  d_2(Response response, int code)
  {
    this.a = response;
    this.d = code;
    this.c = this.a.code();
    ResponseBody body = this.a.body();
    // contentLength() returns -1 when the length is unknown; a missing body gives 0.
    if (body != null)
      this.e = ((int)body.contentLength());
    else
      this.e = 0;
  }

  @Override
  public String a()
    throws IOException
  {
    // OkHttp lets a body be read only once, so the text is cached; a missing body yields an empty
    // string.
    if (this.b == null)
    {
      ResponseBody body = this.a.body();
      if (body != null)
        this.b = body.string();
      if (this.b == null)
        this.b = "";
    }
    return this.b;
  }

  @Override
  public int c()
  {
    return this.d;
  }

  @Override
  public int b()
  {
    return this.e;
  }

  @Override
  public int d()
  {
    return this.c;
  }

  public String toString()
  {
    StringBuilder builder = new StringBuilder(getClass().getSimpleName());
    builder.append('@');
    builder.append(hashCode());
    // b stays null until a() has been called, and the values are joined without separators.
    builder.append(this.b);
    builder.append(this.c);
    builder.append(this.d);
    builder.append(this.e);
    return builder.toString();
  }
}
