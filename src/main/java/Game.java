/*
 * Runs the game's single full-screen canvas. initialize schedules a RunnableTimerTask built on
 * this canvas every 80 ms, and run advances play through tick only on screen state 6 while the run
 * is active and no submenu is open, then repaints. keyPressed and paint both switch on
 * RegistrationMidlet.screenState, so each screen's keys and drawing sit in matching cases. The
 * floor polyline, obstacles and sprites are shared by tick, strike, resetState and paintPlay,
 * which each take the sprites lock before touching them. Losing the last life ends the run,
 * updates the midlet's prefs and submits the score.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's own screen: splash, menus, the side-scrolling run, the text
 * screens and the local and online score tables, by RegistrationMidlet.screenState.
 */
public final class Game extends Canvas {

    /**
     * Lives each run starts with in resetState; tick takes one away each time a hostile sprite
     * reaches the player.
     */
    static final int LIVES = 3;
    static final int SPEED = 4;          // pixels the floor and near scenery move a tick
    static final int SEGMENT = 16;       // distance between floor points
    static final int PLAYER_X = 30;      // the player stands here on the floor
    /**
     * strike hits a sprite whose span overlaps the band from PLAYER_X to PLAYER_X + REACH, which
     * is x 30 to 70.
     */
    static final int REACH = 40;         // how far in front of the player a strike goes
    /**
     * The floor's y values stay between FLOOR_TOP and FLOOR_BOTTOM, and resetState starts the
     * floor flat at their midpoint, 155.
     */
    static final int FLOOR_TOP = 120;
    static final int FLOOR_BOTTOM = 190;

    /**
     * One generator is shared by the random names, the net ids and the floor and sprite
     * generation.
     */
    private static Random random = new Random();

    public RegistrationMidlet midlet;
    public ScoreSession scoreSession;

    public int score;
    public Vector dailyScores;
    public Vector weeklyScores;
    public Vector monthlyScores;
    /**
     * A value of -1 means no rank is known; the online board adds the "Your rank" row only when
     * this is 0 or more.
     */
    public int myRank = -1;
    /**
     * Any non-zero value enables the strike sound. initialize copies it from prefs.flags, and the
     * options screen toggles it between 0 and 1.
     */
    public int soundOn;

    public Image splashImage;
    public Font textFont;
    public int textX;
    public int textY;
    public int selectedIndex;

    public boolean gameRunning;
    public boolean submenuOpen;
    public boolean showOptions;
    /**
     * When set, the next paint clears the whole screen to black first and then clears the flag.
     */
    public boolean repaintRequested;

    public Vector sprites = new Vector();
    public Vector farObstacles = new Vector();
    public Vector nearObstacles = new Vector();

    public Image imageBase;
    public Image overlayImage;
    public Image imageKindThree;
    public Image imageKindFour;
    public Image markerImage;
    public int markerWidth;
    public int markerHeight;
    public Image effectImage;
    public Image effectImageFour;
    /**
     * paintPlay sets this to !gameRunning before drawing the sprites, so it is true while the run
     * is paused or over.
     */
    public boolean suppressTrail;

    int lives;
    int misses;                          // strikes that hit nothing, added to prefs.errorCount
    /**
     * lastFloorX and lastFloorY always equal the newest point in floor; tick shifts lastFloorX
     * left together with the points.
     */
    int lastFloorX;
    int lastFloorY;
    /**
     * Slope of new floor segments, from -2 to 2. Each step moves y by 3 pixels per segment.
     */
    int dirIndex;
    private Vector floor = new Vector(); // int[] { x, y } points, oldest first
    /**
     * Frames the strike line stays drawn: strike sets it to 3 and tick counts it down to 0.
     */
    private int strikeTicks;

    private Sound strikeSound;
    private Timer timer;

    int menuIndex;
    private int subIndex;
    private int boardIndex;
    Vector localScores = new Vector();

    Vector textLines = new Vector();
    private String textTitle;
    private int textTop;
    private int lineGap;
    private boolean centred;
    /**
     * Pixels the text is scrolled up, kept between 0 and the limit computed in keyPressed.
     */
    int textScroll;

    public Game(RegistrationMidlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    /**
     * All images and the sound load inside one try block, so a failing load skips every later one
     * and leaves those fields null. The timer starts either way, with no delay and an 80 ms
     * period.
     */
    public void initialize() {
        try {
            splashImage = Image.createImage("/res/splash.png");
            imageBase = Image.createImage("/res/base.png");
            overlayImage = Image.createImage("/res/overlay.png");
            imageKindThree = Image.createImage("/res/shuriken.png");
            imageKindFour = Image.createImage("/res/bomb.png");
            markerImage = Image.createImage("/res/marker.png");
            effectImage = Image.createImage("/res/effect.png");
            effectImageFour = Image.createImage("/res/effect4.png");
            markerWidth = markerImage.getWidth() / 3;
            markerHeight = markerImage.getHeight();
            strikeSound = RegistrationMidlet.GameSound(midlet, "/res/strike.ott", new byte[256]);
        } catch (Exception e) {
            System.out.println("Error loading resources " + e);
        }
        // With no prefs, soundOn keeps its default of 0, so sound stays off.
        if (midlet.prefs != null) {
            soundOn = midlet.prefs.flags;
        }
        textX = 4;
        textY = 34;
        timer = new Timer();
        timer.schedule(new RunnableTimerTask(this), 0, 80);
    }

    /**
     * Builds 8 lowercase letters, each picked from 26 choices.
     */
    public static String randomName() {
        char[] name = new char[8];
        for (int i = 0; i < name.length; i++) {
            name[i] = (char) ('a' + random.nextInt(26));
        }
        return new String(name);
    }

    public static String generateNetId() {
        // The mask clears the sign bit so the number is never negative; for example -5 becomes
        // 2147483643.
        return "N" + (random.nextInt() & 0x7fffffff);
    }

    // ---------------------------------------------------------------- play

    public void resetState() {
        score = 0;
        lives = LIVES;
        misses = 0;
        strikeTicks = 0;
        synchronized (sprites) {
            sprites.removeAllElements();
            farObstacles.removeAllElements();
            nearObstacles.removeAllElements();
            floor.removeAllElements();
            dirIndex = 0;
            lastFloorY = (FLOOR_TOP + FLOOR_BOTTOM) / 2;
            // Lays flat points every 16 pixels. For a width of 176 this adds x 0 to 176, the loop
            // exits at 192, and the next line steps back to 176 so lastFloorX matches the last
            // point.
            for (lastFloorX = 0; lastFloorX <= getWidth(); lastFloorX += SEGMENT) {
                floor.addElement(new int[] { lastFloorX, lastFloorY });
            }
            lastFloorX -= SEGMENT;
        }
    }

    public void showMenu() {
        submenuOpen = false;
        showOptions = false;
        // Marks the run active and shows the canvas; it leaves score and lives as they are.
        gameRunning = true;
        midlet.display.setCurrent(this);
        repaint();
    }

    public void run() {
        // Play advances only here; the repaint below happens on every timer call, so every screen
        // is redrawn each period.
        if (RegistrationMidlet.screenState == 6 && gameRunning && !submenuOpen) {
            tick();
        }
        repaint();
    }

    private void tick() {
        boolean over = false;
        synchronized (sprites) {
            if (strikeTicks > 0) {
                strikeTicks--;
            }
            for (int i = 0; i < floor.size(); i++) {
                ((int[]) floor.elementAt(i))[0] -= SPEED;
            }
            lastFloorX -= SPEED;
            // The first point is dropped only once the second is left of x 0. This keeps a segment
            // covering x 0 for floorY and leaves at least two points.
            while (floor.size() > 2 && ((int[]) floor.elementAt(1))[0] < 0) {
                floor.removeElementAt(0);
            }
            // Extends the floor until its last point lies a segment past the right edge; with a
            // width of 176 it adds points until lastFloorX reaches 192.
            while (lastFloorX < getWidth() + SEGMENT) {
                addFloorPoint();
            }
            for (int i = farObstacles.size() - 1; i >= 0; i--) {
                ((Obstacle) farObstacles.elementAt(i)).scroll(1);
            }
            for (int i = nearObstacles.size() - 1; i >= 0; i--) {
                ((Obstacle) nearObstacles.elementAt(i)).scroll(SPEED);
            }
            // A new far obstacle spawns just off the right edge, within 40 pixels, once the newest
            // one is more than 70 pixels inside the edge.
            if (farObstacles.isEmpty() || ((Obstacle) farObstacles.lastElement()).x < getWidth() - 70) {
                farObstacles.addElement(new Obstacle(this, getWidth() + random.nextInt(40), 50 + random.nextInt(40), true, 0));
            }
            if (nearObstacles.isEmpty() || ((Obstacle) nearObstacles.lastElement()).x < getWidth() - 60) {
                nearObstacles.addElement(new Obstacle(this, getWidth() + random.nextInt(60), 95 + random.nextInt(15), true, 1));
            }
            for (int i = sprites.size() - 1; i >= 0; i--) {
                Sprite s = (Sprite) sprites.elementAt(i);
                s.advance();
                // Kinds 3 and 4 are hostile. The first tick one reaches the player unhidden costs
                // a life, and hiding it makes sure it counts only once.
                if ((s.kind == 3 || s.kind == 4) && !s.hidden && s.screenX <= PLAYER_X) {
                    s.hidden = true;
                    s.marked = true;
                    lives--;
                    // over ends up true once lives reach 0.
                    over = lives <= 0;
                }
                s.scroll(SPEED);
            }
        }
        // endRun runs after the lock is released, so submitting does not hold up painting or key
        // handling.
        if (over) {
            endRun();
        }
    }

    private void addFloorPoint() {
        // A one in four chance picks a new slope from -2 to 2.
        if (random.nextInt(4) == 0) {
            dirIndex = random.nextInt(5) - 2;
        }
        int y = lastFloorY + dirIndex * 3;
        // A step that would leave the band reverses the slope. For example, from y 121 with slope
        // -2 the step gives 115, so the slope flips to +2 and y becomes 127.
        if (y < FLOOR_TOP || y > FLOOR_BOTTOM) {
            dirIndex = -dirIndex;
            y = lastFloorY + dirIndex * 3;
        }
        lastFloorX += SEGMENT;
        lastFloorY = y;
        floor.addElement(new int[] { lastFloorX, lastFloorY });
        // One point in three spawns a sprite. r from 0 to 3 gives kind 1 (40%), 4 gives kind 2
        // (10%), 5 to 7 give kind 3 (30%) and 8 to 9 give kind 4 (20%).
        if (random.nextInt(3) == 0) {
            int r = random.nextInt(10);
            int kind = r < 4 ? 1 : r < 5 ? 2 : r < 8 ? 3 : 4;
            sprites.addElement(new Sprite(this, kind, lastFloorX, lastFloorY, dirIndex));
        }
    }

    /**
     * Hides only the first visible sprite, of any kind, that overlaps the reach band, then
     * returns. Kind 2 scores 50 and every other kind 10; a strike that hits nothing counts as a
     * miss.
     */
    private void strike() {
        strikeTicks = 3;
        synchronized (sprites) {
            for (int i = 0; i < sprites.size(); i++) {
                Sprite s = (Sprite) sprites.elementAt(i);
                // The overlap test needs screenX below 70 and the sprite's right edge beyond 30.
                if (!s.hidden && s.screenX < PLAYER_X + REACH && s.screenX + s.width > PLAYER_X) {
                    s.hidden = true;
                    score += s.kind == 2 ? 50 : 10;
                    if (soundOn != 0 && strikeSound != null) {
                        midlet.play(strikeSound, 1);
                    }
                    return;
                }
            }
        }
        misses++;
    }

    /**
     * Assumes midlet.prefs is set, unlike initialize, which checks it. It adds this run's count,
     * best score and misses to prefs, then hands off to submit.
     */
    private void endRun() {
        gameRunning = false;
        HighScores prefs = midlet.prefs;
        prefs.playCount++;
        if (score > prefs.maxPoints) {
            prefs.maxPoints = score;
        }
        prefs.errorCount += misses;
        midlet.submit();
    }

    /**
     * Interpolates linearly between the two points around x. For example, with a at (16,150), b at
     * (32,162) and x 30, the result is 150 + 12*14/16 = 160 after integer division. Past the last
     * point it returns that point's y.
     */
    private int floorY(int x) {
        int[] a = (int[]) floor.elementAt(0);
        for (int i = 1; i < floor.size(); i++) {
            int[] b = (int[]) floor.elementAt(i);
            if (b[0] >= x) {
                // The equal-x check avoids dividing by zero when two points share an x.
                return b[0] == a[0] ? b[1] : a[1] + (b[1] - a[1]) * (x - a[0]) / (b[0] - a[0]);
            }
            a = b;
        }
        return a[1];
    }

    // ---------------------------------------------------------------- screens

    public void showText(String resource, Font font, int x, int y, int lineGap, String title, boolean centred) {
        textLines.removeAllElements();
        textTitle = title;
        // Text starts one font height below y, which leaves room for the title.
        textTop = y + font.getHeight();
        this.lineGap = lineGap;
        this.centred = centred;
        textScroll = 0;
        String text = "";
        try {
            InputStream in = getClass().getResourceAsStream("/" + resource);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != -1) {
                out.write(c);
            }
            in.close();
            text = new String(out.toByteArray());
        } catch (Exception e) {
            System.out.println("Error reading " + resource + " " + e);
        }
        int width = getWidth() - 2 * x;
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = "";
            String paragraph = text.substring(start, end).trim();
            while (paragraph.length() > 0) {
                int space = paragraph.indexOf(' ');
                String word = space < 0 ? paragraph : paragraph.substring(0, space);
                paragraph = space < 0 ? "" : paragraph.substring(space + 1).trim();
                String longer = line.length() == 0 ? word : line + " " + word;
                // A line is closed only if it already holds a word, so a single word wider than
                // the screen stays whole on its own line.
                if (line.length() > 0 && font.stringWidth(longer) > width) {
                    textLines.addElement(line);
                    line = word;
                } else {
                    line = longer;
                }
            }
            textLines.addElement(line);
            start = end + 1;
        }
        midlet.display.setCurrent(this);
        repaint();
    }

    /**
     * Rebuilds the rows from the first prefs.count entries as "name   score".
     */
    public void reloadScores() {
        localScores.removeAllElements();
        for (int i = 0; i < midlet.prefs.count; i++) {
            localScores.addElement(midlet.prefs.names[i] + "   " + midlet.prefs.scores[i]);
        }
    }

    private void retry() {
        midlet.retryPending = true;
        // Shows the Loading screen and starts a new thread on the midlet to try the connection
        // again.
        RegistrationMidlet.screenState = 17;
        midlet.worker = new Thread(midlet);
        midlet.worker.start();
    }

    protected void keyPressed(int keyCode) {
        // Key codes -6 and -7 count as soft keys and get action 0, so they never match a game
        // action.
        boolean soft = keyCode == -6 || keyCode == -7;
        int action = soft ? 0 : getGameAction(keyCode);
        switch (RegistrationMidlet.screenState) {
            case 11:
                // On the splash screen any key moves on through select(4).
                midlet.select(4);
                break;
            case 5:
                if (action == UP) {
                    // Adding 3 modulo 4 steps up with wraparound, so 0 goes to 3.
                    menuIndex = (menuIndex + 3) % 4;
                } else if (action == DOWN) {
                    menuIndex = (menuIndex + 1) % 4;
                } else if (action == FIRE) {
                    midlet.select(menuIndex);
                }
                break;
            case 6:
                // The options screen is checked first, then the submenu, then the running game. A
                // soft key on options goes back to the submenu.
                if (showOptions) {
                    if (action == FIRE) {
                        soundOn = soundOn == 0 ? 1 : 0;
                    } else if (soft) {
                        showOptions = false;
                        submenuOpen = true;
                    }
                } else if (submenuOpen) {
                    if (action == UP) {
                        subIndex = (subIndex + 2) % 3;
                    } else if (action == DOWN) {
                        subIndex = (subIndex + 1) % 3;
                    } else if (action == FIRE) {
                        midlet.selectsubmenu(subIndex);
                        // Item 2 is "Main menu", so after selectsubmenu it also calls select(4).
                        if (subIndex == 2) {
                            midlet.select(4);
                        }
                    }
                } else if (gameRunning) {
                    if (soft) {
                        gameRunning = false;
                        submenuOpen = true;
                        subIndex = 0;
                    } else if (action == FIRE) {
                        strike();
                    }
                }
                break;
            case 8:
            case 10:
                if (action == UP) {
                    textScroll = Math.max(0, textScroll - textFont.getHeight() - lineGap);
                } else if (action == DOWN) {
                    int lineHeight = textFont.getHeight() + lineGap;
                    // The limit is the full text height minus the visible area. For example, 20
                    // lines at 14 pixels in a 150-pixel area allow 130. When the text fits, the
                    // limit is negative and the outer max keeps the scroll at 0.
                    int max = textLines.size() * lineHeight - (getHeight() - 16 - textTop);
                    textScroll = Math.max(0, Math.min(max, textScroll + lineHeight));
                } else if (soft) {
                    midlet.select(4);
                }
                break;
            case 13:
                if (action == UP || action == DOWN) {
                    // The list has two items, so 1 - index toggles between them.
                    selectedIndex = 1 - selectedIndex;
                } else if (action == FIRE && selectedIndex == 0) {
                    reloadScores();
                    RegistrationMidlet.screenState = 15;
                } else if (action == FIRE) {
                    midlet.display.setCurrent(midlet.registrationForm);
                } else if (soft) {
                    midlet.select(4);
                }
                break;
            case 15:
                if (action == FIRE) {
                    midlet.display.setCurrent(midlet.registrationForm);
                } else if (soft) {
                    midlet.select(4);
                }
                break;
            case 14:
                if (action == LEFT) {
                    // Steps left through the three boards, wrapping from daily to monthly.
                    boardIndex = (boardIndex + 2) % 3;
                } else if (action == RIGHT) {
                    boardIndex = (boardIndex + 1) % 3;
                } else if (soft) {
                    midlet.select(4);
                }
                break;
            case 21:
                if (action == FIRE) {
                    retry();
                } else if (soft) {
                    midlet.select(4);
                }
                break;
        }
        repaint();
    }

    // ---------------------------------------------------------------- painting

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setClip(0, 0, w, h);
        if (repaintRequested) {
            g.setColor(0x000000);
            g.fillRect(0, 0, w, h);
            repaintRequested = false;
        }
        Font font = Font.getDefaultFont();
        g.setFont(font);
        switch (RegistrationMidlet.screenState) {
            case 11:
                paintBackground(g, w, h);
                g.setColor(0xffffff);
                g.drawString("Press any key", w / 2, h - 20, Graphics.TOP | Graphics.HCENTER);
                break;
            case 5:
                paintBackground(g, w, h);
                paintList(g, w, 70, new String[] { "Start", "Help", "High Scores", "About" }, menuIndex);
                break;
            case 6:
                paintPlay(g, w, h);
                if (submenuOpen) {
                    paintList(g, w, 70, new String[] { "Continue", "Options", "Main menu" }, subIndex);
                } else if (showOptions) {
                    paintList(g, w, 90, new String[] { soundOn == 0 ? "Sound off" : "Sound on" }, 0);
                }
                paintSoftKey(g, h, "Menu");
                break;
            case 8:
            case 10:
                paintTitle(g, w, h, textTitle);
                g.setFont(textFont);
                // Clips the text to the area between the title and the 16-pixel soft-key row.
                g.setClip(0, textTop, w, h - 16 - textTop);
                for (int i = 0; i < textLines.size(); i++) {
                    int y = textTop + i * (textFont.getHeight() + lineGap) - textScroll;
                    String line = (String) textLines.elementAt(i);
                    if (centred) {
                        g.drawString(line, w / 2, y, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        g.drawString(line, textX, y, Graphics.TOP | Graphics.LEFT);
                    }
                }
                g.setClip(0, 0, w, h);
                paintSoftKey(g, h, "Back");
                break;
            case 13:
                paintTitle(g, w, h, "HIGH SCORES");
                paintList(g, w, 70, new String[] { "Local", "Online" }, selectedIndex);
                paintSoftKey(g, h, "Back");
                break;
            case 15:
                paintTitle(g, w, h, "LOCAL SCORES");
                paintRows(g, localScores, h);
                paintSoftKey(g, h, "Back   FIRE: submit online");
                break;
            case 17:
                paintTitle(g, w, h, "Loading...");
                break;
            case 14:
                // A board may still be null before scores arrive, so the loop checks it and only
                // the rank row, if any, is shown.
                Vector board = boardIndex == 0 ? dailyScores : boardIndex == 1 ? weeklyScores : monthlyScores;
                paintTitle(g, w, h, new String[] { "< DAILY >", "< WEEKLY >", "< MONTHLY >" }[boardIndex]);
                Vector rows = new Vector();
                for (int i = 0; board != null && i < board.size(); i++) {
                    ScoreEntry e = (ScoreEntry) board.elementAt(i);
                    rows.addElement(e.rank + ". " + e.name + "  " + e.getValue(0));
                }
                if (myRank >= 0) {
                    rows.addElement("Your rank: " + myRank);
                }
                paintRows(g, rows, h);
                paintSoftKey(g, h, "Back");
                break;
            case 21:
                paintTitle(g, w, h, "Connection failed");
                g.drawString("FIRE: retry", w / 2, 80, Graphics.TOP | Graphics.HCENTER);
                paintSoftKey(g, h, "Back");
                break;
        }
    }

    private void paintBackground(Graphics g, int w, int h) {
        g.setColor(0x000000);
        g.fillRect(0, 0, w, h);
        if (splashImage != null) {
            g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void paintTitle(Graphics g, int w, int h, String title) {
        g.setColor(0x000000);
        g.fillRect(0, 0, w, h);
        g.setColor(0xffff00);
        g.drawString(title, w / 2, 2, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xffffff);
    }

    private void paintList(Graphics g, int w, int top, String[] items, int selected) {
        int lineHeight = g.getFont().getHeight() + 4;
        g.setColor(0x202060);
        // The highlight box is half the screen wide and centred, sized to all items plus padding.
        g.fillRect(w / 4, top - 4, w / 2, items.length * lineHeight + 6);
        for (int i = 0; i < items.length; i++) {
            g.setColor(i == selected ? 0xffff00 : 0xffffff);
            g.drawString(items[i], w / 2, top + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private void paintRows(Graphics g, Vector rows, int h) {
        int lineHeight = g.getFont().getHeight();
        // Rows start at y 20 and stop before one would reach the bottom 16 pixels.
        for (int i = 0; i < rows.size() && 20 + (i + 1) * lineHeight < h - 16; i++) {
            g.drawString((String) rows.elementAt(i), textX, 20 + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void paintSoftKey(Graphics g, int h, String label) {
        g.setColor(0xffffff);
        g.drawString(label, 2, h - 2, Graphics.BOTTOM | Graphics.LEFT);
    }

    private void paintPlay(Graphics g, int w, int h) {
        g.setColor(0x80c0ff);
        g.fillRect(0, 0, w, h);
        suppressTrail = !gameRunning;
        synchronized (sprites) {
            g.setColor(0x8080a0);
            for (int i = 0; i < farObstacles.size(); i++) {
                Obstacle o = (Obstacle) farObstacles.elementAt(i);
                g.fillRect(o.x, o.y, 30, h - o.y);
            }
            g.setColor(0x206020);
            for (int i = 0; i < nearObstacles.size(); i++) {
                Obstacle o = (Obstacle) nearObstacles.elementAt(i);
                g.fillTriangle(o.x, h, o.x + 20, o.y, o.x + 40, h);
            }
            g.setColor(0x806040);
            for (int i = 1; i < floor.size(); i++) {
                int[] a = (int[]) floor.elementAt(i - 1);
                int[] b = (int[]) floor.elementAt(i);
                // Two triangles fill the quadrilateral between each floor segment and the bottom
                // edge.
                g.fillTriangle(a[0], a[1], b[0], b[1], a[0], h);
                g.fillTriangle(b[0], b[1], b[0], h, a[0], h);
            }
            // The player stands at the floor height under PLAYER_X, so it rides the slope.
            int y = floorY(PLAYER_X);
            g.setColor(0x000000);
            g.fillRect(PLAYER_X - 5, y - 22, 10, 22);
            if (strikeTicks > 0) {
                g.drawLine(PLAYER_X + 5, y - 14, PLAYER_X + REACH, y - 16);
            }
            for (int i = 0; i < sprites.size(); i++) {
                Sprite s = (Sprite) sprites.elementAt(i);
                s.paint(g);
                s.paintEffect(g);
                // Restores the full clip after each sprite so a clip it sets does not cut the next
                // sprite or the score line.
                g.setClip(0, 0, w, h);
            }
        }
        g.setColor(0x000000);
        g.drawString("Score " + score + "  Lives " + lives, 2, 2, Graphics.TOP | Graphics.LEFT);
    }
}
