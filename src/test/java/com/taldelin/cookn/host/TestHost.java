package com.taldelin.cookn.host;

import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.stub.CloudServer;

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
		return Start.start(createWorkspace());
	}

	/**
	 * Starts the cloud services stand-in on a free port, then the program pointed at it.
	 */
	public static synchronized ServiceFactory startWithCloud() throws Exception
	{
		System.setProperty("cookn_cloud_host", "localhost:" + CloudServer.start(0).getAddress().getPort());
		return start();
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
