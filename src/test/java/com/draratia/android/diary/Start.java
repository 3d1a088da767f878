package com.draratia.android.diary;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, as Android's launcher does it (README: mvn -B -q test -Dtest=Start): the stub
 * server up, Splash opened, Main followed, and a picture of the screen saved under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Activity shown = AppRunner.launch();
        final ListView recent = (ListView) shown.findViewById(R.id.recent_list);
        AppRunner.waitFor(() -> recent.getCount() > 1);
        View root = shown.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target/start.png");
        FileOutputStream out = new FileOutputStream(file);
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Start: " + shown.getClass().getSimpleName() + " is shown; picture: " + file.getAbsolutePath());
    }
}
