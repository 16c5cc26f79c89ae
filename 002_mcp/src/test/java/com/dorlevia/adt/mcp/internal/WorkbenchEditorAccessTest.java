package com.dorlevia.adt.mcp.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class WorkbenchEditorAccessTest {

    @Test
    void pageUriCutsSourceAndClassIncludesOnly() {
        assertEquals("/sap/bc/adt/programs/programs/zp",
                WorkbenchEditorAccess.toPageUri("/sap/bc/adt/programs/programs/ZP/source/main?version=inactive"));
        assertEquals("/sap/bc/adt/oo/classes/zcl_a",
                WorkbenchEditorAccess.toPageUri("/sap/bc/adt/oo/classes/zcl_a/includes/testclasses"));
        assertEquals("/sap/bc/adt/functions/groups/zfg/includes/lzfgtop",
                WorkbenchEditorAccess.toPageUri("/sap/bc/adt/functions/groups/zfg/includes/lzfgtop"));
    }
}
