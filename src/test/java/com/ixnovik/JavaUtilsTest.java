/*
 * Robolectric tests for JavaUtils' static entry points: the reset and server-message dialogs,
 * camera-roll image picking, and saving a GL texture as a thumbnail. Each test launches the
 * activity through Host, calls one entry point, lets Host.settle() run the posted work, then
 * checks the latest AlertDialog or the messages returned by Host.unity().
 */
package com.ixnovik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.ixnovik.Ixnovik.GiraffeNativeActivity;
import com.ixnovik.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JavaUtilsTest {
	/**
	 * Formats the latest dialog as "title | message". A dialog with an empty title yields text
	 * that starts with " | ", as noPickerAlerts expects.
	 */
	private static String dialogText() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage();
	}

	@Test
	public void resetAskedAndConfirmed() {
		Host.launch("amplify", "production");
		JavaUtils.showResetDialog();
		Host.settle();
		assertEquals("Reset | Start over? Your current story will be lost.", dialogText());

		Host.tap("Yes");
		assertEquals(Arrays.asList("UnityGate AndroidExecuteReset BlahBlah"), Host.unity());
	}

	@Test
	public void serverMessageSeenOnlyForTheServerDialog() {
		Host.launch("amplify", "production");
		JavaUtils.showServerMessage("Tonight", "The server is down for an hour");
		Host.settle();
		assertEquals("Tonight | The server is down for an hour", dialogText());
		Host.tap("OK");
		assertEquals(Arrays.asList("ServerMessageController AndroidServerMessageSeen blah"), Host.unity());

		JavaUtils.alertMessage("Plain alert");
		Host.settle();
		Host.tap("OK");
		// A plain alert dismissed with OK sends nothing, which shows the seen message belongs to
		// the server dialog and not to every OK.
		assertEquals(0, Host.unity().size());
	}

	@Test
	public void pickedImageBecomesTheBackground() throws Exception {
		GiraffeNativeActivity activity = Host.launch("amplify", "production");
		JavaUtils.pickCameraRollImage();
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The picker is started for a result with request code 0, and receiveResult replays
		// pick.intent so the activity gets its answer for that same request.
		assertEquals(0, pick.requestCode);

		File image = File.createTempFile("picked", ".png");
		Files.write(image.toPath(), new byte[] { 1, 2, 3, 4 });
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		Host.settle();
		List<String> unity = Host.unity();
		// Strips the message prefix to get the copied file's path; the copy must hold exactly the
		// bytes written above.
		String copy = unity.get(0).replace("UnityGate AndroidSetBackgroundFromCameraRoll file://", "");
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, Files.readAllBytes(new File(copy).toPath()));
	}

	@Test
	public void noPickerAlerts() {
		Host.launch("amplify", "production");
		// With checkActivities on, starting an activity that no installed app resolves fails as it
		// would on a device, which produces the no-picker case.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		JavaUtils.pickCameraRollImage();
		Host.settle();
		assertEquals(" | No app is available to pick an image.", dialogText());
	}

	@Test
	public void textureThumbnailsArePngOrJpeg() throws Exception {
		Host.launch("amplify", "production");
		// Texture 7 is saved at 64×32 twice, and only the file name's extension differs between
		// the two calls.
		JavaUtils.saveGLTexture(7, 64, 32, "thumb.png");
		Host.settle();
		JavaUtils.saveGLTexture(7, 64, 32, "thumb.jpg");
		Host.settle();

		List<String> unity = Host.unity();
		File png = JavaUtils.getThumbnailFile("thumb.png");
		File jpg = JavaUtils.getThumbnailFile("thumb.jpg");
		// Each save reports the file that getThumbnailFile gives for its name, in call order.
		assertEquals(Arrays.asList("UnityGate AndroidSetSavedGlTexturePath " + png, "UnityGate AndroidSetSavedGlTexturePath " + jpg), unity);
		byte[] pngBytes = Files.readAllBytes(png.toPath());
		byte[] jpgBytes = Files.readAllBytes(jpg.toPath());
		// Checks each file's leading bytes against its format's signature, so writing the wrong
		// format for an extension fails.
		assertTrue(pngBytes[1] == 'P' && pngBytes[2] == 'N' && pngBytes[3] == 'G');
		assertTrue(jpgBytes[0] == (byte) 0xFF && jpgBytes[1] == (byte) 0xD8);
	}
}
