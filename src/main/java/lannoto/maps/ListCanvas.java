/*
 * Draws a full-screen menu of title lines above a list of items, and moves a highlighted selection
 * with up and down keys that wrap at both ends. A subclass fills the shared static items and
 * titles and implements select. When fire is pressed, keyPressed clears active and then calls
 * select with the selected index.
 */
package lannoto.maps;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Full-screen menu canvas: title lines above a scrolling list of items.
public abstract class ListCanvas extends Canvas
{
	protected int fireKey;
	protected int leftKey;
	protected int rightKey;
	protected int upKey;
	protected int downKey;
	
	public ListCanvas()
	{
		// Game actions are turned into key codes once here, so keyPressed can compare raw codes
		// directly.
		fireKey = getKeyCode(FIRE);
		leftKey = getKeyCode(LEFT);
		rightKey = getKeyCode(RIGHT);
		upKey = getKeyCode(UP);
		downKey = getKeyCode(DOWN);
		setFullScreenMode(true);
		selectedFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		itemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	}

	public void paint(Graphics g)
	{
		g.setColor(255,255,255);
		g.fillRect(0, 0, getWidth(), getHeight());

		g.setColor(0,0,0);
		// The black rectangle sits 10 pixels right of and below the pink panel, so it shows as a
		// drop shadow.
		g.fillRect(30, 40, getWidth()-40, getHeight()-60);
		g.setColor(254,216,253);
		g.fillRect(20, 30, getWidth()-40, getHeight()-60);

		Image image;
		try
		{
			image = Image.createImage("/arm.png");
		}catch(Exception e)
		{
			throw new RuntimeException("Unable to load Image: "+ e);
		}
		g.setGrayScale(255);
		g.drawImage(image, getWidth()/2 - 30, 40, Graphics.TOP|Graphics.LEFT);
		
		repaint();
		int x = getWidth()/2;
		int y = 2;
		g.setColor(0, 0, 255);
		g.setFont(titleFont);
		if(titles != null)
		{
			for (int i=0; i<titles.length; i++)
			{
				g.drawString(titles[i], x, y, Graphics.TOP|Graphics.HCENTER);
				y+=lineHeight;
			}
		}
		int titleY = y;
		
		// Centres the item block vertically, pushed 30 pixels down, but never higher than one
		// blank line under the titles.
		y = getHeight()/2 - items.length * lineHeight/2 + 30;
		if(y < titleY + lineHeight)
			y = titleY + lineHeight;
		int begin = 0;
		int end = items.length;
		int displayLines = (getHeight() - y) / lineHeight;
		// When the items overflow, a window around selected is shown and clamped to the ends: with
		// 10 items, 8 lines and selected 9, begin 5 and end 13 become 2 and 10.
		if(displayLines < items.length)
		{
			begin = selected - displayLines/2;
			end = selected + displayLines/2;
			if(begin < 0)
			{
				begin = 0;
				end = displayLines;
			}
			if(end > items.length)
			{
				begin = items.length - displayLines;
				end = items.length;  
			}
		}
		g.setFont(itemFont);
		g.setColor(0, 0, 150);
		for(int i=begin; i<end; i++)
		{
			if(i == selected)
			{
				g.setFont(selectedFont);
				g.setColor(150, 0, 0);
				g.drawString(items[i], x, y, Graphics.TOP|Graphics.HCENTER);
				g.setFont(itemFont);
				g.setColor(0, 0, 150);
			}else 
				g.drawString(items[i], x, y, Graphics.TOP|Graphics.HCENTER);
			y += lineHeight;
		}
	}

	protected void keyPressed(int keyCode)
	{
		if(keyCode == fireKey)	//Fire
		{
			active = false;
			select(selected);
		}
		else if(keyCode == leftKey || keyCode == rightKey){}
		else if(keyCode == upKey)
		{
			selected--;
			if(selected<0)
				selected = items.length - 1;
		}else if(keyCode == downKey)
		{
			selected++;
			if(selected > items.length-1)
				selected = 0;
		}
		repaint();
	}
	
	abstract void select(int index);
	
	/**
	 * Static, so every instance shares one list and one selection; items must be set before the
	 * first paint.
	 */
	static String[] items;
	static boolean active = true;
	static int selected = 0;
	static final int lineHeight = 15;
	static Font selectedFont;
	static Font itemFont;
	static Font titleFont;
	static String[] titles;
	
}
