/*
 * Holds an unchangeable pair of an HTTP status code and the response body text, set once in the
 * constructor and read back through the getters.
 */
package net.rentarex;

/**
 * What HttpGetRequest.execute() returns: the status code and the body read.
 */
public class HttpResponse {
   private final int statusCode;
   private final String body;

   public HttpResponse(int statusCode, String body) {
      this.statusCode = statusCode;
      this.body = body;
   }

   public int getStatusCode() {
      return this.statusCode;
   }

   public String getBody() {
      return this.body;
   }
}
