package com.taldelin.cookn.core.persistence;

import java.io.File;
import java.util.Properties;

import org.eclipse.core.runtime.AssertionFailedException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;

/**
 * Properties implementation for retrieving properties specific to iBatis SqlMapClients
 * used to provide database connectivity to the application.
 * 
 * This particular properties implementation looks up database properties based on a
 * standard HyperSql database engine. The "username", "password", and "driver" properties
 * are fixed. The "url" property points to a file database inside the workspace location;
 * when no instance location is available it falls back to the "cookn_workspace_path"
 * system property or a default folder under the user's home directory.
 * 
 * @see SqlMapClientBuilder
 */
public class IbatisProperties extends Properties {

    private static final long serialVersionUID = -8524696374840857736L;

    /**
     * Only "driver", "username", "password" and "url" are answered from these constants; every
     * other key falls through to the values stored in this Properties object.
     */
    private static final String DRIVER        = "org.hsqldb.jdbcDriver";
    public static final String URL_START     = "jdbc:hsqldb:file:";
    public static final String URL_END     = "data/dvodb;shutdown=true";
    public static final String USERNAME      = "sa";
    private static final String PASSWORD      = "";

    public IbatisProperties() {
        super();
    }

    @Override
	public String getProperty(String key) {
        if (key.equals("driver")) {
            return DRIVER;
        }
        else if (key.equals("username")) {
            return USERNAME;
        }
        else if (key.equals("password")) {
            return PASSWORD;
        }
        else if (key.equals("url")) {
            // Stays empty when the instance location or its URL is null, so the URL becomes
            // URL_START + URL_END, a path relative to the working directory.
            String path = "";
            try {
                Location workspaceLocation = Platform.getInstanceLocation();
                if (workspaceLocation != null) {
	                if (workspaceLocation.getURL() != null)
	                	path = workspaceLocation.getURL().getPath();
                }
                // The location URL path already ends with a separator, so URL_END is appended
                // directly, e.g. "/ws/" gives "jdbc:hsqldb:file:/ws/data/dvodb;shutdown=true".
                return URL_START + path + URL_END;
            } catch (AssertionFailedException e) {
            	//the instance location was not set by OSGi, use the user.home to fetch the absolute path
            	path = System.getProperty("user.home")+"/Documents/Cook'n12/Workspace/";
            	// The "cookn_workspace_path" system property overrides the home-folder default
            	// when it is set.
            	path = System.getProperty("cookn_workspace_path", path);
            	// A value ending in a quote has every quote removed, not just the trailing one.
            	if (path.endsWith("\""))
            		path = path.replace("\"", "");
            	// Adds a separator only when the path has none, so "C:\ws" becomes "C:\ws\" on
            	// Windows before URL_END is appended.
            	if (!path.endsWith("\\") && !path.endsWith("/") && !path.endsWith(File.separator)){
            		path = path + File.separator;
            	}
            	String url = URL_START + path + URL_END;
            	return url;
            }
        }

        // Also reached for keys not handled above; a null key throws NullPointerException at the
        // first equals call.
        return super.getProperty(key);
	}    

}
