/*
 * Owns the single LAN server and the response builders its routes share. startServer creates an
 * ApiHandler on the fixed port, gives its connections to a RequestDispatcher and starts it. It
 * then publishes the bound port and, from it, the address through LanServerState. Every API answer
 * is fixed-length JSON: ok sends {}, error sends {"error": message} and json serialises any
 * object. page sends the helper page, whose forms post to the ApiHandler routes using the field
 * names those routes read.
 */
package com.galnotor.live.user;

import app.tasks.RequestDispatcher;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONObject;

/** Starts the LAN server and builds its responses, including the helper page at "/". */
public final class ResponseUtil {
    /** Port shown to the phone; StreamUrls uses the same value for "[httpport]". */
    static final int PORT = 9188;

    /**
     * Used for every API answer, errors included, so the page always receives JSON text.
     */
    static final String MIME_JSON = "application/json; charset=utf-8";

    /**
     * Accessed only inside the synchronized startServer; stays null until a start succeeds.
     */
    private static ApiHandler server;

    private ResponseUtil() {}

    /** Starts the server once on all interfaces; a failure to bind is thrown to the caller. */
    public static synchronized void startServer() throws java.io.IOException {
        // A live server makes the call a no-op; one that has stopped (isAlive false) is replaced
        // by a new instance.
        if (server != null && server.isAlive()) return;
        ApiHandler s = new ApiHandler(PORT);
        // Set before start, so every accepted connection runs through the dispatcher instead of
        // NanoHTTPD's default thread per request.
        s.setAsyncRunner(new RequestDispatcher());
        // SOCKET_READ_TIMEOUT bounds how long a socket may wait for a read; true makes the
        // listener a daemon thread, so it does not keep the JVM alive by itself.
        s.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        // Assigned only after start returns, so a bind failure leaves the previous value and a
        // later call tries again.
        server = s;
        // httpPort must be set before refresh, which builds the address from it and leaves the
        // address "" while the port is 0.
        LanServerState.httpPort = s.getListeningPort();
        LanServerState.refresh();
    }

    /**
     * NanoHTTPD encodes the string with the charset named in the MIME type and sends its byte
     * length as Content-Length.
     */
    static NanoHTTPD.Response json(NanoHTTPD.Response.IStatus status, JSONObject body) {
        return NanoHTTPD.newFixedLengthResponse(status, MIME_JSON, body.toString());
    }

    static NanoHTTPD.Response ok() {
        return json(NanoHTTPD.Response.Status.OK, new JSONObject());
    }

    /** An error status with {"error": message}. */
    static NanoHTTPD.Response error(NanoHTTPD.Response.IStatus status, String message) {
        JSONObject o = new JSONObject();
        try {
            // If put fails, the body is {} and the status is still sent.
            o.put("error", message);
        } catch (Throwable ignored) {
        }
        return json(status, o);
    }

    /**
     * Always 200 with the same constant page; nothing in it depends on the request.
     */
    static NanoHTTPD.Response page() {
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/html; charset=utf-8", PAGE);
    }

    /**
     * Field names and option values must match what ApiHandler accepts. The key buttons send the
     * five RemoteControl keys, the aspect options are the five saveSettings allows, and an empty
     * option means keep. The APK part sends the file with fetch as a raw body, because receiveApk
     * reads it unparsed, and shows the reply text.
     */
    private static final String PAGE = "<!DOCTYPE html>\n"
            + "<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">\n"
            + "<title>Phone assistant</title>\n"
            + "<style>body{font-family:sans-serif;margin:12px;max-width:640px}fieldset{margin:0 0 12px}"
            + "input[type=text],input[type=password],textarea{width:95%}button{margin:2px;padding:6px 12px}</style>\n"
            + "</head><body>\n"
            + "<h2>Phone assistant</h2>\n"
            + "<fieldset><legend>Remote</legend>\n"
            + "<form method=\"post\" action=\"/api/key\">"
            + "<button name=\"key\" value=\"ch_up\">Channel +</button><button name=\"key\" value=\"ch_down\">Channel -</button>"
            + "<button name=\"key\" value=\"vol_up\">Volume +</button><button name=\"key\" value=\"vol_down\">Volume -</button>"
            + "<button name=\"key\" value=\"back\">Back</button></form></fieldset>\n"
            + "<fieldset><legend>Push play</legend>\n"
            + "<form method=\"post\" action=\"/api/push\">Link <input type=\"text\" name=\"url\"><br>"
            + "Title <input type=\"text\" name=\"title\"><br>"
            + "Headers (Name: value per line) <textarea name=\"headers\" rows=\"2\"></textarea><br>"
            + "<label><input type=\"checkbox\" name=\"vod\" value=\"1\"> Video / VOD</label> <button>Play</button></form></fieldset>\n"
            + "<fieldset><legend>Upload a channel list (txt / M3U)</legend>\n"
            + "<form method=\"post\" action=\"/api/upload\" enctype=\"multipart/form-data\">"
            + "<input type=\"file\" name=\"file\" accept=\".txt,.m3u,.m3u8\"> <button>Upload</button></form>\n"
            + "<form method=\"post\" action=\"/api/upload\"><textarea name=\"text\" rows=\"4\"></textarea><br>"
            + "<button>Import text</button></form></fieldset>\n"
            + "<fieldset><legend>Install an app (APK)</legend>\n"
            + "<input type=\"file\" id=\"apk\" accept=\".apk\"> <button onclick=\"sendApk()\">Install</button> <span id=\"apkState\"></span>\n"
            + "<script>function sendApk(){var f=document.getElementById('apk').files[0];if(!f)return;"
            + "var s=document.getElementById('apkState');s.textContent='Sending...';"
            + "fetch('/api/apk',{method:'POST',body:f}).then(function(r){return r.text()})"
            + ".then(function(t){s.textContent=t}).catch(function(e){s.textContent=e})}</script></fieldset>\n"
            + "<fieldset><legend>Files on the box</legend>\n"
            + "<form method=\"get\" action=\"/api/files\">Folder <input type=\"text\" name=\"path\"> <button>List</button></form>\n"
            + "<form method=\"get\" action=\"/api/file\">File <input type=\"text\" name=\"path\"> <button>Download</button></form></fieldset>\n"
            + "<fieldset><legend>Sign in</legend>\n"
            + "<form method=\"post\" action=\"/api/login\">Account <input type=\"text\" name=\"user\"><br>"
            + "Password <input type=\"password\" name=\"password\"><br><button>Sign in</button></form></fieldset>\n"
            + "<fieldset><legend>Settings</legend>\n"
            + "<form method=\"post\" action=\"/api/settings\">"
            + "Language <select name=\"lang\"><option value=\"\">(keep)</option><option value=\"zh-CN\">简体中文</option>"
            + "<option value=\"zh-TW\">繁體中文</option><option value=\"en\">English</option><option value=\"ja\">日本語</option>"
            + "<option value=\"ko\">한국어</option></select><br>"
            + "Zap invert <select name=\"zap\"><option value=\"\">(keep)</option><option>on</option><option>off</option></select><br>"
            + "Aspect <select name=\"aspect\"><option value=\"\">(keep)</option><option>auto</option><option>16:9</option>"
            + "<option>4:3</option><option>fill</option><option>orig</option></select><br>"
            + "Server <input type=\"text\" name=\"server\"><br>"
            + "Hide built-in sources <select name=\"hide_builtin\"><option value=\"\">(keep)</option><option>on</option>"
            + "<option>off</option></select><br><button>Save</button></form>\n"
            + "<a href=\"/api/settings\">Current settings</a></fieldset>\n"
            + "</body></html>\n";
}
