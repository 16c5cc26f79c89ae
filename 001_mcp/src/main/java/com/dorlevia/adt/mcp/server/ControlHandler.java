package com.dorlevia.adt.mcp.server;

/**
 * Handler of the control listener: maps one HTTP request to a status code and a JSON body.
 */
public interface ControlHandler {

    /**
     * Processes one control request.
     *
     * @param method HTTP method, e.g. {@code GET}
     * @param path   request path
     * @param body   request body
     * @return the status code and the JSON body of the answer
     */
    Reply handle(String method, String path, String body);

    /** Answer of a control operation: status code plus JSON body. */
    final class Reply {
        private final int status;
        private final String json;

        /**
         * The status is stored as given, without a range check.
         */
        public Reply(int status, String json) {
            this.status = status;
            // A null body becomes an empty string, so json() never returns null.
            this.json = json != null ? json : "";
        }

        public int status() {
            return status;
        }

        public String json() {
            return json;
        }
    }
}
