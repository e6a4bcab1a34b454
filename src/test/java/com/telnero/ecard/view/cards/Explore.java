package com.telnero.ecard.view.cards;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.telnero.ecard.start.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class Explore {
    @BeforeClass
    public static void server() throws Exception {
        Phone.startServer();
    }

    @Test
    public void explore() {
        AppDriver phone = Phone.register("13900139000");
        System.out.println(phone.describe());
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.isBlank()) continue;
            System.out.println("> " + step);
            System.out.println(phone.step(step).describe());
        }
    }
}
