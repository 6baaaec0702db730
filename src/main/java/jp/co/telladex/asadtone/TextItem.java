/*
 * A text with its position and RGB colour, all fixed at construction. ASadTone builds these from
 * TEXT and PRINT lines and uses a null text for an empty typewriter.
 */
package jp.co.telladex.asadtone;

/**
 * One line of text drawn at a fixed place in one colour.
 */
final class TextItem {
	private final String text;
	private final int x;
	private final int y;
	private final int red;
	private final int green;
	private final int blue;
	
	TextItem(String text, int x, int y, int red, int green, int blue){
		this.text = text;
		this.x = x;
		this.y = y;
		this.red = red;
		this.green = green;
		this.blue = blue;
	}
	
	final String getText(){ return text; }
	final int getX(){ return x; }
	final int getY(){ return y; }
	final int getRed(){ return red; }
	final int getGreen(){ return green; }
	final int getBlue(){ return blue; }
}
