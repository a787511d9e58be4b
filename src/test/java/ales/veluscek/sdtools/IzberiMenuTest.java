/*
 * Robolectric tests of the main menu screen. Card sizes come from ShadowStatFs and are checked as
 * rounded GB text, alongside the table rows that show and hide with the card state and the custom
 * path. Other tests cover the Start button's checks for a card and for free space, the donate
 * intent, the results and about dialogs, and both ways of choosing a custom path, whose values are
 * checked in the shared preferences and on the screen. The helpers read views from the activity's
 * decor view or from the most recent dialog's.
 */
package ales.veluscek.sdtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IzberiMenuTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static String text(View root, int id)
	{
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static View screen(IzberiMenu menu)
	{
		return menu.getWindow().getDecorView();
	}

	static View dialog()
	{
		// This always reads the newest dialog, so after another dialog opens, the same call reads
		// that one instead.
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	static SharedPreferences prefs(IzberiMenu menu)
	{
		return menu.getSharedPreferences(IzberiMenu.MY_PREFS, 0);
	}

	@Test
	public void showsCardDetailsOnLaunch() throws Exception
	{
		// 1,048,320 blocks of 4096 bytes (3.999 GB), 800,000 of them free (3.052 GB)
		Device.mount(1048320, 800000);
		View s = screen(Device.launch());

		assertEquals(Build.MANUFACTURER + " " + Build.MODEL, text(s, R.id.Phone));
		// Values are rounded to two decimals, so 3.999 GB shows as "4.00GB".
		assertEquals("3.05GB", text(s, R.id.sd_avsp));
		assertEquals("4.00GB", text(s, R.id.sd_space));
		assertEquals(" (" + Device.card().getPath() + ")", text(s, R.id.wsinfo));
		// With no custom path, the card row TableSD3 shows and TableSD6 does not; the custom path
		// tests check the reverse.
		assertEquals(View.VISIBLE, s.findViewById(R.id.TableSD3).getVisibility());
		assertEquals(View.GONE, s.findViewById(R.id.TableSD6).getVisibility());
		// This text is what the AdView's loadAd sets, so it shows that the screen loaded its
		// banner.
		assertEquals("Ad banner (stand-in)", text(s, R.id.adViewMain));
	}

	@Test
	public void showsNoCardWhenUnmounted() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		View s = screen(Device.launch());

		assertEquals("No SD card.", text(s, R.id.sd_message));
		assertEquals(View.GONE, s.findViewById(R.id.TableSD1).getVisibility());
		assertEquals(View.GONE, s.findViewById(R.id.TableSD3).getVisibility());
	}

	@Test
	public void startChecksCardBeforeSpeedTest() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		IzberiMenu menu = Device.launch();
		View start = menu.findViewById(R.id.GumbStart);

		start.performClick();
		assertEquals("No SD Card available.", ShadowToast.getTextOfLatestToast());

		// a large card with 51,199 blocks of 4096 bytes free, just under 200 MB
		Device.mount(3000000, 51199);
		start.performClick();
		assertEquals("You need 200MB free space on SD Card", ShadowToast.getTextOfLatestToast());
		// Neither failed check started an activity.
		assertEquals(null, shadowOf(menu).getNextStartedActivity());

		Device.mount(51200, 51200);
		start.performClick();
		assertEquals(CheckSpeedActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void donateOpensDonationPage() throws Exception
	{
		Device.mount(3000000, 1000000);
		IzberiMenu menu = Device.launch();

		menu.findViewById(R.id.GumbDonate).performClick();
		Intent button = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, button.getAction());
		// Only the start of the address is checked.
		assertTrue(button.getData().toString().startsWith("https://www.paypal.com/"));

		shadowOf(menu).clickMenuItem(R.id.donate);
		// The menu item and the button open the same address.
		assertEquals(button.getData(), shadowOf(menu).getNextStartedActivity().getData());
	}

	@Test
	public void resultsAndAboutOpenTheirDialogs() throws Exception
	{
		Device.mount(3000000, 1000000);
		IzberiMenu menu = Device.launch();

		shadowOf(menu).clickMenuItem(R.id.results);
		// The dialog's two images are checked by the resource they were made from.
		assertEquals(R.drawable.writespeeds, shadowOf(((ImageView) dialog().findViewById(R.id.ImageView01)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.readspeeds, shadowOf(((ImageView) dialog().findViewById(R.id.ImageView02)).getDrawable()).getCreatedFromResId());

		shadowOf(menu).clickMenuItem(R.id.ic_menu_info_details);
		Dialog about = ShadowDialog.getLatestDialog();
		assertEquals("SD Tools", text(dialog(), R.id.AboutDialogNaslov));
		assertEquals("Version 3.5", text(dialog(), R.id.AboutDialogVerzija));
		assertTrue(text(dialog(), R.id.OpisAbout).startsWith("This application shows you basic details about your SD Card."));
		dialog().findViewById(R.id.Button01).performClick();
		assertFalse(about.isShowing());
	}

	@Test
	public void folderBrowserSelectsCustomPath() throws Exception
	{
		Device.mount(3000000, 1000000);
		File folder = tmp.newFolder("card");
		new File(folder, "DCIM").mkdir();
		new File(folder, "notes.txt").createNewFile();
		IzberiMenu menu = Device.launch();

		shadowOf(menu).clickMenuItem(R.id.ic_menu_custom_path);
		// Android's showDialog prepares with the three-argument onPrepareDialog, Robolectric's not
		menu.onPrepareDialog(IzberiMenu.CUSTOM_DIALOG_ID, ShadowDialog.getLatestDialog(), null);
		View up = dialog().findViewById(R.id.up);
		ListView list = (ListView) dialog().findViewById(R.id.dialoglist);
		// The browser opens at "/", where Up is disabled.
		assertFalse(up.isEnabled());
		// tap the folders down to the card, then into DCIM and Up again
		File at = new File("/");
		// For a path such as /tmp/junit1/card/DCIM, each step taps the list item equal to the path
		// so far: /tmp, then /tmp/junit1, and so on. The list items are full paths.
		for (String name : new File(folder, "DCIM").getPath().substring(1).split("/"))
		{
			at = new File(at, name);
			int position = -1;
			for (int i = 0; i < list.getCount(); i++)
				if (list.getItemAtPosition(i).equals(at.getPath()))
					position = i;
			list.performItemClick(null, position, position);
		}
		assertEquals("Selected folder: " + folder + "/DCIM", text(dialog(), R.id.currentPath));
		up.performClick();
		assertEquals("Selected folder: " + folder, text(dialog(), R.id.currentPath));
		// Only DCIM is listed: notes.txt is left out because the browser lists folders only.
		assertEquals(1, list.getCount());
		assertEquals(folder + "/DCIM", list.getItemAtPosition(0));

		dialog().findViewById(R.id.selectfolder).performClick();
		// Choosing a folder stores the flag 1 with the path.
		assertEquals(1, prefs(menu).getInt("CustomPath", 0));
		assertEquals(folder.getPath(), prefs(menu).getString("CustomPathString", ""));
		assertEquals(" (custom path: " + folder + ")", text(screen(menu), R.id.wsinfo));
		assertEquals(View.VISIBLE, screen(menu).findViewById(R.id.TableSD6).getVisibility());
		assertEquals(View.GONE, screen(menu).findViewById(R.id.TableSD3).getVisibility());
	}

	@Test
	public void advancedCustomPathIsSavedAndShown() throws Exception
	{
		Device.mount(3000000, 1000000);
		String path = tmp.getRoot().getPath();
		// The custom path gets its own StatFs numbers: 500,000 free blocks × 4096 = 2,048,000,000
		// bytes, which is 1.91 GB after dividing by 1024³, so the screen reads this path and not
		// the card.
		ShadowStatFs.registerStats(path, 1000000, 500000, 500000);
		IzberiMenu menu = Device.launch();

		shadowOf(menu).clickMenuItem(R.id.ic_menu_custom_path_advanced);
		EditText box = (EditText) dialog().findViewById(R.id.CPath);
		// With no path saved, the box starts at "/".
		assertEquals("/", box.getText().toString());
		box.setText(path);
		dialog().findViewById(R.id.ButtonSave).performClick();
		assertEquals(path, prefs(menu).getString("CustomPathString", ""));
		assertEquals(" (custom path: " + path + ")", text(screen(menu), R.id.wsinfo));
		assertEquals("1.91GB", text(screen(menu), R.id.sd_avsp));

		shadowOf(menu).clickMenuItem(R.id.ic_menu_custom_path_advanced);
		Dialog again = ShadowDialog.getLatestDialog();
		// Reopening the dialog shows the saved path.
		assertEquals(path, text(dialog(), R.id.CPath));
		dialog().findViewById(R.id.ButtonClose).performClick();
		assertFalse(again.isShowing());
	}
}
