/*
 * A full-screen presentation timer: a Swing window counts down a talk's presentation time and then
 * its question time, rings multi-beep bells at set points, and shows start, current and estimated
 * end clock times. Settings (name, the two durations in milliseconds, up to MAX_BELLS bell
 * offsets) live in TKSetting objects, kept in the settings list and saved to or loaded from an XML
 * file with a "TimeKeeper" root. The constructor builds the layout, calls resetTimer and update,
 * then a daemon java.util.Timer calls update every UPDATE_FREQ ms. Menu actions drive the shared
 * timer state (pStartTime, pauseTime, idlingTime, running, started) through startTimer, pauseTimer
 * and resetTimer, and update derives every figure on screen from that state.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.filechooser.FileFilter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jp.ac.ixteria.db.common.ChronoUtility;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

// タマゴタイマ
public class TimeKeeper extends JFrame {

  final static String DIST_URL =
    "http://cms.example/DAV/dist";
  final static String TimeKeeper_dist_DIR = DIST_URL + "/TimeKeeper";
  final static String TimeKeeper_dist_URL =
    TimeKeeper_dist_DIR + "/TimeKeeper.jar";
  final static String TimeKeeper_dist_VER =
    TimeKeeper_dist_DIR + "/TimeKeeper.version";
  /**
   * Shown in the window title and printed by the "-version" argument in main.
   */
  final static double TimeKeeper_VERSION = 1.001;
  /**
   * Period of the Timer that calls update, so labels and bells are checked ten times a second.
   */
  final static long UPDATE_FREQ = 100L;  // 更新周期(ms)

  File xmlFile = null;                  // 設定保存ファイル
  final static String FILE_EXTENSION = "timekeeper";

  final static String TK_EN_SETTING = "Setting";
  final static String TK_EN_NAME = "Name";
  final static String TK_EN_PRESENTATION = "Presentation";
  final static String TK_EN_DISCUSSION = "Discussion";
  final static String TK_EN_BELL = "Bell";

  JFrame frame;

  final static int STD_FONT_SIZE = 384; //  標準フォントサイズ
  static int fontSize = STD_FONT_SIZE; //  現在フォントサイズ
  /**
   * Gap between the beeps of one bell: bell i rings i+1 beeps spaced this far apart.
   */
  final static long BELL_INTERVAL = 500L; // 多重ベルの鳴動間隔

  private Font
    font1 = new Font("serif", Font.BOLD,  STD_FONT_SIZE),
    font2 = new Font("serif", Font.BOLD,  STD_FONT_SIZE / 3);
  protected static Font
    timeFont = new Font("sansSerif", Font.PLAIN,  24),
    menuFont = new Font("sansSerif", Font.PLAIN,  12);

  JMenuBar mainMenuBar = new JMenuBar();
  JMenu fileMenu, editMenu, viewMenu, scheduleMenu, controlMenu;
  JLabel pPanel, dPanel;
  Timer timer;
  Toolkit defaultToolkit;
  int shortcutKeyMask;
  long pStartTime = 0L;   // 開始時刻
  long pEndTime = 0L;     // 推定終了時刻
  long dEndTime = 0L;     // 推定終了時刻
  long pauseTime = 0L;    // 一時停止時刻
  long idlingTime = 0L;   // 一時停止期間
  /**
   * Sizes both TKSetting.bellTime and bell_count, so the two arrays always line up index for
   * index.
   */
  static int MAX_BELLS = 5;
  int[] bell_count = new int[MAX_BELLS];   // 多重ベルカウンタ

  // 設定
  static class TKSetting {
    String name;              // 設定名
    long presentationTime;    // 発表時間(ms)
    long discussionTime;      // 質疑時間(ms)
    /**
     * Elapsed milliseconds from presentation start at which bell i fires; a value of 0 disables
     * that bell, and bell i rings i+1 times.
     */
    long bellTime[] = new long[MAX_BELLS];     // ベル経過時刻
    
    /**
     * Writes Name, Presentation, Discussion and one Bell element per array slot, including zero
     * slots, so reading the file back keeps every bell at its original index.
     */
    Node makeXML(Document doc) {
      Node setting = doc.createElement(TK_EN_SETTING);
      Node n = doc.createElement(TK_EN_NAME);
      n.appendChild(doc.createTextNode(name));
      setting.appendChild(n);
      Node p = doc.createElement(TK_EN_PRESENTATION);
      p.appendChild(doc.createTextNode(Long.toString(presentationTime)));
      setting.appendChild(p);
      Node d = doc.createElement(TK_EN_DISCUSSION);
      d.appendChild(doc.createTextNode(Long.toString(discussionTime)));
      setting.appendChild(d);
      for (long bt: bellTime) {
        Node b = doc.createElement(TK_EN_BELL);
        b.appendChild(doc.createTextNode(Long.toString(bt)));
        setting.appendChild(b);
      }
      return setting;
    }

    /**
     * Reads child elements in document order; tags not listed are ignored, and a field whose
     * element is absent keeps its current value (0 or null on a new object). A non-numeric
     * duration or bell makes Long.parseLong throw NumberFormatException.
     */
    void parseXML(Element node) {
      int bells = 0;
      for (Node child = node.getFirstChild();
           child != null; child = child.getNextSibling()) {
        if (child.getNodeType() == Node.ELEMENT_NODE) {
          String tagname = ((Element)child).getTagName();
          if (tagname.equals(TK_EN_NAME)) {
            name = getNodeText(child);
          } else if (tagname.equals(TK_EN_PRESENTATION)) {
            presentationTime = Long.parseLong(getNodeText(child));
          } else if (tagname.equals(TK_EN_DISCUSSION)) {
            discussionTime = Long.parseLong(getNodeText(child));
          } else if (tagname.equals(TK_EN_BELL)) {
            // Bells fill slots in the order they appear; any beyond MAX_BELLS are dropped, and
            // unfilled slots stay as they were.
            if (bells < MAX_BELLS) bellTime[bells++] = Long.parseLong(getNodeText(child));
          }
        }
      }
    }
  }       
  
  /**
   * Holds the schedules listed in the Schedule menu; csetting points at the one driving the timer.
   */
  List<TKSetting> settings = new ArrayList<TKSetting>();  // 各種設定
  TKSetting csetting = null;                              // 選択中の設定

  // パネル
  JLabel pStartTimePanel;     // 発表開始時刻
  JLabel currentTimePanel;    // 現在時刻
  JLabel pEndTimePanel;       // 発表終了時刻
  JLabel dStartTimePanel;       // 質疑開始時刻
  JLabel dEndTimePanel;       // 質疑終了時刻
  JLabel mPanel;              // タイマ名
  JLabel mpPanel;             // 発表時間
  JLabel mdPanel;             // 質疑時間
  JProgressBar progressBar;   // 進行バー

  GridBagPanel mainPanel;

  // レイアウトヘルパー
  class GridBagPanel extends JPanel {
    /**
     * One constraints object is reused for every add; that works because add overwrites every
     * field it relies on before each insertion.
     */
    GridBagConstraints constraints = new GridBagConstraints();

    GridBagPanel() {
      super(new GridBagLayout());
    }
    // 追加
    public void add(int y, int x, int w, int h, double we, Component co) {
      // Arguments come row first (y) then column (x), the reverse of GridBagConstraints' own
      // order.
      constraints.gridx = x;          // 表示位置 x
      constraints.gridy = y;          // 表示位置 y
      constraints.gridwidth = w;      // ★幅（横のグリッド数）
      constraints.gridheight = h;     // ★高さ（縦のグリッド数）
      constraints.weightx = we;       // ★ｘ方向の重み
      // The same weight goes to both axes, so a cell grows in width and height in the same
      // proportion.
      constraints.weighty = we;       // ★ｙ方向の重み
      constraints.fill = GridBagConstraints.BOTH;       // ★コンポーネントの塗りつぶし方法（GridBagConstraints.BOTH/GridBagConstraints.HORIZONTAL）
      constraints.anchor = GridBagConstraints.CENTER;     // コンポーネントの配置位置
      // Colours the component actually inserted, which for padd and ladd is the wrapper panel
      // rather than the label inside it.
      co.setBackground(Color.BLACK);
      super.add(co, constraints);
    }
    // パネル包囲
    public void padd(int y, int x, int w, int h, Component co) {
      // Wraps the component in a BorderLayout panel so it fills the whole cell, and gives it full
      // weight 1.0.
      JPanel p = new JPanel(new BorderLayout()); p.add(co, BorderLayout.CENTER);
      add(y, x, w, h, 1.0, p);
    }
    // エッジ付きパネル包囲
    public void ladd(int y, int x, int w, int h, Component co) {
      JPanel p = new JPanel(new BorderLayout());
      Border etchedBorder = BorderFactory.createEtchedBorder();
      p.setBorder(etchedBorder);
      p.add(co, BorderLayout.CENTER);
      // Bordered cells get weight 0.2, so when the window is resized the big countdown cells take
      // most of the extra space.
      add(y, x, w, h, 0.2, p);
    }
  }

  // 初期化
  public TimeKeeper(TKSetting tks) {
    // The frame refers to itself through this field so inner classes and dialogs can use it as
    // their parent.
    super("");
    frame = this;
    Container content = getContentPane();

    // The setting passed in becomes the only entry in the list and the active one, so the Schedule
    // menu built inside addMenus shows it checked.
    settings.add(tks);
    csetting = tks;

    defaultToolkit = Toolkit.getDefaultToolkit();
    // Platform menu modifier (for example Ctrl or Command) used for the standard shortcuts in
    // addMenus.
    shortcutKeyMask = defaultToolkit.getMenuShortcutKeyMask();
    
    String title = "TimeKeeper (Ver." + TimeKeeper_VERSION + ")";
    
    this.setTitle(title);
    this.setSize(defaultToolkit.getScreenSize());
    // The frame is made visible before the menus and panels exist and again at the end, after
    // everything is added.
    this.setVisible(true);
    this.addMenus();
    this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

    // Row 0 is the large presentation countdown spanning all seven columns; row 1 holds the
    // progress bar; rows 2 to 4 hold the overall countdown on the left and the clock-time grid to
    // its right.
    content.add(mainPanel = new GridBagPanel());   // コンテナ登録
    pPanel = new JLabel("", JLabel.CENTER);       // 発表残り時間パネル
    pPanel.setFont(font1);
    pPanel.setForeground(Color.WHITE);
    mainPanel.padd(0, 0, 7, 1, pPanel);          // パネル包囲

    // The bar runs from 0 to the presentation length in milliseconds, so update can set the
    // elapsed time as its value directly.
    progressBar = new JProgressBar(0, (int)csetting.presentationTime);  //発表時間進行度
    mainPanel.add(1, 0, 7, 1, 1.0, progressBar);

    dPanel = new JLabel("", JLabel.CENTER);       // 全体残り時間パネル
    dPanel.setFont(font2);
    dPanel.setForeground(Color.WHITE);
    // The overall (presentation plus questions) countdown spans rows 2 to 4 in column 0, at one
    // third of the main font size.
    mainPanel.padd(2, 0, 1, 3, dPanel);          // パネル包囲

    mainPanel.ladd(2, 1, 2, 1, mPanel = new JLabel("", JLabel.CENTER)); // タイマ名
    mPanel.setFont(timeFont);
    mPanel.setForeground(Color.WHITE);

    JLabel l;
    // Start/Current/End
    mainPanel.ladd(2, 3, 1, 1, l = new JLabel("Start", JLabel.CENTER));
    l.setFont(timeFont);
    l.setForeground(Color.WHITE);
    mainPanel.ladd(2, 4, 1, 1, l = new JLabel("Current", JLabel.CENTER));
    l.setFont(timeFont);
    l.setForeground(Color.WHITE);
    mainPanel.ladd(2, 5, 1, 1, l = new JLabel("End", JLabel.CENTER));
    l.setFont(timeFont);
    l.setForeground(Color.WHITE);

    mainPanel.ladd(3, 1, 1, 1, l = new JLabel("(P)", JLabel.CENTER)); // 発表時間
    l.setFont(timeFont);
    l.setForeground(Color.WHITE);
    mainPanel.ladd(3, 2, 1, 1, mpPanel = new JLabel("", JLabel.CENTER)); // 発表時間
    mpPanel.setFont(timeFont);
    mpPanel.setForeground(Color.WHITE);
    mainPanel.ladd(3, 3, 1, 1, pStartTimePanel = new JLabel("", JLabel.CENTER)); // 発表開始時刻
    pStartTimePanel.setFont(timeFont);
    pStartTimePanel.setForeground(Color.WHITE);
    // The current clock spans rows 3 and 4 because the question row has no current-time cell of
    // its own.
    mainPanel.ladd(3, 4, 1, 2, currentTimePanel = new JLabel("", JLabel.CENTER)); // 現在時刻
    currentTimePanel.setFont(timeFont);
    currentTimePanel.setForeground(Color.WHITE);
    mainPanel.ladd(3, 5, 1, 1, pEndTimePanel = new JLabel("", JLabel.CENTER)); // 発表終了時刻
    pEndTimePanel.setFont(timeFont);
    pEndTimePanel.setForeground(Color.WHITE);

    mainPanel.ladd(4, 1, 1, 1, l = new JLabel("(D)", JLabel.CENTER)); // 質疑時間
    l.setFont(timeFont);
    l.setForeground(Color.WHITE);
    mainPanel.ladd(4, 2, 1, 1, mdPanel = new JLabel("", JLabel.CENTER)); // 質疑時間
    mdPanel.setFont(timeFont);
    mdPanel.setForeground(Color.WHITE);
    mainPanel.ladd(4, 3, 1, 1, dStartTimePanel = new JLabel("", JLabel.CENTER)); // 質疑開始時刻
    dStartTimePanel.setFont(timeFont);
    dStartTimePanel.setForeground(Color.WHITE);
    mainPanel.ladd(4, 5, 1, 1, dEndTimePanel = new JLabel("", JLabel.CENTER)); // 質疑終了時刻
    dEndTimePanel.setFont(timeFont);
    dEndTimePanel.setForeground(Color.WHITE);

    // 時間の初期化
    resetTimer(csetting);
    // resetTimer must run after every label and the progress bar exist, because it writes to them;
    // update then fills the clock cells once before the Timer starts.
    update();

    // A daemon Timer does not keep the JVM alive on its own; the frame's EXIT_ON_CLOSE ends the
    // program.
    timer = new Timer(true);
    timer.schedule(new TimerTask() {  // 定期的にトリガされる処理
        public void run() {
          update();
        }
      }, UPDATE_FREQ, UPDATE_FREQ);

    this.setBackground(Color.BLACK);
    this.setVisible(true);
  }
  // フォントサイズを変更
  public void updateFontSize(int dir) {
    // dir 0 restores 384; otherwise each step changes the size by 16, e.g. two "Bigger" steps from
    // 384 give 416, and the size never drops below 16. The overall countdown always follows at one
    // third of it.
    if (dir == 0)
      fontSize = STD_FONT_SIZE;
    else
      fontSize += dir * 16;
    if (fontSize < 16) fontSize = 16;
    pPanel.setFont(new Font("serif", Font.BOLD,  fontSize));
    dPanel.setFont(new Font("serif", Font.BOLD,  fontSize / 3));
  }
  // 現在時刻
  public long now() {
    // Every timing value in this class is milliseconds from this call, so start, pause and end
    // times are comparable.
    return ChronoUtility.nowAsEpochMillisecond();
  }
  /**
   * running means counting now; started means the timer has been begun at least once since the
   * last reset. The formatter shows clock times as hours:minutes:seconds.
   */
  boolean running = false;
  boolean started = false;
  Calendar cal = Calendar.getInstance();
  SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
  // タイマー初期化
  public void resetTimer(TKSetting tks) {
    // Puts the timer in a stopped, not-yet-started state: with pauseTime equal to pStartTime and
    // no idling, update computes elapsed as 0, so the countdowns show the full durations.
    csetting = tks;
    pauseTime = pStartTime = now();
    idlingTime = 0;
    running = false;
    started = false;
    progressBar.setMinimum(0);
    progressBar.setMaximum((int)csetting.presentationTime);
    mPanel.setText(csetting.name);
    mpPanel.setText(millisToTime(csetting.presentationTime));
    mdPanel.setText(millisToTime(csetting.discussionTime));
    // Clears the beep counters so every bell can ring again after a reset or schedule change.
    for (int i = 0; i < csetting.bellTime.length; i++) bell_count[i] = 0;
  }
  // タイマをスタートする
  public void startTimer() {
    // Begin always restarts from zero, even mid-talk, and then counts immediately.
    resetTimer(csetting);
    running = true;
    started = true;
  }
  // タイマスタート/ポーズ
  public void pauseTimer() {
    // Toggles between counting and paused. Pausing records when it stopped; resuming adds the
    // paused span to idlingTime so it is not counted as elapsed. From a fresh reset it starts
    // counting with the start time set to now.
    if (running) {
      pauseTime = now();
    } else {
      if (started) {
        // Example: paused at 3000 ms elapsed for 2000 ms; idlingTime grows by 2000 and elapsed
        // resumes from 3000.
        idlingTime += now() - pauseTime;
      } else {
        pauseTime = pStartTime = now();
        idlingTime = 0;
        started = true;
      }
    }
    running = !running;
  }
  // 定期的に呼び出される更新処理
  public void update() {
    long elapsed;  // タイマスタート後の経過時間(ms)
    // While paused, elapsed is frozen at the pause moment; while running it follows the clock,
    // always minus the total idling time.
    if (running) {
      elapsed = now() - pStartTime - idlingTime;
    } else {
      elapsed = pauseTime - pStartTime - idlingTime;
    }
    long remainTime = csetting.presentationTime - elapsed;  // 発表残り時間(ms)
    if (elapsed < csetting.presentationTime) {
      // Estimated end = start + presentation length + time spent paused, including the current
      // pause still in progress. Once elapsed reaches the length this value is no longer moved, so
      // the shown end time stays at when the presentation actually ended.
      pEndTime = pStartTime + csetting.presentationTime + idlingTime + (running ? 0L : (now() - pauseTime));
    }
    if (elapsed < csetting.presentationTime + csetting.discussionTime) {
      // The same estimate for the end of the question period, frozen once elapsed passes
      // presentation plus discussion.
      dEndTime = csetting.discussionTime + pStartTime + csetting.presentationTime + idlingTime + (running ? 0L : (now() - pauseTime));
    }
    // Rounds up to whole seconds: 9001 ms left becomes 10000 and shows 00:10, and only a full
    // second at zero shows 00:00.
    remainTime += 999; // 秒を切り上げて表示するために加算
    updateLabel(pPanel, (remainTime > 0) ? remainTime : 0);
    // The overall countdown is not clamped, so once the question time is over it shows a negative
    // value such as -0:05.
    updateLabel(dPanel, csetting.presentationTime + csetting.discussionTime - elapsed + 999);

    // ベル処理
    for (int i = 0; i < csetting.bellTime.length; i++) {
      // Zero marks an unused bell slot.
      if (csetting.bellTime[i] == 0L) continue;
      if (elapsed >= csetting.bellTime[i]) {
        if (bell_count[i] < i + 1) {    // i+1回のベルを鳴らす
          // r is how many beep intervals have passed since this bell's time. Example for i = 2 at
          // 5000 ms: beeps at 5000, 5500 and 6000 ms raise the count to 3, and then the i + 1
          // limit stops it. Because a beep is only added when r has caught up with the count, a
          // pause never makes beeps pile up.
          int r = (int)((elapsed - csetting.bellTime[i]) / BELL_INTERVAL);  // 多重鳴動間隔
          if (r >= bell_count[i]) {
            defaultToolkit.beep();
            bell_count[i]++;
          }
        }
      }
    }

    int progress = (int)elapsed;  // 発表時間進行度表示
    // Capped at the presentation length so the bar stays full during the question period.
    if (progress >= csetting.presentationTime) progress = (int)csetting.presentationTime;
    progressBar.setValue(progress);

    // Before the first start the start cell just tracks the current time.
    cal.setTimeInMillis(started ? pStartTime : now());    // 発表開始時刻
    pStartTimePanel.setText(sdf.format(cal.getTime()));
    cal.setTimeInMillis(now());                           // 現在時刻
    currentTimePanel.setText(sdf.format(cal.getTime()));
    // 終了時刻を更新
    cal.setTimeInMillis(pEndTime);                        // 発表終了推定時刻
    pEndTimePanel.setText(sdf.format(cal.getTime()));
    // The question period begins where the presentation ends, so both cells show pEndTime.
    cal.setTimeInMillis(pEndTime);                        // 質疑開始推定時刻
    dStartTimePanel.setText(sdf.format(cal.getTime()));
    cal.setTimeInMillis(dEndTime);                        // 質疑終了推定時刻
    dEndTimePanel.setText(sdf.format(cal.getTime()));
  }
  // ミリ秒を「分:秒」に変換
  static String millisToTime(long millis) {
    // Minutes are not zero-padded and may exceed 59: 65000 gives "1:05", -65000 gives "-1:05".
    String text = "";
    if (millis < 0) {   // 負の時間の場合、符号を表す'-'を先頭に置く
      millis = -millis; text += "-";
    }
    text += String.valueOf(millis / (60 * 1000L));
    text += ":";
    // Prefixing "0" and keeping the last two characters zero-pads the seconds: 5 gives "05", 42
    // gives "42".
    String s = "0" + String.valueOf((millis / 1000L) % 60);
    text += s.substring(s.length() - 2);
    return text;
  }
  // ラベル更新
  public void updateLabel(JLabel l, long t) {
    String text = "";
    // White while running and green while paused; at or below zero it turns red while running or
    // yellow while paused.
    Color fgc = (running ? Color.WHITE : Color.GREEN);
    if (t <= 0) fgc = (running ? Color.RED : Color.YELLOW);
    // Negative values get a minus sign and unpadded minutes; non-negative values get two-digit
    // minutes, e.g. 125000 ms shows "02:05".
    if (t < 0) {
      t = -t; text += "-" + String.valueOf(t / (60 * 1000L));
    } else {
      String s = "0" + String.valueOf(t / (60 * 1000L));
      text += s.substring(s.length() - 2);
    }
    text += ":";
    String s = "0" + String.valueOf((t / 1000L) % 60);
    text += s.substring(s.length() - 2);
    // Text is replaced only when it changes, but the colour is set every tick so a pause or resume
    // recolours at once.
    if (!l.getText().equals(text)) {
      l.setText(text);
    }
    l.setForeground(fgc);
  }

  JCheckBoxMenuItem makeCBMenuItem(String s, boolean st, int k, int m) {
    JCheckBoxMenuItem mi;
    // A key code of 0 means no accelerator; otherwise k plus modifier mask m becomes the shortcut.
    if (k != 0) {
      mi = new JCheckBoxMenuItem(new menuActionClass(s, KeyStroke.getKeyStroke(k, m)));
    } else {
      mi = new JCheckBoxMenuItem(new menuActionClass(s, null));
    }
    mi.setState(st);
    mi.setFont(menuFont);
    return mi;
  }

  JMenuItem makeMenuItem(String s, int k, int m) {
    JMenuItem mi;
    if (k != 0) {
      mi = new JMenuItem(new menuActionClass(s, KeyStroke.getKeyStroke(k, m)));
    } else {
      mi = new JMenuItem(new menuActionClass(s, null));
    }
    mi.setFont(menuFont);
    return mi;
  }

  JCheckBoxMenuItem makeScheduleItem(String s) {
    // Each schedule item's action carries the setting's name, which scheduleActionClass matches
    // against the list.
    JCheckBoxMenuItem mi = new JCheckBoxMenuItem(new scheduleActionClass(s));
    mi.setFont(menuFont);
    return mi;
  }

  // メニューを追加
  public void addMenus() {
    JMenuItem mi;

    mainMenuBar.setFont(menuFont);
    
    // File
    fileMenu = new JMenu("File");
    fileMenu.setFont(menuFont);

    // New and Close are added disabled; other entries without a branch in menuActionClass only
    // print their label when chosen.
    fileMenu.add(mi = makeMenuItem("New", KeyEvent.VK_N, shortcutKeyMask));
    mi.setEnabled(false);
    fileMenu.add(mi = makeMenuItem("Open", KeyEvent.VK_O, shortcutKeyMask));
    fileMenu.add(mi = makeMenuItem("Close", KeyEvent.VK_W, shortcutKeyMask));
    mi.setEnabled(false);
    fileMenu.add(mi = makeMenuItem("Save", KeyEvent.VK_S, shortcutKeyMask));
    fileMenu.add(mi = makeMenuItem("SaveAs", 0, 0));

    mainMenuBar.add(fileMenu);
    
    // Edit
    editMenu = new JMenu("Edit");
    editMenu.setFont(menuFont);

    editMenu.add(mi = makeMenuItem("Undo", KeyEvent.VK_Z, shortcutKeyMask));
    editMenu.addSeparator();
    editMenu.add(mi = makeMenuItem("Cut", KeyEvent.VK_X, shortcutKeyMask));
    editMenu.add(mi = makeMenuItem("Copy", KeyEvent.VK_C, shortcutKeyMask));
    editMenu.add(mi = makeMenuItem("Paste", KeyEvent.VK_V, shortcutKeyMask));
    editMenu.add(mi = makeMenuItem("Clear", 0, 0));
    editMenu.addSeparator();
    editMenu.add(mi = makeMenuItem("Select All", KeyEvent.VK_A, shortcutKeyMask));

    mainMenuBar.add(editMenu);
    
    // View
    viewMenu = new JMenu("View");
    viewMenu.setFont(menuFont);

    // The arrow keys and space in View and Control need no modifier, so they work as single
    // keystrokes during a talk.
    viewMenu.add(mi = makeMenuItem("Smaller", KeyEvent.VK_DOWN, 0));
    viewMenu.add(mi = makeMenuItem("Normal", KeyEvent.VK_EQUALS, shortcutKeyMask));
    viewMenu.add(mi = makeMenuItem("Bigger", KeyEvent.VK_UP, 0));
    viewMenu.addSeparator();
    viewMenu.add(mi = makeCBMenuItem("Progress Bar", true, 0, 0));

    mainMenuBar.add(viewMenu);
    
    // Schedules
    scheduleMenu = new JMenu("Schedule");
    scheduleMenu.setFont(menuFont);

    // Must run after scheduleMenu is created, because createScheduleMenu clears and refills it.
    createScheduleMenu();

    mainMenuBar.add(scheduleMenu);
    
    // Control
    controlMenu = new JMenu("Control");
    controlMenu.setFont(menuFont);

    controlMenu.add(mi = makeMenuItem("Begin", KeyEvent.VK_RIGHT, 0));
    controlMenu.add(mi = makeMenuItem("Pause", KeyEvent.VK_SPACE, 0));
    controlMenu.add(mi = makeMenuItem("Reset", KeyEvent.VK_LEFT, 0));

    mainMenuBar.add(controlMenu);

    // メニューバーを設定
    setJMenuBar(mainMenuBar);
  }

  void createScheduleMenu() {
    // Rebuilt from scratch each time, so the menu always mirrors the current settings list.
    scheduleMenu.removeAll();
    // Scheduleのメニュー項目追加
    for (TKSetting tks: settings) {
      JCheckBoxMenuItem mi = makeScheduleItem(tks.name);
      // Compared by reference, so exactly the active setting object is checked even when two
      // schedules share a name.
      mi.setState(csetting == tks);
      scheduleMenu.add(mi);
    }
  }

  // DocumentBuilderの取得
  DocumentBuilder getXMLBuilder() throws Exception {
    // Both loading and saving get their builder here.
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // 名前空間を有効化
    dbf.setNamespaceAware(true);
    // DOCTYPE宣言と外部エンティティを無効化
    try {
      // Rejects any DOCTYPE in a loaded file; if the parser does not support this feature the
      // error is printed and the builder is still created.
      dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    } catch (ParserConfigurationException ex) {
      System.err.println(ex);
    }
    // Entity references are left unexpanded and XInclude is off, so a settings file pulls in no
    // other content.
    dbf.setExpandEntityReferences(false);
    dbf.setXIncludeAware(false);
    // XML Documentの構文解析器の生成
    DocumentBuilder parser = dbf.newDocumentBuilder();
    return parser;
  }

  // Elementノードから子ノードを探し出す
  static Node getElementNode(Element parent, String name) {
    Node n = null;
    // When no child matches, the loop runs off the end and the method returns null.
    for (n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE &&
          n.getNodeName().equals(name)) break;
    }
    return n;
  }

  static String getNodeText(Node node) {
    // A missing node yields "", which Long.parseLong in parseXML rejects with
    // NumberFormatException.
    if (node == null) return "";
    NodeList nl;
    Node n;
    String text = "";
    nl = node.getChildNodes();
    if (nl == null) return text;
    n = nl.item(0);
    // Joins only direct text-node children, so text inside nested elements is not included.
    while (n != null) {
      if (n.getNodeType() == Node.TEXT_NODE) {
        text += ((Text)n).getData();
      }
      n = n.getNextSibling();
    }
    return text;
  }
  // 設定XMLファイルを解析してTKSettingオブジェクトに追加
  public boolean parseTKSettings(File file) {
    DocumentBuilder builder = null;
    try {
      builder = getXMLBuilder();
    } catch (Exception ex) {
      System.err.println(ex);
    }
    Document doc = null;
    try {
      doc = builder.parse(file);
    } catch (Exception ex) {
      System.err.println(ex);
      return false;
    }
    Element root = doc.getDocumentElement();
    if (root == null) return false; // エラー
    // On a parse failure or a root other than "TimeKeeper" the method returns false before
    // clearing, so the current settings stay as they were.
    if (!root.getTagName().equals("TimeKeeper")) return false; // エラー

    // A successful parse replaces every previous setting with the file's Setting elements, in file
    // order.
    settings.clear();
    for (Node child = root.getFirstChild();
         child != null; child = child.getNextSibling()) {
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        String tagname = ((Element)child).getTagName();
        if (tagname.equals(TK_EN_SETTING)) {
          TKSetting tks = new TKSetting();
          tks.parseXML((Element)child);
          settings.add(tks);
        }
      }
    }
    // The first setting in the file becomes active; with none found, csetting keeps the previous
    // setting even though the list is now empty.
    if (settings.size() > 0) resetTimer(settings.get(0));
    return true;
  }
  // 設定XMLファイルを作成
  public Document makeTKSettings() {
    DocumentBuilder builder = null;
    try {
      builder = getXMLBuilder();
    } catch (Exception ex) {
      System.err.println(ex);
    }

    Document doc = builder.newDocument();
    Element root = doc.createElement("TimeKeeper");
    doc.appendChild(root);
    for (TKSetting tks: settings) {
      Node setting = tks.makeXML(doc);
      // Settings are written in list order, which is also the order they load back in and appear
      // in the Schedule menu.
      if (setting != null) root.appendChild(setting);
    }

    return doc;
  }
  // 設定XMLファイルを読み込む
  public boolean load(File file) {
    System.out.println("Loading XML from " + file);
    // On false nothing changes; on success the menu is rebuilt so it lists the newly loaded
    // schedules.
    if (!parseTKSettings(file)) return false;
    System.out.println("Done.");
    if (settings.size() > 0) resetTimer(settings.get(0));
    createScheduleMenu();
    return true;
  }
  // 設定XMLファイルに保存する
  public boolean save(File file) {
    Document doc = makeTKSettings();
    try {
      TransformerFactory tf = TransformerFactory.newInstance();
      Transformer transformer = tf.newTransformer();
      // Writes indented UTF-8 XML marked standalone; only a TransformerException is turned into
      // false.
      transformer.setOutputProperty(OutputKeys.STANDALONE,"yes");
      transformer.setOutputProperty(OutputKeys.INDENT,"yes");
      transformer.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
      Source source = new DOMSource(doc);
      Result output = new StreamResult(file);
      transformer.transform(source, output);
    } catch (TransformerException ex) {
      System.err.println(ex);
      return false;
    }
    return true;
  }
  // ファイルフィルタ
  class TKFileFilter extends FileFilter {
    public boolean accept(File f) {
      // Directories are accepted so the user can navigate into them.
      if (f.isDirectory()) {
        return true;
      }
      String ext = null;
      String s = f.getName();
      int i = s.lastIndexOf('.');
      // The extension is what follows the last dot and is compared case-insensitively; a name that
      // starts with its only dot, or ends in a dot, has none and is rejected.
      if ((i > 0) && (i < s.length() -1)) {
        ext = s.substring(i+1).toLowerCase();
      }
      return ((ext != null) && (ext.equals(FILE_EXTENSION)));
    }
    public String getDescription() {
      return "TimeKeeper Data Files";
    }
  }
  /**
   * ファイルを選択してオープン
   */
  public void openProcedure() {
    JFileChooser chooser = new JFileChooser();
    // Opens the chooser at the last used file, if any.
    if (xmlFile != null) chooser.setSelectedFile(xmlFile);
    chooser.setAcceptAllFileFilterUsed(false);  // 「すべてのファイル」を選択肢から外す
    chooser.addChoosableFileFilter(new TKFileFilter()); // 特定のファイルフィルタを設定

    int result = chooser.showOpenDialog(frame);
    // Only Cancel aborts here; otherwise the selected file is loaded and any exception is printed.
    if (result == JFileChooser.CANCEL_OPTION) return;

    try {
      xmlFile = chooser.getSelectedFile();
      load(xmlFile);
    } catch (Exception ex) {
      System.err.println(ex);
    }
  }

  /**
   * ファイル名を指定して保存
   */
  boolean saveProcedure(boolean as) {
    JFileChooser chooser = new JFileChooser();
    // With no file chosen yet, the save dialog starts from the name Untitled.timekeeper.
    if (xmlFile == null) xmlFile = new File(
      "Untitled" + "." + FILE_EXTENSION);
    // Save As opens the dialog in the folder of the last file; plain Save opens it in the
    // chooser's default folder.
    if (as && (xmlFile.getParent()) != null) {
      chooser.setCurrentDirectory(new File(xmlFile.getParent()));
    }

    int result = chooser.showSaveDialog(frame);
    if (result == JFileChooser.CANCEL_OPTION) return false;

    try {
      xmlFile = chooser.getSelectedFile();
      String name = xmlFile.getName();
      int i = name.lastIndexOf('.');
      // The extension is added only when the name has no dot at all: "talk" becomes
      // "talk.timekeeper" but "talk.txt" is kept as typed.
      if (i < 0) xmlFile = new File(xmlFile.getPath() + "." + FILE_EXTENSION);
      System.out.println("Saving file to " + xmlFile);
      return save(xmlFile);
    } catch (Exception ex) {
      System.err.println(ex);
      return false;
    }
  }

  // メニューアクション
  public class menuActionClass extends AbstractAction {
    String cmd;
    public menuActionClass(String text, KeyStroke shortcut) {
      super(text);
      // The label doubles as the command, so renaming a menu item also changes which branch below
      // it reaches.
      cmd = text;
      if (shortcut != null) {
        putValue(ACCELERATOR_KEY, shortcut);
      }
    }
    public void actionPerformed(ActionEvent e) {
      // Commands are matched by label; any label without a branch falls through to the final else.
      if (cmd.equals("Begin")) {
        startTimer();
      } else if (cmd.equals("Reset")) {
        resetTimer(csetting);
      } else if (cmd.equals("Pause")) {
        pauseTimer();
      } else if (cmd.equals("Bigger")) {
        updateFontSize(+1);
      } else if (cmd.equals("Normal")) {
        updateFontSize(0);
      } else if (cmd.equals("Smaller")) {
        updateFontSize(-1);
      } else if (cmd.equals("Progress Bar")) {
        boolean v;
        // Flips the bar's visibility and sets the menu check mark to match the new state.
        progressBar.setVisible(v = !progressBar.isVisible());
        Object o = e.getSource();
        if (o instanceof JCheckBoxMenuItem) {
          ((JCheckBoxMenuItem)o).setState(v);
        }
      } else if (cmd.equals("Open")) {
        openProcedure();
      } else if (cmd.equals("Save")) {
        saveProcedure(false);
      } else if (cmd.equals("SaveAs")) {
        saveProcedure(true);
      } else {
        // Unhandled commands (such as the Edit items) are only printed.
        System.out.println(cmd);
      }
    }
  }

  // スケジュールメニューアクション
  public class scheduleActionClass extends AbstractAction {
    String cmd;
    public scheduleActionClass(String text) {
      super(text);
      cmd = text;
    }
    public void actionPerformed(ActionEvent e) {
      // The first setting whose name equals the item's label becomes active and the timer is reset
      // to it.
      for (TKSetting tks: settings) {
        if (cmd.equals(tks.name)) {
          resetTimer(tks);
          break;
        }
      }
      // Rebuilding the menu moves the check mark to the active schedule, replacing whatever state
      // the click toggled.
      createScheduleMenu();
    }
  }
  
  /**
   * Prints the usage line and exits with status 0.
   */
  private static void usage_and_exit() {
    System.err.println("Usage: TimeKeeper -version");
    System.exit(0);
  }
  // プログラム開始
  public static void main(String args[]) throws Exception {
    // Standard output is re-wrapped as auto-flushing UTF-8 so the Japanese and diagnostic text
    // prints reliably.
    System.setOut(new PrintStream(System.out, true, "UTF-8"));
    // Only the first argument is checked; "-version" prints the version and exits without opening
    // a window.
    if (args.length >= 1 && args[0].equals("-version")) {
      System.out.println(Double.toString(TimeKeeper_VERSION));
      System.exit(0);
    }
    
    {
      // Prints the system clock next to ChronoUtility's values, sleeping one second between two
      // readings, before the window opens.
      System.out.println("System: "+System.currentTimeMillis());
      System.out.println("Chrono: "+ChronoUtility.nowAsEpochMillisecond());
      try {
        Thread.sleep(1000L);          // スレッドを１秒停止
      } catch (InterruptedException e) {
      }
      System.out.println("Chrono: "+ChronoUtility.nowAsEpochMillisecond());
      System.out.println("Chrono: "+ChronoUtility.nowAsISO8601());
      System.out.println("LocalDateTime: "+ChronoUtility.nowAsLocalDateTime());
      LocalDateTime dt = ChronoUtility.nowAsLocalDateTime();
      System.out.println("Year: "+ dt.get(ChronoField.YEAR));
      System.out.println("Month: "+ dt.get(ChronoField.MONTH_OF_YEAR));
      System.out.println("Day: "+ dt.get(ChronoField.DAY_OF_MONTH));
  
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(ChronoUtility.nowAsEpochMillisecond());
      System.out.println(ChronoUtility.calendarToISO8601(cal));
  
      System.out.println(ChronoUtility.dateTimeToISO8601(ChronoUtility.nowAsLocalDateTime(), ZoneId.systemDefault()));
  
      System.out.println(ChronoUtility.dateTimeToISO8601(ZonedDateTime.now()));
  
      System.out.println(ChronoUtility.ISO8601toDateTime(ChronoUtility.dateTimeToISO8601(ZonedDateTime.now())));
  
      System.out.println(ZonedDateTime.parse(ChronoUtility.ISO8601toDateTime(ChronoUtility.dateTimeToISO8601(ZonedDateTime.now())).toString()));
  
      System.out.println(ChronoUtility.ISO8601toDateTime("2017-01-01T00:00:00,000Z").until(ChronoUtility.nowAsUTCDateTime(), ChronoUnit.DAYS));
  
    }
    
    // デフォルト設定
    TKSetting tks = new TKSetting();
    // Built-in sample: 10 s presentation, 5 s questions, bells at 5 s (1 beep), 10 s (2 beeps) and
    // 5 s (3 beeps); the last two slots are disabled.
    tks.name = "Sample";
    tks.presentationTime = 10 * 1000L; // 発表時間(ms)
    tks.discussionTime = 5 * 1000L;   // 質疑応答時間(ms)
    tks.bellTime[0] = 5 * 1000L;      // ベルを鳴動する発表開始からの経過時刻(ms)
    tks.bellTime[1] = 10 * 1000L;
    tks.bellTime[2] = 5 * 1000L;
    tks.bellTime[3] = 0L;
    tks.bellTime[4] = 0L;

    TimeKeeper tk = new TimeKeeper(tks);
    // Any first argument other than "-version" is loaded as a settings file, replacing the sample
    // once the window is up.
    if (args.length >= 1) tk.load(new File(args[0]));
  }
}
