package com.taldelin.cookn.host;

import com.taldelin.cookn.core.service.ServiceFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.JarFile;

import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.ui.internal.util.PrefUtil;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * The host's part of the start, in-process: boots the Equinox framework on a workspace folder,
 * installs the Eclipse runtime bundles found on the class path and this plug-in as bundle
 * com.taldelin.cookn.core, starts the plug-in (PluginActivator), gives the workbench's preference
 * store and hands out the ServiceFactory. One workspace per JVM, as in the application.
 */
public final class Start
{
	// libraries the plug-in takes from the application class path rather than from bundles
	private static final String LIBRARY_PACKAGES = "org.apache.*,com.ibatis.*,org.springframework.*,"
			+ "org.hsqldb.*,com.google.*,com.sun.*,javax.*,org.joda.*,org.jsoup.*,org.w3c.*,org.xml.*";

	private static Framework framework;

	private Start()
	{
	}

	/**
	 * Starts the host and the plug-in on the given workspace folder, once.
	 */
	public static synchronized ServiceFactory start(File workspace) throws Exception
	{
		// Only the first call boots. Later calls ignore their workspace and return the factory
		// started on the first one.
		if (framework == null)
		{
			workspace.mkdirs();
			// The trailing separator lets file names be appended directly, as with workbench.prefs
			// below.
			String path = workspace.getAbsolutePath() + File.separator;
			// A fresh temporary install area on each start, so no bundle cache from an earlier run
			// is reused.
			String install = Files.createTempDirectory("cookn-host").toString() + File.separator;
			System.setProperty("cookn_workspace_path", path);

			Map<String, String> config = new HashMap<String, String>();
			config.put("osgi.instance.area", new File(path).toURI().toString());
			config.put("osgi.install.area", new File(install).toURI().toString());
			config.put(Constants.FRAMEWORK_STORAGE, install + "configuration");
			// The application class loader is the bundles' parent, so the boot-delegated packages
			// resolve to the class path copies.
			config.put(Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_APP);
			config.put(Constants.FRAMEWORK_BOOTDELEGATION, LIBRARY_PACKAGES);

			// Takes the first FrameworkFactory found; if none is found, this throws
			// NoSuchElementException.
			framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
			framework.start();
			BundleContext context = framework.getBundleContext();

			File plugin = new File(Start.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
			{
				String name = symbolicName(new File(entry));
				// org.eclipse.osgi is the framework that is already running, so it is not
				// installed again.
				if (name != null && !name.equals("org.eclipse.osgi")
						&& (name.startsWith("org.eclipse.") || name.startsWith("org.osgi.")))
				{
					// A reference: install uses the jar in place instead of copying it into
					// storage.
					context.installBundle("reference:" + new File(entry).toURI());
				}
			}
			// Installed after the runtime bundles, so its imports can resolve when it starts.
			Bundle core = context.installBundle("reference:" + plugin.toURI());
			core.start();
			// the plug-in's classes on the class path see the platform of this framework too
			InternalPlatform.getDefault().start(core.getBundleContext());
			// the workbench's preference store (PlatformUI.getPreferenceStore), kept in a file of the
			// workspace and saved when the program ends, as the workbench does
			final File prefs = new File(path + ".metadata" + File.separator + "workbench.prefs");
			final PreferenceStore preferences = new PreferenceStore(prefs.getPath());
			// A first run has no file and starts with an empty store.
			if (prefs.isFile()) preferences.load();
			PrefUtil.setUICallback(new PrefUtil.ICallback()
			{
				public IPreferenceStore getPreferenceStore()
				{
					return preferences;
				}

				public void savePreferences()
				{
					try
					{
						// The .metadata folder may not exist yet in a new workspace.
						prefs.getParentFile().mkdirs();
						preferences.save();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			});
			// Saves through the callback above when the JVM exits, including after System.exit in
			// main.
			Runtime.getRuntime().addShutdownHook(new Thread(PrefUtil::saveAPIPrefs));
		}
		return ServiceFactory.getInstance();
	}

	private static String symbolicName(File jar) throws Exception
	{
		// Folders and non-jar entries are skipped and never installed from the class path.
		if (!jar.isFile() || !jar.getName().endsWith(".jar")) return null;
		try (JarFile file = new JarFile(jar))
		{
			if (file.getManifest() == null) return null;
			String name = file.getManifest().getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
			// Directives after ';' are dropped: "org.eclipse.core.runtime; singleton:=true" gives
			// "org.eclipse.core.runtime".
			return name == null ? null : name.split(";")[0].trim();
		}
	}

	/**
	 * Starts on the workspace folder given as the first argument and says what started.
	 */
	public static void main(String[] args) throws Exception
	{
		// args[0] is required; with no argument this throws ArrayIndexOutOfBoundsException.
		ServiceFactory factory = start(new File(args[0]));
		for (Bundle bundle : framework.getBundleContext().getBundles())
		{
			System.out.println(bundle.getSymbolicName() + " " + bundle.getVersion() + " state " + bundle.getState());
		}
		System.out.println("sync configuration initialized: " + factory.getSyncService().isInitialized());
		for (java.lang.reflect.Method getter : ServiceFactory.class.getMethods())
		{
			// Only public getters with no arguments; getClass, which getMethods also lists, is
			// left out.
			if (getter.getName().startsWith("get") && getter.getParameterCount() == 0
					&& !getter.getName().equals("getClass"))
			{
				try
				{
					System.out.println(getter.getName() + ": " + getter.invoke(factory).getClass().getName());
				}
				catch (java.lang.reflect.InvocationTargetException e)
				{
					// A getter that throws prints its cause's message instead of a class name.
					System.out.println(getter.getName() + ": " + e.getCause().getMessage());
				}
			}
		}
		// The shutdown hook still saves the preferences after System.exit.
		framework.stop();
		System.exit(0);
	}
}
