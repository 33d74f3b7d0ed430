/*
 * Starts the app as a person would: the stub API server in stubs/ first, with the setting
 * smetalist.api pointing at it, then MainActivity launched under Robolectric, the host here; it
 * prints the texts of the screen that it shows. Run it with `mvn -B -q test -Dtest=Start`; its name
 * keeps it out of the default test run.
 */
package ru.fenteren.android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test public void start() {
    System.out.println(AppScreen.screen(AppScreen.start()));
  }
}
