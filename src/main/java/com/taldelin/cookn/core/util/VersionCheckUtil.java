/*
 * Checks whether a newer release is published and, if one is, tells the user to update before
 * syncing. checkForLatestVersionAndPrompt calls isLatestVersion. That method downloads a
 * properties file to a fixed local path and passes the path to isNewVersion, which compares its
 * version.number entry with the running version. When the check says out of date, a modal
 * InformationDialog is shown. Its link calls openUrl to start a browser on the platform.
 */
package com.taldelin.cookn.core.util;

import com.taldelin.cookn.core.support.FileLocations;
import com.taldelin.cookn.core.support.PlatformSupport;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class VersionCheckUtil {

	/**
	 * Returns true when the installed version is current. Otherwise it shows the update dialog and
	 * returns false, which includes the case where the download or read failed.
	 */
	public static boolean checkForLatestVersionAndPrompt() {
		boolean isLatestVersion = isLatestVersion();
	     if (!isLatestVersion) {
	        // SWT widgets must be created on the display thread, so callers must run this there,
	        // and an active workbench window must exist.
	        Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	        // open returns at once without waiting for the user, so the method returns while the
	        // dialog is still on screen.
	        new InformationDialog(shell).open(); 
	     } 
		return isLatestVersion;
	}
	
	/**
	 * The update file is downloaded on every check, replacing any copy already on disk. Any
	 * download or URL failure yields false, which the caller treats as out of date.
	 */
	private static boolean isLatestVersion() {
		File updateFile = new File(FileLocations.UPDATE_PROPERTIES_FILE_PATH);
		try {
		if(! updateFile.getParentFile().exists()) {
			updateFile.getParentFile().mkdir();
			// FileUtils takes the connect timeout and then the read timeout, both in milliseconds.
			FileUtils.copyURLToFile(new URL(FileLocations.UPDATE_PROPERTIES_URL), updateFile, 1000000, 1000000);
		} else {
			FileUtils.copyURLToFile(new URL(FileLocations.UPDATE_PROPERTIES_URL), updateFile, 1000000, 1000000);
		}
		// isNewVersion is true when the download names a later version, so its negation means up
		// to date.
		return !isNewVersion(updateFile.getAbsolutePath());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Returns true only when Version.getCurrentVersion compares lower than the version.number
	 * entry of the given file. A missing key or an unreadable file leaves the update string empty,
	 * and that string is still passed to Version unchanged.
	 */
	public static boolean isNewVersion(String propertiesFile) {
		Properties properties = new Properties();
		String updateVersion = "";
		File f = new File(propertiesFile);
		try {
			properties = PropertiesUtil.readProperties(f);
			updateVersion = properties.getProperty("version.number", "").toString().trim();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Version curVersion = Version.getCurrentVersion();
		Version updVersion = new Version(updateVersion);
		if(curVersion.compareTo(updVersion) < 0)  {
			return true;
		} 
		return false;
	}
 
	
 	/**
 	 * Builds and shows its own modal shell instead of the base Dialog window, so Dialog's content
 	 * and return-code handling are not used.
 	 */
 	static class InformationDialog extends Dialog {
		 private static final String URL = "http://localhost:5918/openwhatsnew";
		private static final String TITLE = "Must Update To Latest Version Before Sync";
		private static final String MESSAGE = "Please update to the latest version of Cook'n"
				+ " before synchronizing with the Cook'n Cloud. Click here for help <A>updating Cook'n</A>.";
		/**
		 * Created by open and read by the OK handler, which disposes it to close the window.
		 */
		Shell shell = null;
	
	    protected InformationDialog(Shell parentShell) {
	        super(parentShell);
		}

		public int open() {
	    	 Shell parent = getParentShell();
	    	 // APPLICATION_MODAL blocks input to the application's other windows until this shell
	    	 // is disposed.
	    	 shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.CENTER);

	    	 shell.setText(TITLE);
	    	 GridLayout layout = new GridLayout();
	    	 layout.numColumns = 1;

	    	 shell.setLayout(layout);
 			 Composite cmp = new Composite(shell, SWT.NONE);
 			 layout = new GridLayout();
 			 layout.numColumns = 1;
 			 // White background that is copied onto the link and onto the shell, so the whole
 			 // dialog matches.
 			 cmp.setBackground(new Color(shell.getDisplay(), new RGB(255,255,255)));
 			 cmp.setLayout(layout);
	    	 Link link = new Link(cmp, SWT.WRAP);
	    	 link.setText(MESSAGE);
	    	 GridData gd = new GridData();
	    	 // A width hint of 250 makes the wrapped message fit inside the 270-pixel shell set
	    	 // below.
	    	 gd.widthHint = 250;
	    	 link.setLayoutData(gd);
	    	 // A Link fires Selection when its anchored text is clicked, and that opens URL
	    	 // through openUrl.
	    	 link.addListener (SWT.Selection, new Listener () {
	         public void handleEvent(Event event) {
	         	 openUrl(URL);
	         }
	    	 });
	    	 link.setBackground(cmp.getBackground());
	    	 
	    	 Button ok = new Button(cmp,SWT.PUSH);
	    	 ok.setText("OK");
	    	 gd = new GridData();
	    	 gd.horizontalAlignment = SWT.CENTER;
	    	 ok.setLayoutData(gd);
	    	 ok.addSelectionListener(new SelectionAdapter() {
	    		 public void widgetSelected(SelectionEvent e) {
	    			shell.dispose();
	    		 }
	    	 });
	    	 shell.setSize(270, 120);
	    		Rectangle shellBounds = parent.getBounds();
	    		Point dialogSize = shell.getSize();

	    		// Centres the dialog on the parent. For example, a parent at x=100 and 800 wide
	    		// gives x = 100 + (800 - 270) / 2 = 365.
	    		shell
	                .setLocation(shellBounds.x
	                    + (shellBounds.width - dialogSize.x) / 2, shellBounds.y
	                    + (shellBounds.height - dialogSize.y) / 2);
	           shell.setBackground(cmp.getBackground());
	           shell.open();
	           // Returns before the user acts, so callers cannot tell how the dialog was closed.
	           return Dialog.CANCEL;
		}
	}
	 
	/**
	 * Starts a browser process for url and does not wait for it. Launch errors are printed and
	 * swallowed.
	 */
	public static void openUrl(String url) {
		 Runtime rt = Runtime.getRuntime();
		 try {
			 if (PlatformSupport.isWin()) {
			   String[] cmd = new String[4];
			   cmd[0] = "cmd.exe" ;
			   cmd[1] = "/C" ;
			   cmd[2] = "start";
			   cmd[3] = url; 
			   // start runs through cmd, so the system's file association picks the browser.
			   rt.exec( cmd );
			 } else if (PlatformSupport.isMac()) {
			   rt.exec("open " + url);  
			 } else {
			   //prioritized 'guess' of users' preference
			   String[] browsers = {"epiphany", "firefox", "mozilla", "konqueror",
			                        "netscape", "opera", "links", "lynx"};
			
			   // Builds one sh command line such as epiphany "u" || firefox "u" || ..., which
			   // tries each browser in turn until one exits with success.
			   StringBuffer cmd = new StringBuffer();
			   for (int i=0; i<browsers.length; i++)
			     cmd.append( (i==0  ? "" : " || " ) + browsers[i] +" \"" + url + "\" ");
			 
			   rt.exec(new String[] { "sh", "-c", cmd.toString() });
			  
			 }
		 } catch (java.io.IOException e) {
			 e.printStackTrace();
		 }
	}

}
