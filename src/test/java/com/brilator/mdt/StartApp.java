package com.brilator.mdt;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app (README: "Start the app"): the dispatch stand-in, then MainActivity under
 * Robolectric on a device with the Wi-Fi MAC of -Dmdt.device (default: cab 101's). It lets the
 * app start up, prints what the screen shows and writes target/mdt-screen.png.
 * Run with: mvn -B -ntp test -Dtest=StartApp [-Dmdt.device=5c:cf:7f:00:02:02]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Terminal t = Terminal.start(System.getProperty("mdt.device", Terminal.CAB_101_WIFI),
                System.getProperty("mdt.androidId", ""));
        try {
            t.waitFor("the cab lookup", () -> t.shows("Start App") || t.shows("Logon") || error() != null, 30);
            if (t.shows("Start App")) {
                t.click(R.id.btnStartApp);
            }
            if (error() == null) {
                t.waitFor("the dispatch connection", () -> t.connected() && t.shows("Logon"), 30);
            }
            System.out.println("Screen: " + t.screen());
            if (error() != null) {
                System.out.println("Dialog: " + error());
            }
            View root = t.activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/mdt-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            t.stop();
        }
    }

    /** The message of the app's error dialog, if one shows. */
    private static String error() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null || message.getText().length() == 0 ? null : message.getText().toString();
    }
}
