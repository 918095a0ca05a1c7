package com.classic.cartoons;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;

import com.appyet.activity.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start under Robolectric, its host here: the stand-in servers on localhost, MainActivity
 * with the shipped data, the first sync, and a screenshot in target/screen.png.
 * Run with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class Start {
    /** Before the application starts its first sync. */
    @BeforeClass
    public static void servers() {
        TestSupport.startServers();
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = TestSupport.launch();
        TestSupport.waitFor(() -> activity.appContext.getRunningSyncCount() == 0);
        TestSupport.settle();
        SystemClock.sleep(1000);
        TestSupport.settle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(file)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("wrote " + file.getAbsolutePath());
    }
}
