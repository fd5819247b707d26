package com.taldelin.cookn.host;

import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.stub.CloudServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.Platform;

/**
 * Starts the program the way the application does, on a new temporary workspace (once a JVM).
 */
public final class TestHost
{
	/**
	 * Created on first use, then the same for every start in this JVM.
	 */
	private static File workspace;

	private TestHost()
	{
	}

	/**
	 * Calling it again starts the program again on the same workspace.
	 */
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
		// The temporary folder is never deleted.
		if (workspace == null) workspace = Files.createTempDirectory("cookn-ws").toFile();
		return workspace;
	}

	/**
	 * Installs and starts a stand-in of the application's extension plug-in, which carries the
	 * theme dates (lines name=MM/dd/yyyy).
	 */
	public static void installExtension(String themeDates) throws Exception
	{
		File extension = Files.createTempDirectory("extension").toFile();
		write(new File(extension, "META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n"
				+ "Bundle-SymbolicName: com.taldelin.cookn.extension\nBundle-Version: 1.0.0\n");
		write(new File(extension, "resources/themedates.txt"), themeDates);
		// The reference: location makes the framework use the folder in place instead of copying
		// it.
		Platform.getBundle("com.taldelin.cookn.core").getBundleContext().installBundle("reference:" + extension.toURI()).start();
	}

	/**
	 * A child JVM that runs the main method of the given class with this JVM's class path.
	 */
	public static ProcessBuilder java(Class<?> main, String... args)
	{
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		// Exports the JDK-internal Xerces util package to class-path code; without it, access to
		// that package from the child fails at run time.
		command.add("--add-exports=java.xml/com.sun.org.apache.xerces.internal.util=ALL-UNNAMED");
		command.add("-cp");
		// The same class path, so the child sees the test classes and the plug-ins.
		command.add(System.getProperty("java.class.path"));
		command.add(main.getName());
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command);
	}

	private static void write(File file, String text) throws Exception
	{
		// Creates META-INF or resources first; Files.write replaces any file already there.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
