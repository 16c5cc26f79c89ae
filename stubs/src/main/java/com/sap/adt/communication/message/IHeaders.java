package com.sap.adt.communication.message;

import java.util.Map;

/**
 * Stand-in for the header type of SAP's ADT communication library (not served by any registry):
 * only the members the plug-in calls.
 */
public interface IHeaders {

    /** Each header field name with its value; several values of one field are joined by ", ". */
    Map<String, String> getFieldMap();
}
