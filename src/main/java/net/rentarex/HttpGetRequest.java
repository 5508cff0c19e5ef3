/*
 * Builds and runs one HTTPS GET request. The parameter map is URL-encoded into a query string and
 * appended to the base URL, and any headers added through addHeader are attached to the
 * connection. execute reads the whole response body as UTF-8 text and returns it with the status
 * code in an HttpResponse. The stream and connection are released in a finally block whether or
 * not the request succeeds.
 */
package net.rentarex;

import logging.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class HttpGetRequest {
   private final String url;
   private final Map params;
   private final Map headers;

   public HttpGetRequest(String url, Map params) {
      this.url = url;
      this.params = params;
      this.headers = new HashMap();
   }

   /**
    * Keys are appended as they are, and only values are URL-encoded. A null value is written as an
    * empty string, so {q="a b", x=null} gives "q=a+b&x=" in the map's iteration order. An empty
    * map gives an empty string.
    */
   private String buildQuery(Map params) throws UnsupportedEncodingException {
      StringBuilder builder = new StringBuilder();
      Iterator iterator = params.entrySet().iterator();
      if (!iterator.hasNext()) {
         return "";
      }
      Map.Entry first = (Map.Entry)iterator.next();
      builder.append((String)first.getKey());
      builder.append("=");

      String firstValue;
      if (first.getValue() == null) {
         firstValue = "";
      } else {
         firstValue = URLEncoder.encode((String)first.getValue(), "UTF-8");
      }

      builder.append(firstValue);

      while(iterator.hasNext()) {
         Map.Entry entry = (Map.Entry)iterator.next();
         builder.append("&");
         builder.append((String)entry.getKey());
         builder.append("=");

         String value;
         if (entry.getValue() == null) {
            value = "";
         } else {
            value = URLEncoder.encode((String)entry.getValue(), "UTF-8");
         }

         builder.append(value);
      }

      return builder.toString();
   }

   private String appendQuery(String url, Map params) throws UnsupportedEncodingException {
      String query = this.buildQuery(params);
      String result;
      if (query.isEmpty()) {
         result = url;
      } else {
         StringBuilder suffix = new StringBuilder();
         if (!url.contains("?")) {
            suffix.append("?");
            suffix.append(query);
         } else {
            if (!url.endsWith("&")) {
               suffix.append("&");
            }

            suffix.append(query);
         }

         result = url + suffix.toString();
      }

      return result;
   }

   private String readStream(InputStream stream) throws IOException {
      BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
      char[] buffer = new char[8192];
      StringBuilder builder = new StringBuilder();

      while(true) {
         int read = reader.read(buffer);
         if (read == -1) {
            return builder.toString();
         }

         builder.append(buffer, 0, read);
      }
   }

   public HttpResponse execute() throws IOException {
      String body = null;
      InputStream stream = null;
      HttpsURLConnection connection = null;
      int responseCode;

      try {
         String requestUrl = this.appendQuery(this.url, this.params);
         Logger.getLogger().i("GET Request URL: " + requestUrl);
         // The URL must use https, because the opened connection is cast to HttpsURLConnection.
         connection = (HttpsURLConnection)(new URL(requestUrl)).openConnection();
         // Both timeouts are in milliseconds, so the connect and each read wait at most ten
         // seconds.
         connection.setReadTimeout(10000);
         connection.setConnectTimeout(10000);
         connection.setRequestMethod("GET");

         Iterator iterator = this.headers.entrySet().iterator();
         while(iterator.hasNext()) {
            Map.Entry header = (Map.Entry)iterator.next();
            connection.addRequestProperty((String)header.getKey(), (String)header.getValue());
         }

         connection.connect();
         responseCode = connection.getResponseCode();
         // For error status codes, getInputStream throws IOException. Such responses therefore
         // leave this method as an exception rather than as an HttpResponse.
         stream = connection.getInputStream();
         if (stream != null) {
            body = this.readStream(stream);
         }
      } finally {
         if (stream != null) {
            stream.close();
         }

         if (connection != null) {
            connection.disconnect();
         }
      }

      return new HttpResponse(responseCode, body);
   }

   public HttpGetRequest addHeader(String name, String value) {
      this.headers.put(name, value);
      return this;
   }
}
