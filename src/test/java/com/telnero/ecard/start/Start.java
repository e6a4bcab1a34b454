package com.telnero.ecard.start;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start: the stand-in server on this machine, then the Application and the launcher from the
 * manifest, as a phone would. Steps from -Dsteps="type:ID=TEXT;click:ID_OR_TEXT;back;wait:SECONDS" are taken
 * one by one; the screen is printed after each, and saved as a PNG (-Dpng=PATH, default target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
    }

    @Test
    public void start() throws Exception {
        AppDriver phone = new AppDriver().launch();
        System.out.println(phone.describe());
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.isBlank()) continue;
            System.out.println("> " + step);
            System.out.println(phone.step(step).describe());
        }
        // A Back that leaves the app leaves no screen to save.
        if (phone.top() != null) phone.savePng(System.getProperty("png", "target/screen.png"));
    }
}
