package org.dmfs.android.contacteditor;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.dmfs.android.contacteditor.model.EntityDelta;
import org.dmfs.android.contacteditor.model.EntityModifier;
import org.dmfs.android.contacteditor.model.EntitySet;
import org.dmfs.android.contacteditor.model.Sources;
import org.dmfs.android.contacteditor.ui.EditContactActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import contactsprovider.ContactsStandInProvider;

/**
 * Starts the editor as the launcher does, prints what the screen shows and writes target/screen.png. Not part of the test run; see the README.
 * -Dintent="insert:name=Jane Doe;phone=555 1234" opens an insert with these Insert extras instead, "edit:..." saves them as a contact first and edits it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		// AsyncTasks run at once on the calling thread, so loading is done before the screen is
		// printed.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY);
		Intent intent = new Intent(Intent.ACTION_MAIN);
		// The split stops at the first colon: "insert:name=Jane Doe;phone=555 1234" gives "insert"
		// and "name=Jane Doe;phone=555 1234", and later colons stay in the value. An empty
		// property gives one element and leaves ACTION_MAIN.
		String[] arg = System.getProperty("intent", "").split(":", 2);
		if (arg.length == 2)
		{
			Bundle extras = new Bundle();
			for (String pair : arg[1].split(";"))
			{
				// Only the key is trimmed: "name = Jane" gives key "name" and value " Jane". A
				// pair without "=" has one element, so keyValue[1] throws
				// ArrayIndexOutOfBoundsException.
				String[] keyValue = pair.split("=", 2);
				extras.putString(keyValue[0].trim(), keyValue[1]);
			}
			// Any prefix other than "edit" leaves this insert intent, not only "insert".
			intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI).putExtras(extras);
			if ("edit".equals(arg[0]))
			{
				ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
				EntityDelta contact = new EntityDelta(EntityDelta.ValuesDelta.fromAfter(new ContentValues()));
				// The extras are parsed into an empty delta with the inflated source that
				// getInflatedSource returns for a null argument.
				EntityModifier.parseExtras(RuntimeEnvironment.getApplication(), Sources.getInstance(RuntimeEnvironment.getApplication()).getInflatedSource(null, 3),
					contact, extras);
				// The raw contact id is parsed from the URI in the result of the batch's first
				// operation.
				long rawContactId = ContentUris.parseId(resolver.applyBatch(ContactsContract.AUTHORITY, EntitySet.fromSingle(contact).buildDiff())[0].uri);
				// The edit intent needs the aggregate contact id, so the raw contact id is mapped
				// to it through the provider.
				intent = new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
					ContactsUtils.queryForContactId(resolver, rawContactId)));
			}
		}

		Activity activity = Robolectric.buildActivity(EditContactActivity.class, intent).setup().get();
		// Runs the work the activity posted during setup, so the screen is complete before it is
		// printed.
		ShadowLooper.idleMainLooper();
		View screen = activity.getWindow().getDecorView();
		print(screen);

		// The bitmap takes the decor view's size after layout; native graphics mode makes the draw
		// produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory; if target is missing, FileOutputStream
		// throws FileNotFoundException.
		try (FileOutputStream out = new FileOutputStream("target/screen.png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to target/screen.png");
	}


	private static void print(View view)
	{
		// INVISIBLE and GONE views are skipped along with their whole subtree.
		if (view.getVisibility() != View.VISIBLE)
		{
			return;
		}
		// EditText is tested before TextView because it is a TextView; fields print as an indented
		// "hint: text".
		if (view instanceof EditText)
		{
			System.out.println("  " + ((EditText) view).getHint() + ": " + ((EditText) view).getText());
		}
		else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			System.out.println(((TextView) view).getText());
		}
		// Children are visited depth-first in child order, so lines come out in layout order.
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
