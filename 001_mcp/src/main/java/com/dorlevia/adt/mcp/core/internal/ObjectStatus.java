package com.dorlevia.adt.mcp.core.internal;

/**
 * Object activity status helpers.
 *
 * <p>The {@code adtcore:version} attribute decides whether an ABAP object is inactive (awaiting
 * activation). When the object metadata carries no usable value, reading fails rather than
 * guessing.</p>
 */
public final class ObjectStatus {

    private ObjectStatus() {
    }

    /** True when SAP reports the object is active. */
    public static boolean isActive(String version) {
        // A null version is never active, since equalsIgnoreCase returns false for null.
        return "active".equalsIgnoreCase(version) || "partlyActive".equalsIgnoreCase(version);
    }

    /** True when SAP reports the object is inactive (awaiting activation). New objects count as inactive. */
    public static boolean isInactive(String version) {
        return "inactive".equalsIgnoreCase(version) || "new".equalsIgnoreCase(version);
    }

    /**
     * Return whether the object has an inactive version. Throws if the {@code adtcore:version}
     * attribute cannot be read.
     */
    public static boolean isObjectInactive(AdtClient client, String objectUrl) {
        return readVersionState(client, objectUrl).inactive;
    }

    /**
     * Read the inactive version flag from the object metadata. Throws
     * {@link IllegalStateException} when the {@code adtcore:version} attribute holds no known value.
     */
    public static VersionState readVersionState(AdtClient client, String objectUrl) {
        // The inactive version is requested, and its adtcore:version attribute alone decides the
        // flag.
        String response = client.get(objectUrl + "?version=inactive", "application/*");
        String version = JsonResponses.versionAttribute(response);
        boolean inactive;
        if (isInactive(version)) {
            inactive = true;
        } else if (isActive(version)) {
            // "partlyActive" lands here, so a partly active object reports no inactive version.
            inactive = false;
        } else {
            // A null, empty or unrecognised version ends here instead of defaulting either way;
            // only the four known values pass, in any letter case.
            throw new IllegalStateException("The object metadata carried no usable adtcore:version attribute for '"
                    + objectUrl + "'. Value read: '" + version + "'.");
        }
        return new VersionState(inactive);
    }

    /** Inactive version flag read from the object's metadata. */
    public static final class VersionState {
        /** True when SAP reports the object as inactive or new. */
        public final boolean inactive;

        VersionState(boolean inactive) {
            this.inactive = inactive;
        }
    }
}
