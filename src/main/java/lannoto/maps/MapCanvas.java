/*
 * Shows a map built from 128-pixel tile images bundled with the application, on top of the menu
 * from its superclass, and fire switches between map and menu. A background loader thread covers
 * the screen around centerX and centerY with tiles. It reuses tiles already in the linked list,
 * loads and scales missing ones, and drops ones that scrolled off. Keys and menu choices change
 * the centre or zoom and then restart the loader. The loader must be stopped before tiles.next is
 * cleared. Position and zoom persist in record 1 of a record store.
 */
package lannoto.maps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class MapCanvas extends ListCanvas
{
	/**
	 * Node of a singly linked list of loaded tiles; tileX and tileY index the tile grid, and
	 * screenX and screenY are where paint draws the tile.
	 */
	class Tile
	{
		int tileX;
		int tileY;
		int screenX;
		int screenY;
		Image image;
		boolean visible = true;
		Tile next;
	}

	static String[] imageSuffixes = {".png", ".jpg"};
	static String  imageSuffix;
	/**
	 * Empty head node: real tiles start at tiles.next, so insertion and removal never special-case
	 * the first tile.
	 */
	Tile tiles = new Tile();//first
	static int moveStep;
	static int centerX;
	static int centerY;
	static final int IMAGE_SIZE = 128;
	static int tileSize = IMAGE_SIZE;
	static Maps midlet;
	static int zoom = 1;

	/**
	 * tileBuffer is sized from the starting tileSize of 128, so it is large enough for any scaled
	 * tile.
	 */
	static int[] rgbBuffer = new int[IMAGE_SIZE * IMAGE_SIZE];
	static int[] tileBuffer = new int[tileSize * tileSize];
	static RecordStore store;
	
	public MapCanvas(Maps main)
	{
		super();
		midlet = main;
		try
		{
			store = RecordStore.openRecordStore("MapsJTN", true);
		}
		catch (Exception ex)
		{
			System.out.println("Error: " + ex);
		}
		items = new String[5];
		items[0] = "Map(5)";
		items[1] = "Zoom In(3)";
		items[2] = "Zoom Out(1)";
		items[3] = "Reset";
		items[4] = "Exit";
		
		titles = new String[2];
		titles[0] = "Offline Maps viewer Ver. 1.0";
		titles[1] = "Copyright(c) 2006 MapSoft";
		moveStep = Math.min(getWidth(), getHeight())/3;
		centerX = getWidth()/2;
		centerY = getHeight()/2;
		
		createLoader();
		detectImageSuffix();
	}

	void detectImageSuffix()
	{
		int suffixIndex = 0;
		try
		{	
			// A missing /10001000.png, the tile at grid (0,0), makes every tile load as .jpg.
			Image.createImage("/10001000.png");
		}
		catch (Exception e)
		{
			suffixIndex = 1;
		}
		imageSuffix = imageSuffixes[suffixIndex];
		stopLoader();
		// Empties the list, so every visible tile is loaded again with the chosen suffix.
		tiles.next = null;
		restartLoader();
		repaint();
	}
	
	void select(int index)
	{
		if(index==4)	//exit
		{
			saveState();
			midlet.quit();
		}
		if(index==0)	//map
		{
			loadState();
			detectImageSuffix();
		}
		if(index==1)	//zoom in
		{
			changeZoom(false);
			restartLoader();
			repaint();
		}
		if(index==2)	//zoom out
		{
			changeZoom(true);
			restartLoader();
			repaint();
		}
		if(index==3)	//reset
		{
			zoom = 1;
			centerX = getWidth()/2;
			centerY = getHeight()/2;
			tileSize = IMAGE_SIZE / zoom;
			detectImageSuffix();
		}
	}
	
	public void paint(Graphics g)
	{
		if(active)
			super.paint(g);
		else
		{
			g.setColor(222,230,239);
			g.fillRect(0, 0, getWidth(), getHeight());

			for (Tile t=tiles.next; t!=null; t = t.next)
				if(t.image != null)
					g.drawImage(t.image, t.screenX, t.screenY, Graphics.LEFT|Graphics.TOP);
			g.setColor(0, 255, 0);
			g.drawRect(getWidth()/4, getHeight()/4, getWidth()/2, getHeight()/2);
		}
	}

	protected void keyRepeated(int keyCode)
	{
		keyPressed(keyCode);
	}
	protected void keyPressed(int keyCode)
	{
		if(active)
			super.keyPressed(keyCode);
		else
		{
			if(keyCode == fireKey)	//Fire
				active = true;
			else if(keyCode == leftKey)
				centerX -= moveStep * zoom;
			else if(keyCode == rightKey)
				centerX += moveStep * zoom;
			else if(keyCode == upKey)
				centerY -= moveStep * zoom;
			else if(keyCode == downKey)
				centerY += moveStep * zoom;
			else if(keyCode == KEY_NUM1){	//zoom out
				changeZoom(true);
			}
			else if(keyCode == KEY_NUM3){	//zoom in
				changeZoom(false);
			}
			restartLoader();
			repaint();
		}
	}

	void saveState()
	{
		// Record 1 holds three ints: centerX, centerY and zoom. On the first save it is added with
		// the starting values, so setRecord(1) has a record to overwrite.
		int size = 3 * 4; //3 integers 
		ByteArrayOutputStream bos = new ByteArrayOutputStream(size);
		DataOutputStream dos = new DataOutputStream(bos);
		try
		{
			//Save start init/default value to be reset
			dos.writeInt(getWidth()/2);
			dos.writeInt(getHeight()/2);
			dos.writeInt(1);
			dos.flush();
			byte[] data = bos.toByteArray();
			if(store.getNumRecords() < 1)
				store.addRecord(data, 0, data.length);

			dos.close();
			bos = new ByteArrayOutputStream(size);
			dos = new DataOutputStream(bos);
			dos.writeInt(centerX);
			dos.writeInt(centerY);
			dos.writeInt(zoom);
			dos.flush();
			data = bos.toByteArray();
			store.setRecord(1, data, 0, data.length);
			dos.close();
		}
		catch (Exception ex)
		{
			System.out.println("Error: " + ex);
		}
	}

	void loadState()
	{
		try
		{
			// If record 1 is missing, the exception is printed and the view stays unchanged.
			byte[] data = store.getRecord(1);
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bis);
			centerX = dis.readInt();
			centerY = dis.readInt();
			zoom = dis.readInt();
			tileSize = IMAGE_SIZE/zoom;
			tiles.next = null;
			dis.close();
		}
		catch (Exception ex)
		{
			System.out.println("Error: " + ex);
		}
	}

	void changeZoom(boolean out)
	{
		stopLoader();
		if(out)
		{
			// zoom stays a power of two from 1 to 8, giving tileSize 128, 64, 32 or 16.
			zoom *= 2;
			if(zoom > 8)
				zoom = 8;
			tileSize = IMAGE_SIZE/zoom;
			tiles.next = null;	//change it to zero then draw the whole
		}else
		{
			zoom /= 2;
			if(zoom < 1)
				zoom = 1;
			tileSize = IMAGE_SIZE/zoom;
			tiles.next = null;	//change it to zero then draw the whole
		}
	}
	//load tile
	void loadTile(Tile tile)
	{
		try
		{
			// The name is tileX+1000 followed by tileY+1000, so tile (3,5) loads /10031005 plus
			// the suffix; a missing file leaves image null, and the tile draws nothing.
			tile.image = Image.createImage("/"+(tile.tileX + 1000) +""+(tile.tileY + 1000)+imageSuffix);
			if(zoom > 1 && tile.image != null)
				scaleTile(tile);
		}catch (Exception ex)
		{}
	}

	//Scale the tile down: each zoom x zoom block becomes one pixel holding
	//the darkest value of each color channel, then create the new image from tileBuffer
	void scaleTile(Tile tile)
	{
		try
		{
			if(loadCancelled == false)
				tile.image.getRGB(rgbBuffer, 0, IMAGE_SIZE, 0, 0, IMAGE_SIZE, IMAGE_SIZE);
			// Each target pixel takes the zoom-by-zoom block it covers; at zoom 2, each of 64 by
			// 64 pixels comes from a 2 by 2 block.
			for (int y=0; y<tileSize; y++)
			{
				for (int x=0; x<tileSize; x++)
				{
					tileBuffer[y*tileSize+x] = minPixel(rgbBuffer, x, y);
					if(loadCancelled)
						break;
				}
				if(loadCancelled)
					break;
			}
			if(loadCancelled == false)
				tile.image = Image.createRGBImage(tileBuffer, tileSize, tileSize, false);
		}catch (Exception e)
		{
			System.out.println("Error: " + e);
			tile.image = null;
		}
		// A cancelled tile is cleared and moved to (-1,-1), so a lookup by its original position
		// normally misses it and a later pass loads it again.
		if(loadCancelled)
		{
			tile.image = null;
			tile.tileX = -1;
			tile.tileY = -1;
		}
	}
		
	int minPixel(int rgb[], int x, int y)
	{
		int pixel;
		int r, g, b;
		// Each channel keeps its own bit position, so comparing masked values still picks the
		// darkest: green 0x3000 against the starting 0xff00 keeps 0x3000.
		b = 255;
		g = b<<8;
		r = g<<8;
		for (int i=0; i< zoom; i++)
		{
			for (int j=0; j< zoom; j++)
			{
				pixel = rgb[(y*zoom+i)*IMAGE_SIZE + (x*zoom+j)];
				b = Math.min(pixel & 0x000000ff, b);
				g = Math.min(pixel & 0x0000ff00, g);
				r = Math.min(pixel & 0x00ff0000, r);
			}
		}
		return (r | g	| b);
	}

	Tile findTile(int tileX, int tileY)
	{
		Tile tile = null;
		for (Tile t=tiles.next; t!=null; t = t.next)
			if(t.tileX == tileX && t.tileY == tileY)
			{
				tile = t;
				break;
			}
		return tile;
	}

	static Runnable loader;
	static Thread loaderThread;
	static volatile boolean loadCancelled = false;
	
	void createLoader() 
	{
		loader = new Runnable() { 
		public void run() 
		{
			// With a 240 by 320 screen, centre (120,160) and zoom 1, both offsets are 0, x runs 0
			// to 1 and y runs 0 to 2, covering the screen with 128-pixel tiles.
			int offsetX = centerX/zoom - getWidth()/2; 
			int offsetY = centerY/zoom - getHeight()/2; 
			int x1 = (centerX/zoom - getWidth()/2)/tileSize; 
			int y1 = (centerY/zoom - getHeight()/2)/tileSize; 
			int x2 = (centerX/zoom + getWidth()/2)/tileSize+1; 
			int y2 = (centerY/zoom + getHeight()/2)/tileSize+1; 
			Tile tile;
			//set visible to false
			for (tile = tiles.next; tile != null; tile = tile.next)
				tile.visible = false;
			SEARCH: for (int y=y1; y<y2; y++)
				for(int x=x1; x<x2; x++)
				{
					//check tile info
					tile = findTile(x,y);
					if(tile == null)	//Load
					{
						tile = new Tile();
						tile.tileX = x;
						tile.tileY = y;
						loadTile(tile);
						tile.screenX = x * tileSize - offsetX;
						tile.screenY = y * tileSize - offsetY;
						// New tiles go to the front of the list and are repainted as soon as each
						// one loads.
						tile.next = tiles.next;
						tiles.next = tile;
						repaint();
					}
					else
					{
						tile.screenX = x * tileSize - offsetX;
						tile.screenY = y * tileSize - offsetY;
						tile.visible = true;
					}
					if(loadCancelled)
						break SEARCH;
				}	
			// Hidden tiles are dropped only after a full pass, since a cancelled pass leaves
			// wanted tiles unmarked.
			if(loadCancelled == false)
			{
				//remove invisible tiles
				Tile current = tiles.next;
				Tile previous = tiles;
				while(current != null)
				{
					if(current.visible == false)
					{
						current.image = null;
						previous.next = current.next;
					}
					else
					previous = current;
					current = current.next;
				}
				repaint();
			}
		}
		};
	}
	
	//Stop the running loader before the list is cleared, so it adds no tile of the old zoom to it
	void stopLoader()
	{
		// Waits with join and leaves loadCancelled set; restartLoader clears it.
		loadCancelled = true;
		try{
			if(loaderThread != null)
				loaderThread.join();
		}catch(Exception e){}
	}

	//Cancel any running loader thread, then start a new one
	void restartLoader()
	{
		//wait for loaderThread to die
		while(loaderThread != null && loaderThread.isAlive())
		{
			// Polls every 50 ms until the old thread ends, then clears the flag and starts a new
			// low-priority pass over the current view.
			loadCancelled = true;
			try{
				Thread.sleep(50);
			}catch(Exception e){break;}
		}		
		loadCancelled = false;
		loaderThread = new Thread(loader);
		loaderThread.setPriority(Thread.MIN_PRIORITY);
		loaderThread.start();
	}
}
