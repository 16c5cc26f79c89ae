package com.dorlevia.adt.mcp;

import com.dorlevia.adt.mcp.core.CorePreferences;
import com.dorlevia.adt.mcp.core.McpServerService;
import com.dorlevia.adt.mcp.core.internal.Logger;
import com.dorlevia.adt.mcp.core.internal.ObjectStructureReader;
import com.dorlevia.adt.mcp.internal.WorkbenchEditorAccess;
import com.dorlevia.adt.mcp.server.AutoStartPolicy;

import java.io.IOException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.ui.IStartup;

/**
 * Sets the MCP server going when the workbench starts: the service opens its security log in the
 * plug-in's state folder, gets the editor access, connects the workspace's ABAP projects with
 * their stored modes, and starts on the configured port when auto-start is on.
 */
public class Startup implements IStartup {

	@Override
	public void earlyStartup() {
		McpServerService service = McpServerService.getDefault();
		service.open(Activator.getDefault().getStateLocation().toFile().toPath());
		ObjectStructureReader.setThresholdSupplier(() -> CorePreferences.getInt(ObjectStructureReader.THRESHOLD_PROPERTY));
		// Before start: the tool catalog is built when the server starts.
		service.setEditorAccess(WorkbenchEditorAccess.create());
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			if (!project.isOpen()) {
				continue;
			}
			try {
				service.connect(project.getName());
				service.applyStoredMode(project.getName());
			} catch (RuntimeException e) {
				// not an ABAP project the client can attach
			}
		}
		if (AutoStartPolicy.shouldStart(service.autoStartEnabled(), service.isRunning(), !service.connectedNames().isEmpty())) {
			int port = service.configuredPort();
			try {
				service.start(port);
				Logger.info(McpServerService.clientConfig(port, service.authToken()));
			} catch (IOException | RuntimeException e) {
				Logger.error("The MCP server did not start on port " + port + ".", e);
			}
		}
	}
}
