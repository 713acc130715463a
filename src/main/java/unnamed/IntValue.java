package unnamed;

import com.fs.game.ByteReader;

public final class IntValue implements Operand {
	
	/**
	 * The value of this operand.
	 */
	private int value;
	
	/**
	 * Creates a new instance of the IntValue class.
	 */
	public IntValue() {
		this.value = 0;
	}
	
	public final void load(ByteReader reader) {
		this.value = reader.readInt();
	}
	
	public final int evaluate() {
		return this.value;
	}
	
	public final String toString() {
		return Integer.toString(this.value);
	}
}
