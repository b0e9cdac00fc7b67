/*
 * Drives whole resize jobs through the helpers in Ui and checks what gets saved. It covers two
 * kinds of job: jobs of more than twenty images, which the sizes screen hands to
 * ProcessImageService while sending the user to a fresh main screen, and images that other apps
 * share by ACTION_SEND or ACTION_SEND_MULTIPLE. Each test starts from the images setUp writes. It
 * reads the outcome from the paths that the intent for Completed carries, sorted by Ui.savedFiles.
 * resizeInBackground checks the hand-off and also runs the service's queued work, so tests that
 * call it find the done notification in the manager it returns.
 */
package com.garberix.gizimgresizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;

/** More than 20 files in the background service, and images shared from other apps. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundAndSharedTest {

	File storage;
	File pictures;
	File saved;
	File out;
	/**
	 * Filled by setUp with Pictures/10.jpg to 30.jpg, 21 images; the first test adds two more
	 * whose names clash.
	 */
	ArrayList<File> images = new ArrayList<File>();

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		storage = Environment.getExternalStorageDirectory();
		pictures = new File(storage, "Pictures");
		saved = new File(storage, "ImageResizer");
		out = new File(storage, "out");
		out.mkdirs();
		// Numbers 10 to 30 keep every name two digits long, so sorting the paths as strings puts
		// them in number order, the same order that paths builds.
		for (int i = 10; i < 31; i++) {
			images.add(Ui.image(pictures, i + ".jpg", 120, 90));
		}
	}

	/**
	 * Builds folder/10.jpg upward, count names in all: paths(out, 2) gives out/10.jpg and
	 * out/11.jpg, which match the sorted output of the first two images.
	 */
	String[] paths(File folder, int count) {
		String[] paths = new String[count];
		for (int i = 0; i < count; i++) {
			paths[i] = folder + "/" + (10 + i) + ".jpg";
		}
		return paths;
	}

	/** Chooses all the images, to go to the default folder. */
	void chooseImages(Activity main) {
		Ui.click(main, "Resize several files");
		Ui.choose(main, images);
		// The positive button sends the job to the default folder, ImageResizer, which is where
		// saved points.
		Ui.clickDialog(DialogInterface.BUTTON_POSITIVE);
	}

	/** Chooses the pictures folder, to go to the out folder. */
	void chooseFolder(Activity main) {
		Ui.click(main, "Resize a folder");
		// The pictures folder comes back as the folder browser's result. After the dialog's
		// positive button a second browser starts, and out is given as its choice.
		Ui.choose(main, pictures);
		Ui.clickDialog(DialogInterface.BUTTON_POSITIVE);
		Ui.choose(main, out);
	}

	/** Clicks a preset with more than 20 files, checks the return to the main screen, and runs the service. */
	static NotificationManager resizeInBackground(Activity sizes) {
		Ui.resize(sizes, "800x600 at 80%");
		assertEquals(sizes.getString(R.string.toast_processing_in_background), ShadowToast.getTextOfLatestToast());
		// The user is sent to a new main screen in a cleared task while the work goes on.
		Intent main = shadowOf(sizes).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());

		Intent work = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Fails if the manifest does not declare the started service.
		assertNotNull(sizes.getPackageManager().resolveService(work, 0));
		// The started service is built and given its command by hand; startId 1 is its first
		// command.
		ProcessImageService service = Robolectric.buildService(ProcessImageService.class, work).create().startCommand(0, 1).get();
		NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
		Notification processing = shadowOf(service).getLastForegroundNotification();
		assertEquals("Processing...", shadowOf(processing).getContentTitle());
		assertEquals(R.drawable.ic_stat_notif_animation, processing.getSmallIcon().getResId());
		// Reads the worker looper from the service's mServiceLooper field by reflection; idling it
		// runs the queued job to its end.
		Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
		shadowOf(worker).idle();
		// Once the job ends, the processing notification with id 1 is gone; the done notification
		// uses id 2.
		assertNull(shadowOf(manager).getNotification(1));
		return manager;
	}

	@Test
	public void moreThanTwentyFilesAreResizedByTheServiceWhichNotifiesWhenDone() throws Exception {
		// Two more images share the name 10 with Pictures/10.jpg: a PNG in the same folder and a
		// JPEG in Download, 23 images in all.
		images.add(Ui.image(pictures, "10.png", 120, 90));
		images.add(Ui.image(new File(storage, "Download"), "10.jpg", 120, 90));
		Activity main = Ui.launch();
		chooseImages(main);

		NotificationManager manager = resizeInBackground(Ui.next(main));
		Notification done = shadowOf(manager).getNotification(2);
		assertEquals("Processing completed", shadowOf(done).getContentTitle());
		assertEquals(R.drawable.ic_stat_notif, done.getSmallIcon().getResId());
		Intent completed = shadowOf(done.contentIntent).getSavedIntent();
		assertEquals(Completed.class.getName(), completed.getComponent().getClassName());
		// copyOf pads the 21 paths to 23 with nulls. The next two lines fill those slots with the
		// copy names the clashing images receive, the PNG's one also ending in .jpg. Sorting makes
		// it irrelevant which image got which name.
		String[] expected = Arrays.copyOf(paths(saved, 21), 23);
		expected[21] = saved + "/10_copy.jpg";
		expected[22] = saved + "/10_copy_copy.jpg";
		Arrays.sort(expected);
		assertArrayEquals(expected, Ui.savedFiles(completed));
		// The file must exist on disk, not only be listed.
		assertTrue(new File(saved, "30.jpg").exists());
	}

	@Test
	public void aJobStartedWhileAnotherRunsKeepsItsOwnFilesAndFolder() {
		Activity main = Ui.launch();
		chooseImages(main);
		Ui.resize(Ui.next(main), "800x600 at 80%");
		Intent first = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		chooseFolder(main);
		Ui.resize(Ui.next(main), "640x480 at 60%");
		// Both jobs' intents are taken before the service runs, so the second one is queued while
		// the first has not started.
		Intent second = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();

		// Both commands reach one service instance before its looper runs, with startIds 1 and 2.
		ServiceController<ProcessImageService> service = Robolectric.buildService(ProcessImageService.class, first)
				.create().startCommand(0, 1).withIntent(second).startCommand(0, 2);
		shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
		// Each job's last image landed in its own folder, so the second job did not replace the
		// first job's files or folder.
		assertTrue(new File(saved, "30.jpg").exists());
		assertTrue(new File(out, "30.jpg").exists());
	}

	@Test
	public void aNonImageOrABrokenImageInABackgroundFolderIsReportedAndTheRestGoOn() throws Exception {
		// An empty text file and a .jpg holding text sit among the 21 images of the folder.
		File notes = new File(pictures, "notes.txt");
		new FileWriter(notes).close();
		File broken = new File(pictures, "broken.jpg");
		new FileWriter(broken).append("not a picture").close();
		// As on Android, bytes that are no image decode to null, not to a made-up bitmap.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		Activity main = Ui.launch();
		chooseFolder(main);

		// 23 entries, 21 of them images, still take the background path.
		NotificationManager manager = resizeInBackground(Ui.next(main));
		assertTrue(ShadowToast.showedToast(notes.getPath() + " not processed!"));
		assertTrue(ShadowToast.showedToast(broken.getPath() + " not processed!"));
		Intent completed = shadowOf(shadowOf(manager).getNotification(2).contentIntent).getSavedIntent();
		// Only the 21 images appear; the two reported files are left out.
		assertArrayEquals(paths(out, 21), Ui.savedFiles(completed));
	}

	@Test
	public void aSharedImageIsSavedToTheDefaultFolderAndOneWithoutAFilePathIsReported() {
		// A file uri of Pictures/10.jpg, as another app would share it.
		Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(images.get(0)));
		// Ui.open resolves through the manifest, so this checks that SizeSelection accepts
		// ACTION_SEND of image/jpeg.
		Activity sizes = Ui.open(share);
		assertTrue(sizes instanceof SizeSelection);
		Ui.resize(sizes, "800x600 at 70%");
		// One image does not go to the background: the sizes screen opens Completed itself.
		Intent completed = shadowOf(sizes).getNextStartedActivity();
		assertEquals(Completed.class.getName(), completed.getComponent().getClassName());
		assertArrayEquals(paths(saved, 1), Ui.savedFiles(completed));

		// Same intent, now with a content uri whose provider gives a display name but no file
		// path.
		share.putExtra(Intent.EXTRA_STREAM, Ui.withoutFilePath("photo.jpg"));
		sizes = Ui.open(share);
		Ui.resize(sizes, "800x600 at 70%");
		assertEquals("Some files identified as non image!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aNonImageAmongSharedFilesIsSkipped() throws Exception {
		File notes = new File(pictures, "notes.txt");
		new FileWriter(notes).close();
		// The text file sits between two images, 10.jpg and 11.jpg.
		ArrayList<Uri> uris = new ArrayList<Uri>();
		uris.add(Uri.fromFile(images.get(0)));
		uris.add(Uri.fromFile(notes));
		uris.add(Uri.fromFile(images.get(1)));
		Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		Activity sizes = Ui.open(share);
		Ui.resize(sizes, "640x480 at 60%");
		Intent completed = shadowOf(sizes).getNextStartedActivity();
		// Only the two images are saved, matching paths(saved, 2).
		assertArrayEquals(paths(saved, 2), Ui.savedFiles(completed));
	}
}
