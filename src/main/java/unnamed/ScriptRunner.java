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
	public static final int ID_MOVE_ACTORS		= 0x07;
	public static final int ID_TEXT				= 0x08;
	public static final int ID_FLAG_CUTSCENE	= 0x09;
	public static final int ID_PEACE_MODE		= 0x0A;
	public static final int ID_LOAD_SCENE		= 0x0B;
	public static final int ID_CONDITIONAL_2	= 0x0C;
	public static final int ID_CONDITIONAL_3	= 0x0D;
	public static final int ID_ADD_VAR			= 0x10;
	public static final int ID_ACTOR_DIRECTION	= 0x11;
	public static final int ID_PLAY_ACTIONS		= 0x14;
	public static final int ID_HOTSPOT_LINKS	= 0x15;
	public static final int ID_ENEMY_SCRIPT		= 0x16;
	public static final int ID_REMOVE_NPC		= 0x1B;
	public static final int ID_PROMPT			= 0x1C;
	public static final int ID_STOP				= 0x1D;
	public static final int ID_SHAKE			= 0x24;
	public static final int ID_BANNER			= 0x25;
	public static final int ID_FADE				= 0x26;
	public static final int ID_WAIT				= 0x2A;
	public static final int ID_MESSAGE			= 0x2D;
	public static final int ID_SCROLL_MAP		= 0x30;
	public static final int ID_SHOP				= 0x32;
	public static final int ID_PLAYER_LEVEL		= 0x3C;
	public static final int ID_WAIT_INPUT		= 0x3D;
	public static final int ID_ENEMY_STATS		= 0x47;
	public static final int ID_ENEMY_DROPS		= 0x48;
	public static final int ID_PLAY_TRACK		= 0x49;
	public static final int ID_TASK				= 0x4A;
	public static final int ID_GOTO				= 0x4B;
	public static final int ID_MARKER			= 0x4C;
	public static final int ID_CENTER_CAMERA	= 0x4D;
	public static final int ID_STORY			= 0x4F;
	public static final int ID_MAP_LOAD			= 0x50;
	public static final int ID_ENEMY_TASK		= 0x78;
	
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
	
	/**
	 * Shared by all runners and opened only once. loadArchive must run before the id constructor;
	 * otherwise the failure in getBytes is only printed and code stays null.
	 */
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
		// Clearing paused first matters because run returns at once while paused. unpause clears
		// it without executing.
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
			// An exception in any case is discarded and pc still advances. The reader is left
			// wherever the failing read stopped.
			try {
				
				// The leading short is the instruction length that skipTo relies on. run ignores
				// it, so every case must read exactly its own operand bytes. Fields a case does
				// not use are still read, to keep the next instruction aligned.
				int line = this.reader.readShort();
				int opcode = this.reader.readByte();
				
				
				/* Interpret the statement identified by the opcode */
				switch(opcode) {
					
					case ScriptRunner.ID_ASSIGN:		this.assignVariable(); break;
					case ScriptRunner.ID_FLAG_CUTSCENE:	this.flagCutscene(); break;
					case ScriptRunner.ID_PEACE_MODE:	this.setPeaceMode(); break;
					case ScriptRunner.ID_NPC_REGISTER:	
						
						String roleFile = this.reader.readString();
						String npcName = this.reader.readString();
						int pick = this.reader.readByte();
						
						// Parses the characters from index 4 up to the first '.', so a name like
						// abcd12.x gives 12. Without a '.' the substring call throws. All three
						// fields are already read by then, so the stream stays aligned.
						int roleIndex = Integer.parseInt(roleFile.substring(4, roleFile.indexOf('.')));
						
						Globals.game.addEnemy(roleIndex, npcName);
						System.out.println("CreateNpc " + roleIndex + " " + npcName);
						break;
						
					case ScriptRunner.ID_PLACE_ENTITY:
						
						String entityName = this.reader.readString();
						short eX = this.reader.readShort();
						short eY = this.reader.readShort();
						this.reader.readBoolean();
						
						Globals.game.setActorPosition(entityName, eX, eY);
						break;
						
					case ScriptRunner.ID_REMOVE_NPC:	this.removeNpc(); break;
					case ScriptRunner.ID_TEXT:			this.showText(); break;
					case ScriptRunner.ID_MESSAGE:		this.showMessage(); break;
					case ScriptRunner.ID_WAIT_INPUT:	this.waitInput(); break;
					case ScriptRunner.ID_PLAYER_LEVEL:	this.setPlayerLevel(); break;
					case ScriptRunner.ID_STORY:		this.showStory(); break;
					
					case ScriptRunner.ID_ACTOR_DIRECTION:
						
						String actorName = this.reader.readString();
						int direction = this.reader.readInt();
						Globals.game.setActorDirection(actorName, direction);
						break;
						
					case ScriptRunner.ID_ENEMY_STATS:
						
						String enemyName = this.reader.readString();
						short hp = this.reader.readShort();
						short attack = this.reader.readShort();
						short defense = this.reader.readShort();
						
						Globals.game.setEnemyStats(enemyName, hp, attack, defense);
						break;
						
					case ScriptRunner.ID_GOTO:
						
						// The target is an instruction index, not a byte offset, and skipTo only
						// moves forward.
						int targetGoto = this.reader.readShort();
						this.skipTo(targetGoto);
						break;
					
					case ScriptRunner.ID_SHOP:
						this.showShop();
						break;
					
					case ScriptRunner.ID_MARKER:
							
						short markerX = this.reader.readShort();
						short markerY = this.reader.readShort();
						byte markerType = this.reader.readByte();
						
						Globals.game.addMarker(markerX, markerY, markerType);
						break;
						
					case ScriptRunner.ID_CONDITIONAL_2:
						
						Condition cCond = new Condition();
						cCond.load(this.reader);
						
						// The jump is taken when the condition is false, so a nonzero result falls
						// through into the guarded instructions.
						int target = this.reader.readShort();
						
						if (cCond.evaluate() == 0)
							this.skipTo(target);
						
						break;
						
					case ScriptRunner.ID_LOAD_SCENE:
						this.loadScene(); 
						break;
						
					case ScriptRunner.ID_ADD_VAR:
						
						String key = this.reader.readString();
						int value = this.reader.readInt();
						Globals.game.addVar(key, value);
						break;
						
					case ScriptRunner.ID_TASK:
						String taskName = this.reader.readString();
						String taskDesc = this.reader.readString();
						short taskGoal = this.reader.readShort();
						
						Globals.game.applyTaskState(taskName, taskDesc, taskGoal);
						break;
						
					case ScriptRunner.ID_PLAY_TRACK:
						String trackId = this.reader.readString();
						Globals.game.setMusic(trackId);
						break;
						
					case ScriptRunner.ID_PROMPT:
						// Paused first so run returns after this instruction. choiceCallback lets
						// the game resume this runner.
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
					
					case ScriptRunner.ID_ENEMY_SCRIPT:
						
						String scriptEnemy = this.reader.readString();
						byte scriptType = this.reader.readByte();
						String scriptName = this.reader.readString();
						
						Globals.game.setEnemyScript(scriptEnemy, scriptType, scriptName);
						
						break;
						
					case ScriptRunner.ID_CONDITIONAL_3:
						
						Condition nCond = new Condition();
						nCond.load(this.reader);
						
						int nTarget = this.reader.readShort();
						
						// Same layout and jump rule as ID_CONDITIONAL_2.
						if (nCond.evaluate() == 0)
							this.skipTo(nTarget);
						
						break;
					
					case ScriptRunner.ID_PLAY_ACTIONS:
						this.playActions();
						break;
						
					case ScriptRunner.ID_HOTSPOT_LINKS:
						this.addHotspotLinks();
						break;
						
					case ScriptRunner.ID_STOP:
						this.stopScript();
						break;
						
					case ScriptRunner.ID_SHAKE:
						
						boolean shaking = this.reader.readBoolean();
						
						/* Shake the screen */
						Globals.game.setShaking(shaking);
						break;
					
					case ScriptRunner.ID_FADE:
						
						boolean fadeVisible = this.reader.readBoolean();
						int fadeColor = this.reader.readInt();
						
						/* Cover the screen with a colour */
						Globals.game.setFade(fadeVisible, fadeColor);
						break;
					
					case ScriptRunner.ID_WAIT:
						
						this.paused = true;
						
						short delay = this.reader.readShort();
						
						/* Resume after the delay */
						Globals.game.startWait(this, delay);
						break;
						
					case ScriptRunner.ID_SCROLL_MAP:
						
						boolean animate = this.reader.readBoolean();
						int color = this.reader.readByte();
						
						Globals.game.scrollMap();
						break;
						
					case ScriptRunner.ID_BANNER:
						this.showBanner();
						break;
						
					case ScriptRunner.ID_MOVE_ACTORS:
						this.moveActors();
						break;
						
					case ScriptRunner.ID_ENEMY_DROPS:
						this.setEnemyDrops();
						break;
						
					case ScriptRunner.ID_CENTER_CAMERA:
						
						short pX = this.reader.readShort();
						short pY = this.reader.readShort();
						
						Globals.game.centerCamera(pX, pY);
						break;
						
					case ScriptRunner.ID_MAP_LOAD:
						
						String mapName = this.reader.readString();
						
						Globals.game.loadMap(mapName);
						break;
						
					case ScriptRunner.ID_ENEMY_TASK:
						
						String taskEnemy = this.reader.readString();
						String killVar = this.reader.readString();
						
						Globals.game.setEnemyTask(taskEnemy, killVar);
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
		// Skips whole instructions forward, starting after the jump, until pc equals the target.
		// pc is then decremented so that run's own increment lands on the target. For example, a
		// jump at 3 to 6 skips 4 and 5 and leaves pc at 5. run then makes it 6, with the reader at
		// the start of instruction 6. A target at or before the jump is never met, so the loop
		// runs to the end and the script finishes.
		while((this.pc != targetIndex) && (this.pc < this.codeLength)) {
			short _line = this.reader.readShort();
			int _opcode = this.reader.readByte();
			// The length short counts the opcode byte but not itself. A length of 5 means the
			// opcode plus 4 operand bytes, and 4 are skipped here.
			this.reader.skip(_line - 1);
			this.pc++;
		}
		
		/* Decrement the program counter */
		this.pc--;
	}
	
	/**
	 * Reads a list of item ids and opens the shop with them.
	 */
	private void showShop() {
		
		/* Retrieve the list of ids */
		int ids[] = new int[this.reader.readShort()];
		for (int index = 0; index < ids.length; index++) 
			ids[index] = this.reader.readShort();

		this.paused = true;

		Globals.game.showShop(ids, this);
	}
	
	/**
	 * Shows a banner with the text, its quotes removed.
	 */
	private void showBanner() {
		
		/* Read graphical text parameters */
		boolean flag = this.reader.readBoolean();
		
		String text = this.reader.readString();
		char[] token = text.toCharArray();
		StringBuffer buffer = new StringBuffer();
		
		/* Read and display the text */
		for(int t = 0; t < text.length(); t++) {
			char c = token[t];
			// Double quotes are dropped anywhere in the text, so a quoted Hi shows as Hi.
			if (c == '\"') continue;
			buffer.append(token[t]);
		}
		
		text = buffer.toString();
		
		Globals.game.showBanner(text);
	}
	
	/**
	 * Loads the scene named by the script.
	 */
	private void loadScene() {
		
		/* Get the scene name */
		String scene = this.reader.readString();
		if (scene == null) return;
		
		/* Load the scene */
		try {
			Globals.game.loadScene(scene);			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads a scene name with the map points that lead to it
	 * and passes them to the game.
	 */
	private void addHotspotLinks() {

		String scene = this.reader.readString();
		// The count is held in a signed byte, so it must be 0 to 127. Larger values turn negative
		// and the array creation throws.
		byte size = this.reader.readByte();
		
		int[] xs = new int[size];
		int[] ys = new int[size];
		
		
		for(int n = 0; n < size; n++) {
			xs[n] = this.reader.readShort();
			ys[n] = this.reader.readShort();
		}

		Globals.game.addHotspotLinks(scene, xs, ys);
	}
	
	/**
	 * Reads actors with their targets and walks them there;
	 * the runner waits until all have arrived.
	 */
	private void moveActors() {
		
		/* Get the number of actors */
		short size = this.reader.readShort();
		
		String[] names = new String[size];
		int[] targetXs = new int[size];
		int[] targetYs = new int[size];
		
		/* Read the names and their targets */
		for(int t = 0; t < size; t++) {
			
			names[t] = this.reader.readString();
			// Masked so counts from 128 to 255 stay positive.
			int _count = this.reader.readByte() & 0xFF;
			
			for(int q = 0; q < _count; q++) {
				// Each actor keeps only its last point, since every pair overwrites the one
				// before. A count of 0 leaves the target at 0,0. The masks read coordinates as
				// unsigned, so a stored -1 becomes 65535.
				targetXs[t] = this.reader.readShort() & 0xFFFF;
				targetYs[t] = this.reader.readShort() & 0xFFFF;
			}
		}

		/* Walk them and wait for their arrival */
		this.paused = true;
		
		Globals.game.moveActorsTo(names, targetXs, targetYs);
	}
	
	/**
	 * Reads an enemy with its drop chance and drop table
	 * and passes them to the game.
	 */
	private void setEnemyDrops() {
		
		String enemyName = this.reader.readString();
		byte chance = this.reader.readByte();
		int paramCount = this.reader.readByte();
		
		int[] items = new int[paramCount];
		int[] counts = new int[paramCount];
		for(int n = 0; n < paramCount; n++) {
			items[n] = this.reader.readShort();
			counts[n] = this.reader.readByte();
		}
		
		/* Pass the table on */
		Globals.game.setEnemyDrops(enemyName, chance, items, counts);
	}
	
	/**
	 * Shows a message and pauses the runner.
	 */
	private void showMessage() 
	{
		/* Read the message text */
		this.paused = true;
		
		String text = this.reader.readString();
		Globals.game.showMessage(this, text);
		
		// A boolean follows the text and, when it is true, a long. Both are read only to step past
		// them.
		boolean onlyLine = this.reader.readBoolean();
		
		if (onlyLine) {
			this.reader.readLong();
		}
	}
	
	/**
	 * Sets the peace mode flag (no combat).
	 */
	private void setPeaceMode() 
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
		// The value is a single byte here, whereas ID_ADD_VAR reads an int.
		byte value = this.reader.readByte();
		
		/* Assign the given value to the register key */
		Globals.game.setVar(key, value);
	}
	
	/**
	 * Reads a list of actors with an action each and plays it
	 * once. Pauses the runner.
	 */
	private void playActions()
	{
		// Pauses before the loop so run stops after this instruction, and each action gets this
		// runner to resume with. Every entry is a name, two shorts and two booleans, of which only
		// the name and the second short are used.
		this.paused = true;
		
		boolean _flag = this.reader.readBoolean();
		
		short size = this.reader.readShort();
		for(int n = 0; n < size; n++) {
			String actorName = this.reader.readString();
			short _byte = this.reader.readShort();
			short action = this.reader.readShort();
			boolean _flag2 = this.reader.readBoolean();
			boolean _flag3 = this.reader.readBoolean();
			
			Globals.game.playAction(this, actorName, action);			
		}
	}
	
	/**
	 * Shows a story page and pauses the runner.
	 */
	private void showStory() 
	{
		// frame and x are read only to advance past them.
		int frame = this.reader.readInt();
		int x = this.reader.readInt();

		String text = this.reader.readString();
		Globals.game.showStory(this, text.toCharArray());
		
		/* Stop the current runner for now */
		this.paused = true;
	}
	
	/**
	 * Sets the player's level.
	 */
	private void setPlayerLevel() 
	{
		/* Read the level */
		short level = this.reader.readShort();
		
		/* Change the level */
		Globals.game.setPlayerLevel(level);
	}
	
	/**
	 * Displays a text block.
	 */
	private void showText() 
	{
		String id = this.reader.readString();
		String text = this.reader.readString();
		int type = this.reader.readShort();
		// Only a byte of exactly 1 means important; any other value gives false.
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
	 * Removes the NPC with the given id.
	 */
	private void removeNpc() 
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
		// Ends the loop. run's increment then takes pc past codeLength, so any later resume
		// returns at once.
		this.pc = this.codeLength;
	}
}
