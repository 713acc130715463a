package unnamed;

import com.fs.game.ByteReader;

/**
 * A binary node holding a left operand, an operator code and a right operand. Nested conditions
 * make this a tree that load and evaluate walk recursively.
 */
public final class Condition implements Operand {
	
	/*
	 * Operand types
	 */
	protected static final int INT 	= 0x00;
	protected static final int STR 	= 0x01;
	protected static final int BOOL	= 0x02;
	
	/*
	 * Operator types
	 */
	protected static final int EQ	= 0x00;
	protected static final int NEQ	= 0x01;
	protected static final int LT	= 0x02;
	protected static final int LE 	= 0x03;
	protected static final int GT	= 0x04;
	protected static final int GE 	= 0x05;
	protected static final int AND 	= 0x06;
	protected static final int OR 	= 0x07;
	
	/**
	 * The operands contained by this condition.
	 */
	private Operand left;
	private Operand right;
	
	/**
	 * The operator used to operate on both operands.
	 */
	private int operator;
	
	/**
	 * Creates a new instance of the Condition class.
	 * 
	 */
	public Condition() {
		this.left = null;
		this.right = null;
	}
	
	public final void load(ByteReader reader) {
		
		/* Read the left operand */
		int type = reader.readShort();
		// Wire order is operand type short, operand body, operator short, type short, operand
		// body. An unknown type makes createOperand return null, so the load call after it throws.
		this.left = createOperand(type);
		this.left.load(reader);
		
		/* Read the operator */
		this.operator = reader.readShort();
		
		/* Read the right operand */
		type = reader.readShort();
		this.right = createOperand(type);
		this.right.load(reader);
	}
	
	/**
	 * Returns the result of this condition. This method
	 * will evaluate the operands according to the given
	 * operator. Note that this is a recursive method
	 * since conditions can contain nested conditions.
	 * 
	 * @return 1 if the condition is met, 0 otherwise.
	 */
	public final int evaluate() {
		
		/* Determine the operation */
		switch(this.operator) {
			
			case EQ:	return ((this.left.evaluate() == this.right.evaluate()) ? 1 : 0);
			case NEQ:	return ((this.left.evaluate() != this.right.evaluate()) ? 1 : 0);
			case LT:	return ((this.left.evaluate() < this.right.evaluate()) ? 1 : 0);
			case LE:	return ((this.left.evaluate() <= this.right.evaluate()) ? 1 : 0);
			case GT:	return ((this.left.evaluate() > this.right.evaluate()) ? 1 : 0);
			case GE:	return ((this.left.evaluate() >= this.right.evaluate()) ? 1 : 0);
			// AND and OR count only positive results as true, so -1 is false. The right side is
			// not evaluated when the left one decides.
			case AND:	return (((this.left.evaluate() > 0) && (this.right.evaluate() > 0)) ? 1 : 0);
			case OR:	return (((this.left.evaluate() > 0) || (this.right.evaluate() > 0)) ? 1 : 0);
		}
		
		// An unknown operator code evaluates to 0.
		return 0;
	}
	
	/**
	 * Creates and returns a new operand instance depending
	 * on the operand type.
	 * 
	 * @param	type	The type of operand to create.
	 * @return 	The operand created.
	 */
	private static Operand createOperand(int type) {
		
		/* Determine the type of operand to create */
		switch(type) {
			
			case INT:	return new IntValue();
			// BOOL maps to a nested Condition, which is what makes load recursive.
			case BOOL:	return new Condition();
			case STR:	return new StringValue();
		}
		
		return null;
	}
	
	public final String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(this.left.toString());
		buffer.append(' ');
		
		// An unknown operator appends nothing, leaving two spaces between the operands.
		switch(this.operator) {
			case EQ: 			buffer.append("=="); 	break;
			case NEQ:			buffer.append("!="); 	break;
			case LT:			buffer.append("<"); 	break;
			case LE:			buffer.append("<="); 	break;
			case GT:			buffer.append(">"); 	break;
			case GE:			buffer.append(">="); 	break;
			case AND:			buffer.append("&&"); 	break;
			case OR:			buffer.append("||"); 	break;
		}
		
		buffer.append(' ');
		buffer.append(this.right.toString());
		return buffer.toString();
	}
}
