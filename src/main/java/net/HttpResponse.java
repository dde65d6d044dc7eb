/*
 * Holds the result of one Http call in final fields. isSuccessful accepts only statuses 200 to
 * 299, so the -1 failure status reads as unsuccessful.
 */
package net;

public final class HttpResponse {
    public final int statusCode;
    public final byte[] body;
    // time parsed from the response Date header
    public final long dateMillis;

    public HttpResponse(int statusCode, byte[] body, long dateMillis) {
        this.statusCode = statusCode;
        this.body = body;
        this.dateMillis = dateMillis;
    }

    public final boolean isSuccessful() {
        return statusCode >= 200 && statusCode < 300;
    }
}
