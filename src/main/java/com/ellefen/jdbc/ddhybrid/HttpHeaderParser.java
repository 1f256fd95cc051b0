package com.ellefen.jdbc.ddhybrid;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A class to hide parsing the HTTP header lines of the data contained in the HTTP header portion of an HTTP request
 *
 */
public class HttpHeaderParser {

    public String opasResponse;
    public String opDasService;
    public String opDataHostService;
    public String opasHostId;
    public String proxyHost;

    public boolean success = false;
    public String healthProbe;
    public String hostHeader;
    public String opcHost;
    // the parsed headers, keyed by header name
    Map<String, String> headers;

    public static final String OP_DATA_HOST_SERVICE_HEADER = "opDataHostService";
    public static final String OP_DAS_SERVICE_HEADER = "opDasService";
    public static final String OPAS_HOST_ID_HEADER = "X-DataDirect-OPAS-HostId";
    public static final String OPAS_RESPONSE_HEADER = "X-DataDirect-OPAS-Response";
    public static final String HOST_HEADER = "Host";
    public static final String WEBSOCKET_KEY_HEADER = "Sec-WebSocket-Key";
    public static final String HEALTH_PROBE_HEADER = "HealthProbe";
    public static final String OPC_HOST_HEADER = "X-DataDirect-OPC-Host";

    private final static Logger LOGGER = Logger.getLogger("datadirect.jdbc.ddhybrid.onpremise.common");

    public HttpHeaderParser() {
        headers = new HashMap<String, String>();
    }

    /**
     * Resets success, then parses the headers. success becomes true only when the status code is
     * exactly "200". The map is cleared after each parse, so values do not carry over between
     * calls. If parsing fails, the public fields keep the values from the previous call.
     */
    public void parse(String httpHeadersAsString) {
        success = false;
        if (parseHeaders(httpHeadersAsString)) {
            opasResponse = headers.get(OPAS_RESPONSE_HEADER);
            opDasService = headers.get(OP_DAS_SERVICE_HEADER);
            opDataHostService = headers.get(OP_DATA_HOST_SERVICE_HEADER);
            opasHostId = headers.get(OPAS_HOST_ID_HEADER);
            healthProbe = headers.get(HEALTH_PROBE_HEADER);
            opcHost = headers.get(OPC_HOST_HEADER);
            hostHeader = headers.get(HOST_HEADER);

            if (null != opasResponse) {
                success = opasResponse.equals("200");
            }
            headers.clear();
        }
    }


    private final boolean parseHeaders(String requestHeaders) {
        try {
            String[] lines = requestHeaders.split("\r\n");
            String[] parts = lines[0].split("[ \t]");
            int i;

            // For a response line such as "HTTP/1.1 200 OK", parts[1] holds "200", and it is
            // stored under the OPAS response header name. A "GET /" or "HEAD /" request is marked
            // as a health probe instead.
            if (parts[0].startsWith("HTTP")) {

                headers.put(OPAS_RESPONSE_HEADER, parts[1].trim());
            } else if ((parts.length >= 2) && (parts[0].equals("HEAD") || parts[0].equals("GET"))
                    && parts[1].equals("/")) {
                // if this is a health probe go back successful
                headers.put(HEALTH_PROBE_HEADER, "true");
            }


            for (i = 1; i < lines.length; i++) {
                // split("\r\n") never returns an element equal to "\r\n", so this check never
                // matches. Lines are read until the array ends, and a blank line has no ':' so it
                // throws.
                if ("\r\n".equals(lines[i]))
                    break;  // break at the CRLF line

                // The line is split at its first colon, so "Host: a:8080" stores "a:8080". A line
                // with no colon throws, which makes the whole parse fail.
                parts = lines[i].split(":", 2);
                headers.put(parts[0].trim(), parts[1].trim());
            }
            return true;
        } catch (Throwable ioe) {
            headers.clear();
            if (LOGGER.isLoggable(Level.INFO)) {
                LOGGER.log(Level.INFO, "Exception processing HTTP headers from remote connection in DDHybridOpHostHttpResponse.makeHostConnection", ioe);
            }
            return false;
        }
    }
}
