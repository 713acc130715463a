package unnamed;

import com.fs.game.ByteReader;

public interface Operand {
	
	/**
	 * Load operand information from the given Script Reader
	 */
	void load(ByteReader reader);
	
	/**
	 * Returns the evaluated integer value of the operand.
	 * 
	 * @return The integer value of the operand.
	 */
	int evaluate();
}
