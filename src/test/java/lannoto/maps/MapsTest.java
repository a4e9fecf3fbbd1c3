/*
 * Launches the Maps MIDlet in a headless MicroEmulator and drives it by calling keyPressed on its
 * MapCanvas, waiting for the background loader after each key. Static menu and map state is reset
 * before every launch. Assertions read that state straight from ListCanvas and MapCanvas:
 * selection, centre, zoom, tile sizes, positions and pixels. Saved views are checked in the
 * "MapsJTN" record store.
 */
package lannoto.maps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts Maps in MicroEmulator's headless phone (176x220, Fire -5) and presses its keys.
public class MapsTest
{
	/**
	 * Set afresh in start for each test, so they always refer to the MIDlet launched for that
	 * test.
	 */
	Maps maps;
	MapCanvas canvas;

	@Before
	public void start() throws Exception
	{
		// Each start on a phone is a new VM; here the static fields outlive the last MIDlet.
		ListCanvas.selected = 0;
		ListCanvas.active = true;
		MapCanvas.zoom = 1;
		MapCanvas.tileSize = MapCanvas.IMAGE_SIZE;
		MapCanvas.imageSuffix = null;
		// The system class loader lets the MIDlet share classes with the test, so the cast below
		// and the static fields it reads refer to the same classes.
		Headless.main(new String[] {"--usesystemclassloader", "lannoto.maps.Maps"});
		maps = (Maps) MIDletBridge.getCurrentMIDlet();
		canvas = maps.canvas;
		// Polls for at most 100 x 50 ms, about five seconds, before the assertion fails.
		for (int i=0; i<100 && !canvas.isShown(); i++)
			Thread.sleep(50);
		assertTrue(canvas.isShown());
		waitLoader();
	}

	void waitLoader() throws Exception
	{
		// Null until a load has started; the five-second join keeps a loader that never ends from
		// hanging the test.
		if(MapCanvas.loaderThread != null)
			MapCanvas.loaderThread.join(5000);
	}

	void press(int keyCode) throws Exception
	{
		canvas.keyPressed(keyCode);
		waitLoader();
	}

	// Stands for a loader that adds tile (0,0) of the old zoom, size pixels wide, once it is cancelled.
	void loaderAddingOldTile(final int size)
	{
		// Stored as the loader before the next key press, so that press finds it running. It waits
		// until loadCancelled is set and only then links a tile with the old size, letting tests
		// check that such a late tile is not the one found afterwards.
		MapCanvas.loaderThread = new Thread()
		{
			public void run()
			{
				while(!MapCanvas.loadCancelled)
					Thread.yield();
				MapCanvas.Tile t = canvas.new Tile();
				t.image = Image.createImage(size, size);
				// Inserts right after the head node, so canvas.tiles itself stays the head of the
				// list.
				t.next = canvas.tiles.next;
				canvas.tiles.next = t;
			}
		};
		MapCanvas.loaderThread.start();
	}

	MapCanvas.Tile tile(int tileX, int tileY)
	{
		MapCanvas.Tile t = canvas.findTile(tileX, tileY);
		assertNotNull("tile " + tileX + "," + tileY, t);
		assertNotNull(t.image);
		return t;
	}

	int pixel(Image image)
	{
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
		// Masking drops alpha, so only RGB is compared against the bundled PNGs.
		return rgb[0] & 0xFFFFFF;
	}

	int colour(int tileX, int tileY) throws Exception
	{
		// Both coordinates are offset by 1000 and joined, so tile (1,0) reads "/10011000.png".
		return pixel(Image.createImage("/" + (tileX + 1000) + (tileY + 1000) + ".png"));
	}

	int[] savedRecord() throws Exception
	{
		DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(RecordStore.openRecordStore("MapsJTN", false).getRecord(1)));
		// Record 1 holds three ints in order: centerX, centerY, zoom.
		return new int[] {in.readInt(), in.readInt(), in.readInt()};
	}

	@Test
	public void startShowsMenuWithMapSelected()
	{
		assertTrue(ListCanvas.active);
		assertArrayEquals(new String[] {"Offline Maps viewer Ver. 1.0", "Copyright(c) 2006 MapSoft"}, ListCanvas.titles);
		assertArrayEquals(new String[] {"Map(5)", "Zoom In(3)", "Zoom Out(1)", "Reset", "Exit"}, ListCanvas.items);
		assertEquals(0, ListCanvas.selected);
	}

	@Test
	public void upAndDownMoveTheSelectionAndWrap() throws Exception
	{
		// With five items, up from index 0 wraps to 4 and down from 4 wraps to 0.
		press(canvas.upKey);
		assertEquals(4, ListCanvas.selected);
		press(canvas.downKey);
		assertEquals(0, ListCanvas.selected);
		press(canvas.downKey);
		assertEquals(1, ListCanvas.selected);
		assertTrue(ListCanvas.active);
	}

	@Test
	public void mapShowsTilesAroundCentreAndFireGoesBack() throws Exception
	{
		press(canvas.fireKey);
		assertFalse(ListCanvas.active);
		// The starting centre is half the 176x220 screen.
		assertEquals(88, MapCanvas.centerX);
		assertEquals(110, MapCanvas.centerY);
		for (int y=0; y<2; y++)
			for (int x=0; x<2; x++)
			{
				MapCanvas.Tile t = tile(x, y);
				assertEquals(128, t.image.getWidth());
				assertEquals(x * 128, t.screenX);
				assertEquals(y * 128, t.screenY);
				assertEquals(colour(x, y), pixel(t.image));
			}
		press(canvas.fireKey);
		assertTrue(ListCanvas.active);
	}

	@Test
	public void arrowsPanByMoveStepTimesZoom() throws Exception
	{
		press(canvas.fireKey);
		press(canvas.rightKey);
		// One step is 58 pixels: 88 becomes 146, and tile (1,0) moves from 128 to 70.
		assertEquals(88 + 58, MapCanvas.centerX);
		assertEquals(128 - 58, tile(1, 0).screenX);
		press(MapCanvas.KEY_NUM1);
		press(canvas.downKey);
		// At zoom 2 a step is 116, so the centre goes from 110 to 226. Tile (0,1) is then 64 minus
		// (226/2 - 110 = 3), which is 61.
		assertEquals(110 + 58 * 2, MapCanvas.centerY);
		assertEquals(64 - (226/2 - 110), tile(0, 1).screenY);
	}

	@Test
	public void zoomScalesTilesToDarkestChannelsWithin1To8() throws Exception
	{
		press(canvas.fireKey);
		loaderAddingOldTile(128);
		press(MapCanvas.KEY_NUM1);
		assertEquals(2, MapCanvas.zoom);
		assertEquals(64, tile(0, 0).image.getWidth());
		assertEquals(colour(1, 1), pixel(tile(1, 1).image));
		for (int i=0; i<3; i++)
			press(MapCanvas.KEY_NUM1);
		assertEquals(8, MapCanvas.zoom);
		assertEquals(16, tile(0, 0).image.getHeight());
		for (int i=0; i<4; i++)
			press(MapCanvas.KEY_NUM3);
		assertEquals(1, MapCanvas.zoom);
		assertEquals(128, tile(0, 0).image.getWidth());

		// Each channel is the smallest of its zoom x zoom block.
		MapCanvas.zoom = 2;
		int[] rgb = new int[MapCanvas.IMAGE_SIZE * 2];
		rgb[0] = 0xFF8040;
		rgb[1] = 0x407FFF;
		rgb[128] = 0xFFFFFF;
		rgb[129] = 0xFFFFFF;
		// Red is min(FF,40,FF,FF)=40, green is min(80,7F,FF,FF)=7F, and blue is
		// min(40,FF,FF,FF)=40. Entries 128 and 129 fall in the block's second row.
		assertEquals(0x407F40, canvas.minPixel(rgb, 0, 0));
	}

	@Test
	public void mapReopensAtTheSavedView() throws Exception
	{
		press(canvas.fireKey);
		press(canvas.rightKey);
		press(MapCanvas.KEY_NUM1);
		// Only this view is saved: centre 146,110 at zoom 2. The later pan and zoom-in are lost
		// when fire leaves the map and fire reopens it.
		canvas.saveState();
		press(canvas.downKey);
		press(MapCanvas.KEY_NUM1);
		press(canvas.fireKey);
		press(canvas.fireKey);
		assertEquals(146, MapCanvas.centerX);
		assertEquals(110, MapCanvas.centerY);
		assertEquals(2, MapCanvas.zoom);
		assertEquals(64, tile(1, 1).image.getWidth());
	}

	@Test
	public void exitFromMenuSavesTheViewAndEnds() throws Exception
	{
		press(canvas.fireKey);
		// A left step moves the centre from 88 to 30. Up from Map then wraps to Exit at index 4.
		press(canvas.leftKey);
		press(canvas.fireKey);
		press(canvas.upKey);
		press(canvas.fireKey);
		assertArrayEquals(new int[] {30, 110, 1}, savedRecord());
		assertNotSame(maps, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void exitCommandSavesTheViewAndEnds() throws Exception
	{
		press(canvas.fireKey);
		press(MapCanvas.KEY_NUM1);
		maps.commandAction(maps.exitCommand, canvas);
		assertArrayEquals(new int[] {88, 110, 2}, savedRecord());
		assertNotSame(maps, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void resetBringsBackZoom1AtScreenCentre() throws Exception
	{
		press(canvas.fireKey);
		press(canvas.rightKey);
		press(MapCanvas.KEY_NUM1);
		press(canvas.fireKey);
		// Three downs select Reset at index 3.
		for (int i=0; i<3; i++)
			press(canvas.downKey);
		// A tile 64 pixels wide, left over from zoom 2, is added after the cancel.
		loaderAddingOldTile(64);
		press(canvas.fireKey);
		assertFalse(ListCanvas.active);
		assertEquals(1, MapCanvas.zoom);
		assertEquals(88, MapCanvas.centerX);
		assertEquals(110, MapCanvas.centerY);
		assertEquals(128, tile(0, 0).image.getWidth());
		assertEquals(128, tile(1, 1).image.getWidth());
	}

	@Test
	public void zoomOutFirstFromMenuShowsScaledTiles() throws Exception
	{
		// Index 2 is Zoom Out, which doubles zoom from 1 to 2 and halves the tiles to 64 pixels.
		press(canvas.downKey);
		press(canvas.downKey);
		press(canvas.fireKey);
		assertFalse(ListCanvas.active);
		assertEquals(2, MapCanvas.zoom);
		assertEquals(64, tile(0, 0).image.getWidth());
		assertEquals(64, tile(1, 1).image.getHeight());
	}
}
