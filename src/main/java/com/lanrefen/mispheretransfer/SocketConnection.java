/*
 * Holds a TCP connection to a fixed host and port open in the background until the task is
 * cancelled. onPreExecute arms the loop flag, and doInBackground polls once per second, connecting
 * when it has no socket. On cancellation it closes an open connection and returns true, or returns
 * false if none was ever made.
 */
package com.lanrefen.mispheretransfer;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public class SocketConnection extends AsyncTask<Void, Void, Boolean>{
	boolean mloop;
	String mHost = "192.168.42.1";
	int mPort = 7878;

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mloop = true;


	}

	@Override
	protected Boolean doInBackground(Void... params) {
		boolean res = false;
		Socket connection = null;

		// Polls once per second. A failed connect leaves connection null, and it is retried on the
		// next pass until the task is cancelled.
		while(mloop){
			if (connection != null) {
				if (isCancelled()) {
					mloop = false;
					try {

						connection.close();
						// True only when an open connection was closed without error.
						res = true;
						Log.d("socket", "Connection close");
					} catch (IOException e) {
						e.printStackTrace();
						Log.d("socket", "IO Exception at Connection close");
					}
				}
			} else if (isCancelled()) {
				break;
			}

			if (connection == null) {
				try {
					connection = new Socket(mHost, mPort);
					Log.d("socket", "Connection started");
				} catch (UnknownHostException e) {
					e.printStackTrace();
					Log.d("socket", "Host Exception");
				} catch (IOException e) {
					e.printStackTrace();
					Log.d("socket", "IO Exception");
				}
			}

			try {
				// A cancel(true) interrupt lands here; the exception is caught and the next pass
				// sees isCancelled.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Log.d("socket", "end of socket.");

		return res;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
	}
}
