package com.garberix.gizimgresizer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class SizeSelection extends Activity {

	private static final int MAX_LIMIT_FOR_ASYNC_PROCESSING = 20;
	private String selectedImagePath = "";
	private String selectedDirectory = "";
	private String outPutDirectory = "";
	private boolean useDefaultFolder;
	private ArrayList<String> outputFiles;
	private int selectionType;
	private String[] selectedFiles;
	private static final int SELECT_MULTI = 0;
	private static final int SELECT_PICTURE = 1;
	private static final int SELECT_FOLDER = 2;
	final Context context = this;
	private boolean outsideIntent = false;
	private boolean handled = false;
	NotificationManager mNotifyManager;
	NotificationCompat.Builder mBuilder;
	int id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_size_selection);

		// Google admob
		AdView mAdView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);

		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();

		if (Intent.ACTION_SEND.equals(action) && type != null) {
			outsideIntent = true;
			if (type.startsWith("image/")) {
				Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
				if (uri != null) {
					selectedImagePath = getPath(uri);
					selectedDirectory = "";
					useDefaultFolder = true;
					selectionType = SELECT_PICTURE;
					// This is an empty array rather than null because onPreExecute and
					// onPostExecute read selectedFiles.length for single-image runs too.
					selectedFiles = new String[0];
				}
				handled = true;
			}
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
			outsideIntent = true;
			if (type.startsWith("image/") || type.startsWith("*/*")) {
				ArrayList<Uri> uris = intent
						.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				if (uris != null) {
					selectedImagePath = "";
					// Shared multi-selections always use the default folder.
					selectedDirectory = getString(R.string.app_root_folder);
					useDefaultFolder = true;
					selectionType = SELECT_MULTI;
					selectedFiles = new String[uris.size()];
					for (int i = 0; i < uris.size(); i++) {
						selectedFiles[i] = getPath(uris.get(i));
					}
				}
				handled = true;
			}
		} else if (outsideIntent) {
			// do nothing
		} else {
			Bundle bundle = intent.getExtras();
			selectedImagePath = bundle.getString("selectedImagePath");
			selectedDirectory = bundle.getString("selectedDirectory");
			useDefaultFolder = bundle.getBoolean("useDefaultFolder");
			selectionType = bundle.getInt("selectionType");

			if (selectionType == SELECT_FOLDER) {
				outPutDirectory = bundle.getString("outPutDirectory");
				selectedFiles = getFileNames(GetFiles(selectedDirectory));
			}
			// Multiple images
			if (selectionType == SELECT_MULTI) {
				selectedFiles = bundle.getStringArray("selectedFiles");
			}
			// Single image
			if (selectionType == SELECT_PICTURE) {
				// Empty rather than null for the same reason: the task reads its length.
				selectedFiles = new String[0];
			}
			handled = true;
		}

		if (!handled) {
			Toast.makeText(getApplicationContext(), "Content not supported!",
					Toast.LENGTH_SHORT).show();
			// Unsupported shared content ends the whole process, not just this activity.
			System.exit(1);
		}

	}

	// Creates the given directory if needed and returns all files in it
	public File[] GetFiles(String DirectoryPath) {
		File f = new File(DirectoryPath);
		// Creating the folder first means listFiles on a folder that did not exist returns an
		// empty array rather than null.
		f.mkdirs();
		File[] files = f.listFiles();
		return files;
	}

	// Returns an array of full path names from the input File array
	public String[] getFileNames(File[] file) {

		// An empty folder yields an empty array, as the task reads its length.
		String[] arrayFiles = new String[file.length];

		for (int i = 0; i < file.length; i++) {
			arrayFiles[i] = file[i].getAbsolutePath();
		}
		return arrayFiles;
	}

	/**
	 * Each preset is width, height and JPEG quality (0 to 100). The size is a target for
	 * subsampling, not an exact output size.
	 */
	public void onClickSize0(View view) {
		new ProcessAsync(useDefaultFolder, 800, 600, 80).execute();
	}

	public void onClickSize1(View view) {
		new ProcessAsync(useDefaultFolder, 800, 600, 70).execute();
	}

	public void onClickSize2(View view) {
		new ProcessAsync(useDefaultFolder, 640, 480, 60).execute();
	}

	class ProcessAsync extends AsyncTask<String, String, String> {

		ProgressDialog progressDialog;
		int newWidth, newHeight, quality;
		boolean useDefaultFolder;

		public ProcessAsync(boolean useDefaultFolderIN, int newWidthIN,
				int newHeightIN, int qualityIN) {
			useDefaultFolder = useDefaultFolderIN;
			newWidth = newWidthIN;
			newHeight = newHeightIN;
			quality = qualityIN;
			progressDialog = new ProgressDialog(context);
		}

		@Override
		protected void onPreExecute() {
			// Show dialog only if the files are processed here and not by the service
			if (selectedFiles.length <= MAX_LIMIT_FOR_ASYNC_PROCESSING) {
				progressDialog.setTitle("Processing image");
				progressDialog.setMessage("Please wait...");
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		}

		@Override
		protected String doInBackground(String... params) {

			// Single image
			if (selectionType == SELECT_PICTURE) {

				outputFiles = new ArrayList<String>();

				Boolean tempBool = processImage(useDefaultFolder,
						selectedDirectory, selectedImagePath, newWidth,
						newHeight, quality);

				if (tempBool == false) {
					return "false";
				}
			}

			// Multiple images selected
			if (selectionType == SELECT_MULTI) {

				outputFiles = new ArrayList<String>();

				// Process only the given number of files
				if (selectedFiles.length <= MAX_LIMIT_FOR_ASYNC_PROCESSING) {
					for (int i = 0; i < selectedFiles.length; i++) {
						Boolean tempBool = processImage(useDefaultFolder,
								selectedDirectory, selectedFiles[i], newWidth,
								newHeight, quality);
						// With several files a failed one is skipped without notice. Only a lone
						// file reports failure to onPostExecute.
						if (tempBool == false && selectedFiles.length == 1) {
							return "false";
						}
					}
				}
				// Initialise background service if file count exceeds above limit
				else {
					// The extras carry the whole selection and preset so the service can resize
					// after this activity's task is cleared.
					Intent intent = new Intent(context,
							ProcessImageService.class);
					intent.putExtra("outPutDirectory", outPutDirectory);
					intent.putExtra("selectedImagePath", selectedImagePath);
					intent.putExtra("selectedDirectory", selectedDirectory);
					intent.putExtra("useDefaultFolder", useDefaultFolder);
					intent.putExtra("selectionType", selectionType);
					intent.putExtra("selectedFiles", selectedFiles);
					intent.putExtra("newWidth", newWidth);
					intent.putExtra("newHeight", newHeight);
					intent.putExtra("quality", quality);

					startService(intent);
				}
			}

			// Folder
			if (selectionType == SELECT_FOLDER) {

				outputFiles = new ArrayList<String>();

				boolean tempBool;

				// Process only the given number of files
				if (selectedFiles.length <= MAX_LIMIT_FOR_ASYNC_PROCESSING) {
					for (int i = 0; i < selectedFiles.length; i++) {
						tempBool = processImage(useDefaultFolder,
								outPutDirectory, selectedFiles[i], newWidth,
								newHeight, quality);
						if (tempBool == false && selectedFiles.length == 1) {
							return "false";
						}
					}
				}
				// Initialise background service if file count exceeds above limit
				else {
					Intent intent = new Intent(context,
							ProcessImageService.class);
					intent.putExtra("outPutDirectory", outPutDirectory);
					intent.putExtra("selectedImagePath", selectedImagePath);
					intent.putExtra("selectedDirectory", selectedDirectory);
					intent.putExtra("useDefaultFolder", useDefaultFolder);
					intent.putExtra("selectionType", selectionType);
					intent.putExtra("selectedFiles", selectedFiles);
					intent.putExtra("newWidth", newWidth);
					intent.putExtra("newHeight", newHeight);
					intent.putExtra("quality", quality);

					startService(intent);
				}
			}
			return "true";

		}

		@Override
		protected void onPostExecute(String result) {
			// Close progress dialog
			if (progressDialog.isShowing()) {
				// "false" comes back only when a lone file fails. Multi-file runs report "true"
				// even if some files were skipped.
				if (result.equals("true")) {
					if (useDefaultFolder) {
						Toast.makeText(
								context,
								"Processed and saved to "
										+ getString(R.string.app_root_folder)
										+ " folder", Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(context, "Processing completed!",
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(context, "Some files identified as non image!",
							Toast.LENGTH_SHORT).show();
				}
				progressDialog.dismiss();
			}

			// Over the limit the service does the work, so the user is sent back to MainActivity
			// in a fresh task.
			if (selectedFiles.length > MAX_LIMIT_FOR_ASYNC_PROCESSING) {
				Intent intent = new Intent(context, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				Toast.makeText(
						context,
						getString(R.string.toast_processing_in_background),
						Toast.LENGTH_SHORT).show();
				startActivity(intent);
			} else {
				// outputFiles is filled on the background thread and read here only after
				// doInBackground has returned.
				String[] tempOutFiles = new String[outputFiles.size()];
				outputFiles.toArray(tempOutFiles);

				Intent intent = new Intent(context, Completed.class);
				intent.putExtra("outputFiles", tempOutFiles);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			}
		}
	}

	// Process the selected image
	private boolean processImage(boolean useDefaultFolder,
			String outPutFolder, String inputImage, int newWidth,
			int newHeight, int quality) {

		String outPath = "";

		// Create a file from the input image string
		File selFile = new File(inputImage);

		// Check if selected file is image
		if (isImage(inputImage)) {

			// Decodes image and scales it to reduce memory consumption
			Bitmap bmp = decodeFile(selFile, newWidth, newHeight);

			// Save resized image
			FileOutputStream out = null;
			boolean saved = false;
			try {
				// Create output file path
				if (useDefaultFolder) {
					String defaultDir = Environment
							.getExternalStorageDirectory().getAbsolutePath()
							+ "/"
							+ getString(R.string.app_root_folder);

					String fileName = inputImage.substring(
							inputImage.lastIndexOf('/') + 1,
							inputImage.length());
					outPath = defaultDir + "/" + fileName;
					// The name checked is the .jpg that is written, whatever the input's extension.
					File tempFile = new File(outPath.substring(0,
							outPath.lastIndexOf('.')) + ".jpg");
					if (tempFile.exists()) {
						// A name already taken in the default folder gets "_copy" before a .jpg
						// extension, once more for each earlier copy. For example, IMG_1.png
						// becomes IMG_1_copy.jpg when IMG_1.jpg exists.
						String tempExtensionTrimmed = outPath.substring(0,
								outPath.lastIndexOf('.'));
						outPath = tempExtensionTrimmed + "_copy.jpg";
						while (new File(outPath).exists()) {
							outPath = outPath.substring(0, outPath.lastIndexOf('.')) + "_copy.jpg";
						}
					} else {
						// The folder is only created on this branch, because if the target file
						// exists its folder must exist too.
						new File(defaultDir).mkdirs();
						outPath = inputImage.substring(
								inputImage.lastIndexOf('/') + 1,
								inputImage.length());
						outPath = defaultDir + "/" + outPath;
					}
					Log.d("hardgn", "outPath-def: " + outPath);
				} else {
					outPath = inputImage.substring(
							inputImage.lastIndexOf('/') + 1,
							inputImage.length());
					outPath = outPutFolder + "/" + outPath;
					Log.d("hardgn", "outPath-custom: " + outPath);
				}

				// change the extension if file extension is other than jpg
				String fileExtn = outPath.substring(outPath.lastIndexOf('.') + 1);
				if (!fileExtn.equals("jpg")) {
					String tempExtensionTrimmed = outPath.substring(0,
							outPath.lastIndexOf('.'));
					outPath = tempExtensionTrimmed + ".jpg";
				}

				// Compress and save processed image
				out = new FileOutputStream(outPath);
				saved = bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				// The result depends on whether the bitmap was compressed into the output stream
				try {
					if (out != null) {
						out.close();
						// A file left empty by a failed decode or compress is removed, not listed.
						if (!saved) {
							new File(outPath).delete();
							return false;
						}
						// Only files that were written and closed are listed, and Completed
						// receives exactly this list.
						outputFiles.add(outPath);
						return true;
					} else {
						return false;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		} else {

			return false;
		}

		return false;
	}

	// Return image path
	public String getPath(Uri uri) {
		String imagePath = null;
		// Just some safety built in
		if (uri == null) {
			return null;
		}
		// try to retrieve the image from the media store first
		String[] projection = { MediaStore.Images.Media.DATA };
		// Reads the file path from the media store's DATA column. managedQuery ties the cursor's
		// lifetime to this activity.
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		if (cursor != null) {
			int column_index = cursor
					.getColumnIndex(MediaStore.Images.Media.DATA);
			if (column_index >= 0 && cursor.moveToFirst()) {
				imagePath = cursor.getString(column_index);
			}
		}
		// this is our fallback here
		if (imagePath == null) {
			// Without a path from the media store the URI's own path is taken as the file path.
			imagePath = uri.getPath();
		}
		return imagePath;
	}

	// Check if the input file is image or not
	private boolean isImage(String url) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		String mimeType = null;

		// Lower-cased so "PNG" and "png" map to the same MIME type.
		extension = extension.toLowerCase();
		if (extension != null) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			mimeType = mime.getMimeTypeFromExtension(extension);
		}

		if (mimeType != null && mimeType.contains("image")) {
			return true;
		}

		return false;
	}

	// Scale image
	private Bitmap decodeFile(File f, int newWidth, int newHeight) {

		final int REQUIRED_WIDTH = newWidth;
		final int REQUIRED_HEIGHT = newHeight;

		try {
			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			// The first pass reads only the dimensions, so no pixel memory is used before the
			// scale is known.
			o.inJustDecodeBounds = true;
			FileInputStream in = new FileInputStream(f);
			BitmapFactory.decodeStream(in, null, o);
			in.close();

			int scale = 1;
			// Halves the decode size until one more halving would take both sides below the
			// target, so inSampleSize stays a power of two. Example: 4000x3000 with a target of
			// 800x600 gives scale 4 and a 1000x750 bitmap, so the output is only roughly the
			// chosen size.
			while (o.outWidth / scale / 2 >= REQUIRED_WIDTH
					|| o.outHeight / scale / 2 >= REQUIRED_HEIGHT) {
				scale *= 2;
			}

			// Decode bitmap with scaling
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			// A fresh stream is opened because the bounds pass already read the first one.
			in = new FileInputStream(f);
			Bitmap bmp = BitmapFactory.decodeStream(in, null, o2);
			in.close();
			return bmp;
		} catch (IOException e) {
		}
		// A file that cannot be opened or read gives null here instead of a bitmap.
		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_size_selection, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		// Show app's about information
		if (id == R.id.action_about) {
			AlertDialog.Builder alertDialBuilder = new AlertDialog.Builder(
					context);
			alertDialBuilder.setTitle("About");
			alertDialBuilder.setMessage(R.string.about_dialog_message);

			AlertDialog dialog = alertDialBuilder.create();
			dialog.show();
			return true;
		}

		// Share app
		if (id == R.id.action_share_app) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT,
					getString(R.string.action_share_content));
			startActivity(Intent.createChooser(intent, "Share app"));
		}

		return super.onOptionsItemSelected(item);
	}
}
