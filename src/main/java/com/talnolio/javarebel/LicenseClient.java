/*
 * Sends an IdeRequest as a URL-encoded UTF-8 form POST over HTTP or HTTPS and throws IOException
 * for any status of 300 or more. create builds a client on the JVM's default SSL context. Its
 * Settings decide whether the JVM's proxy configuration is used and which timeout applies when a
 * request carries no key.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * HTTP(S) client that sends IdeRequests as form POSTs.
 */
public class LicenseClient {
  private final SSLContext ssl;
  private final Settings settings = new Settings();

  private LicenseClient(SSLContext ssl) {
    this.ssl = ssl;
  }

  public static LicenseClient create() throws GeneralSecurityException {
    return new LicenseClient(SSLContext.getDefault());
  }

  public Settings getSettings() {
    return settings;
  }

  public void send(IdeRequest req) throws IOException {
    StringBuffer body = new StringBuffer();
    for (Iterator it = req.params.entrySet().iterator(); it.hasNext();) {
      Map.Entry e = (Map.Entry) it.next();
      // The separator goes before every pair but the first; e.g. params a=1 and b="x y" give
      // a=1&b=x+y.
      if (body.length() > 0)
        body.append('&');
      body.append(URLEncoder.encode((String) e.getKey(), "UTF-8")).append('=')
          .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
    }
    URL url = new URL(req.url);
    // With useProxy false, Proxy.NO_PROXY connects directly whatever the JVM's proxy settings say.
    HttpURLConnection c = (HttpURLConnection) (settings.useProxy ? url.openConnection() : url.openConnection(Proxy.NO_PROXY));
    if (c instanceof HttpsURLConnection)
      ((HttpsURLConnection) c).setSSLSocketFactory(ssl.getSocketFactory());
    // One value bounds both connecting and reading; e.g. key 5000 gives up after 5 s at either
    // step, and a key of 0 means no limit.
    int timeout = req.key != null ? req.key.intValue() : settings.defaults.timeoutMillis;
    c.setConnectTimeout(timeout);
    c.setReadTimeout(timeout);
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
    OutputStream out = c.getOutputStream();
    try {
      out.write(body.toString().getBytes("UTF-8"));
    } finally {
      out.close();
    }
    // Only the status is looked at; the response body is never read.
    int code = c.getResponseCode();
    c.disconnect();
    if (code >= 300)
      throw new IOException("HTTP " + code + " from " + req.url);
  }

  public static class Settings {
    ClientSettings defaults = ClientSettings.DEFAULT;
    boolean useProxy = true;

    public void setDefaults(ClientSettings defaults) {
      this.defaults = defaults;
    }

    /**
     * Whether requests go through the JVM's proxy settings.
     */
    public void setFlag(boolean useProxy) {
      this.useProxy = useProxy;
    }
  }
}
