package com.welvonix.host;

import android.app.Activity;
import com.welvonix.app.ui.SplashActivity;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the app the way Android does, through Robolectric, with
 * the host stand-ins in place, lets it run and writes what the screen shows into target/.
 * Run it with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
  @Test
  public void start() throws Exception {
    org.robolectric.shadows.ShadowLog.stream = System.out;
    CloudServer server = AppHost.prepare();
    System.out.println("[start] cloud server stand-in on " + server.baseUrl());
    AppHost host = new AppHost();
    Activity splash = host.launch();
    System.out.println("[start] launched " + splash.getClass().getName());
    report(AppHost.screenshot(splash, new File("target/start-1-splash.png")));
    host.runUntil(() -> !(host.top() instanceof SplashActivity), 30_000);
    host.run(Long.getLong("start.seconds", 5) * 1000);
    Activity top = host.top();
    System.out.println("[start] now showing " + (top == null ? "nothing (app left)" : top.getClass().getName()));
    if (top != null) {
      report(AppHost.screenshot(top, new File("target/start-2-" + top.getClass().getSimpleName() + ".png")));
    }
  }

  private static void report(File file) {
    System.out.println("[start] screenshot " + file.getAbsolutePath());
  }
}
