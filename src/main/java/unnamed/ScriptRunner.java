package unnamed;

import com.fs.game.ByteReader;
import com.fs.game.Globals;
import com.fs.game.ResourcePack;

/**
 * An instance of this class represents a script runner. The runner
 * is responsible for reading and interpreting commands given
 * in bytecode format.
 * 
 */
public final class ScriptRunner {
	
	/*
	 * Script statement IDs
	 */
	public static final int ID_NPC_REGISTER		= 0x03;
	public static final int ID_ASSIGN			= 0x04;
	public static final int ID_PLACE_ENTITY		= 0x05;
	public static final int ID_INVOKE_2			= 0x07;
	public static final int ID_TEXT				= 0x08;
	public static final int ID_FLAG_CUTSCENE	= 0x09;
	public static final int ID_INPUT_MODE		= 0x0A;
	public static final int ID_CALL_ACTION		= 0x0B;
	public static final int ID_CONDITIONAL_2	= 0x0C;
	public static final int ID_CONDITIONAL_3	= 0x0D;
	public static final int ID_GIVE_ITEM		= 0x10;
	public static final int ID_TAKE_ITEM		= 0x11;
	public static final int ID_SET_ENTRY		= 0x14;
	public static final int ID_PUSH_PAIRS		= 0x15;
	public static final int ID_STRING_VAR		= 0x16;
	public static final int ID_NPC_ENABLE		= 0x1B;
	public static final int ID_PROMPT			= 0x1C;
	public static final int ID_STOP				= 0x1D;
	public static final int ID_INPUT_STATE		= 0x24;
	public static final int ID_EMIT_TEXT		= 0x25;
	public static final int ID_SOUND_STATE		= 0x26;
	public static final int ID_CHOOSE			= 0x2A;
	public static final int ID_DIALOG			= 0x2D;
	public static final int ID_SCREEN_RESET		= 0x30;
	public static final int ID_READ_IDS			= 0x32;
	public static final int ID_BACKGROUND		= 0x3C;
	public static final int ID_WAIT_INPUT		= 0x3D;
	public static final int ID_MOVE_ENTITY		= 0x47;
	public static final int ID_INVOKE_4			= 0x48;
	public static final int ID_PLAY_TRACK		= 0x49;
	public static final int ID_ANIMATE_NPC		= 0x4A;
	public static final int ID_GOTO				= 0x4B;
	public static final int ID_MAP_TILE			= 0x4C;
	public static final int ID_SET_POSITION		= 0x4D;
	public static final int ID_MESSAGE			= 0x4F;
	public static final int ID_MAP_LOAD			= 0x50;
	public static final int ID_HERO_NAME		= 0x78;
	
	/**
	 * The flag that halts execution.
	 */
	private boolean paused = false;
	
	/**
	 * The index of the current bytecode instruction
	 * to interpret.
	 */
	private int pc = 0;
	
	/**
	 * The code length.
	 */
	private int codeLength = 0;
	
	/**
	 * The code.
	 */
	private byte[] code = null;
	
	/**
	 * The reader used for reading code.
	 */
	private ByteReader reader = null;
	
	public static ResourcePack archive = null;
	public static void loadArchive() {
		if (archive == null) {
			archive = new ResourcePack("/out.idx", "/out.pkg");
		}
	}
	
	/**
	 * Creates a new, empty instance of a ScriptRunner.
	 */
	public ScriptRunner() {
	}

	/**
	 * Creates a new instance of a ScriptRunner and loads
	 * script id from the archive
	 * @param scriptId
	 */
	public ScriptRunner(String scriptId) {
		/* Load code */
		try {
			this.code = this.archive.getBytes(scriptId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		/* Initialize reader */
		this.reader = new ByteReader();
		this.reader.setData(this.code);
		
		/* Skip header */
		int count = this.reader.readShort();
		for(int i = 0; i < count; i++) {
			this.reader.readString();
			this.reader.readShort();
		}
		
		/* Get code length */
		this.codeLength = this.reader.readShort();
	}
	
	/**
	 * Resumes the script runner which unpauses
	 * the runner and attempts to execute.
	 */
	public final void resume() {
		this.paused = false;
		this.run();
	}
	
	/**
	 * Unpause the runner without executing the runner.
	 */
	public final void unpause() {
		this.paused = false;
	}
	
	/**
	 * Executes the compiled bytecode. This method will terminate
	 * when the runner encounters a pausable instruction.
	 */
	public final void run() {
		
		/* Make sure execution is not halted */
		if(this.paused || (this.pc >= this.codeLength) && !this.paused) {
			return;
		}

		/* Start executing instructions */
		while (this.pc < this.codeLength) {
			try {
				
				int line = this.reader.readShort();
				int opcode = this.reader.readByte();
				
				
				/* Interpret the statement identified by the opcode */
				switch(opcode) {
					
					case ScriptRunner.ID_ASSIGN:		this.assignVariable(); break;
					case ScriptRunner.ID_FLAG_CUTSCENE:	this.flagCutscene(); break;
					case ScriptRunner.ID_INPUT_MODE:	this.setInputMode(); break;
					case ScriptRunner.ID_NPC_REGISTER:	
						
						String name = this.reader.readString();
						String id = this.reader.readString();
						int pick = this.reader.readByte();
						
						int iValue = Integer.parseInt(name.substring(4, name.indexOf('.')));
						
						Globals.game.addEnemy(iValue, id);
						System.out.println("CreateNpc " + iValue + " " + id);
						break;
						
					case ScriptRunner.ID_PLACE_ENTITY:
						
						String entityName = this.reader.readString();
						short eX = this.reader.readShort();
						short eY = this.reader.readShort();
						this.reader.readBoolean();
						
						Globals.game.setActorPosition(entityName, eX, eY);
						break;
						
					case ScriptRunner.ID_NPC_ENABLE:	this.setNpcEnabled(); break;
					case ScriptRunner.ID_TEXT:			this.showText(); break;
					case ScriptRunner.ID_DIALOG:		this.showDialog(); break;
					case ScriptRunner.ID_WAIT_INPUT:	this.waitInput(); break;
					case ScriptRunner.ID_BACKGROUND:	this.setBackground(); break;
					case ScriptRunner.ID_MESSAGE:		this.showMessage(); break;
					
					case ScriptRunner.ID_TAKE_ITEM:
						
						String key2 = this.reader.readString();
						int value2 = this.reader.readInt();
						Globals.game.setPosition(key2, value2);
						break;
						
					case ScriptRunner.ID_MOVE_ENTITY:
						
						String moveName = this.reader.readString();
						short mX = this.reader.readShort();
						short mY = this.reader.readShort();
						short mZ = this.reader.readShort();
						
						Globals.game.drawBubble(moveName, mX, mY, mZ);
						break;
						
					case ScriptRunner.ID_GOTO:
						
						int targetGoto = this.reader.readShort();
						this.skipTo(targetGoto);
						break;
					
					case ScriptRunner.ID_READ_IDS:
						this.readIdList();
						break;
					
					case ScriptRunner.ID_MAP_TILE:
							
						short xAxis = this.reader.readShort();
						short yAxis = this.reader.readShort();
						byte pOffset = this.reader.readByte();
						
						Globals.game.addMarker(xAxis, yAxis, pOffset);
						break;
						
					case ScriptRunner.ID_CONDITIONAL_2:
						
						Condition cCond = new Condition();
						cCond.load(this.reader);
						
						int target = this.reader.readShort();
						
						if (cCond.evaluate() == 0)
							this.skipTo(target);
						
						break;
						
					case ScriptRunner.ID_CALL_ACTION:
						this.runExternalAction(); 
						break;
						
					case ScriptRunner.ID_GIVE_ITEM:
						
						String key = this.reader.readString();
						int value = this.reader.readInt();
						Globals.game.addVar(key, value);
						break;
						
					case ScriptRunner.ID_ANIMATE_NPC:
						String npcRef = this.reader.readString();
						String npcId3 = this.reader.readString();
						short times = this.reader.readShort();
						
						Globals.game.applyTaskState(npcRef, npcId3, times);
						break;
						
					case ScriptRunner.ID_PLAY_TRACK:
						String trackId = this.reader.readString();
						Globals.game.setMusic(trackId);
						break;
						
					case ScriptRunner.ID_PROMPT:
						this.paused = true;
						
						String query = this.reader.readString();
						String var = this.reader.readString();
						
						int choicesCount = this.reader.readByte();
						String[] choices = new String[choicesCount];
						for(int t = 0; t < choicesCount; t++) {
							choices[t] = this.reader.readString();
						}
						
						/* Show the choices */
						Globals.game.choiceCallback = this;
						Globals.game.showChoice(choices, var, query);
						break;
					
					case ScriptRunner.ID_STRING_VAR:
						
						String key3 = this.reader.readString();
						byte val = this.reader.readByte();
						String iVal3 = this.reader.readString();
						
						Globals.game.setEnemyText(key3, val, iVal3);
						
						break;
						
					case ScriptRunner.ID_CONDITIONAL_3:
						
						Condition nCond = new Condition();
						nCond.load(this.reader);
						
						int nTarget = this.reader.readShort();
						
						if (nCond.evaluate() == 0)
							this.skipTo(nTarget);
						
						break;
					
					case ScriptRunner.ID_SET_ENTRY:
						this.copyEntries();
						break;
						
					case ScriptRunner.ID_PUSH_PAIRS:
						this.pushPairs();
						break;
						
					case ScriptRunner.ID_STOP:
						this.stopScript();
						break;
						
					case ScriptRunner.ID_INPUT_STATE:
						
						boolean inputLocked = this.reader.readBoolean();
						
						/* Lock input controls */
						Globals.game.setShaking(inputLocked);
						break;
					
					case ScriptRunner.ID_SOUND_STATE:
						
						boolean state = this.reader.readBoolean();
						int ambientTrack = this.reader.readInt();
						
						/* Sound ambient track */
						Globals.game.setFade(state, ambientTrack);
						break;
					
					case ScriptRunner.ID_CHOOSE:
						
						this.paused = true;
						
						short id2 = this.reader.readShort();
						
						/* Start the selection */
						Globals.game.showList(this, id2);
						break;
						
					case ScriptRunner.ID_SCREEN_RESET:
						
						boolean animate = this.reader.readBoolean();
						int color = this.reader.readByte();
						
						Globals.game.scrollMap();
						break;
						
					case ScriptRunner.ID_EMIT_TEXT:
						this.emitText();
						break;
						
					case ScriptRunner.ID_INVOKE_2:
						this.invokeWithTables();
						break;
						
					case ScriptRunner.ID_INVOKE_4:
						this.invokeWithTable();
						break;
						
					case ScriptRunner.ID_SET_POSITION:
						
						short pX = this.reader.readShort();
						short pY = this.reader.readShort();
						
						Globals.game.centerCamera(pX, pY);
						break;
						
					case ScriptRunner.ID_MAP_LOAD:
						
						String mapName = this.reader.readString();
						
						Globals.game.centerMapAt(mapName);
						break;
						
					case ScriptRunner.ID_HERO_NAME:
						
						String nameKey = this.reader.readString();
						String nameValue = this.reader.readString();
						
						Globals.game.setEnemyTask(nameKey, nameValue);
						break;						
				}
				
			} catch (Exception ex) {
			}
			
			/* Advance to the next instruction, stop if paused */
			this.pc++;
			if (this.paused) {
				return;
			}
		}
	}
	
	/**
	 * Skips forward to the instruction with the given index.
	 * 
	 * @param targetIndex
	 */
	private void skipTo(int targetIndex) {
		
		/* Skip to the target index */
		this.pc++;
		while((this.pc != targetIndex) && (this.pc < this.codeLength)) {
			short _line = this.reader.readShort();
			int _opcode = this.reader.readByte();
			this.reader.skip(_line - 1);
			this.pc++;
		}
		
		/* Decrement the program counter */
		this.pc--;
	}
	
	/**
	 * Reads a list of ids and starts a choice with them.
	 */
	private void readIdList() {
		
		/* Retrieve the list of ids */
		int ids[] = new int[(short)this.reader.readShort()];
		for (int index = 0; index < ids.length; index++) 
			ids[index] = this.reader.readShort();

		this.paused = true;

		Globals.game.showShop(ids, this);
	}
	
	/**
	 * Prints a line of text with its quotes removed.
	 */
	private void emitText() {
		
		/* Read graphical text parameters */
		boolean flag = this.reader.readBoolean();
		
		String text = this.reader.readString();
		char[] token = text.toCharArray();
		StringBuffer buffer = new StringBuffer();
		
		/* Read and display the text */
		for(int t = 0; t < text.length(); t++) {
			char c = token[t];
			if (c == '\"') continue;
			buffer.append(token[t]);
		}
		
		text = buffer.toString();
		
		Globals.game.showBanner(text);
	}
	
	/**
	 * This method is responsible for invoking the command
	 * read from the script.
	 */
	private void runExternalAction() {
		
		/* Get the command key */
		String key = this.reader.readString();
		if (key == null) return;
		
		/* Invoke action associated with the key */
		try {
			Globals.game.showHotspot(key);			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads a key with two parallel arrays and passes them
	 * to the game.
	 */
	private void pushPairs() {

		String type = this.reader.readString();
		byte size = this.reader.readByte();
		
		int[] v0 = new int[(short) size];
		int[] v1 = new int[(short) size];
		
		
		for(int n = 0; n < size; n++) {
			v0[n] = this.reader.readShort();
			v1[n] = this.reader.readShort();
		}

		Globals.game.addHotspotLinks(type, v0, v1);
	}
	
	/**
	 * Reads a list of texts with their values and shows
	 * them as options.
	 */
	private void invokeWithTables() {
		
		/* Get the number of items */
		short size = this.reader.readShort();
		
		String[] text = new String[size];
		int[] set = new int[size];
		int[] index = new int[size];
		
		/* Read the display texts and index blocks */
		for(int t = 0; t < size; t++) {
			
			text[t] = this.reader.readString();
			int _count = this.reader.readByte() & 0xFF;
			
			for(int q = 0; q < _count; q++) {
				set[t] = this.reader.readShort() & 0xFFFF;
				index[t] = this.reader.readShort() & 0xFFFF;
			}
		}

		/* Show the choices and wait for input */
		this.paused = true;
		
		Globals.game.moveActorsTo(text, set, index);
	}
	
	/**
	 * Reads an id with a table of values and passes them
	 * to the game.
	 */
	private void invokeWithTable() {
		
		String actionId = this.reader.readString();
		byte type = this.reader.readByte();
		int paramCount = this.reader.readByte();
		
		int[] call = new int[paramCount];
		int[] index = new int[paramCount];
		for(int n = 0; n < paramCount; n++) {
			call[n] = this.reader.readShort();
			index[n] = this.reader.readByte();
		}
		
		/* Pass the table on */
		Globals.game.setEnemyDrops(actionId, type, call, index);
	}
	
	/**
	 * Shows a dialog and pauses the runner.
	 */
	private void showDialog() 
	{
		/* Read the dialog text information */
		this.paused = true;
		
		String text = this.reader.readString();
		Globals.game.showMessage(this, text);
		
		boolean onlyLine = this.reader.readBoolean();
		
		if (onlyLine) {
			this.reader.readLong();
		}
	}
	
	/**
	 * Sets the input mode flag.
	 */
	private void setInputMode() 
	{
		/* Read the flag */
		boolean flag = this.reader.readBoolean();
		Globals.game.peaceMode = flag;
	}
	
	/**
	 * Causes the current script being executed to flag the
	 * current cutscene as being played.
	 */
	private void flagCutscene() 
	{
		/* Read the flag */
		boolean active = this.reader.readBoolean();
		Globals.game.inputLocked = active;
	}
	
	/**
	 * Assigns the given value to the given register key.
	 */
	private void assignVariable() 
	{
		/* Read the variable key and value */
		String key = this.reader.readString();
		byte value = this.reader.readByte();
		
		/* Assign the given value to the register key */
		Globals.game.setVar(key, value);
	}
	
	/**
	 * Reads a list of entries and passes each to the game.
	 * Pauses the runner.
	 */
	private void copyEntries()
	{
		this.paused = true;
		
		boolean _flag = this.reader.readBoolean();
		
		short size = this.reader.readShort();
		for(int n = 0; n < size; n++) {
			String string = this.reader.readString();
			short _byte = this.reader.readShort();
			short to = this.reader.readShort();
			boolean _flag2 = this.reader.readBoolean();
			boolean _flag3 = this.reader.readBoolean();
			
			Globals.game.showTask(this, string, to);			
		}
	}
	
	/**
	 * Shows a message and pauses the runner.
	 */
	private void showMessage() 
	{
		int frame = this.reader.readInt();
		int x = this.reader.readInt();

		String text = this.reader.readString();
		Globals.game.showStory(this, text.toCharArray());
		
		/* Stop the current runner for now */
		this.paused = true;
	}
	
	/**
	 * Changes the background image.
	 */
	private void setBackground() 
	{
		/* Read the background image key */
		short index = this.reader.readShort();
		
		/* Change the background image */
		Globals.game.setMusicIndex(index);
	}
	
	/**
	 * Displays a text block.
	 */
	private void showText() 
	{
		String id = this.reader.readString();
		String text = this.reader.readString();
		int type = this.reader.readShort();
		boolean important = this.reader.readByte() == 0x01 ? true : false;
		boolean flag = this.reader.readBoolean();
		
		this.paused = true;
		
		Globals.game.showTextBox(this, id, text.toCharArray());
	}
	
	/**
	 * Puts the script runner into the waiting state.
	 */
	private void waitInput() 
	{
		/* Read a single byte */
		int b0 = this.reader.readByte();
		
		/* Halt the runner */
		paused = true;
		
		/* Put the runner in the waiting state */
		Globals.game.setDialogCallback(this);
	}

	/**
	 * Hides the NPC with the given id.
	 */
	private void setNpcEnabled() 
	{
		/* Read the NPC id */
		String id = this.reader.readString();
		
		/* Read the npc enabled state */
		String enabledState = this.reader.readString();
		
		Globals.game.removeEnemy(id);
	}
	
	/**
	 * Stops the current script from executing.
	 */
	private void stopScript() 
	{
		this.pc = this.codeLength;
	}
}
