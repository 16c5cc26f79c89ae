package com.sap.adt.communication.message;

/**
 * Stand-in for the response type of SAP's ADT communication library (not served by any registry):
 * only the members the plug-in calls.
 */
public interface IResponse {

    /** HTTP status code of the answer. */
    int getStatus();

    /** Header fields of the answer. */
    IHeaders getHeaders();

    /** The body of the answer as text (UTF-8), never null. */
    String getBody();
}
