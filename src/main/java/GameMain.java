/*
 * Runs the game's main thread and keeps its shared state in static fields read and written by
 * menus, scripts and saves. The singleton owns the back-buffer graphics. run() shows the logo,
 * sound prompt and title, loads resource tables and saved records, then calls updateFrame in an 80
 * ms loop until stopGame clears the running flag. updateFrame shows the main menu and then runs
 * either the story stages in order or a repeated battle-selection loop. saveGame and loadRecord
 * keep progress in the "MJrecord" record store, whose four records have fixed byte layouts; other
 * helpers cache images, busy-wait, expand name placeholders and show purchase prompts.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so run() can be the game thread, and CommandListener for the name form's two
 * commands; almost all state is static, so the instance mainly carries the form.
 */
public class GameMain implements Runnable, CommandListener {
	public static GameScreen gameView;
	public static Graphics graphics;
	private static int tickCount = 0;
	private static boolean gameRunning = true;
	private static int frameCount;
	public static int[] stageOrder = { 0, 1, 2, 5, 7, 8 };
	public static Script stage;
	/**
	 * Stage being played; saveGame copies it into savedStage during story mode, and run() and the
	 * continue choice copy savedStage back.
	 */
	public static int currentStage = 0;
	public static int savedStage = 0;
	/**
	 * Set per menu pass: -1 for no game, 0 for the story stages, 1 for the battle-selection loop.
	 */
	public static int mode = 0;
	/**
	 * True when the menu's continue choice was taken, which makes the story branch re-read record
	 * 1 before its stage loop.
	 */
	public static boolean restoring = false;
	//游戏内
	public static boolean inScene = true;
	public static boolean inPreScene = false;
	public static boolean playing = false;
	public static String girlName = "雨晴";
	public static String nickname = "莫默";
	// 主菜单
	public static boolean hasSave = false;
	public static int progress = 100;
	public static int points = 0;
	public static boolean paidUnlock = false;
	public static boolean archiveUnlocked = false;
	public static boolean selfTouchUnlocked = false;
	public static boolean exiting = false;
	public static final String[] heroineNames = { "瞳心", "若诗", "若绮", "梦伶",
			"吟雪" };
	/**
	 * First byte of record 1: 0 for a save made between stages, 1 for a mid-stage save; while it
	 * is 0 each stage plays its intro events.
	 */
	public static int loadFlag = 0;
	/**
	 * loadResources fills all six arm entries but only the first 79 help entries, so helpData[79]
	 * stays null.
	 */
	public static ItemData[] armData = new ItemData[6];
	public static ItemData[] helpData = new ItemData[80];
	/**
	 * Keys are slash-prefixed file names for plain images and name followed by index for indexed
	 * images.
	 */
	public static Hashtable imageCache = new Hashtable();
	/**
	 * Zero means limitFrameRate has not timed a frame yet.
	 */
	private static long lastFrameTime = 0L;
	private Form welcomeForm;
	private Command okCommand;
	private Command cancelCommand;
	private TextField girlNameField = null;
	private TextField nicknameField = null;
	Item[] nameItems = null;
	private static GameMain instance;

	/**
	 * Creates the instance on the first call; the constructor builds the GameScreen and takes its
	 * back graphics, so graphics stays null until then.
	 */
	public static GameMain getInstance() {
		if (instance == null) {
			instance = new GameMain();
			return instance;
		}
		return instance;
	}

	private GameMain() {
		gameView = new GameScreen();
		graphics = gameView.getBackGraphics();
	}

	/**
	 * Marks the running script stopped and disabled, and clears the loop flag; run() notices only
	 * when the current updateFrame returns.
	 */
	public static void stopGame() {
		if (stage != null) {
			stage.stopped = true;
			stage.enabled = false;
		}
		gameRunning = false;
	}

	/**
	 * The order matters: loadRecord(0) sets hasSave before loadRecord(1) reads record 1 under that
	 * condition, while record 4 (settings) is read regardless.
	 */
	public void run() {
		MenuScreen.showLogoScreen(graphics);
		if (!MenuScreen.askYesNo(graphics, "是否开启音效?", true))
			Utils.soundEnabled = false;
		MenuScreen.showTitleScreen(graphics);
		Utils.playSound(0, true);
		loadResources();
		loadRecord(0);
		loadRecord(1);
		loadRecord(4);
		currentStage = savedStage;
		while (gameRunning) {
			// Each pass gets an 80 ms budget: after updateFrame the thread yields until the
			// deadline, and a pass that overruns gets no wait at all.
			long frameEnd = System.currentTimeMillis() + 80L;
			updateFrame();
			while (frameEnd > System.currentTimeMillis())
				Thread.yield();
			frameCount++;
		}
		// Leaving the loop destroys the MIDlet and clears its static reference.
		GameMIDlet.instance.destroyApp(true);
		GameMIDlet.instance = null;
	}

	/**
	 * Maps kind to a script trigger: 0 to 0, 1 to 1, 2 to 35, 3 to 2. facingRight is true only
	 * while kind 1's trigger runs.
	 */
	public static void playStageEvent(int id, int kind) {
		MenuScreen.facingRight = true;
		if (kind == 1)
			stage.trigger(1);
		MenuScreen.facingRight = false;
		if (kind == 2)
			stage.trigger(35);
		else if (kind == 3)
			stage.trigger(2);
		else if (kind == 0)
			stage.trigger(0);
	}

	/**
	 * Re-reads records 0, 1 and 3 on every pass so the menu reflects saved data. Choice 2 starts a
	 * new story, 3 continues from savedStage, and 4 enters battle mode. Any other choice leaves
	 * mode at -1, so only the settings record gets written.
	 */
	public static void updateFrame() {
		loadRecord(0);
		loadRecord(1);
		loadRecord(3);
		int choice = MenuScreen.runMainMenu(graphics);
		mode = -1;
		restoring = false;
		if (choice == 2) {
			// A new story started before the story was ever finished resets progress to 100.
			if (!MenuScreen.isTutorialDone) {
				progress = 100;
				if (progress < 100)
					progress = 100;
			}
			MenuScreen.resetProgress();
			mode = 0;
			loadFlag = 0;
			restoring = false;
			currentStage = 0;
		} else if (choice == 3) {
			mode = 0;
			restoring = true;
			currentStage = savedStage;
		} else if (choice == 4)
			mode = 1;
		switch (mode) {
		case 0: {
			playing = true;
			if (restoring)
				loadRecord(1);
			// Runs stages from currentStage through 5. A save made between stages already points
			// past the finished one, because readProgress incremented savedStage.
			for (int stageIndex = currentStage; stageIndex < 6; stageIndex++) {
				stage = Script.load(stageIndex);
				// The intro (pre-scene event, level transition, scene event, letterbox, kind 2
				// event) plays only for a fresh stage; a mid-stage save (flag 1) skips straight to
				// the battle.
				if (loadFlag == 0) {
					Utils.playSound(0, true);
					inPreScene = true;
					playStageEvent(stageIndex, 0);
					inPreScene = false;
					MenuScreen.playLevelTransition(graphics, stageIndex);
					currentStage = stageIndex;
					inScene = true;
					playStageEvent(stageIndex, 1);
					MenuScreen.playPatternTransition(1);
					Utils.playSound(1, true);
					inScene = false;
					MenuScreen.playLetterboxTight(graphics);
					playStageEvent(stageIndex, 2);
					Utils.stopSound();
				}
				// A stage that throws is printed, then waits for a key press, after which the loop
				// carries on as though the stage had ended.
				try {
					stage.runInBattle(stageIndex);
				} catch (Exception ex) {
					ex.printStackTrace();
					waitReady();
				}
				// Leaves the story loop when playing has been cleared during the battle.
				if (!playing)
					break;
				Utils.playSound(1, true);
				playStageEvent(stageIndex, 3);
				// Cleared here so the next stage plays its intro even when this one was resumed
				// mid-stage.
				loadFlag = 0;
				// After the first stage without the paid unlock, the purchase prompt appears. A
				// decline or failure returns from updateFrame without the final settings save, and
				// run() then shows the menu again.
				if (!paidUnlock && currentStage == 0) {
					if (!purchaseItem(1))
						return;
					saveGame(3, true);
				}
				// The stage's helper joins before the save, so that the save keeps her.
				if (currentStage < 5)
					MenuScreen.isSkillUnlocked[currentStage] = true;
				// Before saving, progress takes the scene's coin count. Slot 0 first rewrites
				// records 3 and 4 and then record 1 with flag 0; record 4 is then written once
				// more.
				if (MenuScreen.askYesNo(graphics, "是否保存当前进度?|", true)) {
					progress = GameScene.playerCoins;
					boolean saved = saveGame(0, true);
					saveGame(3, true);
					MenuScreen.showMessageBox(graphics, 1000, saved ? "存档成功" : "存档失败");
				}
				// Finishing stage 5 shows the clear message, sets isTutorialDone (announced as the
				// permanent unlock the first time), and persists it to record 4.
				if (currentStage >= 5) {
					MenuScreen.showMessageBox(graphics, 1000, "恭喜通关");
					if (!MenuScreen.isTutorialDone)
						MenuScreen.showMessageBox(graphics, 1000, "休闲模式永久开通");
					MenuScreen.isTutorialDone = true;
					saveGame(3, true);
				}
			}
			break;
		}
		// Repeats opponent selection until the player backs out. Selection 1 picks a helper, and
		// an index of 7 or more exits; selection 2 uses index 5. Both drop the map image from the
		// cache before the battle, and battleRunning stays true only while it runs.
		case 1: {
			try {
				Utils.stopSound();
				playing = true;
				while (playing) {
					int selection = MenuScreen.runOpponentSelect(graphics);
					if (selection == 1) {
						MenuScreen.chosenIndex = MenuScreen.chooseHelper(
								graphics, false, 1);
						if (MenuScreen.chosenIndex >= 7)
							break;
						MenuScreen.mapImage = null;
						removeCachedImage("/ditu.png");
					} else if (selection == 2) {
						MenuScreen.mapImage = null;
						removeCachedImage("/ditu.png");
						MenuScreen.chosenIndex = 5;
					} else
						break;
					Script.battleRunning = true;
					currentStage = MenuScreen.chosenIndex;
					stage = Script.load(MenuScreen.chosenIndex);
					stage.runInBattle(MenuScreen.chosenIndex);
					Script.battleRunning = false;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				waitReady();
				break;
			}
			break;
		}
		}
		// The settings record is written after every menu pass that does not return early.
		saveGame(3, true);
	}

	public static void idle(int ticks) {
	}

	/**
	 * Draws the loading bar at percent and shows it.
	 */
	public static void setLoadingProgress(int percent) {
		// The bar is two thirds of the screen width, centered, 6 px tall and 20 px above the
		// bottom. For example, a 240 px screen gives a 160 px bar at x 40, and 50 percent fills 80
		// px of it.
		int width = GameScreen.screenWidth * 2 / 3;
		int x = (GameScreen.screenWidth - width) / 2;
		int y = GameScreen.screenHeight - 20;
		graphics.setColor(0x000000);
		graphics.fillRect(x, y, width, 6);
		graphics.setColor(0xffcc00);
		graphics.fillRect(x, y, width * percent / 100, 6);
		gameView.flushBuffer();
	}

	/**
	 * Slots are not record IDs: slots 0 and 1 write record 1 (slot 1 also writes record 2), slot 2
	 * writes record 3 and slot 3 writes record 4. A story save (slot 0 or 1) first rewrites
	 * records 3 and 4 through the recursive calls, so the three records stay consistent. Errors
	 * are printed, and false tells the caller that the slot was not written.
	 */
	public static boolean saveGame(int slot, boolean saveAll) {
		// savedStage follows currentStage in story mode for every slot, including the
		// settings-only slots.
		if (mode == 0) {
			savedStage = currentStage;
		}
		if (slot == 0 || slot == 1) {
			saveGame(2, false);
			saveGame(3, false);
		}
		ByteArrayOutputStream buffer = null;
		DataOutputStream out = null;
		RecordStore store = null;
		try {
			// The store is created if missing, but setRecord needs records 1 to 4 to exist
			// already; loadRecord adds them in order to an empty store, and record ids start at 1.
			store = RecordStore.openRecordStore("MJrecord", true);
			buffer = new ByteArrayOutputStream();
			out = new DataOutputStream(buffer);
			switch (slot) {
			case 0: {
				// Record 1 layout: flag byte (0 or 1), stage byte, two UTF names, then the scene's
				// state. readProgress reads the same fields in this order, so any change must be
				// made in both places.
				out.writeByte(0);
				out.writeByte(savedStage);
				out.writeUTF(girlName);
				out.writeUTF(nickname);
				Script.scene.writeState(out, 0);
				out.flush();
				byte[] data = buffer.toByteArray();
				store.setRecord(1, data, 0, data.length);
				break;
			}
			case 1: {
				// Flag 1 marks a mid-stage save; record 2 then receives the scene's extra state,
				// written with argument 1 and read back only by loadRecord(2).
				out.writeByte(1);
				out.writeByte(savedStage);
				out.writeUTF(girlName);
				out.writeUTF(nickname);
				Script.scene.writeState(out, 0);
				out.flush();
				byte[] data = buffer.toByteArray();
				store.setRecord(1, data, 0, data.length);
				// A fresh buffer, so record 2 holds only the second state block and not a copy of
				// record 1's bytes.
				buffer = new ByteArrayOutputStream();
				out = new DataOutputStream(buffer);
				Script.scene.writeState(out, 1);
				out.flush();
				data = buffer.toByteArray();
				store.setRecord(2, data, 0, data.length);
				break;
			}
			case 2: {
				MenuScreen.saveProgress(out);
				out.flush();
				byte[] data = buffer.toByteArray();
				store.setRecord(3, data, 0, data.length);
				break;
			}
			case 3: {
				writeSettings(out);
				out.flush();
				byte[] data = buffer.toByteArray();
				store.setRecord(4, data, 0, data.length);
				break;
			}
			}
			// Any failure before this point returns false; the store is closed in finally either
			// way.
			out.close();
			buffer.close();
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		} finally {
			closeStore(store);
		}
	}

	/**
	 * Null-safe because the open may have failed; close errors are only printed.
	 */
	private static void closeStore(RecordStore store) {
		try {
			if (store != null)
				store.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Always returns true; errors are printed. On an empty store it adds three one-byte
	 * placeholders and the current settings as records 1 to 4. A one-byte record 1 reads as no
	 * save, since only more than two bytes counts.
	 */
	public static boolean loadRecord(int slot) {
		boolean initialized = false;
		RecordStore store = null;
		try{
			store = RecordStore.openRecordStore("MJrecord",true);
			if (store.getNumRecords()==0){
				store.addRecord(new byte[]{(byte)-1},0,1);
				store.addRecord(new byte[]{(byte)-1},0,1);
				store.addRecord(new byte[]{(byte)-1},0,1);
				byte[] settings;
				settings = toSettingsBytes();
				store.addRecord(settings,0,settings.length);
				initialized = true;
				hasSave = false;
			}
			switch (slot) {
			case 0: {
				// Right after seeding, hasSave is already false and record 1 is just a
				// placeholder, so the length check is skipped.
				if (!initialized) {
					byte[] data = store.getRecord(1);
					hasSave = false;
					if (data.length > 2) {
						hasSave = true;
					}
				}
				break;
			}
			case 1: {
				// Records 1 and 3 are read only when a save exists, records 2 and 4 every time. A
				// read error comes back from readRecord unchecked and is printed by the catch
				// below.
				if (hasSave)
					readRecord(1, store);
				break;
			}
			case 2: {
				readRecord(2, store);
				break;
			}
			case 3: {
				if (hasSave)
					readRecord(3, store);
				break;
			}
			case 4: {
				readRecord(4, store);
				break;
			}
			}
		}catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			closeStore(store);
		}
		return true;
	}
	
	/**
	 * Builds record 4's initial bytes from the current settings; returns null if writing fails.
	 */
	private static byte[] toSettingsBytes() {
		byte[] data = null;
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			writeSettings(out);
			data = buffer.toByteArray();
			out.close();
			buffer.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return data;
	}

	/**
	 * Each known item asks for confirmation. A decline returns false at once; on yes the item code
	 * goes to Utils.sendPurchase (items 22 and 222 send 2, item 33 sends 3) and the result is
	 * shown and returned. Items 1 and 7 set paidUnlock and learned[0], item 2 sets paidUnlock,
	 * item 4 selfTouchUnlocked and item 6 archiveUnlocked; the rest change no field here. Unknown
	 * items return false with no prompt, and nothing is saved here.
	 */
	public static boolean purchaseItem(int item) {
		MenuScreen.isLoaded = true;
		boolean purchased = false;
		switch (item) {
		case 1: { // 永久开启剧情限制
			if (MenuScreen
					.askYesNoHighlighted(
							graphics,
							"永久开启剧情限制,#2开通剩余所有关卡#0,#2赠送永久开通16/24番千术#0|需支付信息费2元，需发送1条短信，2元/条（不含通信费）",
							true)) {
				purchased = Utils.sendPurchase(item);
				if (purchased) {
					MenuScreen.showMessageBox(graphics, 1600, "付费成功,开启剩余关卡");
					paidUnlock = true;
					MenuScreen.learned[0] = true;
				} else {
					MenuScreen.showMessageBox(graphics, 1600, "付费失败");
				}
			} else {
				MenuScreen.showMessageBox(graphics, 1600, "取消付费");
				return false;
			}
			break;
		}
		case 2: { // 永久开启24番型
			if (MenuScreen
					.askYesNoHighlighted(
							graphics,
							"永久开启二十四番番型,获赠剧情模式全部开通|需支付信息费2元，需发送1条短信，2元/条（不含通信费）",
							true)) {
				purchased = Utils.sendPurchase(item);
				if (purchased) {
					MenuScreen.showMessageBox(graphics, 1600, "付费成功,永久开启24/16番型");
					paidUnlock = true;
				} else {
					MenuScreen.showMessageBox(graphics, 1600, "付费失败");
				}
			} else {
				MenuScreen.showMessageBox(graphics, 1600, "取消付费");
				return false;
			}
			break;
		}
		case 3: { // 购买临时千符
			if (MenuScreen
					.askYesNoHighlighted(
							graphics,
							"购买64番临时千符#215#0张|(第二关通过可永久开通六十四番番型)需支付信息费2元，需发送1条短信，2元/条（不含通信费）",
							true)) {
				purchased = Utils.sendPurchase(item);
				if (purchased) {
					MenuScreen.showMessageBox(graphics, 1600, "付费成功,获得64番临时千符15张");
				} else {
					MenuScreen.showMessageBox(graphics, 1600, "付费失败");
				}
			} else {
				MenuScreen.showMessageBox(graphics, 1600, "取消付费");
				return false;
			}
			break;
		}
		case 4: { // 永久开启自摸千术
			if (MenuScreen
					.askYesNoHighlighted(graphics, "永久开启自摸千术|需支付信息费2元，需发送1条短信，2元/条（不含通信费）",
							true)) {
				purchased = Utils.sendPurchase(item);
				if (purchased) {
					MenuScreen.showMessageBox(graphics, 1600, "付费成功,开启自摸千术");
					selfTouchUnlocked = true;
				} else {
					MenuScreen.showMessageBox(graphics, 1600, "付费失败,功能未开启");
				}
			} else {
				MenuScreen.showMessageBox(graphics, 1600, "取消付费");
				return false;
			}
			break;
		}
		case 5: { // 单次使用钦点乾坤
			if (MenuScreen
					.askYesNoHighlighted(
							graphics,
							"单次使用钦点乾坤|本局发牌自行决定发到的牌面|需支付信息费2元，需发送1条短信，2元/条（不含通信费）",
							true)) {
				purchased = Utils.sendPurchase(item);
				if (purchased) {
					MenuScreen.showMessageBox(graphics, 1600, "付费成功,使用钦点乾坤");
				} else {
					MenuScreen.showMessageBox(graphics, 1600, "付费失败,");
				}
			} else {
				MenuScreen.showMessageBox(graphics, 1600, "取消付费");
				return false;
			}
			break;
		}
		case 6: { // 永久开启局间存档
			if (MenuScreen
					.askYesNoHighlighted(graphics, "永久开启局间存档，随时记录战况|需支付信息费2元，需发送1条短信，2元/条（不含通信费）",
							true)) {
				purchased = Utils.sendPurchase(item);
				if (purchased) {
					MenuScreen.showMessageBox(graphics, 1600, "付费成功,开启局间存档功能");
					archiveUnlocked = true;
				} else {
					MenuScreen.showMessageBox(graphics, 1600, "付费失败,功能未开启");
				}
			} else {
				MenuScreen.showMessageBox(graphics, 1600, "取消付费");
				return false;
			}
			break;
		}
		case 7: { // 购买两银子
			if (MenuScreen.askYesNoHighlighted(graphics, "购买#23000#0两银子|需支付信息费2元，需发送1条短信，2元/条（不含通信费）",
					true)) {
				purchased = Utils.sendPurchase(item);
				if (purchased) {
					MenuScreen.showMessageBox(graphics, 1600, "付费成功,购买3000两银子");
					paidUnlock = true;
					MenuScreen.learned[0] = true;
				} else {
					MenuScreen.showMessageBox(graphics, 1600, "付费失败");
				}
			} else {
				MenuScreen.showMessageBox(graphics, 1600, "取消付费");
				return false;
			}
			break;
		}
		case 8: { // 开通休闲模式
			if (MenuScreen
					.askYesNoHighlighted(
							graphics,
							"开通休闲模式|#2（剧情模式通关可自动免费开通休闲模式）#0|需支付信息费2元，需发送1条短信，2元/条（不含通信费）",
							true)) {
				purchased = Utils.sendPurchase(item);
				if (purchased) {
					MenuScreen.showMessageBox(graphics, 1600, "付费成功,开启休闲模式");
				} else {
					MenuScreen.showMessageBox(graphics, 1600, "付费失败");
				}
			} else {
				MenuScreen.showMessageBox(graphics, 1600, "取消付费");
				return false;
			}
			break;
		}
		case 9: { // 永久激活美女
			StringBuffer message = new StringBuffer();
			message.append("#2 ");
			// selectedPerson indexes the five heroine names, so it must be 0 to 4.
			message.append(heroineNames[MenuScreen.selectedPerson]);
			message.append(
					" #0")
					.append("尚未在剧情模式中追随,是否永久激活该美女?|")
					.append("需支付信息费2元，需发送1条短信，2元/条（不含通信费）");
			if (MenuScreen.askYesNoHighlighted(graphics,
					message.toString(), true)) {
				purchased = Utils.sendPurchase(item);
				if (purchased) {
					message = new StringBuffer();
					message.append("付费成功,永久激活 #2 ").append(
							heroineNames[MenuScreen.selectedPerson])
							.append(" #0");
					MenuScreen.showMessageBox(graphics, 1600,
							message.toString());
				} else {
					MenuScreen.showMessageBox(graphics, 1600, "付费失败");
				}
			} else {
				MenuScreen.showMessageBox(graphics, 1600, "取消付费");
				return false;
			}
			break;
		}

		case 22: { // 永久开启六十四番以下大番型
			if (MenuScreen
					.askYesNoHighlighted(graphics, "永久开启六十四番以下大番型|需支付信息费2元，需发送1条短信，2元/条（不含通信费）",
							true)) {
				purchased = Utils.sendPurchase(2);
				if (purchased) {
					MenuScreen.showMessageBox(graphics, 1600, "付费成功,永久开启64/48/32番型");
				} else {
					MenuScreen.showMessageBox(graphics, 1600, "付费失败");
				}
			} else {
				MenuScreen.showMessageBox(graphics, 1600, "取消付费");
				return false;
			}
			break;
		}
		case 33: { // 购买88番临时千符
			if (MenuScreen
					.askYesNoHighlighted(
							graphics,
							"购买88番临时千符#210#0张|(第三关通过可永久开通所有番型)需支付信息费2元，需发送1条短信，2元/条（不含通信费）",
							true)) {
				purchased = Utils.sendPurchase(3);
				if (purchased) {
					MenuScreen.showMessageBox(graphics, 1600, "付费成功,获得88番临时千符10张");
				} else {
					MenuScreen.showMessageBox(graphics, 1600, "付费失败");
				}
			} else {
				MenuScreen.showMessageBox(graphics, 1600, "取消付费");
				return false;
			}
			break;
		}
		case 222: { // 永久开启所有番型
			if (MenuScreen.askYesNoHighlighted(graphics, "永久开启所有番型|需支付信息费2元，需发送1条短信，2元/条（不含通信费）",
					true)) {
				purchased = Utils.sendPurchase(2);
				if (purchased) {
					MenuScreen.showMessageBox(graphics, 1600, "付费成功,永久开启88番型");
				} else {
					MenuScreen.showMessageBox(graphics, 1600, "付费失败");
				}
			} else {
				MenuScreen.showMessageBox(graphics, 1600, "取消付费");
				return false;
			}
			break;

		}
		}
		return purchased;
	}

	/**
	 * Record 4 layout: int progress, short points, six booleans, two ints, then one boolean per
	 * isSkillUnlocked entry; readSettings must read the same order. points is stored as a short,
	 * so 40000 reads back as 40000 - 65536 = -25536.
	 */
	private static void writeSettings(DataOutputStream out)
			throws IOException {
		out.writeInt(progress);
		out.writeShort(points);
		out.writeBoolean(MenuScreen.isTutorialDone);
		out.writeBoolean(archiveUnlocked);
		out.writeBoolean(selfTouchUnlocked);
		out.writeBoolean(MenuScreen.learned[0]);
		out.writeBoolean(MenuScreen.learned[1]);
		out.writeBoolean(MenuScreen.learned[2]);
		out.writeInt(MenuScreen.charges[1]);
		out.writeInt(MenuScreen.charges[2]);
		for (int i = 0; i < MenuScreen.isSkillUnlocked.length; i++) {
			out.writeBoolean(MenuScreen.isSkillUnlocked[i]);
		}
	}

	private static void readSettings(DataInputStream in) throws IOException {
		progress = in.readInt();
		points = in.readShort();
		MenuScreen.isTutorialDone = in.readBoolean();
		archiveUnlocked = in.readBoolean();
		selfTouchUnlocked = in.readBoolean();
		MenuScreen.learned[0] = in.readBoolean();
		// Every purchase that sets learned[0] also unlocks the story, so it stands for paidUnlock.
		paidUnlock = MenuScreen.learned[0];
		MenuScreen.learned[1] = in.readBoolean();
		MenuScreen.learned[2] = in.readBoolean();
		MenuScreen.charges[1] = in.readInt();
		MenuScreen.charges[2] = in.readInt();
		for (int i = 0; i < MenuScreen.isSkillUnlocked.length; i++) {
			MenuScreen.isSkillUnlocked[i] = in.readBoolean();
		}
	}

	/**
	 * Here the record id equals the slot. Any Throwable is rethrown unchecked through sneakyThrow
	 * and reaches loadRecord's catch.
	 */
	private static void readRecord(int slot, RecordStore store) {
		try {
			byte[] data = store.getRecord(slot);
			ByteArrayInputStream bytesIn = new ByteArrayInputStream(data);
			DataInputStream dataIn = new DataInputStream(bytesIn);
			switch (slot) {
			case 1: { // 编号1：剧情信息
				readProgress(dataIn);
				break;
			}
			case 2: {
				Script.scene.readState(dataIn,1);
				break;
			}
			case 3: { // 编号3：进度信息
				MenuScreen.loadProgress(dataIn);
				break;
			}
			case 4: { // 编号4：主菜单配置(已开通内容)
				readSettings(dataIn);
				break;
			}
			}
			dataIn.close();
			bytesIn.close();
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Flag 0 means the save was made between stages, so savedStage moves to the next stage; saved
	 * after stage 2, play resumes at stage 3 with its intro. Flag 1 keeps the stage and skips the
	 * intro. The scene's second state block is read only by loadRecord(2).
	 */
	public static void readProgress(DataInputStream in) {
		try {
			loadFlag = in.readByte();
			savedStage = in.readByte();
			if (loadFlag == 0)
				savedStage++;
			girlName = in.readUTF();
			nickname = in.readUTF();
			Script.scene.readState(in,0);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Each table is loaded, its entries are copied out by index, and the loader is reset before
	 * the next file is loaded.
	 */
	private void loadResources() {
		ResourceLoader.loadResource("/ArmData.bin");
		for (int i = 0; i < 6; i++)
			armData[i] = ResourceLoader.selectEntry(i);
		ResourceLoader.reset();
		ResourceLoader.loadResource("/help.bin");
		for (int i = 0; i < 79; i++)
			helpData[i] = ResourceLoader.selectEntry(i);
		ResourceLoader.reset();
		Utils.preloaded = Utils.preload();
	}

	/**
	 * Busy-waits, yielding between clock checks, so other threads can run.
	 */
	public static void waitMillis(long ms) {
		long tick = ms + System.currentTimeMillis();
		while (tick > System.currentTimeMillis())
			Thread.yield();
	}

	/**
	 * Blocks until any key is pressed, polling about every 80 ms; released states are cleared
	 * before each poll so stale releases are not counted.
	 */
	public static void waitReady() {
		GameScreen.clearReleased();
		GameScreen.updateKeys();
		while (!GameScreen.isAnyPressed()) {
			GameScreen.updateKeys();
			Thread.yield();
			GameScreen.clearReleased();
			waitMillis(80L);
		}
	}

	/**
	 * Same polling as waitReady, but it also returns once ms milliseconds have passed without a
	 * key.
	 */
	public static void waitReadyTimeout(long ms) {
		GameScreen.clearReleased();
		GameScreen.updateKeys();
		long start = ms + System.currentTimeMillis();
		while (!GameScreen.isAnyPressed() && System.currentTimeMillis() < start) {
			GameScreen.updateKeys();
			Thread.yield();
			GameScreen.clearReleased();
			waitMillis(80L);
		}
	}

	/**
	 * A failed load returns null and is not cached, so a later call tries again. The entry is
	 * stored under the slash-prefixed name, so removal must use that form, e.g. "/ditu.png".
	 */
	public static Image getCachedImage(String name) {
		Image image = null;
		if (imageCache.containsKey(name))
			image = (Image) imageCache.get(name);
		else {
			try {
				// Only names with no slash at all get one prefixed, so "img/a.png" is loaded and
				// stored unchanged.
				if (name.indexOf("/") == -1)
					name = "/" + name;
				image = Utils.loadImage(name);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (image != null)
				imageCache.put(name, image);
		}
		return image;
	}

	public static Image getIndexedImage(String name, int index) {
		Image image = null;
		// The key is name followed by index, e.g. "face" and 3 give "face3"; removeIndexedImage
		// builds the same key.
		String key = name + index;
		if (imageCache.containsKey(key))
			image = (Image) imageCache.get(key);
		else {
			try {
				image = Utils.loadIndexedImage(index, name);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (image != null)
				imageCache.put(key, image);
		}
		return image;
	}

	public static void removeCachedImage(String name) {
		if (name == null)
			return;
		imageCache.remove(name);
		// Requests collection right away so the dropped image's memory can be reclaimed.
		System.gc();
	}

	public static void removeIndexedImage(String name, int index) {
		removeCachedImage(name + index);
	}

	/**
	 * The key is name plus the int Utils.bytesToInt builds from the last four bytes of b, so b
	 * needs at least four bytes.
	 */
	public static void removeImageVariant(String name, int i, byte[] b) {
		int l = b.length;
		removeCachedImage(name + (Utils.bytesToInt(b[l - 4], b[l - 3], b[l - 2], b[l - 1])));
	}

	/**
	 * The first call waits the full interval. Later calls wait 40 ms when more than interval - 40
	 * ms has passed, and otherwise the remainder. With interval 100, 30 ms elapsed waits 70 ms and
	 * 80 ms elapsed waits 40 ms.
	 */
	public static void limitFrameRate(long interval) {
		long elapsed;
		if (lastFrameTime == 0L) {
			waitMillis(interval);
		} else if (System.currentTimeMillis() - lastFrameTime > interval - 40L) {
			waitMillis(40L);
		} else {
			elapsed = System.currentTimeMillis() - lastFrameTime;
			if (elapsed < interval)
				waitMillis(interval - elapsed);
		}
		lastFrameTime = System.currentTimeMillis();
	}

	// '*' 替换为心上人名字, '@' 替换为昵称
	public static String expandPlaceholders(String text) {
		boolean replaced;
		int index;
		StringBuffer result;
		replaced = false;
		char placeholder = '*';
		// The search goes on after each inserted name, so a name holding the placeholder stays.
		int from = 0;
		while (!replaced) {
			index = text.indexOf(placeholder, from);
			if (index == -1) {
				replaced = true;
				continue;
			}
			result = new StringBuffer(text);
			result.deleteCharAt(index);
			result.insert(index, girlName);
			text = result.toString();
			from = index + girlName.length();
		}
		// The second pass runs on text that already holds girlName, so an '@' inside that name is
		// replaced by the nickname too.
		replaced = false;
		placeholder = '@';
		from = 0;
		while (!replaced) {
			index = text.indexOf(placeholder, from);
			if (index == -1) {
				replaced = true;
				continue;
			}
			result = new StringBuffer(text);
			result.deleteCharAt(index);
			result.insert(index, nickname);
			text = result.toString();
			from = index + nickname.length();
		}
		return text;
	}

	/**
	 * Pauses the current stage (so stage must be non-null) and shows the two-field form;
	 * commandAction restores the game screen and unpauses.
	 */
	public void showNameForm() {
		girlNameField = new TextField("您心上人的名字", "雨晴", 50, TextField.ANY);
		nicknameField = new TextField("请输入您的昵称", "莫默", 50, TextField.ANY);
		nameItems = (new Item[] { girlNameField, nicknameField });
		stage.paused = true;
		welcomeForm = new Form("Welcome");
		cancelCommand = new Command("取消", Command.EXIT, 0);
		okCommand = new Command("确定", Command.EXIT, 1);
		welcomeForm.append(nameItems[0]);
		welcomeForm.append(nameItems[1]);
		welcomeForm.addCommand(cancelCommand);
		welcomeForm.addCommand(okCommand);
		welcomeForm.setCommandListener(this);
		Display.getDisplay(GameMIDlet.instance).setCurrent(welcomeForm);
		welcomeForm.setTitle("雀坛圣女");
	}

	public void clearNameForm() {
		girlNameField = null;
		nicknameField = null;
		cancelCommand = null;
		okCommand = null;
		welcomeForm = null;
		System.gc();
	}

	/**
	 * OK keeps at most seven characters of each field, e.g. a nine-character name keeps its first
	 * seven, and an empty field falls back to the default. Cancel restores both defaults. Both
	 * release the form and return the display to the game screen.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (command == okCommand) {
			girlName = girlNameField.getString();
			if (girlName.length() >= 7)
				girlName = girlName.substring(0, 7);
			nickname = nicknameField.getString();
			if (nickname.length() >= 7)
				nickname = nickname.substring(0, 7);
			if (girlName == null || girlName.equals(""))
				girlName = "雨晴";
			if (nickname == null || nickname.equals(""))
				nickname = "莫默";
			clearNameForm();
			Display.getDisplay(GameMIDlet.instance).setCurrent(gameView);
			stage.paused = false;
		} else if (command == cancelCommand) {
			girlName = "雨晴";
			nickname = "莫默";
			clearNameForm();
			Display.getDisplay(GameMIDlet.instance).setCurrent(gameView);
			stage.paused = false;
		}
	}

	// 不声明受检异常而将其原样抛出
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
