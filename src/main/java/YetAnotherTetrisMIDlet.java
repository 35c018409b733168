/*
 * The MIDlet runs the menu flow of a falling-block game and is the single command listener for
 * every screen. Its main list opens the game canvas, the high-score canvas, the key-binding canvas
 * or the help form. commandAction dispatches each command by which command it is and which screen
 * sent it. The canvases receive this MIDlet and can reach its public running flag, font, keyCodes
 * and gameMode. The five key codes persist as one record in the "keymap" record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * A Tetris game.
 * Features:
 * - multiple game modes
 * - high score
 * - key binding
 */
public class YetAnotherTetrisMIDlet extends MIDlet implements CommandListener
{
	// the screen and menu elements
	private Display display;
	private List mainList, optionsList;
	private Form instructionsForm;
	private TextBox nameBox;
	// game canvasses
	private GameCanvas tetrisCanvas;
	private KeyBindingCanvas keySetupCanvas;
	private HighScoreCanvas highscoreCanvas;
	
	// general menu commands
	private Command exitCommand;
	private Command okCommand;
	private Command cancelCommand;
	private Command optionsCommand;
	
	/**
	 * Volatile so that a write made here is seen by any other thread that reads this public field.
	 */
	public volatile boolean running;
	// font constants
	public final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public final int fontHeight = font.getHeight();
	// key mapping
	public final int[] keyCodes = {Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_NUM5, Canvas.KEY_NUM4, Canvas.KEY_NUM6};
	/**
	 * 0 is Classic and 1 is Arcade, copied from the main list index.
	 */
	public int gameMode;
	
	public YetAnotherTetrisMIDlet()
	{
		display = Display.getDisplay(this);
		
		exitCommand = new Command("Exit", Command.EXIT, 2);
		okCommand = new Command("Ok", Command.OK, 0);
		cancelCommand = new Command("Cancel", Command.BACK, 1);
		optionsCommand = new Command("Options", Command.CANCEL, 0);
		
		mainList = new List("Yet Another Tetris", Choice.IMPLICIT);
		mainList.append("Classic", null);
		mainList.append("Arcade", null);
		mainList.append("Highscore", null);
		mainList.append("Setup", null);
		mainList.append("About/Help", null);
		mainList.addCommand(exitCommand);
		mainList.setCommandListener(this);
		
		highscoreCanvas = new HighScoreCanvas(this);
		highscoreCanvas.addCommand(okCommand);
		highscoreCanvas.setCommandListener(this);
		
		keySetupCanvas = new KeyBindingCanvas(this);
		keySetupCanvas.addCommand(cancelCommand);
		keySetupCanvas.setCommandListener(this);
		// Loaded before buildInstructions runs, so the help text shows the stored keys rather than
		// the defaults.
		loadKeymap();
		
		instructionsForm = new Form("Instructions");
		buildInstructions();
		instructionsForm.addCommand(okCommand);
		instructionsForm.setCommandListener(this);
		
		tetrisCanvas = new GameCanvas(this);
		tetrisCanvas.addCommand(optionsCommand);
		tetrisCanvas.setCommandListener(this);
		
		optionsList = new List("Options", Choice.IMPLICIT);
		optionsList.addCommand(cancelCommand);
		optionsList.setCommandListener(this);
	}
	
	/**
	 * Clears the form first so it can be rebuilt after the keys are rebound without duplicating
	 * lines; the (char) cast prints standard keypad codes as their digit, since KEY_NUM2 equals
	 * the character code of '2'.
	 */
	private void buildInstructions()
	{
		while(instructionsForm.size() > 0)
			instructionsForm.delete(0);
			
		instructionsForm.append("Yet Another Tetris\nBy Sam Example, 1.2006\n");
		instructionsForm.append("UP, " + (char) keyCodes[0] + " = Rotate\n");
		instructionsForm.append("DOWN, " + (char) keyCodes[1] + " = Move Down\n");
		instructionsForm.append("FIRE, " + (char) keyCodes[2] + " = Drop Next\n");
		instructionsForm.append("LEFT, " + (char) keyCodes[3] + " = Move Left\n");
		instructionsForm.append("RIGHT, " + (char) keyCodes[4] + " = Move Right\n");
	}
	
	public final void startApp() throws MIDletStateChangeException
	{
		running = true;
		display.setCurrent(mainList);
	}
	
	public final void pauseApp()
	{
		running = false;
	}
	
	/**
	 * Resumes from the options menu through restart, whereas a new game from the main menu goes
	 * through start.
	 */
	public final void showGame()
	{
		display.setCurrent(tetrisCanvas);
		running = true;
		tetrisCanvas.restart();
	}
	
	public final void destroyApp(boolean unconditional)
	{
		display.setCurrent(null);
		// pause the screens
		highscoreCanvas.pause();
		keySetupCanvas.pause();
		tetrisCanvas.pause();
		// release references
		display = null;
		highscoreCanvas = null;
		keySetupCanvas = null;
		instructionsForm = null;
		tetrisCanvas =  null;
		optionsList = null;
		
		notifyDestroyed();
	}
	
	public final void commandAction(Command command, Displayable screen)
	{
		// SELECT_COMMAND comes only from the two implicit lists, so any screen other than mainList
		// is taken to be optionsList.
		if(command == List.SELECT_COMMAND)
		{
			if(screen == mainList)
				handleMainMenu();
			else
				handleOptionsMenu();
		}
		else if(command == exitCommand)
			destroyApp(false);
		else if(command == optionsCommand)
		{
			// Clears running while the options list is shown.
			pauseApp();
			display.setCurrent(optionsList);
		}
		else if(command == cancelCommand)
		{
			// Cancel from options returns to the running game; from key setup it discards the
			// binding and returns to the main menu.
			if(screen == optionsList)
				showGame();
			else
				display.setCurrent(mainList);
		}
		else if(command == okCommand)
		{
			if(screen == keySetupCanvas)
			{
				// Ok exists on this canvas only after restoreSetupCommands added it; it is removed
				// again and the chosen keys are copied into keyCodes, stored, and shown in the
				// help text.
				keySetupCanvas.removeCommand(okCommand);
				keySetupCanvas.getKeys(keyCodes);
				saveKeymap();
				buildInstructions();
				
				display.setCurrent(mainList);
			}
			else if(screen == tetrisCanvas)
			{
				// Ok replaced Options here in endGame, so the swap is undone for the next game.
				tetrisCanvas.removeCommand(okCommand);
				tetrisCanvas.addCommand(optionsCommand);
				if(highscoreCanvas.qualifies(tetrisCanvas.score))
				{
					// A fresh box limited to 8 characters is made for each record and dropped
					// after the score is added.
					nameBox = new TextBox("New Record", null, 8, TextField.ANY);
					nameBox.addCommand(okCommand);
					nameBox.setCommandListener(this);
					
					display.setCurrent(nameBox);
				}
				else
					display.setCurrent(mainList);
			}
			else if(screen == nameBox)
			{
				highscoreCanvas.addScore(tetrisCanvas.score, nameBox.getString());
				display.setCurrent(highscoreCanvas);
				
				nameBox = null;
			}
			else
				display.setCurrent(mainList);
		}
	}
	
	private void handleMainMenu()
	{
		switch(mainList.getSelectedIndex())
		{
		case 0:
		case 1:
			// for "Classic" or "Arcade", respectively
			gameMode = mainList.getSelectedIndex();
			// The options list is rebuilt for each game: Classic gives [Level Up, Main Menu, Exit
			// Game], Arcade gives [Main Menu, Exit Game].
			while(optionsList.size() > 0)
				optionsList.delete(0);
			if(gameMode == 0)
				optionsList.append("Level Up", null);
			optionsList.append("Main Menu", null);
			optionsList.append("Exit Game", null);
			running = true;
			display.setCurrent(tetrisCanvas);
			tetrisCanvas.start();
			break;
		
		case 2: // "Highscore"
			display.setCurrent(highscoreCanvas);
			highscoreCanvas.refresh();
			break;
			
		case 3: // "Setup"
			keySetupCanvas.removeCommand(okCommand);
			display.setCurrent(keySetupCanvas);
			keySetupCanvas.reset();
			break;
		
		case 4: // "About/Help"
			display.setCurrent(instructionsForm);
			break;
		}
	}
	
	private void handleOptionsMenu()
	{
		int selected = optionsList.getSelectedIndex();
		running = false;
		if(gameMode == 0)
		{
			if(selected == 0)
			{
				tetrisCanvas.levelUp();
				showGame();
				return;
			}
			// Shifts Classic indices down past Level Up so both modes share the switch; Classic
			// index 1 (Main Menu) becomes 0.
			selected--;
		}
		switch(selected)
		{
		case 0: // Main Menu
			running = false;
			display.setCurrent(mainList);
			break;
		case 1: // Exit Game
			destroyApp(false);
			break;
		}
	}
	
	/**
	 * Swaps Options for Ok on the game canvas, which later leads to the high-score check in
	 * commandAction.
	 */
	public final void endGame()
	{
		running = false;
		tetrisCanvas.removeCommand(optionsCommand);
		tetrisCanvas.addCommand(okCommand);
	}
	
	public final void restoreSetupCommands()
	{
		keySetupCanvas.addCommand(okCommand);
	}
	
	private void saveKeymap()
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore("keymap", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// the DataOutputStream writes the ints into baos
			DataOutputStream dos = new DataOutputStream(baos);
			// Five big-endian ints, 20 bytes in all, in the same order loadKeymap reads them.
			dos.writeInt(keyCodes[0]);
			dos.writeInt(keyCodes[1]);
			dos.writeInt(keyCodes[2]);
			dos.writeInt(keyCodes[3]);
			dos.writeInt(keyCodes[4]);
			
			byte[] bytes = baos.toByteArray();
			
			// Overwrites the most recently added record ID; the first save adds a record, which in
			// a new store gets ID 1, the record loadKeymap reads.
			if(rs.getNumRecords() > 0)
				rs.setRecord(rs.getNextRecordID() - 1, bytes, 0, bytes.length);
			else
				rs.addRecord(bytes, 0, bytes.length);
		}
		catch(Exception e) { }
		finally
		{
			// The store is closed whether or not the write succeeds.
			if(rs != null)
				try { rs.closeRecordStore(); } catch(Exception e) { }
		}
	}
	
	private void loadKeymap()
	{
		RecordStore rs = null;
		try
		{
			// With createIfNecessary false, a missing store throws, and the empty catch keeps the
			// default keys.
			rs = RecordStore.openRecordStore("keymap", false);
			
			if(rs == null ||
			    rs.getNumRecords() < 1)
				return;
			
			// If record 1 is missing, this throws, and the catch keeps the defaults.
			byte[] bytes = rs.getRecord(1);
			
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			// the DataInputStream reads the ints from bais
			DataInputStream dis = new DataInputStream(bais);
			keyCodes[0] = dis.readInt();
			keyCodes[1] = dis.readInt();
			keyCodes[2] = dis.readInt();
			keyCodes[3] = dis.readInt();
			keyCodes[4] = dis.readInt();
		}
		catch(Exception e) { }
		finally
		{
			// The store is closed on every path, the early return for an empty store included.
			if(rs != null)
				try { rs.closeRecordStore(); } catch(Exception e) { }
		}
	}
	
	/**
	 * For non-negative i, digits are appended least significant first and then reversed: 305 gives
	 * "503", then "305". The first digit is appended before the loop, so 0 yields "0".
	 */
	public static String intToString(int i)
	{
		StringBuffer sb = new StringBuffer(16);
		sb.append((char) ('0' + (i % 10)));
		while((i /= 10) > 0)
			sb.append((char) ('0' + (i % 10)));
		return sb.reverse().toString();
	}
}
