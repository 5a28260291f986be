package com.nordetor.mjxxyydd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: runs the app against the backend stand-in and prints the texts of
 * the screen it shows. -Dscreen=id_xxx opens that destination first.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        MainActivity activity = AppRun.start(Integer.getInteger("book", 1));
        System.out.println("backend stand-in: " + AppRun.server.baseUrl());
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) {
            activity.navController.navigate(activity.getResources().getIdentifier(screen, "id", activity.getPackageName()));
            long end = System.currentTimeMillis() + 3000;
            AppRun.waitFor(() -> System.currentTimeMillis() > end);
        }
        System.out.println("screen: " + activity.hostFragment.currentPath);
        for (String text : AppRun.screen(activity))
            System.out.println("  " + text);
    }
}
