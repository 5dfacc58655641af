/*
 * Reuses MainActivityTest.launch, so the screen is captured only after the worker thread has
 * filled the labels. The texts are printed in screen order, then the decor view is drawn into a
 * bitmap and written as a PNG.
 */
package me.renlelio.wehelper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric as the launcher does, prints the text on screen and saves a
 * screenshot to target/main.png. Not a test: it asserts nothing, and its name keeps the plain test
 * run from picking it up. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

  @Test
  public void start() throws Exception {
    Activity activity = MainActivityTest.launch();
    for (int id : new int[] {R.id.label_accessible, R.id.button_accessibility,
        R.id.label_notification, R.id.button_notification, R.id.label_text}) {
      System.out.println(((TextView) activity.findViewById(id)).getText());
    }
    View screen = activity.getWindow().getDecorView();
    // The bitmap takes the decor view's laid-out size; the NATIVE graphics mode on the class makes
    // the draw render real pixels.
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    // FileOutputStream does not create the target directory, so it must already exist; the quality
    // of 100 has no effect on lossless PNG.
    try (FileOutputStream out = new FileOutputStream("target/main.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
