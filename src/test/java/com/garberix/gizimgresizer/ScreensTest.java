/*
 * Checks the screens apart from any resize: the main screen's buttons and ad view, the Share app
 * and About menu items on every screen, the Completed list with its Do again button, and what the
 * file and folder browsers return. Screens are built straight from intents where no earlier step
 * is needed, and through Ui where a user's path is followed.
 */
package com.garberix.gizimgresizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

/** The main screen, the menus, the end screens and the browsers. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Test
	public void launcherIntentOpensMainScreenWithItsButtonsAndMenu() {
		Activity main = Ui.launch();
		assertTrue(main instanceof MainActivity);
		// The main layout must inflate an AdView.
		assertTrue(main.findViewById(R.id.adView) instanceof AdView);
		Ui.click(main, "Resize one image");
		// Only the start of the chooser is checked here; ResizeTest follows it further.
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
		RoboMenu menu = new RoboMenu(main);
		// onCreateOptionsMenu fills a RoboMenu so that the items' titles can be read.
		main.onCreateOptionsMenu(menu);
		assertEquals("Share app", menu.findItem(R.id.action_share_app).getTitle());
		assertEquals("About", menu.findItem(R.id.action_about).getTitle());
	}

	@Test
	public void everyMenuSharesTheAppAndShowsAbout() {
		Intent shared = new Intent(Intent.ACTION_SEND).setType("image/jpeg");
		// Completed fills its list from an outputFiles array, so an empty one is given.
		Intent completed = new Intent().putExtra("outputFiles", new String[0]);
		// Four screens: the main screen, the sizes screen opened by a share with no stream, and
		// both end screens; each must offer the same two menu items.
		Activity[] screens = { Robolectric.setupActivity(MainActivity.class),
				Robolectric.buildActivity(SizeSelection.class, shared).setup().get(),
				Robolectric.buildActivity(CompletedFolder.class, new Intent().putExtra("outPutDirectory", "/out")).setup().get(),
				Robolectric.buildActivity(Completed.class, completed).setup().get() };
		String shareText = RuntimeEnvironment.getApplication().getString(R.string.action_share_content);
		String about = RuntimeEnvironment.getApplication().getString(R.string.about_dialog_message);
		for (Activity screen : screens) {
			shadowOf(screen).clickMenuItem(R.id.action_share_app);
			Intent chooser = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			// Share app starts a chooser wrapping a plain-text ACTION_SEND whose text is the share
			// string.
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, send.getAction());
			assertEquals("text/plain", send.getType());
			assertEquals(shareText, send.getStringExtra(Intent.EXTRA_TEXT));

			shadowOf(screen).clickMenuItem(R.id.action_about);
			// The latest dialog, so each pass checks the dialog its own screen opened.
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(about, shadowOf(dialog).getMessage().toString());
		}
	}

	@Test
	public void completedListsTheSavedFilesAndDoAgainStartsAFreshMainScreen() {
		Intent intent = new Intent().putExtra("outputFiles", new String[] { "/out/a.jpg", "/out/b.jpg" });
		Activity completed = Robolectric.buildActivity(Completed.class, intent).setup().get();
		ListView list = completed.findViewById(R.id.outputFiles);
		assertEquals(2, list.getAdapter().getCount());
		// Items keep the order of the extra.
		assertEquals("/out/b.jpg", list.getAdapter().getItem(1));

		Ui.click(completed, "Do again");
		Intent next = shadowOf(completed).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// These flags clear the task, so Back cannot return to the finished screen.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
	}

	@Test
	public void theBrowsersReturnTheTickedFilesAndTheFolderShown() throws Exception {
		File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
		pictures.mkdirs();
		for (String name : new String[] { "a.jpg", "b.jpg", "notes.txt" }) {
			// Empty files are enough, since the browsers only list names.
			new FileWriter(new File(pictures, name)).close();
		}
		Activity main = Robolectric.setupActivity(MainActivity.class);
		Ui.click(main, "Resize several files");
		// Ticks a.jpg, goes up with .. and back into Pictures, ticks b.jpg, then ticks and unticks
		// notes.txt. The tick on a.jpg survives leaving the folder, and a second click removes a
		// file.
		Activity files = Ui.browse(main, "Pictures/", "a.jpg", "..", "Pictures/", "b.jpg", "notes.txt", "notes.txt");
		assertEquals(Activity.RESULT_OK, shadowOf(files).getResultCode());
		// The list keeps click order, a then b; a returned ArrayList equals Arrays.asList with the
		// same elements in the same order.
		assertEquals(Arrays.asList(new File(pictures, "a.jpg"), new File(pictures, "b.jpg")),
				shadowOf(files).getResultIntent().getSerializableExtra("upload"));

		Ui.click(main, "Resize a folder");
		Activity folders = Ui.browse(main, "Pictures/");
		// The folder browser returns the folder shown when Select is clicked.
		assertEquals(pictures, shadowOf(folders).getResultIntent().getSerializableExtra("upload"));
	}
}
