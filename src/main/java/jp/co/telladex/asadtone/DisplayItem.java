/*
 * An image the script placed, with its file name, position, mode and type. Each item takes a
 * number from a static counter shared by all instances, and compareTo orders by that number alone,
 * so sorted sets hold items in creation order.
 */
package jp.co.telladex.asadtone;

import android.graphics.Bitmap;

/**
 * An image placed by the script. The insertion sets keep items in the order they were made.
 */
final class DisplayItem implements Comparable<DisplayItem> {
	private static long made = 0;
	private final long order;
	private final String fileName;
	private final Bitmap bitmap;
	private final float x;
	private final float y;
	private final int mode;
	private final int type;
	
	DisplayItem(String fileName, Bitmap bitmap, float x, float y, int mode, int type){
		this.order = made++;
		this.fileName = fileName;
		this.bitmap = bitmap;
		this.x = x;
		this.y = y;
		this.mode = mode;
		this.type = type;
	}
	
	final String getFileName(){ return fileName; }
	final Bitmap getBitmap(){ return bitmap; }
	final float getX(){ return x; }
	final float getY(){ return y; }
	final int getMode(){ return mode; }
	final int getType(){ return type; }
	
	@Override
	public final int compareTo(DisplayItem other) {
		// Never returns 0 for two different items, so a TreeSet keeps every item.
		return Long.compare(order, other.order);
	}
}
