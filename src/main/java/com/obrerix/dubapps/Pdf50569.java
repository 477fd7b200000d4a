/*
 * Copies a PDF bundled in the app's assets, named by a string resource, into the app's private
 * files directory and opens it through a FileProvider content URI. runIntent runs the steps in
 * order: it ensures a folder, copies the asset, builds the URI, then picks a launch path. If any
 * activity matches the PDF view intent, a generic viewer is started with read permission granted.
 * Otherwise, or if that launch fails, one fixed reader package is tried, and when it is missing a
 * dialog passes store links to FeatureFlags.openStoreLink. The class holds no fields, so each call
 * is independent.
 */
package com.obrerix.dubapps;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class Pdf50569 {
	/**
	 * Prints an IOException from close rather than throwing it, so closing the input cannot stop
	 * the output from being closed. A null argument is ignored because opening may have failed
	 * first.
	 */
	private void close(Closeable closeable) {
		if (closeable == null)
			return;
		try {closeable.close();} catch (IOException e) {e.printStackTrace();}
	}
	
	/**
	 * Succeeds if filesDir/Pdf50569 is already present or mkdirs creates it. A false result makes
	 * runIntent return early.
	 */
	private boolean createActivityFolder(Context context) {
		File activityFolder = new File(context.getFilesDir() + File.separator  + "Pdf50569");
		if (activityFolder.exists())
			return true;

		return activityFolder.mkdirs();
	}

	// Copies the bundled asset into outFile so it can be shared through the FileProvider.
	private boolean createProviderFile(Context context, String fileName, File outFile) {
		// Removes any previous copy, so the file is always rewritten from the asset.
		if (outFile.exists())
			outFile.delete();
		
		AssetManager assetManager = context.getAssets();
		
        InputStream in = null;
        OutputStream out = null;
        
        // Becomes true only once the copy loop completes. Any IOException on open, read or write
        // keeps it false, and runIntent then stops before the URI step.
        boolean succeeded = false;

        try {
            in = assetManager.open(fileName);
            out = new FileOutputStream(outFile);

            // The copy runs in 1024-byte passes. A 2500-byte asset, for example, could come as
            // 1024, 1024 and 452 bytes, after which read returns -1 and the loop exits.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            succeeded = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
        	// The finally block closes both streams whether the copy succeeded or not, the input
        	// first.
        	close(in);
        	close(out);
        }
        
        return succeeded;
	}
	
	/**
	 * Builds the view intent without a grant flag, used for probing and for the single-package
	 * launch.
	 */
	private Intent getBasePDFIntent(Uri uri) {
		Intent target = new Intent(Intent.ACTION_VIEW);
		target.setDataAndType(uri, "application/pdf");
		target.addCategory(Intent.CATEGORY_DEFAULT);
		return target;
	}
    
    /**
     * Adds FLAG_GRANT_READ_URI_PERMISSION so the chosen viewer may read the content URI. setFlags
     * overwrites any earlier flags.
     */
    private Intent getDataAndTypePDFIntent(Uri uri) {
    	Intent target = new Intent(Intent.ACTION_VIEW);
    	target.setDataAndType(uri, "application/pdf");
    	target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    	target.addCategory(Intent.CATEGORY_DEFAULT);
    	return target;
    }
	
	/**
	 * MATCH_DEFAULT_ONLY counts only activities declaring CATEGORY_DEFAULT, the same set
	 * startActivity would pick from. One match returns true, and a null context returns false.
	 */
	boolean isPDFReaderInstalled(Context context, Uri uri) {
        if (context != null) {
        	Intent target = getBasePDFIntent(uri);
        	int flags = PackageManager.MATCH_DEFAULT_ONLY;
        	
        	PackageManager packageManager = context.getPackageManager();
        	List<ResolveInfo> appList = packageManager.queryIntentActivities(target, flags);
        	if (appList != null && !appList.isEmpty()) 
        		return true;
        }
        
        return false;
	}
	
	/**
	 * Starts the view intent bound to one package. When that package cannot handle it,
	 * ActivityNotFoundException leads to a cancelable yes/no dialog instead.
	 */
	void openUsingAdobe(final Context context, Uri uri) {
		if (context == null && uri == null)
			return;
		
    	Intent target = getBasePDFIntent(uri);
		// Restricts resolution to this single package, so no other viewer can handle the intent.
		target.setPackage("com.adobe.reader");
    	try {
    		context.startActivity(target);
    	}
        catch (ActivityNotFoundException e) {
        	try {
        		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        		alertDialogBuilder.setTitle("Adobe Reader").setCancelable(true)
        		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			        // Checks the stores in order (Amazon, then Samsung, otherwise Google Play) and
			        // passes that store's app link and web link to openStoreLink.
			        public final void onClick(DialogInterface dialog, int id) {
			        	if (FeatureFlags.isAmazonStore()) {
			        		FeatureFlags.openStoreLink(context, "amzn://apps/android?p=" + "com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=" + "com.adobe.reader");
			        	}
			        	else if (FeatureFlags.isSamsungStore()) {
			        		// For Samsung, resolveStoreAppId supplies the app link, and the web
			        		// fallback is a search page.
			        		String appId = FeatureFlags.resolveStoreAppId("com.adobe.reader");
			        		FeatureFlags.openStoreLink(context, appId, "http://www.samsungapps.com/topApps/search.as?q=PDF");
			        	}
			        	else {
			        		FeatureFlags.openStoreLink(context, "market://details?id=" + "com.adobe.reader", "https://play.google.com/store/apps/details?id=" + "com.adobe.reader");
			        	}
			        }
			    })
			    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			        public final void onClick(DialogInterface dialog, int id) {
			             dialog.cancel();
			        }
			    });
			    AlertDialog alertDialog = alertDialogBuilder.create();
			    alertDialog.show();
        	}
        	catch (ActivityNotFoundException e2) {
   	            Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
        	}
        }
    	
    	// Runs after either outcome of the launch attempt, with the content URI string as the
    	// event label.
    	Analytics.trackEvent("PDF", uri.toString(), null);
    	Analytics.trackView("PDF");
	}

    /**
     * Launches any PDF viewer with read access granted. If no activity resolves, it retries
     * through openUsingAdobe with the same URI.
     */
    void openUsingGenericViewer(Context context, Uri uri) {
		if (context == null && uri == null)
			return;
		
    	Intent target = getDataAndTypePDFIntent(uri);
    	try {
    		context.startActivity(target);
    	}
        catch (ActivityNotFoundException e) {
        	openUsingAdobe(context, uri);
        }
	}
    
    /**
     * Each failed step returns silently, with no message to the user.
     */
    public void runIntent(Context context) {
    	// Fetched through the application context, this name is both the asset path and the output
    	// file name.
    	String fileName = context.getApplicationContext().getResources().getString(R.string.Pdf50569_pdf);
    	if (fileName == "" || !createActivityFolder(context))
    		return;

    	// The file is written straight into getFilesDir(), not into the folder created above.
    	File sdCardFile = new File(context.getFilesDir(), fileName);
    	if (!createProviderFile(context, fileName, sdCardFile))
    		return;

    	// getUriForFile throws IllegalArgumentException for a file outside the paths configured
    	// for this authority, and it is not caught here.
    	Uri uri = FileProvider.getUriForFile(context, "com.obrerix.dubapps", sdCardFile);
    	// The probe decides the route. A match means the generic viewer, which itself falls back
    	// to the fixed package if its launch fails.
    	if (isPDFReaderInstalled(context, uri)) {
    		openUsingGenericViewer(context, uri);
    	}
    	else {
    		openUsingAdobe(context, uri);
    	}
	}
}
