/*
 * Shows an Eclipse preference page where the MCP server's port, auto-start flag, full-source line
 * threshold and security log level are edited and saved in the plugin's own preference store under
 * string keys.
 */
package com.dorlevia.adt.mcp.preferences;

import com.dorlevia.adt.mcp.Activator;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page for MCP Server settings.
 */
public class McpPreferencePage extends FieldEditorPreferencePage
        implements IWorkbenchPreferencePage {

    public McpPreferencePage() {
        super(GRID);
        // The store is set here so that every field editor loads from and saves to the plugin's
        // store rather than a default one.
        setPreferenceStore(Activator.getDefault().getPreferenceStore());
        setDescription(
            "ABAP MCP Server Settings\n" +
            "Configure the embedded MCP server that bridges AI coding assistants to SAP via ADT."
        );
    }

    @Override
    public void createFieldEditors() {
        // IntegerFieldEditor rejects non-numeric or negative input and disables OK until fixed.
        addField(new IntegerFieldEditor(
            "mcp.server.port",
            "MCP Server Port:",
            getFieldEditorParent()));

        addField(new BooleanFieldEditor(
            "mcp.server.autostart",
            "Auto-start server on connect",
            getFieldEditorParent()));

        addField(new IntegerFieldEditor(
            "mcp.source.full.threshold",
            "Full-source line threshold (element reads):",
            getFieldEditorParent()));

        // Each pair is display label then stored value, so the store holds "full" or "reduced".
        addField(new ComboFieldEditor(
            "mcp.security.log.level",
            "Security log detail level:",
            new String[][] {{"Full", "full"}, {"Reduced", "reduced"}},
            getFieldEditorParent()));
    }

    /**
     * Nothing is needed here because the constructor already attached the store.
     */
    @Override
    public void init(IWorkbench workbench) {
        // no-op
    }
}
