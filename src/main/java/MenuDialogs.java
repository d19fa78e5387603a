/**
 * Builds single-column menu dialogs selected by a power-of-two mode. show picks the labels and
 * icons for a mode and hands them to buildDialog, which fills a new Background with one cell per
 * entry and sizes it from the screen. buildDialog also resets the result state and marks the
 * dialog visible. A separate bitmask, activeFlags, records which modes have been marked as shown:
 * markShown sets bits and isShown tests them. show itself neither reads nor sets that mask.
 */
public final class MenuDialogs
{

	public static Background dialog;
	static int dialogLeft, dialogTop;
	private static int dialogWidth, dialogHeight;
	static int dialogFlags, dialogResult;
	static boolean dialogVisible;
	static int activeFlags;
	static int pendingFlags;

	/**
	 * Builds one cell per label, and a null icons array becomes an array of nulls of the same
	 * length. When icons is given, it must be at least as long as buttonLabels. A label may be
	 * null, as in the trailing entries built by show.
	 */
	private static void buildDialog(String header, String[] buttonLabels, SpriteAnimator[] icons, int flags){
		dialog = new Background();
		if(icons == null) icons = new SpriteAnimator[buttonLabels.length];
		dialog.setLayout(1, buttonLabels.length, 3);
		dialog.setStyle(5);
		for(int i = 0;i < buttonLabels.length;i++){
			dialog.setCell(i, 1, buttonLabels[i], icons[i], -1);
		}
		// The size is computed only while it is still zero, then reused for every later dialog.
		// For example, on a 240x320 screen with a top margin of 20, left is 15, top is max(15, 20)
		// = 20, and the size is 210x280.
		if(dialogWidth == 0 || dialogHeight == 0){
			int w = GameCanvas.screenWidth();
			int h = GameCanvas.screenHeight();
			dialogLeft = w >> 4;
			dialogTop = Math.max(w >> 4, (GameCanvas.getTopMargin()));
			dialogWidth = w - (2 * dialogLeft);
			dialogHeight = h - (2 * dialogTop);
		}
		dialog.setSize(dialogWidth, dialogHeight);
		// The new mode is stored and any previous result or pending flags are cleared, so an old
		// answer is not read against the new dialog.
		dialogFlags = flags;
		dialogResult = 0;
		pendingFlags = 0;
		dialogVisible = true;
	}

	/**
	 * Shows the dialog for the given mode; unknown modes are ignored.
	 * 
	 * @param mode
	 *            dialog to show
	 */
	public static void show(int mode){
		final String[] buttons;
		final SpriteAnimator[] icons;
		final String text;

		if(mode == 2){
			text = null;
			// Each mode gives one text entry followed by a null-label entry that carries the
			// mode's icon. Modes 128, 8192 and 16384 pass no icons, and mode 4 has two text
			// entries before its icon entry.
			buttons = new String[]{ GameCanvas.getText(86), null };
			icons = new SpriteAnimator[]{ null, Assets.icons[3] };

		} else if(mode == 4){
			text = null;
			buttons = new String[]{ GameCanvas.getText(87), "\\n" + GameCanvas.getText(88), null };
			icons = new SpriteAnimator[]{ null, null, Assets.icons[4] };

		} else if(mode == 1024){
			 text = null;
			 buttons = new String[]{ GameCanvas.getText(90), null };
			 icons = new SpriteAnimator[]{ null, Assets.icons[6] };
			 
		} else if(mode == 512){
			 text = null;
			 buttons = new String[]{ GameCanvas.getText(89), null };
			 icons = new SpriteAnimator[]{ null, Assets.icons[7] };

		} else if(mode == 2048){
			 text = null;
			 buttons = new String[]{ GameCanvas.getText(91), null };
			 icons = new SpriteAnimator[]{ null, Assets.icons[5] };
			 
		} else if(mode == 8){
			text = null;
			buttons = new String[]{ GameCanvas.getText(94), null };
			icons = new SpriteAnimator[]{ null, Assets.icons[9] };

		} else if(mode == 256){
			text = null;
			buttons = new String[]{ GameCanvas.getText(92), null };
			icons = new SpriteAnimator[]{ null, Assets.icons[8] };

		} else if(mode == 16){
			text = null;
			buttons = new String[]{ GameCanvas.getText(95), null };
			icons = new SpriteAnimator[]{ null, Assets.icons[11] };

		} else if(mode == 32){
			text = null;
			buttons = new String[]{ GameCanvas.getText(96), null };
			icons = new SpriteAnimator[]{ null, Assets.icons[12] };

		} else if(mode == 64){
			text = null;
			buttons = new String[]{ GameCanvas.getText(97), null };
			icons = new SpriteAnimator[]{ null, Assets.icons[13] };

		} else if(mode == 4096){
			text = null;
			buttons = new String[]{ GameCanvas.getText(93), null };
			icons = new SpriteAnimator[]{ null, Assets.icons[10] };

		} else if(mode == 128){
			text = null;
			buttons = new String[]{ GameCanvas.getText(98), null };
			icons = null;

		} else if(mode == 8192){
			text = null;
			buttons = new String[]{ GameCanvas.getText(99), null };
			icons = null;

		} else
		if(mode == 16384){
			text = null;
			buttons = new String[]{ GameCanvas.getText(85), null };
			icons = null;

		} else
			return;
		// Reached only for the listed modes. Any other mode returns earlier, leaving dialog,
		// dialogFlags and dialogVisible as they were.
		buildDialog(text, buttons, icons, mode);
	}

	public static boolean isShown(int flag){
		// A flag that combines several bits returns true if any one of them has been marked.
		if((activeFlags & flag) != 0) return true;
		return false;
	}

	public static void markShown(int flag){
		activeFlags |= flag;
	}
}
