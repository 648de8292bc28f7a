/*
 * Starts up by registering the device for push messages, then checks a web service for a newer
 * flyer edition and opens the local flyer PDF in a MuPDF viewer. The checkAsync task runs first:
 * on the UI thread it shows a spinner and copies the bundled asset flyer into place if none
 * exists, then fetches and parses the edition list in the background. If the first edition's
 * timestamp is newer than the one saved in the flyerPrefs preferences, it puts that timestamp in
 * lastVerTMP and starts DownloadFile, which replaces flyer.pdf and only then saves the timestamp.
 * Every path ends in launchPDF, which hands the file to the viewer and closes this activity.
 */
package it.gardalio.flyerucimarche;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CineflyerActivity extends Activity {
    /**
     * Sender passed to GCMRegistrar.register when this device has no registration id yet.
     */
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    private ProgressDialog spinner = null;
    /**
     * Timestamp of the edition being downloaded. checkAsync writes it before DownloadFile starts,
     * and DownloadFile reads it only after a successful download, so it is saved only once the new
     * flyer is in place.
     */
    private String lastVerTMP = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        SharedPreferences settings = getSharedPreferences("flyerPrefs", Context.MODE_PRIVATE);
        // lastVer is the timestamp of the last fully downloaded flyer. It is null on first run,
        // and checkAsync treats that as an update being needed.
        String lastVer = settings.getString("lastVer", null);
        
        try {
            // checkDevice and checkManifest throw UnsupportedOperationException when push support
            // is missing. That case only shows a toast, and the flyer check below still runs.
            GCMRegistrar.checkDevice(this);
            GCMRegistrar.checkManifest(this);
            final String regId = GCMRegistrar.getRegistrationId(this);
            // An empty id means no registration exists, so registration is requested. The result
            // arrives later in GCMIntentService.onRegistered.
            if (regId.equals("")) {
                GCMRegistrar.register(this, SENDER_ID);
            }
        } catch (UnsupportedOperationException e) {
        	Toast.makeText(this, "Notifiche non supportate", Toast.LENGTH_SHORT).show();
        }
        
        new checkAsync(this,lastVer).execute((Void[])null);

    }
   
    private void setLastVerTmp(String ver) {
    	this.lastVerTMP = ver;
    }
    
    private void downloadPDF() {
    	DownloadFile task = new DownloadFile();
    	task.execute(Constants.PDF_URL);
    }
    
    private void launchPDF() {
    	// Opens whichever flyer.pdf is on disk, downloaded or copied from assets, by parsing its
    	// file path as a Uri.
    	Uri uri = Uri.parse(getFlyer());
    	
		Intent intent = new Intent(this, MuPDFActivity.class);
		
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		
		startActivity(intent);
		// finish removes this activity, so it is not left behind the viewer.
		finish();
    }
    
    /**
     * Builds the flyer path inside a folder named after the package. copyFirst and DownloadFile
     * use the same rule, so all three agree on one file.
     */
    private String getFlyer() {
    	File path = null;

    	if (Environment.getExternalStorageState() == null) {
    		//create new file directory object
    		path = new File(Environment.getDataDirectory()+"/"+this.getPackageName());
    	}
    	else if (Environment.getExternalStorageState() != null) { 
    		path = new File(Environment.getExternalStorageDirectory()+"/"+this.getPackageName());   		    
    	}

		
		return path.getAbsolutePath()+"/flyer.pdf";
    }
    
    // copies the flyer bundled in the assets if no local copy exists yet
    private void copyFirst() {
		// The folder is created with mkdir, which makes only the last directory level.
		File path = null;

    	if (Environment.getExternalStorageState() == null) {
    		//create new file directory object
    		path = new File(Environment.getDataDirectory()+"/"+this.getPackageName());
    		if(!path.exists())
    			path.mkdir();
    	}
    	else if (Environment.getExternalStorageState() != null) { 
    		path = new File(Environment.getExternalStorageDirectory()+"/"+this.getPackageName());
    		if(!path.exists())
    			path.mkdir();	    
    	}
    	
    	File file = new File(path.getAbsolutePath()+"/flyer.pdf");
    	
    	if (path != null && path.exists()) {
    		// Copies only when flyer.pdf is missing, so a previously downloaded flyer is never
    		// overwritten by the bundled one.
    		if(!file.exists()) {
    			AssetManager assetManager = getAssets();
    			
    			InputStream in = null;
    	        OutputStream out = null;
    	        try {
    	        	in = assetManager.open("flyer.pdf");
    	        	String newFileName = path.getAbsolutePath()+"/flyer.pdf";

					out = new FileOutputStream(newFileName);
    	        	
    	        	byte[] buffer = new byte[1024];
    	            int read;
    	            
    	            // read returns -1 at end of stream. Each chunk of up to 1024 bytes is written
    	            // with its actual length.
    	            while ((read = in.read(buffer)) != -1)
    	              out.write(buffer, 0, read);
    	            
    	            // Each stream is set to null after closing, so the finally block does not
    	            // close it a second time.
    	            in.close();
    	            in = null;
    	            
    	            out.flush();
    	            out.close();
    	            out = null;
    	        } catch(Exception e) {
    	        	// Any failure, including a missing asset, is only logged, and launchPDF may
    	        	// then find no file.
    	        	Log.w("tag", e.getMessage());
    	        } finally {
    	        	if (in != null) {
    	                try {
    	                  in.close();
    	                }
    	                catch (IOException e) {
    	                  Log.w("COPY1", "Exception while closing input stream", e);
    	                }
    	            }
    	            if (out != null) {
    	                try {
    	                  out.close();
    	                }
    	                catch (IOException e) {
        	                  Log.w("COPY2", "Exception while closing output stream", e);
    	                }
    	            }
    	        }
    		}
    	}
    	
    }
    
    /*
     * DownloadFile async task
     * - mostra un progressdialog
     * - effettua il download del file
     * - avvia MuPDF
     */

    private class DownloadFile extends AsyncTask<String, Integer, String> {
    	
    	/**
    	 * Shows a horizontal 0 to 100 progress dialog, which takes over the spinner field after
    	 * the check spinner was dismissed.
    	 */
    	@Override
        protected void onPreExecute() {
    		super.onPreExecute();
    		showProgress("Download in corso...");
        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            // Data goes to flyer.pdf.part first, so the existing flyer stays readable until the
            // finished download is renamed over it.
            File part = new File(getFlyer() + ".part");
            try {
                URL url = new URL(sUrl[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                // this will be useful so that you can show a typical 0-100% progress bar
                int fileLength = connection.getContentLength();

                // download the file
                input = new BufferedInputStream(url.openStream());
                output = new FileOutputStream(part);

                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // total is a long so that total * 100 cannot overflow on large files. For 512
                    // of 2048 bytes the progress is 25. A content length of -1, returned when the
                    // server gives none, skips progress updates.
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0)
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
                // The rename replaces the flyer in one step. A false result becomes the error
                // string handled in onPostExecute.
                if (!part.renameTo(new File(getFlyer())))
                    return "Impossibile sostituire il flyer";
            } catch (Exception e) {
                // Errors are returned as text rather than thrown, so onPostExecute receives null
                // only on success.
                return e.toString();
            } finally {
                try {
                    if (output != null) output.close();
                    if (input != null) input.close();
                } catch (IOException e) {
                }
                // After a successful rename the .part file no longer exists; otherwise this
                // removes the partial download.
                part.delete();
            }
            
            
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // Runs on the UI thread with the percentage computed in doInBackground.
            spinner.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
        	SharedPreferences settings = getSharedPreferences("flyerPrefs", Context.MODE_PRIVATE);
        	SharedPreferences.Editor editor = settings.edit();
        	
        	// The timestamp is saved only on success, so a failed download leaves lastVer
        	// unchanged and the next start tries again.
        	if (result == null)
        		editor.putString("lastVer", lastVerTMP);
        	else
        		Log.w("Download", result);
        	
        	editor.commit();
        	
	    	dismissSpinner();
	    	
	    	// The flyer is opened whether or not the download succeeded, so a failure shows the
	    	// older copy.
	    	runOnUiThread(new Runnable() {
                public void run() {
                	launchPDF();
                }
			});
        }
    }
    
    /**
     * showProgress and showSpinner both overwrite the single spinner field, so dismissSpinner
     * closes only the most recently shown dialog.
     */
    public void showProgress(final String str) {
    	spinner = new ProgressDialog(this);
        spinner.setMessage(str);
        spinner.setIndeterminate(false);
        spinner.setCancelable(false);
        spinner.setMax(100);
        spinner.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        spinner.show();
	}
    
    public void showSpinner(final String str){
    	spinner = ProgressDialog.show(this, "",str , true);
    }

	public void dismissSpinner(){
		if(spinner!=null) spinner.dismiss();
	}
	
	/**
	 * Update check: compares the newest edition timestamp from the web service with the lastVer
	 * passed in.
	 */
	private class checkAsync extends AsyncTask<Void , Void , String> {
    	private final Context context;
    	private final String lastVer;
    	

    	public checkAsync(Context context, String lastVer) {
    		this.context = context;
    		this.lastVer = lastVer;
    	}

    	@Override
        protected void onPreExecute() {
    		showSpinner("Controllo aggiornamenti...");
    		
    		// Runs on the UI thread before the network fetch, so the bundled flyer is in place
    		// even when the check fails.
    		copyFirst();
        }

    	@Override
        protected String doInBackground(Void... params) {
    		
    		// A null result from getXML is treated the same as no edition found.
    		String xml = XMLfunctions.getXML(Constants.GET_USCITE);
    		
        	if (xml != null) {
    			// convert string to DOM
    			Document doc = XMLfunctions.XMLfromString(xml);
    			
    			if (doc != null) {
	    			// Only the first uscita element is read, and its timestamp is taken as the
	    			// latest edition.
	    			NodeList nodes = doc.getElementsByTagName("uscita");
	    			
	    			if (nodes.getLength() > 0) {
	    				Element e = (Element) nodes.item(0);
	    				
	    				return XMLfunctions.getValue(e, "timestamp");
	    			} 
    			}
    		}
    		
    		return null;
        }

        @Override
        protected void onPostExecute(String result) {
        	// With no timestamp at all, the local flyer is opened without downloading.
        	if (result == null) {
        		dismissSpinner();
        		
        		Log.w("Check", "return null");
        		
        		runOnUiThread(new Runnable() {
                    public void run() {
                    	launchPDF();
                    }
    			});
        	} else {
	        	// The timestamp must be a decimal integer for parseInt. Example: lastVer 1200 and
	        	// result 1250 give curVer > last, so a download starts; a result of 1200 opens the
	        	// stored flyer.
	        	int curVer = Integer.parseInt(result);
	        	int last = (lastVer == null) ? 0 : Integer.parseInt(lastVer);
	        	
	        	dismissSpinner();
	        	
	        	// A null lastVer always leads to a download, even though last is 0 here.
	        	if (lastVer != null && curVer <= last) {
	        		Log.w("Check", "Nessuna nuova versione");
	        		
	        		runOnUiThread(new Runnable() {
	                    public void run() {
	                    	launchPDF();
	                    }
	    			});
	        	} else {
	        		Log.w("Check", "nuova versione disponibile");
	        		
	        		// Must be set before downloadPDF, so that DownloadFile can save this value
	        		// after success.
	        		setLastVerTmp(result);
	        		
	        		// onPostExecute already runs on the UI thread, so runOnUiThread runs the
	        		// runnable at once.
	        		runOnUiThread(new Runnable() {
	                    public void run() {
	                    	downloadPDF();
	                    }
	    			});
	        	}
        	}
        }
	}
}
