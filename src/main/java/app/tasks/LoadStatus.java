/*
 * Holds the status keyword, message and HTTP code of a channel-list load and turns them into short
 * text; both constructors keep status and message non-null.
 */
package app.tasks;

/**
 * Outcome of the channel-list load, shown in the boot message on failure.
 */
public final class LoadStatus {
    public String status, message; public int httpCode;

    public LoadStatus() {
        status = "";
        message = "";
    }

    public String describe() {
        if ("native".equals(status)) return "native unavailable";
        // For example, status channels with code 404 gives "channels HTTP 404", and with code 0 it
        // gives "channels failed".
        return httpCode != 0 ? status + " HTTP " + httpCode : status + " failed";
    }

    public LoadStatus(int httpCode, String status, String message) {
        this.status = status == null ? "" : status;
        this.message = message == null ? "" : message;
        this.httpCode = httpCode;
    }
}
