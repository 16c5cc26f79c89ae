/*
 * Builds the list of MCP tools offered to clients, each tool created with the same BridgeRegistry.
 * A fixed set always comes first, and three editor tools are added after it only when the registry
 * offers editor access.
 */
package com.dorlevia.adt.mcp.core.internal;

import com.dorlevia.adt.mcp.tools.BridgeRegistry;
import com.dorlevia.adt.mcp.tools.McpTool;

import java.util.ArrayList;
import java.util.List;

public final class ToolCatalog {

    private ToolCatalog() {
    }

    /*
     * The editor tools are added only when the registry offers editor access.
     */

    public static List<McpTool> createTools(final BridgeRegistry registry) {
        // List.of gives an immutable list, so it is copied into an ArrayList so that the editor
        // tools can be added below.
        final List<McpTool> tools = new ArrayList<>(List.of(new ObjectSearch(registry), new ReadSourceTool(registry),
                new PullSourceToFileTool(registry), new PushSourceTool(registry),
                new PushSourceFromFileTool(registry), new SapPushElementTool(registry),
                new QuickFixTool(registry), new ListObjectsTool(registry),
                new ActivateTool(registry), new SyntaxCheckTool(registry),
                new ObjectInfoTool(registry), new ObjectMembersTool(registry),
                new LockObjectTool(registry), new SystemInfoTool(registry),
                new UnlockTool(registry), new RunUnitTestTool(registry),
                new SapCreateObjectTool(registry), new SapPushMessageTool(registry),
                new SapPushFieldsTool(registry), new InactiveObjectsTool(registry),
                new AtcRunTool(registry), new SapObjectQualityGateTool(registry),
                new ListSystemsTool(registry), new TransportOfObjectTool(registry),
                new TransportListTool(registry), new TransportCreateTool(registry),
                new ReleaseTransportTool(registry), new ElementInfoTool(registry),
                new RunClassTool(registry), new PrettyPrintTool(registry),
                new ShortDumpTool(registry), new AnalyzeShortDumpTool(registry),
                new ObjectVersionsTool(registry), new ObjectDiffTool(registry),
                new ObjectStatusTool(registry), new SapCompareSystemsTool(registry)));
        // editorAccess is only tested for null here; each editor tool still receives the whole
        // registry.
        if (registry.editorAccess() != null) {
            tools.add(new ActiveEditorTool(registry));
            tools.add(new EditorProblemsTool(registry));
            tools.add(new ApplyToEditorTool(registry));
        }
        // Each call builds new tool instances and returns a new modifiable list.
        return tools;
    }
}
