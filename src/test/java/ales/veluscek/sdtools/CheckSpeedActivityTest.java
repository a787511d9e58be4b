/*
 * Robolectric tests that drive the speed test from the menu's Start button to its results dialog
 * and its error and exit paths. Device mounts a card, starts the activities, gives the panel a
 * surface to draw on and runs the main looper until CheckType reaches an end state. The tests then
 * check the byte counters, the temp file, the toasts, and the dialog's Save, Send and Close
 * buttons. Each test keeps its activity in speed so that the @After can end the panel's render
 * thread.
 */
package ales.veluscek.sdtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import reports.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class CheckSpeedActivityTest
{
	/**
	 * A fresh folder for each test, deleted afterwards; it holds the missing custom path and the
	 * report file.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Every test sets this, through startFromMenu or directly, so that stopRenderThread can reach
	 * the panel.
	 */
	CheckSpeedActivity speed;

	/** Start on the main screen with a mounted card, as a user does. */
	CheckSpeedActivity startFromMenu() throws Exception
	{
		// 1,000,000 free blocks of 4096 bytes is 4,096,000,000 bytes, well above the 200 MB the
		// menu requires before it starts the test.
		Device.mount(3000000, 1000000);
		IzberiMenu menu = Device.launch();
		menu.findViewById(R.id.GumbStart).performClick();
		// follow takes the intent the Start click queued; the cast fails if the menu started
		// anything but the speed test.
		speed = (CheckSpeedActivity) Device.follow(menu);
		// Without this the panel has no canvas, so no frame is drawn and Save has nothing to
		// write.
		Device.attachSurface(speed);
		return speed;
	}

	@After
	public void stopRenderThread()
	{
		// The holder argument is null; the panel's render thread is ended so it does not keep
		// drawing after the test.
		if (speed != null)
			speed.MyPanel.surfaceDestroyed(null);
	}

	static String text(Dialog d, int id)
	{
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/** "7.9 MB/s" as the report sends it: "79". */
	static String sent(String shown)
	{
		// This works only for a speed with exactly one decimal digit, which is the format checked
		// in writesThenReadsAndShowsResults.
		return shown.replace(" MB/s", "").replace(".", "");
	}

	@Test
	public void writesThenReadsAndShowsResults() throws Exception
	{
		CheckSpeedActivity a = startFromMenu();
		Device.runSpeedTest(a);

		assertEquals(99, a.CheckType);
		// The write phase writes exactly MAXREADS buffers, and the read phase reads at least as
		// many bytes as were written.
		assertEquals(a.FILEBUFLENGTH * a.MAXREADS, a.WritenBytes);
		assertTrue(a.ReadBytes >= a.WritenBytes);
		// The temp file is gone once the run has finished.
		assertFalse(new File(Device.card(), "sdtools.tmp").exists());
		assertTrue(a.dialog.isShowing());
		for (int id : new int[] { R.id.wspeed, R.id.rspeed })
			assertTrue(text(a.dialog, id), text(a.dialog, id).matches("[1-9]\\d*\\.\\d MB/s|0\\.[1-9] MB/s"));
	}

	@Test
	public void failedWriteShowsError() throws Exception
	{
		Device.mount(3000000, 1000000);
		// A custom path to a folder that does not exist makes the first write fail; commit()
		// stores it before setup() starts the activity.
		RuntimeEnvironment.getApplication().getSharedPreferences(IzberiMenu.MY_PREFS, 0).edit().putInt("CustomPath", 1).putString("CustomPathString", new File(tmp.getRoot(), "missing").getPath()).commit();
		// Built directly, with no menu and no surface; the write error needs neither.
		speed = Robolectric.buildActivity(CheckSpeedActivity.class).setup().get();
		Device.runSpeedTest(speed);

		assertEquals(98, speed.CheckType);
		assertEquals("Error writing buffer", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedReadShowsError() throws Exception
	{
		CheckSpeedActivity a = startFromMenu();
		// the file is lost from the card between the last write and the first read
		Device.runUntil(() -> a.WriteBytes >= a.FILEBUFLENGTH * a.MAXREADS);
		assertTrue(new File(a.SDCardFile).delete());
		Device.runSpeedTest(a);

		assertEquals(97, a.CheckType);
		assertEquals("Error reading buffer", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void saveWritesScreenImage() throws Exception
	{
		CheckSpeedActivity a = startFromMenu();
		Device.runSpeedTest(a);
		Button save = (Button) a.dialog.findViewById(R.id.ButtonSave);
		File folder = new File(Device.card(), "SDTools");

		// A plain file named SDTools blocks the folder, so the first Save fails and leaves the
		// button enabled for another try.
		assertTrue(folder.createNewFile());
		save.performClick();
		assertEquals("Image not saved. Can't make folder on SD card.", text(a.dialog, R.id.explainThanks));
		assertTrue(save.isEnabled());

		assertTrue(folder.delete());
		// a user's pace: the render thread has left the first hand-off before the second tap
		Thread.sleep(300);
		save.performClick();
		assertEquals("Image saved.", text(a.dialog, R.id.explainThanks));
		// After a successful save the button is disabled, so a second image cannot be written.
		assertFalse(save.isEnabled());
		File[] saved = folder.listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".png"));
		byte[] png = Files.readAllBytes(saved[0].toPath());
		// Bytes 1 to 3 of any PNG file's signature spell "PNG".
		assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
		// the screen as drawn: 480×800, filled by the background, a needle in the needle's red on each gauge
		Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertEquals(480, image.getWidth());
		assertEquals(800, image.getHeight());
		// The corner at (440, 790) is away from both gauges, so only the background reaches it.
		assertEquals(Color.rgb(16, 24, 40), image.getPixel(440, 790));
		int[] needles = new int[2];
		// Rows 0–399 count into needles[0] and rows 400–799 into needles[1], one gauge in each
		// half of the frame; both halves must hold needle-red pixels.
		for (int y = 0; y < 800; y++)
			for (int x = 0; x < 480; x++)
				if (image.getPixel(x, y) == Color.rgb(230, 40, 40))
					needles[y / 400]++;
		assertTrue(needles[0] > 0 && needles[1] > 0);
	}

	@Test
	public void sendPostsResultToServer() throws Exception
	{
		CheckSpeedActivity a = startFromMenu();
		Device.runSpeedTest(a);
		((RadioButton) a.dialog.findViewById(R.id.radio_4)).setChecked(true);
		Button send = (Button) a.dialog.findViewById(R.id.ButtonSend);

		// No server is listening yet, so the send fails and the button stays enabled.
		send.performClick();
		assertEquals("Can not send data.", text(a.dialog, R.id.explainThanks));
		assertTrue(send.isEnabled());

		File reports = tmp.newFile();
		// The server appends each report it receives to the reports file as one tab-separated
		// line.
		HttpServer server = ReportServer.start(80, reports);
		try
		{
			// the card is unmounted after the test: the screen keeps drawing, nothing is sent
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
			// The pause gives the render thread time to draw with the card unmounted before Send
			// is tapped.
			Thread.sleep(100);
			send.performClick();
			assertEquals("Can not send data.", text(a.dialog, R.id.explainThanks));
			assertEquals(0, reports.length());
			assertTrue(Device.renderThread(a).isAlive());
			Device.mount(3000000, 1000000);
			send.performClick();
		}
		finally
		{
			// Port 80 is freed even when an assertion above fails, so a later test can bind it
			// again.
			server.stop(0);
		}
		assertEquals("Thank you for submiting data.", text(a.dialog, R.id.explainThanks));
		assertFalse(send.isEnabled());
		String report = new String(Files.readAllBytes(reports.toPath()), "UTF-8");
		// The tabs on both sides make the whole field match, so sdc=40 would not pass for sdc=4.
		assertTrue(report, report.contains("\tsdc=4\t"));
		assertTrue(report, report.contains("\tspw=" + sent(text(a.dialog, R.id.wspeed)) + "\t"));
		assertTrue(report, report.contains("\tspr=" + sent(text(a.dialog, R.id.rspeed)) + "\t"));
	}

	@Test
	public void closeDismissesResults() throws Exception
	{
		CheckSpeedActivity a = startFromMenu();
		Device.runSpeedTest(a);
		a.dialog.findViewById(R.id.ButtonClose).performClick();

		assertFalse(a.dialog.isShowing());
	}

	@Test
	public void backKeyDeletesTempFile() throws Exception
	{
		CheckSpeedActivity a = startFromMenu();
		// This stops after two buffers, in the middle of the write phase, while the temp file
		// still exists.
		Device.runUntil(() -> a.WriteBytes >= 2 * a.FILEBUFLENGTH);
		File file = new File(a.SDCardFile);
		assertTrue(file.exists());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		assertFalse(file.exists());
	}
}
