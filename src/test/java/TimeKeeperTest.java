/*
 * Drives a TimeKeeper window through its menus and fields and checks the shown texts, colours,
 * font sizes, bell counts, schedule list, and loading and saving of files; two tests start the
 * program as a separate JVM. Each test builds a setting with setting() and opens the window with
 * open(), so that dispose() can stop its timer and close it afterwards. Menu items are triggered
 * by label through click(). Timing tests either sleep in real time or move pStartTime back, then
 * call update() themselves so the panels show the elapsed time before they are read.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// 実ウィンドウを開くので xvfb-run などディスプレイの下で実行する
public class TimeKeeperTest {
  /**
   * Each test gets a fresh folder for the files it writes, removed after the test.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  TimeKeeper tk;

  /**
   * Runs after every test, cancelling the window's timer and disposing the window; it is skipped
   * when the test opened no window.
   */
  @After public void dispose() {
    if (tk != null) { tk.timer.cancel(); tk.dispose(); }
  }

  /**
   * Bell times are copied into the start of the existing bellTime array, so unused slots keep what
   * the constructor set, and more bells than the array holds would throw
   * ArrayIndexOutOfBoundsException.
   */
  static TimeKeeper.TKSetting setting(String name, long p, long d, long... bells) {
    TimeKeeper.TKSetting s = new TimeKeeper.TKSetting();
    s.name = name; s.presentationTime = p; s.discussionTime = d;
    System.arraycopy(bells, 0, s.bellTime, 0, bells.length);
    return s;
  }
  /**
   * The window is kept in tk so dispose() can close it even after a failed assertion.
   */
  TimeKeeper open(TimeKeeper.TKSetting s) { return tk = new TimeKeeper(s); }

  /**
   * Finds an item by its exact label and skips separators and other non-item components. When the
   * item is missing, it fails the test with both labels.
   */
  static JMenuItem item(JMenu menu, String text) {
    for (Component c : menu.getMenuComponents())
      if (c instanceof JMenuItem && text.equals(((JMenuItem)c).getText())) return (JMenuItem)c;
    throw new AssertionError(text + " is not in " + menu.getText());
  }
  static void click(JMenu menu, String text) throws Exception {
    JMenuItem mi = item(menu, text);
    // doClick(0) fires the action with no press delay. invokeAndWait returns only after the
    // listeners have run on the event thread, so the next assertion sees their effect.
    SwingUtilities.invokeAndWait(() -> mi.doClick(0));
  }
  // "mm:ss" や "-m:ss" を秒に
  static int secs(String t) {
    // For example, "-1:05" gives sign -1 and parts [1, 05], so the result is -(60 + 5) = -65,
    // while "00:10" gives 10.
    int sign = t.startsWith("-") ? -1 : 1;
    String[] ms = t.replace("-", "").split(":");
    return sign * (Integer.parseInt(ms[0]) * 60 + Integer.parseInt(ms[1]));
  }
  /**
   * Checks that the schedule menu lists the names in order and that only the item for the current
   * setting is ticked.
   */
  void checkSchedule(String... names) {
    assertEquals(names.length, tk.scheduleMenu.getItemCount());
    for (int i = 0; i < names.length; i++) {
      JCheckBoxMenuItem mi = (JCheckBoxMenuItem)tk.scheduleMenu.getItem(i);
      assertEquals(names[i], mi.getText());
      // This is an identity check, so the ticked item must be the one whose index holds csetting
      // itself.
      assertEquals(tk.csetting == tk.settings.get(i), mi.getState());
    }
  }
  File write(String text) throws Exception {
    File f = tmp.newFile();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return f;
  }

  /**
   * Shows the expected first display for a 10 s talk and a 5 s discussion. mpPanel and mdPanel
   * show each phase as m:ss, pPanel shows the talk time as mm:ss, and dPanel shows the total, 10 +
   * 5 = 00:15.
   */
  @Test public void startShowsTheSetting() {
    open(setting("Talk", 10000, 5000));
    assertEquals("Talk", tk.mPanel.getText());
    assertEquals("0:10", tk.mpPanel.getText());
    assertEquals("0:05", tk.mdPanel.getText());
    assertEquals("00:10", tk.pPanel.getText());
    assertEquals("00:15", tk.dPanel.getText());
    assertEquals(Color.GREEN, tk.pPanel.getForeground());
    assertEquals(Color.BLACK, tk.pPanel.getParent().getBackground());   // 白文字が読める黒地
    assertEquals(Color.BLACK, tk.progressBar.getBackground());
    checkSchedule("Talk");
  }

  /**
   * A second Pause click resumes the countdown. While paused the text must stay frozen in green;
   * while running it is white.
   */
  @Test public void beginPauseResumeAndReset() throws Exception {
    open(setting("Talk", 10000, 5000));
    click(tk.controlMenu, "Begin");
    Thread.sleep(1300);
    tk.update();
    String running = tk.pPanel.getText();
    // After about 1.3 s of a 10 s countdown the display should read 8 or 9, and the range 7..9
    // leaves room for rounding and timer delay.
    assertTrue(running, secs(running) >= 7 && secs(running) <= 9);
    assertEquals(Color.WHITE, tk.pPanel.getForeground());
    click(tk.controlMenu, "Pause");
    tk.update();
    String held = tk.pPanel.getText();
    Thread.sleep(1100);
    tk.update();
    assertEquals(held, tk.pPanel.getText());
    assertEquals(Color.GREEN, tk.pPanel.getForeground());
    click(tk.controlMenu, "Pause");
    Thread.sleep(1100);
    tk.update();
    String resumed = tk.pPanel.getText();
    assertTrue(resumed, secs(resumed) < secs(held));
    assertEquals(Color.WHITE, tk.pPanel.getForeground());
    click(tk.controlMenu, "Reset");
    tk.update();
    assertEquals("00:10", tk.pPanel.getText());
    assertEquals("00:15", tk.dPanel.getText());
    assertEquals(Color.GREEN, tk.pPanel.getForeground());
  }

  @Test public void pastZeroStopsInRedAndGoesNegative() throws Exception {
    open(setting("Talk", 1000, 1000));
    click(tk.controlMenu, "Begin");
    // Moving the start time back 5 s stands for elapsed time without sleeping. Five seconds
    // exceeds both the 1 s talk and the 1 + 1 s total, so the talk panel stops at zero, the total
    // goes negative, and both turn red.
    tk.pStartTime -= 5000;   // 5秒経過したことにする
    tk.update();
    assertEquals("00:00", tk.pPanel.getText());
    assertEquals(Color.RED, tk.pPanel.getForeground());
    String whole = tk.dPanel.getText();
    assertTrue(whole, whole.startsWith("-") && secs(whole) <= -1);
    assertEquals(Color.RED, tk.dPanel.getForeground());
  }

  @Test public void bellsRingTheirCountAndZeroNever() throws Exception {
    // The expected counts mean the bell at index i rings i + 1 times, so index 1 must ring its
    // second time within the 1.2 s sleep. A bell time of 0 never rings, and unused slots stay at
    // 0.
    open(setting("Bells", 10000, 0, 100, 100, 0));
    click(tk.controlMenu, "Begin");
    Thread.sleep(1200);     // ベル1の2回目は 100 + 500 ms
    assertArrayEquals(new int[] {1, 2, 0, 0, 0}, tk.bell_count);
  }

  @Test public void viewMenuChangesFontAndProgressBar() throws Exception {
    open(setting("Talk", 10000, 5000));
    try {
      click(tk.viewMenu, "Bigger");
      // Bigger adds 16 to the 384-point presentation font, and the discussion font stays at one
      // third: 400 / 3 = 133.
      assertEquals(384 + 16, tk.pPanel.getFont().getSize());
      assertEquals((384 + 16) / 3, tk.dPanel.getFont().getSize());
      click(tk.viewMenu, "Smaller");
      click(tk.viewMenu, "Smaller");
      assertEquals(384 - 16, tk.pPanel.getFont().getSize());
      // Thirty more Smaller clicks from 368 would go below zero, so the size is expected to stop
      // at 16.
      for (int i = 0; i < 30; i++) click(tk.viewMenu, "Smaller");
      assertEquals(16, tk.pPanel.getFont().getSize());
    } finally {
      // Restores the 384-point size even when an assertion above fails; the check after the block
      // relies on it.
      click(tk.viewMenu, "Normal");
    }
    assertEquals(384, tk.pPanel.getFont().getSize());
    JCheckBoxMenuItem bar = (JCheckBoxMenuItem)item(tk.viewMenu, "Progress Bar");
    // Progress Bar is a toggle: the first click hides the bar and unticks the item, and the second
    // brings both back.
    click(tk.viewMenu, "Progress Bar");
    assertFalse(tk.progressBar.isVisible());
    assertFalse(bar.getState());
    click(tk.viewMenu, "Progress Bar");
    assertTrue(tk.progressBar.isVisible());
    assertTrue(bar.getState());
  }

  /**
   * Two settings in the expected XML layout; the first has two bells, one of them 0.
   */
  static final String TWO =
    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<TimeKeeper>\n"
    + "  <Setting><Name>One</Name><Presentation>60000</Presentation><Discussion>30000</Discussion>"
    + "<Bell>1000</Bell><Bell>0</Bell></Setting>\n"
    + "  <Setting><Name>Two</Name><Presentation>20000</Presentation><Discussion>10000</Discussion></Setting>\n"
    + "</TimeKeeper>\n";

  @Test public void openReplacesTheListOrRefusesOtherFiles() throws Exception {
    open(setting("Talk", 10000, 5000));
    // Both a different root element and non-XML text must be refused with false, leaving the
    // single existing setting and the menu untouched.
    assertFalse(tk.load(write("<?xml version=\"1.0\"?><Other><Setting><Name>X</Name></Setting></Other>")));
    assertFalse(tk.load(write("this is not XML")));
    assertEquals(1, tk.settings.size());
    checkSchedule("Talk");
    assertTrue(tk.load(write(TWO)));
    assertEquals(2, tk.settings.size());
    // A successful load replaces the list and selects its first setting, which updates the name,
    // the 1:00 talk time and the menu.
    assertSame(tk.settings.get(0), tk.csetting);
    assertEquals("One", tk.mPanel.getText());
    assertEquals("1:00", tk.mpPanel.getText());
    assertEquals(1000L, tk.csetting.bellTime[0]);
    checkSchedule("One", "Two");
  }

  @Test public void saveThenLoadGivesTheSameSchedules() throws Exception {
    // The Japanese name and five bells check that save and load keep non-ASCII text and the whole
    // bell array; b has no bells at all.
    TimeKeeper.TKSetting a = setting("日本語の名前", 300000, 120000, 1, 2, 3, 4, 5), b = setting("B", 1000, 0);
    open(a);
    tk.settings.add(b);
    File f = tmp.newFile("saved." + TimeKeeper.FILE_EXTENSION);
    assertTrue(tk.save(f));
    assertTrue(tk.load(f));
    assertEquals(2, tk.settings.size());
    TimeKeeper.TKSetting[] want = {a, b};
    for (int i = 0; i < 2; i++) {
      TimeKeeper.TKSetting got = tk.settings.get(i);
      // Loading must create new setting objects, so values are compared field by field.
      assertNotSame(want[i], got);
      assertEquals(want[i].name, got.name);
      assertEquals(want[i].presentationTime, got.presentationTime);
      assertEquals(want[i].discussionTime, got.discussionTime);
      assertArrayEquals(want[i].bellTime, got.bellTime);
    }
  }

  @Test public void scheduleItemSelectsItsSetting() throws Exception {
    open(setting("Talk", 10000, 5000));
    tk.load(write(TWO));
    click(tk.controlMenu, "Begin");
    // Choosing another schedule while running stops the timer and shows the new setting's name and
    // times.
    click(tk.scheduleMenu, "Two");
    assertSame(tk.settings.get(1), tk.csetting);
    assertFalse(tk.running);
    assertEquals("Two", tk.mPanel.getText());
    assertEquals("0:20", tk.mpPanel.getText());
    assertEquals("0:10", tk.mdPanel.getText());
    checkSchedule("One", "Two");
  }

  @Test public void editMenuEchoesAndNewCloseAreDisabled() throws Exception {
    open(setting("Talk", 10000, 5000));
    // System.out is swapped for a buffer, because Copy is expected to print its own label. It is
    // restored in finally so later output is not lost.
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try {
      click(tk.editMenu, "Copy");
    } finally {
      System.setOut(out);
    }
    assertEquals("Copy", buf.toString().trim());
    assertFalse(item(tk.fileMenu, "New").isEnabled());
    assertFalse(item(tk.fileMenu, "Close").isEnabled());
    assertTrue(item(tk.fileMenu, "Open").isEnabled());
  }

  /**
   * Starts TimeKeeper in a new JVM with the same Java home and class path. Standard error is
   * merged into standard output so one stream holds everything.
   */
  static Process run(String... args) throws Exception {
    List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
        "-cp", System.getProperty("java.class.path"), "TimeKeeper"));
    cmd.addAll(List.of(args));
    return new ProcessBuilder(cmd).redirectErrorStream(true).start();
  }

  @Test(timeout = 60000) public void versionPrintsAndExits() throws Exception {
    Process p = run("-version");
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(0, p.waitFor());
    assertEquals("1.001", out.trim());
  }

  @Test(timeout = 60000) public void mainPrintsSelfCheckThenLoadsTheFile() throws Exception {
    Process p = run("examples/sample.timekeeper");
    List<String> lines = new ArrayList<>();
    try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
      // Reads until a line equal to Done. or the end of the stream. destroyForcibly stops the
      // process whether or not reading finished.
      for (String l; (l = r.readLine()) != null && !l.equals("Done."); ) lines.add(l);
    } finally {
      p.destroyForcibly();
    }
    // Counts the whole days from a fixed start day to today in UTC; the self-check output is
    // expected to contain this number on its own line.
    long days = ChronoUnit.DAYS.between(LocalDate.of(2017, 1, 1), LocalDate.now(ZoneOffset.UTC));
    assertTrue(lines.toString(), lines.get(0).startsWith("System: "));
    // The fourth line must hold a UTC time in the comma-millisecond format with a Z suffix.
    assertTrue(lines.toString(), lines.get(3).matches("Chrono: \\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d,\\d{3}Z"));
    assertTrue(lines.toString(), lines.contains(Long.toString(days)));
    assertEquals("Loading XML from examples/sample.timekeeper", lines.get(lines.size() - 1));
  }
}
