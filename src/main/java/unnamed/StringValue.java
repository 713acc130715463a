package unnamed;

import com.fs.game.ByteReader;
import com.fs.game.Globals;

public final class StringValue implements Operand {
	
	/**
	 * The string value.
	 */
	private String value;
	
	/**
	 * Creates a new instance of the StringValue class.
	 */
	public StringValue() {
		this.value = null;
	}
	
	public final void load(ByteReader reader) {
		this.value = reader.readString();
	}
	
	public final int evaluate() {
		return Globals.game.getVar(this.value);
	}
	
	public final String toString() {
		return this.value;
	}
}
