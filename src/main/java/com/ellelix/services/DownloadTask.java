/*
 * Downloads one or more DocumentFileItem entries over HTTP on a background thread and keeps each
 * in memory, in a file or both, with an optional MD5 sum and a progress popup. The constructors
 * fill diList and call initialize, which stores the completion callback, checks the network once
 * and shows a cancellable progress dialog unless the first item is silent. onPreExecute takes a
 * partial wake lock only when the network was up. doInBackground writes result, resultCode, length
 * and md5sum back into each item. onPostExecute dismisses the dialog, releases the lock and runs
 * the callback, which reads those items.
 */
package com.ellelix.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.ellelix.application.ApplicationMain;
import com.ellelix.application.Global;
import com.ellelix.deviceadmin.BuildConfig;
import com.ellelix.help.DocumentFileItem;
import com.ellelix.industrial.R;
import com.ellelix.util.NiLog;
import com.ellelix.util.PopupDialog;
import com.ellelix.util.PopupProgress;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

public class DownloadTask extends AsyncTask<String, String, String> {
	final static String TAG = "DNLD";
	private final Global gData = Global.getInstance();
	final ArrayList<DocumentFileItem> diList;
	private PowerManager.WakeLock mWakeLock;
	final Context context;
	private boolean cancel = false;
	/**
	 * Run from onPostExecute; anything it throws is printed and dropped.
	 */
	private Callable<String>onCompletion=null;
	/**
	 * Shared field, but recreated for each item that has calcMd5 set, so sums never mix between
	 * files.
	 */
	private MessageDigest digest;
	private PopupProgress mProgressDialog=null;
	/**
	 * haveInternet is decided once, in initialize, and gates the dialog, the wake lock and the
	 * whole download.
	 */
	private boolean haveInternet,lengthUnknown;
	
	public DownloadTask(final Context ctx,
			final DocumentFileItem download,
			final Callable<String>func) {
		super();
		diList = new ArrayList<DocumentFileItem>();
		diList.add(download);
		context=ctx;
		NiLog.d(TAG, "Requesting download of %s", download.getUrl().toString());
		initialize(func);
	}

	public DownloadTask(final Context ctx,
			final ArrayList<DocumentFileItem> downloads,
			final Callable<String>func) {
		super();
		diList = downloads;
		context=ctx;
		initialize(func);
		NiLog.d(TAG, "Requesting download of %d objects", downloads.size());
	}
	/**
	 * Any exception while asking ConnectivityManager is reported as no network.
	 */
	public static boolean isNetworkAvailable() {
		try {
		    ConnectivityManager connectivityManager 
		          = (ConnectivityManager) ApplicationMain.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		    Boolean res=activeNetworkInfo != null && activeNetworkInfo.isConnected();
		    NiLog.d(TAG, "Network is%s available", res?"":" NOT");
		    return res;
		} catch (Exception e) {
			return false;
		}
	}
	private void initialize(final Callable<String>func) {
		onCompletion=func;
		haveInternet=isNetworkAvailable();
		// diList must not be empty here, because get(0) throws on an empty list. Only the first
		// item's silent flag decides whether the batch gets a dialog.
		DocumentFileItem download=diList.get(0);
		if (!download.silent && haveInternet){
			mProgressDialog = new PopupProgress(context);
			mProgressDialog.setMessage("Downloading");
			mProgressDialog.setIndeterminate(false);
			// Dismissing the dialog sets cancel, which the file streaming loop checks before each
			// chunk.
			mProgressDialog.setCancelable(true,new Callable<Boolean>()
				{
					@Override
					public Boolean call() {
						cancel=true;
						return true;
					}
				});
			mProgressDialog.show();
		}
	}
	@Override
	protected void onPreExecute() {
		   super.onPreExecute();
		   if (haveInternet){
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	        // Released in onPostExecute under the same haveInternet condition, so acquire and
	        // release stay paired.
	        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,getClass().getName());
	        mWakeLock.acquire();
	        if (mProgressDialog!=null) {
	        	mProgressDialog.show();
	        }
		   }else {
				PopupDialog.l(context, R.string.info_noInternet);
		   }
	    }
	@SuppressLint("SetWorldReadable")
	@Override
	protected String doInBackground(final String... sUrl) {
		if (!haveInternet) {
			// Without a network every item gets the no-internet text as its result and nothing is
			// fetched.
			for (DocumentFileItem download : diList) download.result = context.getString(R.string.info_noInternet);
			return null;
		}
		if (diList.size()==0) return null;
		InputStream input = null;
		FileOutputStream output = null;
		HttpURLConnection connection = null;
		byte data[] = null;
		int count,lenghtOfFile=0;
		long totalBytesRead;
		// setDefault is process-wide. The password is picked by the first item's auth type ordinal
		// used as an index into BuildConfig.DEVICE_SUPPORT_PASSWD, and it serves every item in the
		// batch.
		Authenticator.setDefault (new Authenticator() {
		    protected PasswordAuthentication getPasswordAuthentication() {
		        DocumentFileItem download=diList.get(0);
		        int item=download.getAuthType().ordinal();
		        PasswordAuthentication pa=new PasswordAuthentication("deviceuser", BuildConfig.DEVICE_SUPPORT_PASSWD[item].toCharArray());
		        NiLog.i(TAG, "Authentication requested for %s", download.getHostName());
		        return pa;
		    }
		});
	    for (DocumentFileItem download:diList){
		try {
			
			totalBytesRead=0;
			// A null result marks success; each failure path sets a message, and the MD5 sum is
			// only produced while result stays null.
			download.result=null;
			// Each file gets a digest of its own.
			if (download.calcMd5) digest = MessageDigest.getInstance("MD5");
			connection = (HttpURLConnection)download.getUrl().openConnection();
			connection.setConnectTimeout(10000);
			connection.setDoInput(true);
			connection.setDoOutput(false);
			connection.connect();
			NiLog.d(TAG, "Connected to %s for %s", download.getUrl().getHost(),download.getUrl().toString());
			download.resultCode=connection.getResponseCode();
			// On a non-200 reply the message is stored and the item is skipped; continue still
			// runs the finally block, which disconnects.
			if (download.resultCode != HttpURLConnection.HTTP_OK) {
				download.result= "Server returned HTTP " + connection.getResponseCode()
				+ " " + connection.getResponseMessage();
				NiLog.d("HTTP: ",download.result);
				continue;
			}			
			int bytesRead;
			

			lenghtOfFile = connection.getContentLength();
			// getContentLength returns -1 when the length is unknown, so lenghtOfFile becomes 4095
			// and the in-memory buffer starts at 4096 bytes.
			if (lenghtOfFile < 0 ) {
				lenghtOfFile = 4096-1;
				lengthUnknown = true;
			} else { 
				lengthUnknown = false;
			}
			
			// Caps the stream buffer; a 1,000,000-byte file gets a 65536-byte BufferedInputStream.
			int lengthdata= Math.min(lenghtOfFile,64*1024);
			download.lenghtOfFile=lenghtOfFile;
			NiLog.d(TAG, "Starting download %s length %d", download.getUrl().toString(),download.lenghtOfFile);
			input = new BufferedInputStream(download.getUrl().openStream(),lengthdata);
			// Example with unknown length: a 5000-byte body fills the first 4096 bytes, the buffer
			// doubles to 8192, and reading stops at count 5000 when read returns -1.
			if (download.keepInMemory) {
				data=new byte[lengthdata+1];
				count=0;
				bytesRead=0;
				do {
					// Read to the end of the stream, growing the buffer when it is full.
					if (count == data.length) data = Arrays.copyOf(data, 2 * count);
					bytesRead=input.read(data, count,Math.min(data.length - count, 4096));
					if (bytesRead<=0) break;
					if (download.calcMd5) digest.update(data, count, bytesRead);
					count+=bytesRead;
				} while (true);
				// The real byte count replaces the header length so the file write below uses it;
				// the String uses the platform default charset.
				download.lenghtOfFile=count;
				download.downloadResult=new String(data, 0, count);
			}
			if (download.saveAsFile){
				if (!download.directory.exists()) {
					if (!download.directory.mkdirs()) {
						download.result = "Failed to create output path";
						continue;
					}
				// A new directory is made readable by everyone and writable by the owner only.
				download.directory.setReadable(true, false);
				download.directory.setWritable(true, true);
				}
				output = new FileOutputStream(download.filepath);
				// The streaming path copies 4096-byte chunks; a cancel leaves a partial file with
				// result "Canceled", so no MD5 sum is made.
				if (!download.keepInMemory){
			        data = new byte[4096];
			        while ((count = input.read(data)) != -1) {
							if (isCancelled()||cancel) {
								download.result="Canceled";
								break;
							}
							if (!download.silent) {
								totalBytesRead+=count;
								// Integer percent: 2048 of 8192 bytes gives 25. Both values go as
								// strings to onProgressUpdate.
								publishProgress(String.format("%d", 100*totalBytesRead/download.lenghtOfFile),String.format("%d", download.lenghtOfFile));
							}
							output.write(data, 0, count);
							// Count the message digest if needed
							if (download.calcMd5) {
								digest.update(data, 0, count);
							}				
					}
		        } else {
					// The stream was already drained into data, so the buffer is written in one
					// call.
					output.write(data, 0, download.lenghtOfFile);
		        }
				output.flush();
				output.close();
				NiLog.d(TAG, "File stored at: %s. Size %d", download.filepath, download.lenghtOfFile);
			}
			input.close();
			if (download.calcMd5 && download.result == null) {
				BigInteger bigInt = new BigInteger(1, digest.digest());
				download.md5sum=String.format("%32s", bigInt.toString(16)).replace(' ', '0');
			}
			// Closed streams are cleared so the finally block does not close them again.
			output=null;
			input=null;
		} catch (Exception e) {
			// Any failure stores the exception text as this item's result, and the loop goes on
			// with the next item.
			if (e.getMessage()!=null) {
				NiLog.e(TAG, e.getMessage());
				PopupDialog.l(context, "Cannot connect to udpdate server");
			}
			e.printStackTrace();
			download.result = e.toString();
		} finally {
			try {
				if (output != null) output.close();
				if (input != null) input.close();
			} catch (IOException e) {
				NiLog.e(TAG, e.getMessage());
			}
			// Runs for every item, on success, on skip and on error.
			if (connection != null) connection.disconnect();
		}
	    }
	    //return null only if terminated normally
		return null;
	}	    	   

	    @Override
	    protected void onProgressUpdate(final String... progress) {
			if (mProgressDialog!=null) {
				// progress[0] is the percent and progress[1] the total length, as formatted in
				// doInBackground.
				int perc=Integer.parseInt(progress[0]);
				int size=Integer.parseInt(progress[1]);
				mProgressDialog.setProgress(perc);
				mProgressDialog.setMessage(String.format("Downloading %d bytes, %d%% complete",size,perc));
			}
	   }
	    @Override
	    protected void onPostExecute(final String result) {
			if (mProgressDialog!=null) mProgressDialog.dismiss();
	    	if (haveInternet) {
	            // release the CPU lock taken in onPreExecute
	            mWakeLock.release();
	    	}
			if (onCompletion!=null) {
				try {
					// doInBackground always returns null, so the callback must read the outcome
					// from the DocumentFileItem objects.
					onCompletion.call();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	    }
	}
