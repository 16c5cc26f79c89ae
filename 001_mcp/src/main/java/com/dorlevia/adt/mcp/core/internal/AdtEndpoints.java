/*
 * Holds ADT server paths, category URIs, term names and link relation URIs as string constants,
 * grouped by feature area. The areas are activation, checks, ABAP Unit, ATC, class run, pretty
 * printer, repository information system, CDS, transports, data preview, message classes and
 * classes. Paths are absolute and start with /sap/bc/adt, category and relation values are full
 * URIs, and terms are bare names. The constructor is private and every member is a static field,
 * so the class only serves as a namespace for these values.
 */
package com.dorlevia.adt.mcp.core.internal;

public final class AdtEndpoints
{
    private AdtEndpoints()
    {
    }

    // Activation
    public static final String inactiveObjectsPath = "/sap/bc/adt/activation/inactiveobjects";
    /**
     * Each area pairs a category URI with one or more terms. Activation, for example, pairs
     * activationCategory with inactiveObjectsTerm and activationBackgroundRuns.
     */
    public static final String activationCategory = "http://www.sap.com/adt/categories/activation";
    public static final String inactiveObjectsTerm = "inactiveobjects";
    public static final String activationBackgroundRuns = "activationbackgroundruns";

    // Checks
    public static final String checkRunsPath = "/sap/bc/adt/checkruns";
    public static final String checkCategory = "http://www.sap.com/adt/categories/check";
    public static final String checkRunsTerm = "checkruns";
    public static final String reportersTerm = "reporters";
    /**
     * Relation URIs carry a /relations/ segment, unlike the category URIs.
     */
    public static final String reportersRelation = "http://www.sap.com/adt/categories/check/relations/reporters";

    // ABAP Unit
    public static final String abapUnitTestRunsPath = "/sap/bc/adt/abapunit/testruns";

    // ATC
    public static final String atcWorklistsPath = "/sap/bc/adt/atc/worklists";
    public static final String atcRunsPath = "/sap/bc/adt/atc/runs";
    public static final String atcCategory = "http://www.sap.com/adt/categories/atc";
    public static final String atcWorklistsTerm = "atcworklists";
    public static final String atcRunsTerm = "atcruns";
    public static final String atcCustomizingTerm = "atccustomizing";
    public static final String atcCustomizingPath = "/sap/bc/adt/atc/customizing";
    public static final String atcNewRelation = "http://www.sap.com/adt/atc/relations/new";
    public static final String atcWorklistRelation = "http://www.sap.com/adt/atc/relations/worklist";
    public static final String atcGetRelation = "http://www.sap.com/adt/atc/relations/get";
    /**
     * The ATC relations use two different prefixes: adt/atc for new, worklist and get, and
     * abap/checks/atc for the worklist-id result relation.
     */
    public static final String atcResultsWorklistIdRelation = "http://www.sap.com/abap/checks/atc/relations/results/worklistid";

    // ABAP class run
    public static final String classRunPath = "/sap/bc/adt/oo/classrun";
    public static final String ooCategory = "http://www.sap.com/adt/categories/oo";
    public static final String classRunTerm = "classrun";
    public static final String classRunRelation = "http://www.sap.com/adt/relations/oo/classrun";

    // Pretty printer
    public static final String prettyPrinterPath = "/sap/bc/adt/abapsource/prettyprinter";

    // Repository information system (the category id is spelled "respository")
    public static final String elementInfoPath = "/sap/bc/adt/repository/informationsystem/elementinfo";
    /**
     * repositorySearchCategory holds this same string, while repositoryPropertiesCategory uses the
     * other spelling, so the two are not interchangeable.
     */
    public static final String repositoryCategory = "http://www.sap.com/adt/categories/respository";
    public static final String elementInfoTerm = "elementinfo";
    public static final String usageReferencesPath = "/sap/bc/adt/repository/informationsystem/usageReferences";
    public static final String searchPath = "/sap/bc/adt/repository/informationsystem/search";
    public static final String repositorySearchCategory = "http://www.sap.com/adt/categories/respository";
    public static final String searchTerm = "search";

    // CDS
    public static final String quickSearchRelation = "http://www.sap.com/adt/relations/informationsystem/search/quicksearch";
    public static final String ddlSourcesCategory = "http://www.sap.com/adt/categories/ddic/ddlsources";
    public static final String ddlSourcesTerm = "ddlsources";

    // Transports
    public static final String transportRequestsPath = "/sap/bc/adt/cts/transportrequests";
    /**
     * ctsChecksCategory repeats this value, so transport management and transport checks differ
     * only by their terms, transportmanagement and transportchecks.
     */
    public static final String ctsCategory = "http://www.sap.com/adt/categories/cts";
    public static final String transportManagementTerm = "transportmanagement";

    // Transport properties
    public static final String transportPropertiesPath = "/sap/bc/adt/repository/informationsystem/objectproperties/transports";
    public static final String repositoryPropertiesCategory = "http://www.sap.com/adt/categories/repository";
    /**
     * Written in camel case, like dataPreviewFreeStyleTerm below, while most other terms are lower
     * case.
     */
    public static final String transportPropertiesTerm = "transportProperties";

    // CTS transport checks
    public static final String transportChecksPath = "/sap/bc/adt/cts/transportchecks";
    public static final String ctsChecksCategory = "http://www.sap.com/adt/categories/cts";
    public static final String transportChecksTerm = "transportchecks";

    // Data preview freestyle execution
    public static final String freeStylePreviewPath = "/sap/bc/adt/datapreview/freestyle";
    public static final String datapreviewCategory = "http://www.sap.com/adt/categories/datapreview";
    /**
     * Kept in this mixed case exactly as written.
     */
    public static final String dataPreviewFreeStyleTerm = "DatapreviewFreeStyle";

    // Message classes and classes
    public static final String messageClassPath = "/sap/bc/adt/messageclass";
    /**
     * Message classes and classes have only a path, with no category or term.
     */
    public static final String classesPath = "/sap/bc/adt/oo/classes";
}
