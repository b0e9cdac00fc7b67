package com.garberix.gizimgresizer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/** What a user does in the tests: start the app, click buttons and list entries, follow screens. */
class Ui {

	/**
	 * Resolves an intent through the manifest, as Android does, and opens the activity it names; an
	 * activity that the manifest lacks fails here.
	 */
	static Activity open(Intent intent) {
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
		try {
			Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	static Activity launch() {
		return open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName()));
	}

	/** Opens the screen that the activity started last. */
	static Activity next(Activity activity) {
		return open(shadowOf(activity).getNextStartedActivity());
	}

	static void click(Activity activity, String label) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		assertEquals(label, 1, found.size());
		found.get(0).performClick();
	}

	/** In a browser that the caller started, clicks each entry by its label, then Select. */
	static Activity browse(Activity caller, String... entries) {
		Activity browser = next(caller);
		ListView list = browser.findViewById(R.id.fileList);
		for (String entry : entries) {
			int position = 0;
			while (!list.getAdapter().getItem(position).equals(entry)) {
				position++;
			}
			shadowOf(list).performItemClick(position);
		}
		click(browser, "Select");
		shadowOf(caller).receiveResult(browser.getIntent(), shadowOf(browser).getResultCode(),
				shadowOf(browser).getResultIntent());
		return browser;
	}

	/** Gives the caller the result that its last started browser returns for this choice. */
	static void choose(Activity caller, Serializable upload) {
		Intent browser = shadowOf(caller).getNextStartedActivity();
		shadowOf(caller).receiveResult(browser, Activity.RESULT_OK, new Intent().putExtra("upload", upload));
	}

	static void clickDialog(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks a size preset and runs the resize task to its end. */
	static void resize(Activity sizeSelection, String preset) {
		PausedExecutorService executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
		click(sizeSelection, preset);
		executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The paths that an intent for Completed carries, sorted. */
	static String[] savedFiles(Intent completed) {
		String[] files = completed.getStringArrayExtra("outputFiles");
		Arrays.sort(files);
		return files;
	}

	static File image(File folder, String name, int width, int height) throws IOException {
		folder.mkdirs();
		File file = new File(folder, name);
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(
				name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	/** A uri of another app's provider whose rows, like many, carry a display name and no file path. */
	static Uri withoutFilePath(String name) {
		Robolectric.setupContentProvider(NamesOnly.class, "org.example.photos");
		return Uri.parse("content://org.example.photos/" + name);
	}

	public static class NamesOnly extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
			cursor.addRow(new Object[] { uri.getLastPathSegment() });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
