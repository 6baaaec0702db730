package jp.co.telladex.asadtone;

/**
 * The top left corner of a clickable grid cell.
 */
final class ClickableArea {
	private final int left;
	private final int top;
	
	/**
	 * Immutable: a CLICK with the same number replaces the whole area.
	 */
	ClickableArea(int left, int top){
		this.left = left;
		this.top = top;
	}
	
	final int getLeft(){ return left; }
	final int getTop(){ return top; }
}
