/*
 * Sends HTTP requests and downloads through Pcdn and signals failure with return values instead of
 * exceptions. request adds a User-Agent header from UiSettings when the caller's header pairs lack
 * one. It then wraps Pcdn's response in an HttpResponse with the parsed Date header. get is
 * request with no headers or body, and downloadSucceeded reduces download's code to a 2xx check.
 */
package net;

import com.galnotor.live.UiSettings;
import com.galnotor.live.pcdn.Pcdn;

import java.io.File;

import app.plugin.DimenUtil;

public abstract class Http {


    public static HttpResponse get(String url) {
        return request("GET", url, null, null);
    }

    /**
     * headers is a flat array of name and value pairs. A final unpaired entry is ignored by the
     * scan and dropped if the array is expanded. Status -1 with a null body means Pcdn was
     * unavailable, threw, or returned null.
     */
    public static HttpResponse request(String method, String url, String[] headers, byte[] body) {
        if (!Pcdn.available()) {
            return new HttpResponse(-1, null, 0L);
        }
        try {
            // add the default User-Agent unless the caller already set one
            final String ua = UiSettings.userAgentFor(url);
            if (!ua.isEmpty()) {
                // Clearing the low bit rounds down to an even count: 5 entries give 4, which is
                // two pairs.
                final int pairCount = headers == null ? 0 : headers.length & ~1;
                boolean userAgentFound = false;
                for (int i = 0; i < pairCount; i += 2) {
                    if ("User-Agent".equalsIgnoreCase(headers[i])) {
                        userAgentFound = true;
                        break;
                    }
                }
                // A new array is built, so this method never writes into the caller's array.
                if (!userAgentFound) {
                    final String[] expanded = new String[pairCount + 2];
                    if (pairCount > 0) {
                        System.arraycopy(headers, 0, expanded, 0, pairCount);
                    }
                    expanded[pairCount] = "User-Agent";
                    expanded[pairCount + 1] = ua;
                    headers = expanded;
                }
            }

            final Pcdn.Resp response = Pcdn.httpRequest(method, url, headers, body);
            if (response != null) {
                return new HttpResponse(response.status, response.body,
                        DimenUtil.parseHttpDate(response.dateHeader));
            }

        } catch (Throwable ignored) {
        }
        return new HttpResponse(-1, null, 0L);
    }


    /**
     * Returns -1 when Pcdn is unavailable, an argument is null or empty, or anything throws.
     * Returns -2 when the parent directory cannot be created. Otherwise it returns whatever code
     * Pcdn.httpDownload gives.
     */
    public static int download(String url, String destPath) {
        if (!Pcdn.available() || url == null || url.length() == 0
                || destPath == null || destPath.length() == 0) {
            return -1;
        }
        try {
            final File parent = new File(destPath).getParentFile();
            if (parent != null && !parent.exists()) {
                if (!parent.mkdirs()) return -2;
            }
            return Pcdn.httpDownload(url, destPath);
        } catch (Throwable ex) {
            return -1;
        }
    }


    /**
     * Only a 2xx code counts, so the negative local failure codes read as false.
     */
    public static boolean downloadSucceeded(String url, String destPath) {
        int code = download(url, destPath);
        return code >= 200 && code < 300;
    }

}
