/*
 * Runs the game on a canvas: the constructor loads texts, fonts, soft-key commands, stats and
 * scores and builds the menu and pause forms, and start() launches a thread that loops about every
 * 33 ms. Key presses, releases and soft-key commands arrive on the host's threads and are only
 * queued; each loop step first dispatches them, then updates the screen named by
 * Background2.state, then repaints. That one state number picks the branch in dispatch, update and
 * paint alike, and the screen changes all go through the show methods, restart and resume, which
 * also clear the soft keys. The static instance is set in the constructor, so screenWidth, mapKey
 * and the rest need it to have run first.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The engine: the canvas, its loop over the top-level screens (Background2.state), key and
 * command events, texts, records, JAD properties, sound and the soft-key bar.
 */
public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * PAUSE, DIALOG and SCORE share their numbers with the codes PuzzleGame.tick returns for them,
	 * as follow shows.
	 */
	static final int MENU = 1, FLOW = 4, LOADING = 12, PAUSE = 11, DIALOG = 13, SCORE = 14, PLAYING = 27,
			RESULTS = 28, ACHIEVEMENTS = 29;
	/**
	 * getProperty reads entry n - 10, so property 10 is the first name.
	 */
	private static final String[] PROPERTIES = { "Trial-Link", "Trial-Time", "Trial-Launches", "Debug-Input" };

	private static GameCanvas instance;
	private static Painter painter = new Painter();
	private static GameFlow flow;
	/**
	 * Two text packs, chosen by the top 16 bits of a text id.
	 */
	private static String[][] texts = new String[2][];
	static Hashtable commandTexts = new Hashtable();
	private static Hashtable commandTypes = new Hashtable();
	/**
	 * -1 leaves a soft key empty; paint draws the bar only while at least one is set.
	 */
	private static int leftCommand = -1, rightCommand = -1;
	private static Vector players = new Vector();

	/**
	 * Each entry is { code, type }: type 0 a press, 1 a release, 3 a command.
	 */
	private final Vector events = new Vector();
	private volatile boolean running;
	/**
	 * Holds only the latest press the other screens leave; the FLOW screen reads and clears it
	 * once per step through takeKey.
	 */
	private int pendingKey;
	/**
	 * Counts the setup steps, 0 to 14, done on the LOADING screen.
	 */
	private int loadStep;
	private int flowReturn = MENU;
	/**
	 * The achievement shown, kept from 1 to 56.
	 */
	private int achievement;
	private Background menu, pauseForm;

	GameCanvas() {
		instance = this;
		setFullScreenMode(true);
		loadTexts();
		Resources.loadFonts();
		// Command 1 goes on the left key; 5 and 6, of type 2, on the right.
		registerCommand(1, 202, null, 0);
		registerCommand(5, 2, null, 2);
		registerCommand(6, 201, null, 2);
		// Threshold i is just i, for all 56 entries.
		AchievementNotifier.achievementThresholds = new int[56];
		for(int i = 0; i < 56; i++)
			AchievementNotifier.achievementThresholds[i] = i;
		Stats.load();
		HighScores.loadScores();
		flow = new GameFlow();
		if(getProperty(13) != null)
			PuzzleGame.enableDebugInput();
		menu = new Background();
		menu.setLayout(1, 7, 3);
		menu.setStyle(5);
		menu.setTitle(getText(200), null, 1);
		// Pairs of { command, text id } for rows 0 to 4; choose maps commands 100 to 102 to game
		// modes 0 to 2.
		int[] items = { 100, 77, 101, 78, 102, 203, 103, 76, 104, 69 };
		for(int i = 0; i < items.length; i += 2)
			menu.setCell(i / 2, 1, getText(items[i + 1]), null, items[i]);
		if(flow.getMenuLabel() != null)
			menu.setCell(5, 1, flow.getMenuLabel(), null, 105);
		menu.setCell(6, 1, getText(201), null, 6);
		// Runs after every cell is set, since layout measures the rows to size the form.
		menu.layout(getOriginX(), getOriginY());
		pauseForm = new Background();
		pauseForm.setLayout(1, 1, 3);
		pauseForm.setStyle(5);
		pauseForm.setTitle(getText(204), null, 1);
		// The pause form's single button, kind 1, takes the focus when activate runs.
		pauseForm.addButton(1, 1);
		pauseForm.layout(getOriginX(), getOriginY());
		if(flow.enabled) {
			Background2.state = FLOW;
		} else {
			showMenu();
		}
	}

	public static GameCanvas getInstance() {
		return instance;
	}

	public static GameFlow getGameFlow() {
		return flow;
	}

	public final int getMode() {
		return flow.getMode();
	}

	public static Painter getPainter() {
		return painter;
	}

	final void start() {
		// Set before the thread starts, as run loops only while it holds.
		running = true;
		Main.instance.reset();
		new Thread(this).start();
	}

	final void stop() {
		running = false;
		stopSound();
	}

	public final void run() {
		while(running) {
			long begin = System.currentTimeMillis();
			frame(Main.instance.step());
			repaint();
			serviceRepaints();
			try {
				// Aims at 33 ms a frame and sleeps at least 5 ms: a 20 ms step sleeps 13, a 40 ms
				// step still sleeps 5.
				Thread.sleep(Math.max(5, 33 - (System.currentTimeMillis() - begin)));
			} catch(InterruptedException e) {
				return;
			}
		}
	}

	/** One step of the loop: the events since the last, then the current screen's update. */
	final void frame(int delta) {
		// Events are taken from the front so they run in arrival order, and all before the update
		// so input lands in the same step.
		while(!events.isEmpty()) {
			int[] e = (int[])events.elementAt(0);
			events.removeElementAt(0);
			dispatch(e[0], e[1]);
		}
		update(delta);
	}

	/*
	 * Screens and their events
	 */

	private void dispatch(int code, int type) {
		int state = Background2.state;
		if(state == PLAYING) {
			PuzzleGame.handleKey(code, type);
		} else if(state == SCORE || state == RESULTS) {
			HighScores.onKey(code, type);
		} else if(state == ACHIEVEMENTS) {
			if(type == 3) {
				showMenu();
			} else if(type == 0 && (mapKey(code) == 52 || mapKey(code) == 54)) {
				// Left adds 54 before the wrap, which moves back one: 1 becomes (1 + 54) % 56 + 1
				// = 56; right turns 56 into 56 % 56 + 1 = 1.
				achievement = (achievement + (mapKey(code) == 52 ? 54 : 0)) % 56 + 1;
				AchievementNotifier.showAchievement(achievement);
			}
		} else if(state == DIALOG && (type == 3 || type == 0 && mapKey(code) == 53)) {
			MenuDialogs.dialogVisible = false;
			MenuDialogs.dialogResult = 1;
			showPlay();
		} else if(state == MENU && type == 0) {
			int[] chosen = menu.handleInput(code);
			if(chosen != null)
				choose(chosen[1]);
		} else if(state == PAUSE && type == 0) {
			// The form has one button, so any choice resets the game's input state and resumes
			// play.
			if(pauseForm.handleInput(code) != null) {
				PuzzleGame.reset();
				showPlay();
			}
		} else if(type == 0) {
			// A later press overwrites an unread earlier one.
			pendingKey = code;
		}
	}

	private int takeKey() {
		int key = pendingKey;
		pendingKey = 0;
		return key;
	}

	private void update(int delta) {
		int state = Background2.state;
		if(state == FLOW) {
			flow.update(takeKey());
		} else if(state == LOADING) {
			// One setup step a frame; after step 14 loadStep reaches 15 and play begins.
			PuzzleGame.setupState(loadStep);
			if(++loadStep > 14)
				showPlay();
		} else if(state == PLAYING) {
			// GameFlow's time limit counts playing time only; when it runs out the clock restarts,
			// event 4 is raised, and the game's tick is skipped for that step.
			if(flow.enabled && flow.timeLimit > 0 && (flow.elapsed += delta) >= flow.timeLimit) {
				flow.elapsed = 0;
				if(flow.onEvent(4))
					restart();
				return;
			}
			follow(PuzzleGame.tick(delta));
		} else if(state == SCORE) {
			int result = HighScores.update(delta);
			// HighScores.update returns 25 to play the same mode again and 26 for the menu.
			if(result == 25)
				startGame(GameState.mode);
			else if(result == 26)
				showMenu();
		} else if(state == RESULTS) {
			if(HighScores.updateResults(delta) == 28)
				showMenu();
		} else if(state == DIALOG) {
			MenuDialogs.dialog.update(delta);
		} else if(state == ACHIEVEMENTS) {
			AchievementNotifier.achievementForm.update(delta);
		}
	}

	/** Follows PuzzleGame.tick's return codes. */
	private void follow(int result) {
		if(result == 11) {
			Background2.state = PAUSE;
			pauseForm.activate();
			resetCommands();
		} else if(result == 13) {
			Background2.state = DIALOG;
			resetCommands();
			setCommandState(1, 0);
		} else if(result == 14) {
			// Stat 12 or 13 by mode takes the final score, then stats are committed before the
			// score screen.
			Stats.record(GameState.mode == 0 ? 12 : 13, Hud.score);
			Stats.commit(true);
			HighScores.requestSetup();
			Background2.state = SCORE;
		} else if(result == 15) {
			startGame(GameState.mode);
		} else if(result == 16) {
			showMenu();
		}
	}

	/**
	 * Commands come from the menu's buttons; 6, the exit row, shuts the MIDlet down through
	 * destroyApp.
	 */
	private void choose(int command) {
		if(command >= 100 && command <= 102) {
			startGame(command - 100);
		} else if(command == 103) {
			HighScores.requestSetup();
			Background2.state = RESULTS;
		} else if(command == 104) {
			achievement = 1;
			AchievementNotifier.showAchievement(achievement);
			Background2.state = ACHIEVEMENTS;
			resetCommands();
			setCommandState(5, 0);
		} else if(command == 105) {
			if(flow.onEvent(4))
				restart();
		} else if(command == 6) {
			AppHost.midlet.destroyApp(false);
		}
	}

	private void showMenu() {
		Background2.state = MENU;
		menu.activate();
		resetCommands();
	}

	static void startGame(int mode) {
		GameState.mode = mode;
		instance.loadStep = 0;
		Background2.state = LOADING;
		resetCommands();
	}

	private static void showPlay() {
		Background2.state = PLAYING;
		resetCommands();
		setCommandState(14, 0);
	}

	/** The host paused the game: the playing screen gets action 9. */
	final void pause() {
		// Queues command 9 as a type-3 event; PuzzleGame.handleKey receives it on the next step.
		if(Background2.state == PLAYING)
			commandPressed(9);
	}

	protected final void hideNotify() {
		pause();
	}

	/** Shows GameFlow's screen, remembering the screen to go back to. */
	public static void restart() {
		// A second restart while already in FLOW keeps the screen saved the first time.
		if(Background2.state != FLOW)
			instance.flowReturn = Background2.state;
		Background2.state = FLOW;
		resetCommands();
	}

	/** GameFlow lets play go on where it was. */
	public static void resume() {
		// Play and pause both resume as play after a reset; the menu goes through showMenu so its
		// focus is set again; any other screen is simply restored, with its soft keys still
		// cleared.
		if(instance.flowReturn == PLAYING || instance.flowReturn == PAUSE) {
			PuzzleGame.reset();
			showPlay();
		} else if(instance.flowReturn == MENU) {
			instance.showMenu();
		} else {
			Background2.state = instance.flowReturn;
		}
	}

	protected final void keyPressed(int code) {
		// -6 and -7 are taken as the left and right soft keys here; with no command on that key
		// the code is queued as an ordinary press.
		if(code == -6 && leftCommand >= 0)
			commandPressed(leftCommand);
		else if(code == -7 && rightCommand >= 0)
			commandPressed(rightCommand);
		else
			events.addElement(new int[] { code, 0 });
	}

	final void commandPressed(int id) {
		events.addElement(new int[] { id, 3 });
	}

	protected final void keyReleased(int code) {
		events.addElement(new int[] { code, 1 });
	}

	/** Key code to the digit codes: 50 up, 52 left, 53 fire, 54 right, 56 down; 0 for no action. */
	public static int mapKey(int code) {
		if(code >= 48 && code <= 57)
			return code;
		// getGameAction throws IllegalArgumentException for a code it rejects, which ends as 0.
		try {
			switch(instance.getGameAction(code)) {
				case UP:
					return 50;
				case LEFT:
					return 52;
				case FIRE:
					return 53;
				case RIGHT:
					return 54;
				case DOWN:
					return 56;
			}
		} catch(IllegalArgumentException e) {
		}
		return 0;
	}

	/*
	 * Painting
	 */

	protected final void paint(Graphics g) {
		// The painter gets this Graphics before any drawing that goes through getPainter, such as
		// Bounds.draw.
		painter.setGraphics(g);
		int state = Background2.state;
		if(state == MENU) {
			Background2.draw(g);
			menu.paint(g, 0, 0);
		} else if(state == FLOW) {
			Background2.draw(g);
			if(flow.current != null)
				flow.current.paint(g, 0, 0);
		} else if(state == LOADING) {
			// loadStep 0 to 15 as a percentage: step 6 shows 6 * 100 / 15 = 40.
			ProgressBar.draw(g, loadStep * 100 / 15);
		} else if(state == PLAYING || state == PAUSE || state == DIALOG) {
			// Pause and dialog screens draw the board under their form.
			PuzzleGame.render(g);
			if(state == PAUSE)
				pauseForm.paint(g, 0, 0);
			else if(state == DIALOG)
				MenuDialogs.dialog.paint(g, 0, 0);
		} else if(state == SCORE) {
			HighScores.paint(g);
		} else if(state == RESULTS) {
			HighScores.paintResults(g);
		} else if(state == ACHIEVEMENTS) {
			Background2.draw(g);
			AchievementNotifier.achievementForm.paint(g, 0, 0);
		}
		// The soft-key bar is drawn last, over the bottom of any screen.
		if(leftCommand >= 0 || rightCommand >= 0) {
			int h = getSoftKeyHeight();
			int y = screenHeight() - h;
			Background.fill(g, 0, y, screenWidth(), h, 0x102030);
			if(leftCommand >= 0)
				PuzzleGame.fontSmall.drawString(g, (String)commandTexts.get(new Integer(leftCommand)), 2, y + 2, Graphics.LEFT | Graphics.TOP);
			if(rightCommand >= 0)
				PuzzleGame.fontSmall.drawString(g, (String)commandTexts.get(new Integer(rightCommand)), screenWidth() - 2, y + 2, Graphics.RIGHT | Graphics.TOP);
		}
	}

	public static int screenWidth() {
		return instance.getWidth();
	}

	public static int screenHeight() {
		return instance.getHeight();
	}

	/** The height of the soft-key bar at the bottom of the screen. */
	public static int getSoftKeyHeight() {
		return PuzzleGame.fontSmall.getHeight() + 4;
	}

	/** Dialogs keep as much room at the top as the soft-key bar takes at the bottom. */
	public static int getTopMargin() {
		return getSoftKeyHeight();
	}

	/** The centre of the screen above the soft-key bar, where forms are laid out. */
	public static int getOriginX() {
		return screenWidth() / 2;
	}

	public static int getOriginY() {
		return (screenHeight() - getSoftKeyHeight()) / 2;
	}

	/*
	 * Commands on the soft keys: type 2 goes on the right key, the others on the left.
	 */

	public static void registerCommand(int id, int textId, Image image, int type) {
		commandTexts.put(new Integer(id), getText(textId));
		commandTypes.put(new Integer(id), new Integer(type));
	}

	public static void resetCommands() {
		leftCommand = rightCommand = -1;
	}

	/** State 0 shows the command on its soft key; any other state takes it off. */
	public static void setCommandState(int id, int state) {
		// The id must have been registered, or the cast's null gives a NullPointerException.
		boolean right = ((Integer)commandTypes.get(new Integer(id))).intValue() == 2;
		int shown = state == 0 ? id : -1;
		if(right)
			rightCommand = shown;
		else
			leftCommand = shown;
	}

	/*
	 * Texts: one file a pack, a line "index=text" each
	 */

	private static void loadTexts() {
		for(int pack = 0; pack < texts.length; pack++) {
			Hashtable lines = new Hashtable();
			int size = 0;
			try {
				InputStreamReader in = new InputStreamReader(GameCanvas.class.getResourceAsStream("/texts" + pack + ".txt"), "UTF-8");
				StringBuffer line = new StringBuffer();
				// Characters are read one at a time; '\r' is dropped, a line with no '=' after its
				// first character is skipped, and end of stream also closes the last line.
				for(int c = in.read(); ; c = in.read()) {
					if(c == '\n' || c == -1) {
						String s = line.toString();
						int eq = s.indexOf('=');
						if(eq > 0) {
							int index = Integer.parseInt(s.substring(0, eq).trim());
							lines.put(new Integer(index), s.substring(eq + 1));
							size = Math.max(size, index + 1);
						}
						line.setLength(0);
						if(c == -1)
							break;
					} else if(c != '\r') {
						line.append((char)c);
					}
				}
				in.close();
			} catch(IOException e) {
			}
			// Indices missing from the file stay null, which getText turns into "".
			texts[pack] = new String[size];
			for(int i = 0; i < size; i++)
				texts[pack][i] = (String)lines.get(new Integer(i));
		}
	}

	/** id is pack << 16 | index. */
	public static String getText(int id) {
		// For example, id 200 is pack 0, index 200, and 0x10005 is pack 1, index 5.
		String[] pack = texts[id >> 16];
		int index = id & 0xffff;
		if(index < pack.length && pack[index] != null)
			return pack[index];
		return "";
	}

	/** Fills the placeholders {0}, {1}, ... with args. */
	public static String formatText(String text, String[] args) {
		for(int i = 0; i < args.length; i++) {
			String key = "{" + i + "}";
			int at;
			// Replaces every occurrence of the placeholder, so "Level {0}" with { "3" } gives
			// "Level 3".
			while((at = text.indexOf(key)) >= 0)
				text = text.substring(0, at) + args[i] + text.substring(at + key.length());
		}
		return text;
	}

	/** JAD attribute 10 to 12: the trial's link, time limit and launch limit; 13 the debug input. */
	public static String getProperty(int n) {
		// n must be 10 to 13, or the array index goes out of range.
		return AppHost.midlet.getAppProperty(PROPERTIES[n - 10]);
	}

	public static Image loadImage(int id) {
		try {
			// A missing image becomes an unchecked exception that names its id.
			return Image.createImage("/i" + id + ".png");
		} catch(IOException e) {
			throw new RuntimeException("image " + id);
		}
	}

	/*
	 * Records: one record a store
	 */

	public static byte[] loadRecord(String name) {
		try {
			// Opening with false fails for a store that does not exist, which ends as null.
			RecordStore store = RecordStore.openRecordStore(name, false);
			try {
				return store.getNumRecords() > 0 ? store.getRecord(1) : null;
			} finally {
				store.closeRecordStore();
			}
		} catch(Exception e) {
			return null;
		}
	}

	/** Writes the first length bytes of data; 0 writes them all. */
	public static void saveRecord(String name, byte[] data, int length) {
		if(length == 0)
			length = data.length;
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			try {
				// A new store's first record gets id 1, which later saves replace.
				if(store.getNumRecords() > 0)
					store.setRecord(1, data, 0, length);
				else
					store.addRecord(data, 0, length);
			} finally {
				store.closeRecordStore();
			}
		} catch(Exception e) {
		}
	}

	/*
	 * Sound
	 */

	/** loop 0 plays the sound over and over, any other count that many times. */
	public static void playSound(int id, int loop) {
		// Sounds are keyed by id in Resources.sounds; an unknown id plays nothing.
		byte[] data = (byte[])Resources.sounds.get(new Integer(id));
		if(data == null)
			return;
		try {
			Player player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
			// A loop count of -1 repeats the sound without end.
			player.setLoopCount(loop == 0 ? -1 : loop);
			player.start();
			// Kept so stopSound can close every player started.
			players.addElement(player);
		} catch(Exception e) {
			// no audio device: the game plays on without sound
			System.err.println("sound " + id + ": " + e);
		}
	}

	public static void stopSound() {
		for(int i = 0; i < players.size(); i++)
			((Player)players.elementAt(i)).close();
		players.removeAllElements();
	}
}
