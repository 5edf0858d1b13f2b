/*
 * Callers read the public fields directly; they keep 0 and "" until a request fills them.
 */
package org.calrovio;

/**
 * Status and body of a request made by DTBApplication.httpRequest. The body stays "" unless the
 * status is 200.
 */
public class HttpResponse {
    public int statusCode = 0;
    public String body = "";
}
