/*
 * The run starts with a single launch. Each pressed name is looked up in the dialog that is
 * showing, then in the activity, and is otherwise clicked as a menu item. A started intent that
 * names a component is followed into the speed test and run to its end; any other intent is only
 * printed. show prints the showing dialog, or else the activity, as an indented view tree and
 * clears the toast, so each toast is printed once.
 */
package ales.veluscek.sdtools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in its host, Robolectric, as the Android launcher does, on a device with a
 * mounted 8 GB card (4 GB free) in target/card, which outlives the run, and prints what the
 * screen shows. -Dpress=name,... presses,
 * one after another, the views or menu items of that R.id name (the open dialog's first),
 * printing the screen after each; a speed test that one starts runs to its end.
 * Not part of the tests: mvn -q test -Dtest=Start [-Dpress=GumbStart,ButtonSend]
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start() throws Exception
	{
		// target/card is created if missing and replaces the external storage directory, so files
		// written by a run stay there afterwards.
		ShadowEnvironment.setExternalStorageDirectory(Files.createDirectories(Paths.get("target", "card").toAbsolutePath()));
		Device.mount(2097152, 1048576);
		Activity on = Device.launch();
		show(on);
		for (String name : System.getProperty("press", "").split(","))
		{
			if (name.isEmpty())
				continue;
			// A name that is not an R.id field throws NoSuchFieldException and ends the run.
			int id = R.id.class.getField(name).getInt(null);
			System.out.println("> " + name);
			Dialog dialog = ShadowDialog.getLatestDialog();
			View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
			if (view == null)
				view = on.findViewById(id);
			// performClick runs the listener even on a disabled view, so this check makes a press
			// act like a real tap.
			if (view != null && !view.isEnabled())
				System.out.println("(disabled: a tap does nothing)");
			else if (view != null)
				view.performClick();
			else
				shadowOf(on).clickMenuItem(id);
			if (id == R.id.ic_menu_custom_path)
				// Android's showDialog prepares with the three-argument onPrepareDialog, Robolectric's not
				((IzberiMenu) on).onPrepareDialog(IzberiMenu.CUSTOM_DIALOG_ID, ShadowDialog.getLatestDialog(), null);
			// peek leaves the intent queued for follow to take; intents without a component, such
			// as the donate link, are taken and printed instead.
			Intent next = shadowOf(on).peekNextStartedActivity();
			if (next != null && next.getComponent() != null)
			{
				on = Device.follow(on);
				// The only activity started by component is taken to be the speed test, so the
				// cast fails if a press started another.
				CheckSpeedActivity speed = (CheckSpeedActivity) on;
				Device.attachSurface(speed);
				Device.runSpeedTest(speed);
				System.out.println("Speed test ended in state " + speed.CheckType + ", wrote " + speed.WritenBytes + " bytes, read " + speed.ReadBytes);
			}
			else if (next != null)
				System.out.println("Opens: " + shadowOf(on).getNextStartedActivity());
			show(on);
		}
		// This ends the render thread, which would otherwise keep drawing after the run.
		if (on instanceof CheckSpeedActivity)
			((CheckSpeedActivity) on).MyPanel.surfaceDestroyed(null);
	}

	static void show(Activity on)
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
		{
			System.out.println("Dialog: " + shadowOf(dialog).getTitle());
			show(dialog.getWindow().getDecorView(), "  ");
		}
		else
		{
			System.out.println(on.getClass().getSimpleName() + ":");
			show(on.getWindow().getDecorView(), "  ");
		}
		if (ShadowToast.getLatestToast() != null)
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		// After the reset, a toast is printed only after the press that raised it.
		ShadowToast.reset();
	}

	static void show(View view, String indent)
	{
		// A hidden view and everything under it are skipped.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Views without an id are printed without a name.
		String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) + ": " : "";
		// CheckBox and RadioButton are Buttons, so their checked state is shown here too.
		if (view instanceof Button)
			System.out.println(indent + "[" + ((Button) view).getText() + "]" + (view.isEnabled() ? "" : " (disabled)") + (view instanceof Checkable && ((Checkable) view).isChecked() ? " (checked)" : ""));
		else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + name + ((TextView) view).getText());
		else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null)
			System.out.println(indent + name + "image " + view.getResources().getResourceEntryName(shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId()));
		else if (view instanceof ListView)
			for (int i = 0; i < ((ListView) view).getCount(); i++)
				System.out.println(indent + "- " + ((ListView) view).getItemAtPosition(i));
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				show(((ViewGroup) view).getChildAt(i), indent);
	}
}
