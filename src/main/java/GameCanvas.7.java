/*
 * Runs a game's menus, level objective checks and actor bookkeeping, all through static state that
 * every method shares. handleInput moves a cursor over one of the menu arrays and calls setScreen
 * to change screens; pendingScreen records which action a confirmation on screen 48 is answering.
 * Level actors live in actors, and the slots that removeSprite empties are listed in freeSlots so
 * addSprite can reuse them. loadLevel decodes levelData records into actors and either records or
 * restores 14 bytes of state per actor in saveBuffer. setTarget sets the objective locks and timer
 * that updateTarget later checks to end the level, and loadImages must be run with steps 0 to 3 in
 * order because step 1 closes the resource that step 0 opens.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements GameTables, LevelData, Runnable
{
	public static int stage;
	public static Actor player;
	public static Actor target;
	public static Actor allyActor;
	public static Actor[] actors;
	public static Actor activeTarget;
	public static int actorCount;
	public static Actor bossActor;
	
	private static int layerCount;
	
	/**
	 * Pool of actors, filled by recyclePoolSprite up to poolSize and searched by id in
	 * findPooledSprite.
	 */
	private static Actor[] activeScripts;
	private static int activeScriptCount;
	
	public static Sprite[] sprites;
	private static Sprite mainImages;
	private static Sprite secondImages;
	private static Image background;

	private static int poolSize;
	public static int animX;
	
	private static int[] mainMenu;
	private static int[] subMenuA;
	private static int[] subMenuB;
	
	private static int menuIndex;
	private static int scrollDelay;
	
	private static int[] cheatCode;
	private static int cheatPos;
	
	private static boolean finished;
	
	private static boolean scrollUp;
	
	private static boolean scrollDown;
	
	private static int leftIndex;
	private static boolean musicEnabled;
	private static boolean hintsOn;
	private static boolean cheatActive;

	private static int pendingScreen;
	private static int[] loadLayout;
	
	private static boolean introDone;
	
	public static int cellSize;

	private static int idleTimer2;

	private static int mode;
	
	private static boolean canContinue;

	private static String exitPrompt;

	public  static int   boundRight;
	public  static int   bonusTimer;
	
	private static int nextStep;   

	private static int savedState;

	private static int idleTimer;

	static int tickCount;
	public static int score;
	public static int elapsed;

	public static int[] levelProgress = new int[2];
	public static int[] levelScores = new int[2];
	public static int[] levelItems = new int[2];
	public static int[] levelKills = new int[2];
	public static int[] levelBonus = new int[2];
	public static int[] levelTimes = new int[2];
	public static int comboCount = 0;
	public static int[] levelRecords = new int[2];

	private static int bonusA;
	private static int bonusB;
	private static int bonusC;
	private static int bonusD;
	public static int bonusValue;

	private static byte difficulty = 0;

	private static boolean exitRequested;
	private static int mapCursorX;
	private static int mapCursorY;

	private static Actor effectActor;
	public static int pickupCount;
	public static long startTime;
	public static int killCount;

	public static int targetCount;
	public static boolean lockedA;
	public static boolean lockedB;
	public static boolean lockedC;

	private static String message2;
	private static int messageDuration;
	private static int messageWidth;

	/**
	 * Used as a stack of emptied actors indices: removeSprite pushes, addSprite pops, so the most
	 * recently freed slot is filled first; clearSprites resets freeCount to 0.
	 */
	private static int[] freeSlots;
	private static int freeCount;

	/**
	 * Holds 14 bytes per saved actor, found by saveIndex: state, variant, x and y as shorts at +2
	 * and +4, and flags and value as ints at +6 and +10.
	 */
	private static byte[] saveBuffer;
	/**
	 * One entry per save slot; removeSprite writes -99 at the removed actor's saveIndex.
	 */
	private static byte[] saveFlags;
	private static byte[] levelData;
	private static byte[] saveBuffer2;

	private static int charWidth;
	
	/**
	 * items must be one of the menu arrays itself, because each branch picks its menu by reference
	 * comparison, not by content.
	 */
	private static void handleInput(int[] items)
	{
		// cheat mode
		if (isJustPressed(cheatCode[cheatPos]))
		{
			// A press matching the next expected cheat key advances cheatPos and any other press
			// restarts the sequence; completing it toggles cheatActive and clears input.
			cheatPos++;
			
			if (cheatPos == cheatCode.length)
			{
				cheatPos = 0;
				cheatActive = !cheatActive;
				System.out.println("CHEAT: ACTIVE CHEAT MODE");
				clearInput();
			}
		}
		else
		if (anyJustPressed())
			cheatPos = 0;

		// In a submenu, a move also starts a scroll lasting 120 in scrollDelay and keeps the old
		// index in leftIndex; no move or selection is accepted while scrollUp or scrollDown is
		// set. The cursor wraps, so moving up from 0 lands on items.length - 1.
		if (isJustPressed(4112) && !scrollUp && !scrollDown)
		{
			if (items == subMenuA || items == subMenuB)
			{
				leftIndex = menuIndex;
				scrollUp = true;
				scrollDelay = 120;
			}

			menuIndex--;
			
			if (menuIndex < 0)
				menuIndex = items.length - 1;
		}
		else if (isJustPressed(8256) && !scrollUp && !scrollDown)
		{
			if (items == subMenuA || items == subMenuB)
			{
				leftIndex = menuIndex;
				scrollDown = true;
				scrollDelay = 120;
			}
			
			menuIndex++;
				
			if (menuIndex >= items.length)
				menuIndex = 0;
		}
		
		// A second key group moves the cursor the same way; select and back are in the same else
		// chain, so a move and a selection are never handled in one call.
		if (isJustPressed(16388) && !scrollUp && !scrollDown)
		{
			if (items == subMenuA || items == subMenuB)
			{
				leftIndex = menuIndex;
				scrollUp = true;
				scrollDelay = 120;
			}

            if (--menuIndex < 0)
			{
				menuIndex = items.length - 1;
				return;
			}
		}
		else
		if (isJustPressed(33024) && !scrollUp && !scrollDown)
		{
			if (items == subMenuA || items == subMenuB)
			{
				leftIndex = menuIndex;
				scrollDown = true;
				scrollDelay = 120;
			}
			
			menuIndex++;
				
			if (menuIndex >= items.length)
			{
				menuIndex = 0;
				return;
			}
		}
		else
		if (isJustPressed(327712))
		{
			// On mainMenu, pendingScreen picks the action: 34 opens screen 62, 26 clears the stage
			// and opens screen 2, and 172 loads the game and opens screen 9.
			if (items == mainMenu)
			{
				if (pendingScreen == 34)
				{
					setScreen(62);
					return;
				}
				else if(pendingScreen == 26)
				{
					clearStage();
					setScreen(2);
					return;
				}
				else if(pendingScreen == 172)
				{
					loadGame();
					setScreen(9);
					return;
				}
			}
			else
			if ((items == subMenuA || items == subMenuB) && !scrollDown && !scrollUp)
			{
				// With a game to continue it is loaded at once; otherwise screen 48 asks first,
				// with pendingScreen 172 so the select branch above finishes the load.
				if (items[menuIndex] == 27)
				{
					if (canContinue)
					{
						loadGame();
						setScreen(9);
					}
					else
					{
						pendingScreen = 172;
						setScreen(48);
					}
				}
				else if (items[menuIndex] == 28)
				{
					// --- begin load game
					if (canContinue)
						loadGame();
					else
					{
						// Without a game to continue, fields come from saveBuffer2: progress at
						// bytes 0-1, scores and records as shorts at 2-8, stage at 12, three flags
						// at 13-15, bonus bytes at 16-21, elapsed as an int at 28, sprite state at
						// 32, mode at 33, difficulty at 36.
						levelProgress[0] = saveBuffer2[0];
						levelProgress[1] = saveBuffer2[1];
						levelScores[0] = readShort(saveBuffer2, 2);
						levelScores[1] = readShort(saveBuffer2, 4);
						levelRecords[0] = readShort(saveBuffer2, 6);
						levelRecords[1] = readShort(saveBuffer2, 8);
						stage    = saveBuffer2[12];
						finished = saveBuffer2[13] == 1;
						musicEnabled = saveBuffer2[14] == 1;
						hintsOn = saveBuffer2[15] == 1;
						setPlayers(false);
						bonusA      = saveBuffer2[16];
						bonusB      = saveBuffer2[17];
						bonusC      = saveBuffer2[18];
						bonusD      = saveBuffer2[19];
						bonusValue = saveBuffer2[20];
						bonusTimer = saveBuffer2[21];
						elapsed   = readInt(saveBuffer2, 28);
						
						if (player != null)
							player.sprite.setState(readInt(saveBuffer2, 32));

						difficulty    = saveBuffer2[36];
						mode = saveBuffer2[33];
					}
					// --- end load game

					if (cheatActive)
					{
						// With cheatActive, screen 50 opens with mapCursorX and mapCursorY reset;
						// otherwise an unfinished game restarts at stage 11.
						introDone = false;
						setScreen(50);
						mapCursorX = 0;
						mapCursorY = 0;
					}
					else if (!finished)
					{
						stage = 11;
						setScreen(9);
					}
					else
						setScreen(9);
				}
				else if (items[menuIndex] == 21)
				{
					exitPrompt = "http://wap.portal.example/?from=game";
					setScreen(11);
				}
				else if (items[menuIndex] == 35 )
				{
					exitPrompt = "http://wap.portal.example/?from=game";
					setScreen(11);
				}
				else if (items[menuIndex] == 32)
					setScreen(5);
				else if (items[menuIndex] == 30)
					setScreen(3);
				else if (items[menuIndex] == 33)
					setScreen(6);
				else if (items[menuIndex] == 34)
				{
					pendingScreen = 34;
					setScreen(48);
				}
			}
			else if (items == loadLayout)
			{
				// Item 45 sets exitRequested and returns to savedState when nextStep is 8 or 21,
				// or to screen 8 otherwise; items 18 and 34 ask for confirmation first.
				if (items[menuIndex] == 45)
				{
					exitRequested = true;
					if (nextStep != 8 && nextStep != 21)
						setScreen(8);
					else
						setScreen(savedState);
				}
				else
				if (items[menuIndex] == 18)
				{
					pendingScreen = 26;
					setScreen(48);
				}
				else
				if (items[menuIndex] == 30)
					setScreen(3);		
				else
				if (items[menuIndex] == 32)
					setScreen(5);
				else 
				if(items[menuIndex] == 34)
				{
					pendingScreen = 34;
					setScreen(48);			
				}
			}
		}
		else
		if (isJustPressed(131072))
		{
			// Back on mainMenu returns to nextStep for each of the three pending actions, setting
			// menuIndex to 0 when that screen is 14; any other pendingScreen value does nothing.
			if (items == mainMenu)
			{
				if (pendingScreen == 34)
				{
					if (nextStep == 14)
						menuIndex = 0;

					setScreen(nextStep);
				}
				else
				if(pendingScreen == 26)
				{
					if (nextStep == 14)
						menuIndex = 0;

					setScreen(nextStep);
				}
				else
				if(pendingScreen == 172)
				{
					if (nextStep == 14)
						menuIndex = 0;

					setScreen(nextStep);
				}
			}
		}
	}

	/**
	 * Resets per-level counters and creates a new effect actor from sprites[6], so sprites must be
	 * loaded before this runs.
	 */
	private static void resetLevel()
	{
		animX = 0;
		
		effectActor = null;
		effectActor = new Actor();
		effectActor.sprite = sprites[6];
		effectActor.setAnimation(12);
		pickupCount = 0;
		killCount = 0;
		startTime = 0;
		bossActor = null;
	}

	/**
	 * timeLimit is scaled by 1000 into idleTimer, so 30 gives 30000, and a limit of 0 or less sets
	 * it to 0. A lock starts true when its requirement is -1 and false otherwise, so only the
	 * required ones are still to be met; targetCount restarts at 0.
	 */
	public static void setTarget(Actor sprite)
	{
		activeTarget = sprite;
		
		if (activeTarget.timeLimit > 0)
			idleTimer = activeTarget.timeLimit * 1000;
		else
			idleTimer = 0;
			
		if (activeTarget.requiredA != -1)
			lockedA = false;
		else
			lockedA = true;

		if (activeTarget.requiredB != -1)
			lockedB = false;
		else
			lockedB = true;

		if (activeTarget.requiredC != -1)
			lockedC = false;
		else
			lockedC = true;

		targetCount = 0;
	}

	/**
	 * State 2 ends the level on screen 15 once all three locks are true, and state 3 ends it when
	 * targetCount reaches param. A negative idleTimer leads to screen 15 for state 4 and to screen
	 * 12 for any other state.
	 */
	private static void updateTarget()
	{
		if (activeTarget == null)
			return;
			
		switch (activeTarget.state)
		{
			case 2: 
				if (lockedA && lockedB && lockedC)
					setScreen(15);
				break;

			case 3: 
				if (targetCount >= activeTarget.param)
					setScreen(15);
				
				break;
		}
		
		if (idleTimer < 0)
		{
			if (activeTarget.state == 4)
				setScreen(15);
			else
				setScreen(12);
		}
	}

	/**
	 * A new message is ignored while one is shown unless overrule is true; it lasts 240 and its
	 * width is length times charWidth, so 10 characters at width 6 give 60.
	 */
	public static void showMessage(String s, boolean overrule)
	{
		if (!overrule && message2 != null)
			return;
			
		message2 = s;
		messageDuration = 240;
		messageWidth = message2.length() * charWidth;
		idleTimer2 = 0;
	}

	/**
	 * Sprite sets are indexed by stage * 2 and stage * 2 + 1, so stage 3 uses entries 6 and 7; a
	 * second entry of -1 means no second set, and step 3 then leaves background unchanged.
	 */
	private static void loadImages(int state)
	{
		if (state == 0)
		{
			openResource("/17");
			mainImages = loadSprite(LevelData.STAGE_SPRITES[stage << 1]);
		}
		else
		if (state == 1)
		{
			if (LevelData.STAGE_SPRITES[(stage << 1) + 1] != -1)
				secondImages = loadSprite(LevelData.STAGE_SPRITES[(stage << 1) + 1]);
			
			closeResource();
		}
		else
		if (state == 2)
		{
			mainImages.prepare(LevelData.STAGE_FRAMES[stage]);
			mainImages.createFrames(LevelData.STAGE_FRAMES[stage], 0, -1, -1);
			mainImages.prepare(LevelData.STAGE_FRAMES[stage]);
			mainImages.releaseData();
		}
		else
		if (state == 3)
		{
			if (secondImages != null)
			{
				secondImages.prepare(LevelData.STAGE_FRAMES[stage]);
				secondImages.createFrames(LevelData.STAGE_FRAMES[stage], 0, -1, -1);
				secondImages.prepare(LevelData.STAGE_FRAMES[stage]);
				secondImages.releaseData();
				background = secondImages.images[LevelData.STAGE_FRAMES[stage]][0];
			}
		}
	}

	/**
	 * Only kind-2 actors count: param 10 on the player's left or param 11 on the right. lastX
	 * starts at 20 cells, so an enemy farther from the player than that point is never chosen, and
	 * null is returned if none qualify.
	 */
	public static Actor findNearestEnemy(boolean left)
	{	
		int lastX = 20 * cellSize;

		Actor nearestEnemy = null;

		for (int i = 0; i < actorCount; i++)
			if (actors[i] != null && actors[i].kind == 2)
			{
				if (left && actors[i].param == 10 && actors[i].x < player.x)
				{
					if (Math.abs(actors[i].x - player.x) < Math.abs(lastX - player.x))
					{
						lastX = actors[i].x;
						nearestEnemy = actors[i];
					}
				}
				else if (!left && actors[i].param == 11 && actors[i].x > player.x)
					if (Math.abs(actors[i].x - player.x) < Math.abs(lastX - player.x))
					{
						lastX = actors[i].x;
						nearestEnemy = actors[i];
					}
			}

		return nearestEnemy;
	}

	/**
	 * A freed slot is reused first; otherwise the actor is appended while actorCount is below
	 * layerCount, and it is dropped with no signal when the array is full. saveIndex is reset to
	 * -98, and callers set a real slot afterwards.
	 */
	public static void addSprite(Actor sprite)
	{
		sprite.saveIndex = -98;	// -98 = no save slot

		if (freeCount > 0)
		{
			actors[freeSlots[--freeCount]] = sprite;
			return;
		}

		if (actorCount >= layerCount)
			return;

		actors[actorCount++] = sprite;
	}

	/**
	 * actorCount is not reduced, so loops over actors must skip null entries; an actor that is not
	 * in the array is ignored.
	 */
	public static void removeSprite(Actor sprite)
	{
		if (sprite == null)
			return;
		
		for (int i = 0; i < actorCount; ++i)
			if (actors[i] == sprite)
			{
				if (sprite.saveIndex != -98)	// has a save slot
					saveFlags[sprite.saveIndex] = -99;	// -99 = removed

				actors[i].release();
				actors[i] = null;
				freeSlots[freeCount++] = i;
				return;
			}
	}

	/**
	 * player is checked first, so it wins over an actor in the array with the same id.
	 */
	public static Actor findSpriteById(int id)
	{
		if (player != null && player.id == id)
			return player;

		for (int i = 0; i < actorCount; ++i)
			if (actors[i] != null && actors[i].id == id)
				return actors[i];

		return null;
	}

	/**
	 * Returns without storing when the pool already holds poolSize actors.
	 */
	private static void recyclePoolSprite(Actor sprite)
	{
		if (activeScriptCount >= poolSize)
			return;

		activeScripts[activeScriptCount++] = sprite;
	}

	private static Actor findPooledSprite(int id)
	{
		for (int i = 0; i < activeScriptCount; ++i)
			if (activeScripts[i] != null && activeScripts[i].id == id)
				return activeScripts[i];

		return null;
	}

	/**
	 * state false is a fresh load that clears saveFlags and writes each actor into saveBuffer;
	 * true restores from saveBuffer. Each record is a count byte and that many little-endian
	 * shorts, so bytes 0x34, 0x12 give 0x1234; data holds at most 20.
	 */
	private static void loadLevel(boolean state)
	{
		final short[] data = new short[10 << 1];
		int offset = 0;

		Actor.resetStatics();
		
		if (!state)
			for (int i = 0; i < layerCount; ++i)
				saveFlags[i] = 0;
			
			int dump = 0;

			while (offset < levelData.length)
			{
				final int dataLength = levelData[offset++];
				
				for (int i = 0; i < dataLength; i++)
					data[i] = (short) ((levelData[offset++] & 0xFF) + (levelData[offset++] << 8));

				final Actor sprite;

				if ((sprite = new Actor(data)).kind != 0 && sprite.kind != 131)
				{
					// Every actor except kinds 0 and 131 takes the next slot in file order, so
					// slot numbers match between a fresh load and a restore of the same data.
					sprite.saveIndex = dump++;
					
					// 14 bytes of saved state per actor
					if (!state)
					{
						saveBuffer[(dump - 1) * 14] = (byte) sprite.state;
						saveBuffer[(dump - 1) * 14 + 1] = (byte) sprite.variant;
						writeShort(saveBuffer, (dump - 1) * 14 + 2, (short) sprite.x);
						writeShort(saveBuffer, (dump - 1) * 14 + 4, (short) sprite.y);
						writeInt(saveBuffer, (dump - 1) * 14 + 6, sprite.flags);
						writeInt(saveBuffer, (dump - 1) * 14 + 10, sprite.value);
					}
					else
					{
						// An actor whose first saved byte is -99 is skipped by continue, so it is
						// neither restored nor added.
						if (saveBuffer[(dump - 1) * 14] == -99)
							continue;
						else
						{
							sprite.state = (byte) ((saveBuffer[(dump - 1) * 14] & 0xFF) << 0);
							sprite.variant = (byte) ((saveBuffer[(dump - 1) * 14 + 1] & 0xFF) << 0);
							sprite.x = readShort(saveBuffer, (dump - 1) * 14 + 2);
							sprite.y = readShort(saveBuffer, (dump - 1) * 14 + 4);
							sprite.flags = readInt(saveBuffer, (dump - 1) * 14 + 6);
							sprite.value = readInt(saveBuffer, (dump - 1) * 14 + 10);
						}
					}
				}

				// The first kind-0 actor becomes the player and is kept out of actors; kinds 31,
				// 32, 28, 30 and 38 are not added at all.
				if (sprite.kind == 0)
				{
					if (player == null)
						player = sprite;
				}
				else if (sprite.kind != 31 && sprite.kind != 32 && sprite.kind != 28 && sprite.kind != 30 && sprite.kind != 38)
				{
					addSprite(sprite);
					actors[actorCount - 1].saveIndex = dump - 1;
				}
			}
	}

	/**
	 * Releases every actor and resets the counts, the free slots and the player, target and ally
	 * references before restoring tiles.
	 */
	private static void clearSprites()
	{
		for (int i = 0; i < actorCount; i++)
			if (actors[i] != null)
			{
				actors[i].release();
				actors[i] = null;
			}

		actorCount = 0;
		freeCount = 0;

		player = null;
		target = null;
		allyActor = null;
		
		restoreTiles();
	}	
}
