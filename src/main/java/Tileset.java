/*
 * Loads sprite-sheet layout data from a stream, paints animation frames by clipping parts out of a
 * sheet image, and builds three recolored player images by rewriting color bytes inside a bundled
 * PNG. loadSheet picks a sheet slot from the stream's ID, loads that image into the shared static
 * arrays if the slot is empty, and fills the instance tables of part rectangles, frame part lists
 * and cell records that paintFrame and the cell getters read. Palette work has a fixed order:
 * loadPalettes fills paletteSources, initPlayer mixes kit colors into palettes through
 * buildPalette, and buildPlayerImages writes each palette into the PNG bytes and decodes it.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Tileset {

    // Sprite sheets
    public static Image[] sheetImages = new Image[7];
    /**
     * Static, so every Tileset instance shares the same loaded sheets; a slot is indexed by sheet
     * ID minus 0x91 and is filled only once.
     */
    public static Sprite[] sheetSprites = new Sprite[7];
    /**
     * Instance field set by loadSheet and read by paintFrame to choose the image; -1 until the
     * first load.
     */
    public int currentSheet = -1;

    // Player images (home team, away team, third palette)
    public static Image[] playerImages = new Image[3];
    /**
     * Indexed by palette number (0 home, 1 away, 2 third) and rebuilt by initPlayer whenever the
     * teams change.
     */
    public static Sprite[] playerSprites = new Sprite[3];

    // Sheet data
    public short[] partBounds;      // 4 shorts per part: x, y, w, h
    /**
     * Sized to eight bytes per frame by loadSheet but never written or read in this class.
     */
    public byte[] frameBytes;
    /**
     * Offsets are read as unsigned shorts and cast to short, so values of 0x8000 and above become
     * negative and let a part sit left of or above the anchor.
     */
    public short[][] frameParts;    // 4 shorts per part: partIndex, flags, offsX, offsY
    public byte[][] cellData;       // 2 bytes per cell: frameLo, attrByte
    /**
     * Record count per cell set; the getters check their cell index against it before touching
     * cellData.
     */
    public byte[] cellCounts;

    // Palette data
    public static short[][] paletteSources;
    /**
     * Three 16-entry palettes filled by buildPalette; their order matches playerImages.
     */
    public static short[][] palettes = new short[3][16];

    // Sprite used for transformed tile drawing
    public static Sprite tileSprite = null;

    // CRC and palette color table
    public static boolean crcReady;
    /**
     * Lookup table for the CRC-32 used on the PNG bytes; filled the first time crc runs.
     */
    public static int[] crcTable = new int[256];
    /**
     * For each of the 16 color entries written into the PNG, gives the palette slot whose color
     * goes there, so entry 0 takes slot 15.
     */
    public static int[] paletteOrder = {
        0xF, 0xE, 0xB, 0xA, 0xD, 0xC, 0x6, 0x7,
        0x2, 0x4, 0x8, 0x3, 0x5, 0x0, 0x1, 0x9
    };

    // ---- Tileset loading from DataInputStream ----------------------------

    public int loadSheet(DataInputStream dis) throws Exception {
        // Counts every byte consumed, skipped bytes included, so the caller can advance past this
        // block.
        int bytesRead = 0;

        // Read sheet ID and load image if needed
        int sheetId = dis.readUnsignedShort();
        bytesRead += 2;
        // The arrays hold 7 slots, so sheetId must lie between 0x91 and 0x97; ID 148 maps to slot
        // 3, the slot paintFrame serves from the player images.
        currentSheet = sheetId - 0x91;

        // Slot 3 is never given a sheet image; its pixels come from playerImages, which need the
        // palettes loaded below.
        if (null == sheetImages[currentSheet] && 148 != sheetId) {
            sheetImages[currentSheet] = createSheet(sheetId);
            sheetSprites[currentSheet] = new Sprite(sheetImages[currentSheet]);
        }
        if (148 == sheetId) {
            loadPalettes("/pal.bin");
        }

        // Read part bounds (4 values per part)
        int partCount = dis.readUnsignedByte();
        bytesRead++;
        // Each part is four unsigned bytes (x, y, width, height), so part n begins at index 4n.
        partBounds = new short[partCount * 4];
        for (int i = 0; i < partCount; i++) {
            partBounds[i * 4] = (short) dis.readUnsignedByte();
            bytesRead++;
            partBounds[i * 4 + 1] = (short) dis.readUnsignedByte();
            bytesRead++;
            partBounds[i * 4 + 2] = (short) dis.readUnsignedByte();
            bytesRead++;
            partBounds[i * 4 + 3] = (short) dis.readUnsignedByte();
            bytesRead++;
        }

        // Read frame count
        int frameCount = dis.readUnsignedShort();
        bytesRead += 2;
        frameBytes = new byte[frameCount * 8];

        // Read frame parts (4 shorts per part: partIndex, flags, offsX, offsY)
        frameParts = new short[frameCount][];
        for (int f = 0; f < frameCount; f++) {
            // Each frame record starts with two bytes that are skipped, then a count of parts,
            // then four unsigned shorts per part.
            dis.skip(2);
            int partsPerFrame = dis.readUnsignedByte() & 0xFF;
            bytesRead += 3;
            frameParts[f] = new short[partsPerFrame * 4];

            for (int p = 0; p < frameParts[f].length; p++) {
                frameParts[f][p] = (short) dis.readUnsignedShort();
                bytesRead += 2;
            }
        }

        // Read cell data (2 bytes per cell: frameLo, attrByte)
        int cellCount = dis.readUnsignedShort();
        bytesRead += 2;
        cellCounts = new byte[cellCount];
        cellData = new byte[cellCount][];
        for (int c = 0; c < cellCount; c++) {
            // One leading byte per cell set is skipped; the next byte is the number of 2-byte
            // records that follow.
            dis.skip(1);
            int records = dis.readUnsignedByte();
            bytesRead += 2;
            cellCounts[c] = (byte) records;
            cellData[c] = new byte[records * 2];
            // readFully blocks until all record bytes arrive, or throws if the stream ends early.
            dis.readFully(cellData[c], 0, records * 2);
            bytesRead += records * 2;
        }

        return bytesRead;
    }

    // ---- Cell records ----------------------------------------------------

    // Returns the frame index for the given cell: (attrByte & 0xFF) >> 1
    public int getCellFrame(int set, int cell) {
        // Out-of-range sets or cells give -1 instead of an exception.
        if (set < 0 || set >= cellCounts.length) {
            return -1;
        }
        if (cell < 0 || cell >= cellCounts[set]) {
            return -1;
        }
        // Uses the upper seven bits of the attribute byte; for attrByte 0x05 the result is 0x05 >>
        // 1 = 2.
        return (cellData[set][(cell << 1) + 1] & 0xFF) >> 1;
    }

    // Returns the 9-bit cell value: frameLo | ((attrByte & 1) << 8)
    public int getCellValue(int set, int cell) {
        if (set < 0 || set >= cellCounts.length) {
            return -1;
        }
        if (cell < 0 || cell >= cellCounts[set]) {
            return -1;
        }
        // Joins the low byte with bit 0 of the attribute byte as bit 8; for frameLo 0x34 and
        // attrByte 0x05 this is 0x34 + 0x100 = 308.
        return (cellData[set][cell << 1] & 0xFF) + ((cellData[set][(cell << 1) + 1] & 1) << 8);
    }

    // ---- Frame rendering -------------------------------------------------

    // Paints all parts of the given frame.
    // When the current sheet is 3, the player image of that palette is used;
    // otherwise the loaded sheet image is used.
    public void paintFrame(Graphics g, int x, int y, boolean flipH,
                           boolean flipV, int frameIdx, int palette) {
        // Expects loadSheet to have run; with currentSheet 3 the palette argument chooses between
        // home, away and third player images.
        Image spritesheet;
        Sprite sprite;
        if (currentSheet == 3) {
            spritesheet = playerImages[palette];
            sprite = playerSprites[palette];
        } else {
            spritesheet = sheetImages[currentSheet];
            sprite = sheetSprites[currentSheet];
        }
        short[] parts = frameParts[frameIdx];
        int imgW = spritesheet.getWidth();
        int imgH = spritesheet.getHeight();

        for (int j = 0; j < parts.length; j += 4) {
            // Shifted left by two because each part fills four entries of partBounds.
            int partIdx = (parts[j] & 0xFFFF) << 2;
            int transform = parts[j + 1] & 0xFFFF;

            int px = partBounds[partIdx] & 0xFFFF;
            int py = partBounds[partIdx + 1] & 0xFFFF;
            int w = partBounds[partIdx + 2] & 0xFFFF;
            int h = partBounds[partIdx + 3] & 0xFFFF;

            // Trims a part that runs past the sheet's right or bottom edge; the width trim is
            // skipped when the frame is flipped horizontally.
            if (px + w > imgW && !flipH) {
                w = imgW - px;
            }
            if (py + h > imgH) {
                h = imgH - py;
            }

            if (w > 0 && h > 0) {
                // A part's own flip bits (bit 0 horizontal, bit 1 vertical) combine by XOR with
                // the whole-frame flip, so a part already flipped in the data is drawn unflipped
                // when the frame is flipped.
                boolean flipX = flipH ^ ((transform & 1) != 0);
                boolean flipY = flipV ^ ((transform & 2) != 0);

                int clipX = x;
                int clipY = y;
                // A flipped frame mirrors each part's offset around the anchor point.
                if (flipH) {
                    clipX -= frameParts[frameIdx][j + 2];
                } else {
                    clipX += frameParts[frameIdx][j + 2];
                }
                if (flipV) {
                    clipY -= frameParts[frameIdx][j + 3];
                } else {
                    clipY += frameParts[frameIdx][j + 3];
                }

                // When mirrored, the part grows leftward or upward from its point; for x 50,
                // offset 10 and width 16 under flipH, clipX becomes 50 - 10 - 16 = 24.
                if (flipX) {
                    clipX -= w;
                }
                if (flipY) {
                    clipY -= h;
                }

                int transformType = flipMode(flipX, flipY);
                // Parts wholly outside the 128 by 116 area are skipped; partly visible ones get
                // the clip trimmed at the top or bottom edge.
                if (clipY + h >= 0 && clipY < 116 && clipX + w >= 0 && clipX < 128) {
                    if (clipY < 0) {
                        // Above the top edge the clip starts at row 0 and loses the hidden rows:
                        // clipY -5 with h 20 gives a clip height of 15.
                        g.setClip(clipX, 0, w, h - 0 + clipY);
                    } else if (clipY + h > 116) {
                        g.setClip(clipX, clipY, w, 116 - clipY);
                    } else {
                        g.setClip(clipX, clipY, w, h);
                    }

                    switch (transformType) {
                    default:
                        // The sheet is drawn offset by the part's position so that only the
                        // clipped part shows.
                        SoccerCanvas.screen.drawImage(spritesheet, clipX - px, clipY - py,
                                Graphics.TOP | Graphics.LEFT);
                        break;

                    case 1:
                        // TRANS_MIRROR_ROT180 flips the whole sheet vertically, so the part's rows
                        // now begin at imgH - py - h, and the sprite is moved up by that much to
                        // bring them to clipY.
                        clipY -= spritesheet.getHeight() - py - h;
                        clipX -= px;
                        sprite.setTransform(Sprite.TRANS_MIRROR_ROT180);
                        sprite.setPosition(clipX, clipY);
                        sprite.paint(SoccerCanvas.screen);
                        break;

                    case 2:
                        // TRANS_MIRROR flips the sheet horizontally, so the part's left edge moves
                        // to imgW - px - w; with imgW 100, px 10 and w 20 the sprite is placed 70
                        // pixels left of clipX.
                        clipX -= spritesheet.getWidth() - px - w;
                        clipY -= py;
                        sprite.setTransform(Sprite.TRANS_MIRROR);
                        sprite.setPosition(clipX, clipY);
                        sprite.paint(SoccerCanvas.screen);
                        break;

                    case 3:
                        // TRANS_ROT180 mirrors both axes, so both corrections from the single-flip
                        // cases apply.
                        clipX -= spritesheet.getWidth() - px - w;
                        clipY -= spritesheet.getHeight() - py - h;
                        sprite.setTransform(Sprite.TRANS_ROT180);
                        sprite.setPosition(clipX, clipY);
                        sprite.paint(SoccerCanvas.screen);
                        break;
                    }
                }
            }
        }
    }

    // ---- Palette creation -------------------------------------------------

    public void loadPalettes(String path) {
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(path));
            dis.readInt();
            dis.readInt();
            // After skipping two 4-byte header ints, one byte gives the palette count and the next
            // the number of entries in each palette.
            paletteSources = new short[dis.read() & 0xFF][];
            int entryCount = dis.read() & 0xFF;
            for (int j = 0; j < paletteSources.length; j++) {
                paletteSources[j] = new short[entryCount];
                for (int k = 0; k < entryCount; k++) {
                    short s = (short) dis.readUnsignedShort();
                    // Entries with a zero top nibble are stored as 0; only the lower 12 bits are
                    // later written as color.
                    if ((s & 0xF000) == 0) {
                        s = 0;
                    }
                    paletteSources[j][k] = s;
                }
            }
            dis.close();
        } catch (Exception exception) {
            // Failures are recorded as text in SoccerCanvas.errorMessage instead of being thrown;
            // paletteSources may then stay null or be only partly filled.
            SoccerCanvas.errorMessage = "" + exception;
        }
        System.gc();
    }

    // Builds a palette from slices of five source palettes
    public static void buildPalette(int idx, byte srcA, byte srcB, byte srcC, byte srcD, byte srcE) {
        // Slots 0-1 come from srcD, 2-5 from srcA, 6-8 from srcB, 9-11 from srcE, 12-13 from srcC,
        // and 14-15 always from source palette 0; loadPalettes must have run and every named
        // source needs at least 16 entries.
        System.arraycopy(paletteSources[srcD], 0, palettes[idx], 0, 2);
        System.arraycopy(paletteSources[srcA], 2, palettes[idx], 2, 4);
        System.arraycopy(paletteSources[srcB], 6, palettes[idx], 6, 3);
        System.arraycopy(paletteSources[srcE], 9, palettes[idx], 9, 3);
        System.arraycopy(paletteSources[srcC], 12, palettes[idx], 12, 2);
        palettes[idx][14] = paletteSources[0][14];
        palettes[idx][15] = paletteSources[0][15];
    }

    // ---- Flip/transform rendering -------------------------------------

    public static int flipMode(boolean h, boolean v) {
        // Returns 2 for horizontal, 1 for vertical and 3 for both, the same values as the MIDP
        // Sprite constants TRANS_MIRROR, TRANS_MIRROR_ROT180 and TRANS_ROT180, so drawTransformed
        // passes its flipType straight to setTransform.
        if (!h && !v) return 0;
        if (h && !v) return 2;
        if (!h && v) return 1;
        return 3;
    }

    // ---- Static rendering helpers ----------------------------------------

    public static void drawImageAt(int x, int y) {
        SoccerCanvas.activeGraphics.drawImage(SoccerCanvas.tileImage, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws one tile at (cx, cy) whose top-left sits at (tx, ty) in SoccerCanvas.tileImage; the
     * offsets take the tile as 8 pixels wide and high, and the caller is expected to have set the
     * clip to that cell.
     */
    public static void drawTransformed(int tx, int ty, int flipType, int cx, int cy) {
        if (flipType != 0) {
            if (tileSprite == null) {
                // Created once and reused; the image it wraps is the one present on first use.
                tileSprite = new Sprite(SoccerCanvas.tileImage);
            }
            switch (flipType) {
            case 1:
                // Same offset correction as paintFrame, using the fixed tile size in place of the
                // part size.
                cy -= tileSprite.getHeight() - ty - 8;
                cx -= tx;
                break;

            case 2:
                cx -= tileSprite.getWidth() - tx - 8;
                cy -= ty;
                break;

            case 3:
                cx -= tileSprite.getWidth() - tx - 8;
                cy -= tileSprite.getHeight() - ty - 8;
                break;
            }
            tileSprite.setTransform(flipType);
            tileSprite.setPosition(cx, cy);
            tileSprite.paint(SoccerCanvas.activeGraphics);
        } else {
            SoccerCanvas.activeGraphics.drawImage(SoccerCanvas.tileImage, cx - tx, cy - ty, Graphics.TOP | Graphics.LEFT);
        }
    }

    // ---- Player character initialization from team data ------------------

    public static void initPlayer() {
        // Kit tables hold three color indices per team after a leading entry, so team t uses
        // entries 3t+1 to 3t+3 as source palette indices.
        short[] homeKits = RaceManager.kitColors[0];
        short[] awayKits = RaceManager.kitColors[1];
        for (int i = 0; i < 3; i++) {
            // Old sprites are dropped before the images are rebuilt so their memory can be
            // reclaimed first.
            playerSprites[i] = null;
            System.gc();
        }
        byte homeColorA = (byte) homeKits[1 + 3 * SoccerCanvas.homeTeam];
        byte homeColorB = (byte) homeKits[2 + 3 * SoccerCanvas.homeTeam];
        byte homeColorC = (byte) homeKits[3 + 3 * SoccerCanvas.homeTeam];
        byte awayColorA = (byte) awayKits[1 + 3 * SoccerCanvas.awayTeam];
        byte awayColorB = (byte) awayKits[2 + 3 * SoccerCanvas.awayTeam];
        byte awayColorC = (byte) awayKits[3 + 3 * SoccerCanvas.awayTeam];
        buildPalette(0, homeColorA, homeColorB, homeColorC, (byte) 0, (byte) 0);
        buildPalette(1, awayColorA, awayColorB, awayColorC, (byte) 0, (byte) 0);
        // The third palette takes source 13 for every kit slot.
        buildPalette(2, (byte) 13, (byte) 13, (byte) 13, (byte) 0, (byte) 0);
        buildPlayerImages();
        playerSprites[0] = new Sprite(playerImages[0]);
        playerSprites[1] = new Sprite(playerImages[1]);
        playerSprites[2] = new Sprite(playerImages[2]);
    }

    // ---- Sheet loading ---------------------------------------------------

    public static Image createSheet(int sheetId) {
        System.gc();
        Image img = null;
        // The resource name comes from SoccerCanvas.strings at the sheet ID; on failure the error
        // text is stored and null is returned.
        String path = "/" + SoccerCanvas.strings[sheetId];
        try {
            img = Image.createImage(path);
        } catch (Exception exception) {
            SoccerCanvas.errorMessage = "" + exception;
        }
        return img;
    }

    // ---- CRC computation (for PNG modification) -------------------------

    public static int crc(int init, byte[] data, int start, int len) {
        // Table-driven CRC-32 with the reflected polynomial 0xedb88320; starting from -1, the
        // final inversion gives the standard value PNG chunks need.
        int result = init;
        if (!crcReady) {
            initCrcTable();
        }
        for (int i = 0; i < len; i++) {
            int shifted = 0;
            // Java has >>> but this emulates an unsigned right shift: for a negative value the
            // sign bit is cleared, the value is shifted, and the bit is restored at position 23.
            if (result >= 0) {
                shifted = result >> 8;
            } else {
                shifted = (result ^ 0x80000000) >> 8 | 0x800000;
            }
            int tableIndex = (result ^ data[start + i]) & 0xFF;
            result = crcTable[tableIndex] ^ shifted;
        }
        return ~result;
    }

    public static void initCrcTable() {
        crcReady = true;
        for (int i = 0; i < 256; i++) {
            int n = i;
            for (int j = 0; j < 8; j++) {
                if ((n & 1) != 0) {
                    // Same unsigned-shift emulation as in crc: XOR clears the sign bit copied into
                    // bit 31 by >>.
                    int temp = n >> 1;
                    if (temp >= 0) {
                        n = temp;
                    } else {
                        n = temp ^ 0x80000000;
                    }
                    n ^= 0xedb88320;
                } else {
                    int temp = n >> 1;
                    if (temp >= 0) {
                        n = temp;
                    } else {
                        n = temp ^ 0x80000000;
                    }
                }
            }
            crcTable[i] = n;
        }
    }

    public static void buildPlayerImages() {
        // One buffer is reused for all three images; only the color bytes and their CRC differ
        // between passes.
        byte[] imageData = new byte[7707];
        SoccerCanvas.readResource("/player.png", imageData);
        for (int i = 0; i < 3; i++) {
            playerImages[i] = null;
            System.gc();
        }
        for (int t = 0; t < 3; t++) {
            // Writes 16 three-byte entries into bytes 41 to 88, each palette nibble moved into a
            // byte's high nibble: color 0xF8C4 gives 0x80, 0xC0, 0x40.
            int dataIdx = 41;
            for (int c = 0; c < 16; c++) {
                short color = palettes[t][paletteOrder[c]];
                imageData[dataIdx++] = (byte) ((color & 0xF00) >> 4);
                imageData[dataIdx++] = (byte) (color & 0xF0);
                imageData[dataIdx++] = (byte) ((color & 0xF) << 4);
            }
            // The CRC covers bytes 37 to 88, which contain the rewritten colors, and is stored
            // big-endian at 89 to 92; without it the decoder would reject the image.
            int checksum = crc(-1, imageData, 37, 52);
            int crcIdx = 89;
            imageData[crcIdx++] = (byte)((checksum & 0xFF000000) >> 24);
            imageData[crcIdx++] = (byte)((checksum & 0xFF0000) >> 16);
            imageData[crcIdx++] = (byte)((checksum & 0xFF00) >> 8);
            imageData[crcIdx++] = (byte)(checksum & 0xFF);
            // Decoding happens while the buffer still holds this pass's colors, so each image gets
            // its own palette before the next pass overwrites the bytes.
            playerImages[t] = Image.createImage(imageData, 0, 7707);
        }
        imageData = null;
        System.gc();
    }
}
