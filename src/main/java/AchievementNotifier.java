/**
 * Builds the popup form that describes one achievement. A 1-based achievement number goes through
 * the achievementThresholds lookup table to an achievement id. That id selects the name and
 * progress read from Stats and a description text formatted with one threshold value. The form
 * fills three cells under a title, is sized to five sixths of the screen and is stored in
 * achievementForm for other code to draw. The table must be filled before showAchievement runs,
 * with an entry for each number that is passed in.
 */
public final class AchievementNotifier {

	// Current achievement
	static int lastAchievement;
	/**
	 * Indexed by achievement number minus one, and each entry is the id used below. Number 1 reads
	 * index 0, and numbers of 0 or less are clamped to index 0 as well.
	 */
	static int[] achievementThresholds;

	static int pending;

	static boolean active;
	static int count;
	/**
	 * Replaced by a new Background on every showAchievement call, so only the most recent form is
	 * kept.
	 */
	static Background achievementForm;

	static int shownCount, pendingCount, unlockedCount, totalCount, remaining;
	static SpriteAnimator[] icons;

	/**
	 * The caller passes the position in the list, not the id, and the id comes only from the table
	 * lookup.
	 */
	public static void showAchievement(int achNumber) {
		int w = GameCanvas.screenWidth();
		int h = GameCanvas.screenHeight();

		// Map the achievement number to its id
		int id =  achievementThresholds[Math.max(0,achNumber - 1)];

		// The id lookup above runs before any form is built, so an empty or too-short table fails
		// here with no half-built form stored.
		achievementForm = new Background();
		achievementForm.setLayout(1, 3, 3);
		achievementForm.setStyle(5);

		// Add title
		String title = GameCanvas.getText(69);
		achievementForm.setTitle(title, null, 1);
		// Add small title
		String subTitle = (achNumber + "/" + 56) + "\\n" + Stats.getAchievementName(id) + "\\n";
		// The counter is shown against a fixed total of 56, matching ids 0 to 55 in the chain
		// below. For example, achNumber 3 shows "3/56" and then the name of the id stored at index
		// 2.
		achievementForm.setCell(0, 1, subTitle, null, -1);

		// Kept only when the id falls outside 0 to 55, since every id in that range replaces it.
		String desc = "WARNING: Can not find proper name for achievement";
		// Each branch formats one text with a single threshold string as its only argument. For
		// example, id 9 formats text 65627 with "120", and id 47 formats text 65608 with
		// "2000000".
		if(id == 0)
			desc = GameCanvas.formatText(GameCanvas.getText(65633), new String[] { "5000" });
		else if(id == 1)
			desc = GameCanvas.formatText(GameCanvas.getText(65634), new String[] { "10000" });
		else if(id == 2)
			desc = GameCanvas.formatText(GameCanvas.getText(65635), new String[] { "25000" });
		else if(id == 3)
			desc = GameCanvas.formatText(GameCanvas.getText(65636), new String[] { "50000" });

		else if(id == 4)
			desc = GameCanvas.formatText(GameCanvas.getText(65629), new String[] { "10000" });
		else if(id == 5)
			desc = GameCanvas.formatText(GameCanvas.getText(65630), new String[] { "25000" });
		else if(id == 6)
			desc = GameCanvas.formatText(GameCanvas.getText(65631), new String[] { "40000" });
		else if(id == 7)
			desc = GameCanvas.formatText(GameCanvas.getText(65632), new String[] { "80000" });

		else if(id == 8)
			desc = GameCanvas.formatText(GameCanvas.getText(65626), new String[] { "30" });
		else if(id == 9)
			desc = GameCanvas.formatText(GameCanvas.getText(65627), new String[] { "120" });
		else if(id == 10)
			desc = GameCanvas.formatText(GameCanvas.getText(65628), new String[] { "500" });

		else if(id == 11)
			desc = GameCanvas.formatText(GameCanvas.getText(65617), new String[] { "5" });
		else if(id == 12)
			desc = GameCanvas.formatText(GameCanvas.getText(65618), new String[] { "25" });
		else if(id == 13)
			desc = GameCanvas.formatText(GameCanvas.getText(65619), new String[] { "100" });

		else if(id == 14)
			desc = GameCanvas.formatText(GameCanvas.getText(65620), new String[] { "5" });
		else if(id == 15)
			desc = GameCanvas.formatText(GameCanvas.getText(65621), new String[] { "25" });
		else if(id == 16)
			desc = GameCanvas.formatText(GameCanvas.getText(65622), new String[] { "100" });

		else if(id == 17)
			desc = GameCanvas.formatText(GameCanvas.getText(65623), new String[] { "5" });
		else if(id == 18)
			desc = GameCanvas.formatText(GameCanvas.getText(65624), new String[] { "25" });
		else if(id == 19)
			desc = GameCanvas.formatText(GameCanvas.getText(65625), new String[] { "100" });

		else if(id == 20)
			desc = GameCanvas.formatText(GameCanvas.getText(65613), new String[] { "3" });
		else if(id == 21)
			desc = GameCanvas.formatText(GameCanvas.getText(65614), new String[] { "1" });
		else if(id == 22)
			desc = GameCanvas.formatText(GameCanvas.getText(65615), new String[] { "1" });
		else if(id == 23)
			desc = GameCanvas.formatText(GameCanvas.getText(65616), new String[] { "1" });
		else if (id == 24) // 65609
			desc = GameCanvas.formatText(GameCanvas.getText(65609), new String[] { "50" });
		else if (id == 25) // 65610
			desc = GameCanvas.formatText(GameCanvas.getText(65610), new String[] { "100" });
		else if (id == 26) // 65611
			desc = GameCanvas.formatText(GameCanvas.getText(65611), new String[] { "200" });
		else if (id == 27) // 65612
			desc = GameCanvas.formatText(GameCanvas.getText(65612), new String[] { "400" });
			
		else if (id == 28) // 65581
			desc = GameCanvas.formatText(GameCanvas.getText(65581), new String[] { "100" });
		else if (id == 29) // 65582
			desc = GameCanvas.formatText(GameCanvas.getText(65582), new String[] { "1000" });
		else if (id == 30) // 65583
			desc = GameCanvas.formatText(GameCanvas.getText(65583), new String[] { "10000" });

		else if (id == 31) // 65584
			desc = GameCanvas.formatText(GameCanvas.getText(65584), new String[] { "100" });
		else if (id == 32) // 65585 
			desc = GameCanvas.formatText(GameCanvas.getText(65585), new String[] { "1000" });
		else if (id == 33) // 65586
			desc = GameCanvas.formatText(GameCanvas.getText(65586), new String[] { "10000" });
		
		else if (id == 34) // 65587
			desc = GameCanvas.formatText(GameCanvas.getText(65587), new String[] { "100" });
		else if (id == 35) // 65588
			desc = GameCanvas.formatText(GameCanvas.getText(65588), new String[] { "1000" });
		else if (id == 36) // 65589
			desc = GameCanvas.formatText(GameCanvas.getText(65589), new String[] { "10000" });
			
		else if (id == 37) // 65593
			desc = GameCanvas.formatText(GameCanvas.getText(65593), new String[] { "100" });
		else if (id == 38) // 65594
			desc = GameCanvas.formatText(GameCanvas.getText(65594), new String[] { "1000" });
		else if (id == 39) // 65595
			desc = GameCanvas.formatText(GameCanvas.getText(65595), new String[] { "10000" });
			
		else if (id == 40) // 65590
			desc = GameCanvas.formatText(GameCanvas.getText(65590), new String[] { "100" });
		else if (id == 41) // 65591
			desc = GameCanvas.formatText(GameCanvas.getText(65591), new String[] { "1000" });
		else if (id == 42) // 65592
			desc = GameCanvas.formatText(GameCanvas.getText(65592), new String[] { "10000" });
			
		else if (id == 43) // 65596
			desc = GameCanvas.formatText(GameCanvas.getText(65596), new String[] { "100" });
		else if (id == 44) // 65597
			desc = GameCanvas.formatText(GameCanvas.getText(65597), new String[] { "1000" });
		else if (id == 45) // 65598
			desc = GameCanvas.formatText(GameCanvas.getText(65598), new String[] { "10000" });	
			
		else if (id == 46) // 65607
			desc = GameCanvas.formatText(GameCanvas.getText(65607), new String[] { "500000" });
		else if (id == 47) // 65608
			desc = GameCanvas.formatText(GameCanvas.getText(65608), new String[] { "2000000" });
		
		else if (id == 48) // 65605
			desc = GameCanvas.formatText(GameCanvas.getText(65605), new String[] { "500000" });
		else if (id == 49) // 65606
			desc = GameCanvas.formatText(GameCanvas.getText(65606), new String[] { "2000000" });
		
		else if (id == 50) // 65602
			desc = GameCanvas.formatText(GameCanvas.getText(65602), new String[] { "500" });
		else if (id == 51) // 65603
			desc = GameCanvas.formatText(GameCanvas.getText(65603), new String[] { "2000" });
		else if (id == 52) // 65604
			desc = GameCanvas.formatText(GameCanvas.getText(65604), new String[] { "5000" });
		
		else if (id == 53) // 65599
			desc = GameCanvas.formatText(GameCanvas.getText(65599), new String[] { "3" });
		else if (id == 54) // 65600
			desc = GameCanvas.formatText(GameCanvas.getText(65600), new String[] { "5" });
		else if (id == 55) // 65601
			desc = GameCanvas.formatText(GameCanvas.getText(65601), new String[] { "9" });
			
		achievementForm.setCell(1, 1, desc, null, -1);
		// Percentage text
		String percText;
		// A progress value of 100 or more selects a fixed text with no number. Below 100 the value
		// is passed as the argument, so 42 becomes "42", and Math.min leaves such values
		// unchanged.
		if(Stats.getAchievement(id) >= 100)
			percText = GameCanvas.getText(110);
		else
			percText = GameCanvas.formatText(GameCanvas.getText(111), new String[] { Math.min(100, Stats.getAchievement(id)) + "" });
		achievementForm.setCell(2, 1, percText, null, -1);
		// The multiplication runs before the integer division, so a 240x320 screen gives a 200x266
		// form.
		achievementForm.setSize(w * 5 / 6, h * 5 / 6);
		// Records the position number that was passed in, not the looked-up id.
		lastAchievement = achNumber;
	}
}
