/*
 * Drives GetAvatarActivity the way the shelf opens it. Each test builds the screen with an
 * "input-type" extra, reads the gallery request it starts for a result, answers that request and
 * then checks how the screen finishes. The cover test writes a real PNG with pngFile, hands back
 * its file URI as the picked image and presses commit. It then decodes only the bounds of the file
 * named by "data-url" to check the crop size. The second test covers two exits that hand back
 * RESULT_CANCELED: a cancelled gallery result, and the cancel button on a fresh screen.
 */
package com.cyvivan.apk.activity.write.image_uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import com.cyvivan.apk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * The image picker the shelf opens for a book cover (input-type 3): the gallery pick, the crop
 * frame and the file handed back.
 */
@RunWith(RobolectricTestRunner.class)
public class GetAvatarActivityTest {

    /**
     * Gives each pixel red scaled by x and green scaled by y, so the picture is not one flat
     * colour. For example, x = 600 of w = 1200 gives red 600 * 255 / 1200 = 127.
     */
    private static File pngFile(int w, int h) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                image.setRGB(x, y, (x * 255 / w) << 16 | (y * 255 / h) << 8);
            }
        }
        File file = File.createTempFile("picked", ".png");
        ImageIO.write(image, "png", file);
        return file;
    }

    /**
     * setup() runs the activity through create, start and resume. The looper is then idled so that
     * work posted during startup has run before the test inspects the screen.
     */
    private static GetAvatarActivity open(int inputType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GetAvatarActivity.class);
        intent.putExtra("input-type", inputType);
        GetAvatarActivity screen = Robolectric.buildActivity(GetAvatarActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void coverPickIsCroppedToTheCoverFrameAndHandedBackAsAFile() throws IOException {
        GetAvatarActivity screen = open(3);
        ShadowActivity.IntentForResult gallery = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        assertEquals("image/*", gallery.intent.getType());

        // The 1200 x 900 picture is wider than tall, while the cover frame is taller than wide, so
        // the size asserted below can only come from the crop frame and not from the picture.
        shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(pngFile(1200, 900))));
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.get_avatar_commit).performClick();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        String path = shadowOf(screen).getResultIntent().getStringExtra("data-url");
        assertTrue(new File(path).length() > 0);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and decodes no
        // pixels, which is all the size check needs.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        // The cover frame: 80% of the screen width, 1.4 times as tall.
        int width = (int) (RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels * 0.8F);
        // For example, a 1000 px wide display gives a frame of (int) (1000 * 0.8) = 800 wide and
        // (int) (800 * 1.4) = 1120 tall.
        assertEquals(width, bounds.outWidth);
        assertEquals((int) (width * 1.4), bounds.outHeight);
    }

    @Test
    public void backingOutOfTheGalleryOrTappingCancelHandsNothingBack() {
        GetAvatarActivity screen = open(0);
        ShadowActivity.IntentForResult gallery = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_CANCELED, null);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

        // A second screen is opened because the first is already finishing once the cancelled
        // gallery result arrives.
        GetAvatarActivity second = open(0);
        second.findViewById(R.id.get_avatar_cancel).performClick();
        assertTrue(second.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(second).getResultCode());
    }
}
