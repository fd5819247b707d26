package com.taldelin.cookn.host;

import com.taldelin.cookn.core.service.ServiceFactory;

import java.io.File;
import java.nio.file.Files;

/**
 * Starts the program the way the application does, on a new temporary workspace (once a JVM).
 */
public final class TestHost
{
	private static File workspace;

	private TestHost()
	{
	}

	public static synchronized ServiceFactory start() throws Exception
	{
		if (workspace == null) workspace = Files.createTempDirectory("cookn-ws").toFile();
		return Start.start(workspace);
	}

	public static File workspace()
	{
		return workspace;
	}

	/**
	 * Creates the workspace folder before the start, for a test that puts a datastore in it first.
	 */
	public static synchronized File createWorkspace() throws Exception
	{
		if (workspace == null) workspace = Files.createTempDirectory("cookn-ws").toFile();
		return workspace;
	}
}
