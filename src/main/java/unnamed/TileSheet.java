package unnamed;

import javax.microedition.lcdui.Image;

public final class TileSheet
{
    /**
     * Stores the source image containing the tiles in sequence from top-left to bottom-right.
     */
    public Image image;

    /**
     * Get the width of the source image.
     */
    public int	imageWidth;

    /**
     * Get the height of the source image.
     */
    public int	imageHeight;

    /**
     * Get the width of a given tile in pixels.
     */
    public int	tileWidth;

    /**
     * Get the height of a given tile in pixels.
     */
    public int	tileHeight;
    
    /**
     * Amount of colums in the tile sheet (read-only).
     */
    public int columns;

    /**
     * Constructs a new tile sheet which can then be loaded by <code>load</code>.
     */
    public TileSheet()
    {
        // Tile size is left unset until load; setTileGrid needs a loaded image for meaningful
        // sizes.
        image = null;
        columns = 0;
    }

    /**
     * Releases resources used by the tile sheet for reloading or completion.
     */
    public final void release()
    {
        // Drops only the reference; dimensions and grid remain, so load can reuse them.
        image = null;
    }

    /**
     * Loads the tile sheet with the specified image. If loading is successful, the
     * other properties of this class are filled in.
     * @param filename Path to tile sheet.
     * @return 0 on success or if already loaded, 3 on failure.
     */
    public final int load(String filename)
    {
        int err = 3;

        // already loaded
        if(image != null) return 0;

        // create a new image container and check for success
        try
        {
            image = Image.createImage(filename);
            // A zero-sized image counts as failure, keeping the grid division meaningful.
            if(image != null && image.getWidth() > 0 && image.getHeight() > 0)
            {

                // get the source dimensions
                imageWidth = image.getWidth();
                imageHeight = image.getHeight();

                // default last-used tile width and height to these dimensions
                tileWidth = imageWidth;
                tileHeight = imageHeight;

                err = 0;
            }
        } catch(Exception e) {}

        return err;
    }

    /**
     * Sets the grid for the Tile sheet and automatically calculates the
     * tile width and tile height.
     * @param sheetCols Number of columns in the sheet.
     * @param sheetRows Number of rows in the sheet.
     */
    public final void setTileGrid(int sheetCols, int sheetRows)
    {
        columns = (sheetCols > 0) ? sheetCols : 1;
        // Zero or negative counts fall back to one tile spanning that axis; integer division drops
        // the remainder, e.g. 100 px over 3 columns gives 33 px tiles.
        tileWidth = (sheetCols > 0) ? (imageWidth / sheetCols) : imageWidth;
        tileHeight = (sheetRows > 0) ? (imageHeight / sheetRows) : imageHeight;

        // warn against tile dimension multiples that don't match the image dimensions
        if((columns * tileWidth) != imageWidth || (Math.max(sheetRows, 1) * tileHeight) != imageHeight)
            System.out.println("Warning - Tile dimensions don't match image dimensions.");
    }
}
