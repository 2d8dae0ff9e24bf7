/*
 * Lets the user browse a camera's HTTP server at a fixed address and download its images to
 * external storage. Pressing sync fetches a folder list in the background, and its listener stores
 * it in mfolders and builds one button per folder. A folder button fetches that folder's file
 * list, which getImages turns into parallel lists of URLs, names and local paths. Downloads then
 * run one at a time: downloadImageProcess starts a task for index m_cur_dl, and that task's
 * listener advances the index and calls back into downloadImageProcess until every entry is
 * handled. With stitching on, the newly downloaded files are then sent to a converter app.
 */
package com.lanrefen.mispheretransfer;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrefen.tools.CommonTool;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

	private LinearLayout linearLayout;

	private TextView txt_status;
	/**
	 * Base URL of the camera; folder and file URLs are built by appending "/" and a name to it.
	 */
	String MiSphereURL = "http://192.168.42.1:50422";
	
	/**
	 * The activity itself, used as the context inside anonymous listeners, where `this` would be
	 * the listener.
	 */
	private Context mcontext = this;

	/**
	 * Folder names from the last folder-list response; genLink makes one button per entry.
	 */
	private List<String> mfolders;
	/**
	 * Folder chosen last; set in getImageList and read again when that folder's file list arrives.
	 */
	private String mfolder;
	private Button btn_sync;
	private Switch sw_DNG;
	private Switch sw_STITCH;
	/**
	 * Passed to the image-list task through setEnDNG; while it is true, stitching is forced off.
	 */
	private boolean m_dl_dng = false;
	private boolean m_stitch = false;

	/**
	 * m_urls, m_img_names, m_img_paths and m_is_new_file are parallel lists, and entry i of each
	 * describes the same file.
	 */
	private ArrayList<String> m_urls;
	private ArrayList<String> m_img_names;
	private ArrayList<String> m_img_paths;
	private ArrayList<Boolean> m_is_new_file;
	private ProgressBar pbar;

	/**
	 * Index into the parallel lists of the file now downloading; downloads run strictly one after
	 * another.
	 */
	private int m_cur_dl = 0;

	/**
	 * Running download task, kept so the quit dialog can cancel it; cleared when a download
	 * reports back.
	 */
	private HttpResponsAsyncEachImageDownloader mEID = null;

	/**
	 * Wi-Fi network request's callback, released when the activity is destroyed.
	 */
	private ConnectivityManager.NetworkCallback mNetworkCallback = null;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		wificontrol();
		checkPermissionStorage();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only set when forceConnectToWifi actually requested a network.
		if (mNetworkCallback != null) {
			((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(mNetworkCallback);
		}
	}

	private void initView() {
		setContentView(R.layout.links);
		pbar = findViewById(R.id.progressBar);

		txt_status = findViewById(R.id.textView1);

		pbar.setMax(100);
		pbar.setProgress(0);

		sw_DNG = findViewById(R.id.swDNG);
		sw_STITCH = findViewById(R.id.swStitch);

		btn_sync = findViewById(R.id.btn_sync);
		btn_sync.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				txt_status.setText("Syncing...");
				getFolderList();
			}
		});

		sw_DNG.setChecked(m_dl_dng);
		sw_STITCH.setChecked(m_stitch);
		sw_STITCH.setEnabled(!m_dl_dng);

		sw_DNG.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean onDNG) {
				// m_dl_dng is set first because setChecked(false) below re-enters the stitch
				// listener, which then takes its DNG branch.
				m_dl_dng = onDNG;
				if (m_dl_dng){
					sw_STITCH.setChecked(false);
					m_stitch = sw_STITCH.isChecked();
					sw_STITCH.setEnabled(false);
				}else {
					sw_STITCH.setEnabled(true);
				}

			}
		});


		sw_STITCH.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean onSt) {
				if (!m_dl_dng){
					// m_stitch only becomes true when the converter package is installed;
					// otherwise the switch is turned back off.
					if (CommonTool.appInstalledOrNot("com.lanrefen.misphereconverter", mcontext)) {
						m_stitch = onSt;
					}else{
						Toast toast = Toast.makeText(mcontext, "MiSphere Converter isn't installed.", Toast.LENGTH_SHORT);
						toast.show();
						sw_STITCH.setChecked(false);
					}
				}else{
					m_stitch = false;
					sw_STITCH.setChecked(m_stitch);
				}
			}
		});

	}

	private void enableGui(boolean enable){
		btn_sync.setEnabled(enable);
		sw_STITCH.setEnabled(enable);
		sw_DNG.setEnabled(enable);

		for (int i = 0; i < linearLayout.getChildCount(); i++) {
			View v = linearLayout.getChildAt(i);
			if (v instanceof Button) {
				// Disabling the folder buttons as well means no second folder download can start
				// while a chain runs.
				v.setEnabled(enable);  // enable/disable folder buttons
			}
		}
	}

	/**
	 * Rebuilds the folder buttons from mfolders; each button captures its folder name and starts
	 * getImageList with it.
	 */
	private void genLink(){

		// A new sync replaces the folder buttons of the last one.
		((LinearLayout) findViewById(R.id.linear_layout)).removeAllViews();

		for (final String f: mfolders) {

			linearLayout = findViewById(R.id.linear_layout);

			Button button = new Button(this);
			button.setText(f);
			LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT
			);
			button.setLayoutParams(buttonLayoutParams);

			linearLayout.addView(button);
			button.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					getImageList(f);
				}
			});
		}
		// An empty folder list is reported as the camera not being reachable.
		if (mfolders.size() == 0){
			txt_status.setText("Couldn't find camera");
		}else{
			txt_status.setText("Select folder");
		}
	}

	// bind the process to the Wi-Fi network when allowed
	private void wificontrol() {
		int checkPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.CHANGE_NETWORK_STATE);
		// Binding is only attempted when CHANGE_NETWORK_STATE is granted.
		if (checkPermission == PackageManager.PERMISSION_GRANTED) {//許可されている
			forceConnectToWifi();
			Log.d("wifi", "force connection prepared.");
		} else {
			Log.d("wifi", "force connection ignored (no permission).");
		}
	}


	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void forceConnectToWifi() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Runs only when Wi-Fi is available at startup; once a Wi-Fi network comes up, onAvailable
		// makes it the process default, so this process's later connections to the camera go over
		// Wi-Fi.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && info != null && info.isAvailable()) {
			NetworkRequest.Builder builder = new NetworkRequest.Builder();
			builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
			NetworkRequest request = builder.build();
			ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
				@Override
				public void onAvailable(Network network) {
					super.onAvailable(network);
					Log.d("wifi", "force connection started");
					ConnectivityManager.setProcessDefaultNetwork(network);
				}

				@Override
				public void onLost(Network network) {
					super.onLost(network);
				}
			};
			manager.requestNetwork(request, callback);
			// Kept so onDestroy can unregister the request.
			mNetworkCallback = callback;
		}
	}

	private void getFolderList(){
		HttpResponsAsync mHttpResponsAsync = new HttpResponsAsync();
		mHttpResponsAsync.setListener(createListener());
		mHttpResponsAsync.setUrl(MiSphereURL);
		mHttpResponsAsync.execute();
	}

	private void getImageList(String folder){
		HttpResponsAsyncGetImageList mHttpResponsAsyncGetImageList = new HttpResponsAsyncGetImageList();
		mHttpResponsAsyncGetImageList.setListener(createGetImageListener());
		mHttpResponsAsyncGetImageList.setUrl(MiSphereURL + "/" + folder);
		mHttpResponsAsyncGetImageList.setEnDNG(m_dl_dng);
		mHttpResponsAsyncGetImageList.execute();
		// Setting mfolder after execute still works, since the task's result listener runs on the
		// main thread only after this method returns.
		mfolder = folder;
	}


	/**
	 * Fills the parallel lists: the URL is base/folder/fname, and the local path is the storage
	 * folder plus the display name CommonTool.getDisplayName returns for fname. Every entry starts
	 * as not new.
	 */
	private void getImages(String folder, List<String> fnames){
		m_urls = new ArrayList<>();
		m_img_names = new ArrayList<>();
		m_img_paths = new ArrayList<>();
		m_is_new_file = new ArrayList<>();

		for(String fname: fnames){
			String img_name = CommonTool.getDisplayName(Uri.parse(fname),this);

			String img_path = genDir()+img_name;

			m_urls.add(MiSphereURL + "/" + folder + "/" + fname);
			m_img_names.add(img_name);
			m_img_paths.add(img_path);
			m_is_new_file.add(false);

		}
		if (m_urls.size() > 0){
			txt_status.setText("Downloading: ");
			m_cur_dl = 0;
			downloadImageProcess();
		}else{
			txt_status.setText("empty");
		}

	}

	/**
	 * Each call either starts the download of entry m_cur_dl or, once the index passes the end,
	 * summarizes. With 3 URLs, calls at index 0, 1 and 2 show 1/3, 2/3 and 3/3, and the call at 3
	 * re-enables the GUI and counts new files.
	 */
	private void downloadImageProcess(){
		if (m_cur_dl < m_urls.size()){

			enableGui(false);
			txt_status.setText("Downloading: "+ Integer.toString(m_cur_dl+1)+"/"+Integer.toString(m_urls.size()));
			mEID = new HttpResponsAsyncEachImageDownloader();
			mEID.setListener(createEachImageDownloaderListener());
			mEID.setUrl(m_urls.get(m_cur_dl), m_img_names.get(m_cur_dl), m_img_paths.get(m_cur_dl));
			mEID.execute();
		}else{

			enableGui(true);

			int num_of_new = 0;
			for(int i = 0; i<m_img_paths.size(); i++){
				if(m_is_new_file.get(i)){
					num_of_new++;
				}
			}
			// Zero means no entry's download returned DOWNLOAD_SUCCESS.
			if(num_of_new==0){
				txt_status.setText("Already downloaded");
			}else{
				if (!m_stitch) {
					txt_status.setText("Downloaded " + String.valueOf(num_of_new) + "image(s)");

					Toast toast = Toast.makeText(mcontext, "Saved in MiSphereTransfer folder", Toast.LENGTH_LONG);
					toast.show();

				}else{

					txt_status.setText("Downloaded");

					Toast toast = Toast.makeText(mcontext, "Sending to MiSphere Converter", Toast.LENGTH_SHORT);
					toast.show();


					// Only files downloaded in this run are sent, as file URIs, together with the
					// AUTO_STITCH flag.
					ArrayList<Uri> uris = new ArrayList<>();

					// add uri path
					boolean is_stitch = false;
					for (int i = 0; i < m_img_paths.size(); i++) {
						if (m_is_new_file.get(i)) {
							File file = new File(m_img_paths.get(i));
							Log.d("uri", String.valueOf(Uri.fromFile(file)));
							uris.add(Uri.fromFile(file));
							is_stitch = true;
						}
					}

					// send paths to IntentActivity
					if (is_stitch) {
						Intent intent = new Intent();
						intent.setClassName("com.lanrefen.misphereconverter", "com.lanrefen.misphereconverter.IntentActivity");
						intent.setAction(Intent.ACTION_SEND_MULTIPLE);
						intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
						intent.putExtra("AUTO_STITCH", true);
						try {
							// The catch covers the converter app being unavailable at this point
							// even though the switch was allowed on.
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(mcontext, "MiSphere Converter wasn't found.", Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	private HttpResponsAsync.Listener createListener(){
		return new HttpResponsAsync.Listener(){

			@Override
			public void onSuccess(List<String> result) {
				// mfolders is replaced before genLink reads it.
				mfolders = result;
				for (String folder: result) {
					Log.d("folder list", folder);
				}

				genLink();
			}
		};
	}

	private HttpResponsAsyncGetImageList.Listener createGetImageListener(){
		return new HttpResponsAsyncGetImageList.Listener(){
			@Override
			public void onSuccess(List<String> result) {
				for(String fname: result){
					Log.d("folder list", fname);
				}
				getImages(mfolder, result);

			}
		};

	}

	private HttpResponsAsyncEachImageDownloader.Listener createEachImageDownloaderListener(){
		return new HttpResponsAsyncEachImageDownloader.Listener() {

			@Override
			public void onSuccess(Integer result) {
				mEID = null;
				pbar.setProgress(100);
				// A failure ends the chain: the index is not advanced, so a new folder selection
				// starts again from its first file.
				if(result == HttpResponsAsyncEachImageDownloader.DOWNLOAD_FAILED){
					enableGui(true);
					txt_status.setText("Download failed, try again");
				}else{
					// Results other than success or failure still advance to the next file, but do
					// not mark it new.
					if (result == HttpResponsAsyncEachImageDownloader.DOWNLOAD_SUCCESS) {
						String mime = "image/jpeg";
						// The suffix decides the MIME type passed to CommonTool.registImage: "DNG"
						// gives the DNG type, anything else JPEG.
						if ("DNG".equals(HttpResponsAsyncGetImageList.getSuffix(m_urls.get(m_cur_dl)))){
							mime = "image/x-adobe-dng";
						}
						Log.d("onsuccesseach", m_urls.get(m_cur_dl)+" -> "+m_img_paths.get(m_cur_dl));
						CommonTool.registImage(m_urls.get(m_cur_dl), m_img_paths.get(m_cur_dl), mcontext, mime);

						m_is_new_file.set(m_cur_dl, true);
					}
					m_cur_dl = m_cur_dl + 1;
					downloadImageProcess();

				}
			}

			@Override
			public void onProgress(Integer result) {
				// The bar's maximum is 100, so the value is read as a percentage.
				pbar.setProgress(result);

			}
		};
	}

	/**
	 * Back is always consumed and replaced by a confirm dialog; Yes cancels a running download
	 * before finishing. Other keys return false.
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			new AlertDialog.Builder(this)
					.setTitle("Confirm")
					.setMessage("Are you sure you want to quit?")
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						if(mEID!=null) {
							mEID.cancel(true);
						}
							finish();

						}
					})
					.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.show();
			ret = true;
		}
		return ret;
	}


	/************************************************************************************/
	//Permission関係
	private final int REQUEST_PERMISSION = 1000;
	/**
	 * The returned path ends with "/", so a file name can be appended directly; the folder is
	 * created on first use.
	 */
	private String genDir() {
		String _fpath = Environment.getExternalStorageDirectory().getPath() + "/MiSphereTransfer/";
		File folder = new File(_fpath);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		return _fpath;
	}

	/**
	 * A missing WRITE_EXTERNAL_STORAGE grant triggers a request whose answer arrives in
	 * onRequestPermissionsResult under REQUEST_PERMISSION.
	 */
	private void checkPermissionStorage(){
		int permissionCheck_READ = ActivityCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if(permissionCheck_READ != PackageManager.PERMISSION_GRANTED){
			requestPermissionStorage();
		}
	}


	private void requestPermissionStorage(){
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION);
		}else{
			ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		if(requestCode == REQUEST_PERMISSION){
			// Files cannot be saved without this permission, so the activity closes on denial or
			// when the request was interrupted and no result came back.
			if(grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED){
				Toast toast = Toast.makeText(this, "Cannot proceed.", Toast.LENGTH_SHORT);
				toast.show();
				finish();
			}
		}
	}

	private boolean isCurrent() {
		// True when called on the main thread.
		return (Thread.currentThread().equals(getMainLooper().getThread()));
	}
}
