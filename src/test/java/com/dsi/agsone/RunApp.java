/*
 * Starts MainActivity under Robolectric with native graphics, optionally logs in through the login
 * form, then draws the window into a PNG file. The three system properties are read once, in
 * order. The user property decides whether login happens at all. The screenshot property picks the
 * output path.
 */
package com.dsi.agsone;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric, and saves what the screen shows as a PNG (README):
 * -Dagsone.screenshot names the file; -Dagsone.user and -Dagsone.password log in first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        AppTestBase.SetDeviceId();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String strUser = System.getProperty("agsone.user");
        // The login steps run only when agsone.user is set. A missing password property is typed
        // as an empty string.
        if (strUser != null) {
            View root = activity.getWindow().getDecorView();
            ((EditText) AppTestBase.FindByHint(root, activity.getString(R.string.UserName))).setText(strUser);
            ((EditText) AppTestBase.FindByHint(root, activity.getString(R.string.Password))).setText(System.getProperty("agsone.password", ""));
            ((Button) AppTestBase.FindByText(root, activity.getString(R.string.LogIn))).performClick();
            // The capture must not start before the server reports a login, or the PNG would show
            // the login screen. WaitUntil polls bLoggedIn up to the 20000 timeout.
            AppTestBase.WaitUntil(() -> activity.objServer.bLoggedIn, 20000);
        }
        // Idling the main looper runs tasks already posted, such as screen changes after login, so
        // they show in the capture.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        // Measuring and laying out at an exact 720×1280 gives the decor view a fixed size before
        // drawing, whatever the emulated display is.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        Bitmap bmp = MainActivity.getBitmapFromView(decor);
        // Without the property, the path target/screen.png is relative to the working directory.
        File fOut = new File(System.getProperty("agsone.screenshot", "target/screen.png"));
        try (FileOutputStream fos = new FileOutputStream(fOut)) {
            // PNG is lossless, so the quality value 100 is ignored.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("Screen saved to " + fOut.getAbsolutePath());
    }
}
