/*
 * Walks the main screen's three entry points, one image, several files and a folder, through their
 * folder dialogs and browsers to the sizes screen. It then checks the files that the Completed
 * intent lists. setUp mounts external storage and writes two JPEGs, a.jpg at 2000x1500 and b.jpg
 * at 1000x800, plus an empty out folder, then launches the main screen each test uses. Browsers
 * are driven by Ui.browse, which clicks list entries by their label, so folder labels end in a
 * slash.
 */
package com.garberix.gizimgresizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

/** One image, its destination, several files and a folder, from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ResizeTest {

	File storage;
	File pictures;
	Activity main;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		storage = Environment.getExternalStorageDirectory();
		pictures = new File(storage, "Pictures");
		Ui.image(pictures, "a.jpg", 2000, 1500);
		Ui.image(pictures, "b.jpg", 1000, 800);
		new File(storage, "out").mkdirs();
		main = Ui.launch();
	}

	/**
	 * Title of the most recently built dialog, which tells which question the app asks next.
	 */
	static String title() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	void pickImage(Uri image) {
		Ui.click(main, "Resize one image");
		Intent chooser = shadowOf(main).getNextStartedActivity();
		// The app starts a chooser that wraps the picker intent, so the picker is read from the
		// chooser's EXTRA_INTENT.
		Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		assertEquals("image/*", picker.getType());
		// Hands back the chosen image as the picker's result data, which should bring up the
		// destination dialog.
		shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
		assertEquals("Destination folder", title());
	}

	@Test
	public void oneImageToTheDefaultFolderIsSubsampledATakenNameGetsACopyAndAnUnreadableOneIsReported() {
		pickImage(Uri.fromFile(new File(pictures, "a.jpg")));
		// The positive button sends the image to the default folder, ImageResizer.
		Ui.clickDialog(DialogInterface.BUTTON_POSITIVE);
		Activity sizes = Ui.next(main);
		Ui.resize(sizes, "800x600 at 80%");
		File saved = new File(storage, "ImageResizer/a.jpg");
		assertArrayEquals(new String[] { saved.getPath() }, Ui.savedFiles(Ui.next(sizes).getIntent()));
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// Only the bounds are decoded, so the check reads the size without decoding pixels.
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(saved.getPath(), bounds);
		// With 800x600 chosen, 2000x1500 comes out at 1000x750, exactly half each way, not
		// 800x600.
		assertEquals(1000, bounds.outWidth);
		assertEquals(750, bounds.outHeight);

		// Same image on the same sizes screen: a.jpg is now taken, so the output is named
		// a_copy.jpg.
		Ui.resize(sizes, "800x600 at 80%");
		assertArrayEquals(new String[] { storage + "/ImageResizer/a_copy.jpg" }, Ui.savedFiles(Ui.next(sizes).getIntent()));

		// A content uri with a display name and no file path; it gets a toast and nothing is
		// written for it.
		pickImage(Ui.withoutFilePath("c.jpg"));
		Ui.clickDialog(DialogInterface.BUTTON_POSITIVE);
		Ui.resize(Ui.next(main), "800x600 at 80%");
		assertEquals("Some files identified as non image!", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(storage, "ImageResizer/c.jpg").exists());
	}

	@Test
	public void oneImageToAChosenFolderAsksAgainWhereNothingCanBeWritten() {
		pickImage(Uri.fromFile(new File(pictures, "b.jpg")));
		// The negative button leads to a folder browser, whose result is given directly.
		Ui.clickDialog(DialogInterface.BUTTON_NEGATIVE);
		// /proc cannot be written, so the app shows its toast and asks for the output folder
		// again.
		Ui.choose(main, new File("/proc"));
		assertEquals(main.getString(R.string.toast_os_prevents_writing), ShadowToast.getTextOfLatestToast());
		assertEquals("Output folder", title());
		Ui.clickDialog(DialogInterface.BUTTON_POSITIVE);
		Ui.browse(main, "out/");
		Activity sizes = Ui.next(main);
		Ui.resize(sizes, "640x480 at 60%");
		assertArrayEquals(new String[] { storage + "/out/b.jpg" }, Ui.savedFiles(Ui.next(sizes).getIntent()));
	}

	@Test
	public void severalFilesResizeEveryImageAndALoneNonImageIsReported() throws Exception {
		new FileWriter(new File(pictures, "notes.txt")).close();
		Ui.click(main, "Resize several files");
		// Ticks two images and a text file in Pictures, then Select.
		Ui.browse(main, "Pictures/", "a.jpg", "b.jpg", "notes.txt");
		Ui.clickDialog(DialogInterface.BUTTON_NEGATIVE);
		Ui.browse(main, "out/");
		Activity sizes = Ui.next(main);
		Ui.resize(sizes, "800x600 at 70%");
		// The text file among the images is left out and the images are still saved.
		assertArrayEquals(new String[] { storage + "/out/a.jpg", storage + "/out/b.jpg" }, Ui.savedFiles(Ui.next(sizes).getIntent()));

		Ui.click(main, "Resize several files");
		// This time the text file alone is chosen, which is reported.
		Ui.browse(main, "Pictures/", "notes.txt");
		Ui.clickDialog(DialogInterface.BUTTON_POSITIVE);
		Ui.resize(Ui.next(main), "800x600 at 70%");
		assertEquals("Some files identified as non image!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aFolderIsResizedIntoTheOutputFolderAndOneWithoutImagesIsRefused() throws Exception {
		File texts = new File(storage, "texts");
		texts.mkdirs();
		new FileWriter(new File(texts, "notes.txt")).close();
		Ui.click(main, "Resize a folder");
		Ui.browse(main, "texts/");
		// A folder with no images is refused at once, and no output-folder dialog follows.
		assertEquals("Empty input directory!", ShadowToast.getTextOfLatestToast());
		// Passes when no dialog was ever built or the latest one is not showing.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());

		Ui.click(main, "Resize a folder");
		Ui.browse(main, "Pictures/");
		assertEquals("Output folder", title());
		Ui.clickDialog(DialogInterface.BUTTON_POSITIVE);
		Ui.browse(main, "out/");
		Activity sizes = Ui.next(main);
		Ui.resize(sizes, "800x600 at 80%");
		assertArrayEquals(new String[] { storage + "/out/a.jpg", storage + "/out/b.jpg" }, Ui.savedFiles(Ui.next(sizes).getIntent()));
	}
}
