/*
 * Draws strings with a bitmap font whose glyphs sit in one PNG sheet, recolouring the sheet for
 * each text colour. The static block reads glyph tables from /fontImg.dat and the raw PNG bytes
 * from /fontImg.png. getGlyphImage writes the requested RGB into those bytes, recomputes the
 * CRC-32 of the edited PNG chunk and decodes the result, keeping a few decoded colours in a
 * most-recently-used cache. drawString draws the whole sheet once per character, clipped to that
 * character's cell, and falls back to the platform font when getFontFlags and supportsFlags reject
 * the Graphics font.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text with a bitmap font, recolouring the font PNG by patching
 * its palette bytes and checksum.
 */
public final class BitmapFont {

    /**
     * The complete PNG file; every recolouring edits this one shared array in place before
     * decoding it.
     */
    private static byte[] fontData;
    private static int lineHeight;
    private static int supportedFlags;
    /**
     * mapOffset is where the edited chunk's four-byte type field starts; mapSize is the offset
     * where the three colour bytes are written.
     */
    private static int mapOffset;
    private static int mapSize;
    /**
     * Holds the chunk's data length, read from the four bytes before mapOffset, not a checksum;
     * the checksum covers 4 + crc bytes starting at mapOffset.
     */
    private static int crc;
    /**
     * -1 means no colour has been set through setRgbColor or setColorValue, so drawString reads
     * the Graphics colour instead.
     */
    private static int cachedColor = -1;
    /**
     * Tables indexed by char code: the offsets locate a glyph inside the sheet, and advances is
     * the pen step after it.
     */
    private static byte[] xOffsets = new byte[256];
    private static byte[] yOffsets = new byte[256];
    private static byte[] advances = new byte[256];
    private static Image[] glyphCache;
    private static int[] glyphKeys;

    static {
        try {
            InputStream in = "/fontImg.dat".getClass().getResourceAsStream("/fontImg.dat");
            int pos = 0;
            int len = 0;
            int t = 0;

            // Header layout: four 16-bit big-endian fields, then one byte for the line height.
            len = toUnsignedInt(in.read()) << 8 | toUnsignedInt(in.read());
            mapOffset = toUnsignedInt(in.read()) << 8 | toUnsignedInt(in.read());
            mapSize = toUnsignedInt(in.read()) << 8 | toUnsignedInt(in.read());
            supportedFlags = toUnsignedInt(in.read()) << 8 | toUnsignedInt(in.read());

            lineHeight = toUnsignedInt(in.read());

            if (lineHeight < 1) {
                throw new Exception();
            }

            // The colour bytes must lie past the chunk type field, and the PNG must be at least 18
            // bytes long.
            if (((mapOffset + 4) > mapSize) || (mapSize == 0) || (len < 18)) {
                throw new Exception();
            }

            // Keeps reading until one call returns the whole remaining count.
            while ((t = in.read(xOffsets, pos, xOffsets.length - pos)) < (xOffsets.length - pos)) {
                pos += t;
            }

            pos = 0;
            while ((t = in.read(yOffsets, pos, yOffsets.length - pos)) < (yOffsets.length - pos)) {
                pos += t;
            }

            pos = 0;
            while ((t = in.read(advances, pos, advances.length - pos)) < (advances.length - pos)) {
                pos += t;
            }
            in.close();

            in = "/fontImg.png".getClass().getResourceAsStream("/fontImg.png");

            fontData = new byte[len];
            pos = 0;
            t = 0;

            while ((t = in.read(fontData, pos, fontData.length - pos)) < (fontData.length - pos)) {
                pos += t;
            }
            in.close();

            crc = (toUnsignedByte(fontData[mapOffset - 4]) << 24) | (toUnsignedByte(fontData[mapOffset - 3]) << 16) | (toUnsignedByte(fontData[mapOffset - 2]) << 8) | toUnsignedByte(fontData[mapOffset - 1]);

            // The length must divide into three-byte RGB entries; 48 passes and 50 throws.
            if (((crc / 3) * 3) != crc) {
                throw new Exception();
            }

            ensureCache(4);

            System.gc();
        } catch (Exception e) {
            // A failure anywhere clears supportedFlags, so supportsFlags then rejects every font
            // and drawing falls back to the platform font.
            supportedFlags = 0;
        }
    }

    /**
     * MIDP's medium size, plain style and system face are all 0, so extra bits stand in for them:
     * a plain medium system font gives 0x380.
     */
    public static final int getFontFlags(Font f) {
        int flags = (f.getSize() | f.getStyle() | f.getFace());

        if (f.getSize() == Font.SIZE_MEDIUM) {
            flags |= 0x100;
        }

        if (f.getFace() == Font.FACE_SYSTEM) {
            flags |= 0x200;
        }

        if (f.isPlain()) {
            flags |= 0x80;
        }

        return flags;
    }

    public static final boolean supportsFlags(int flags) {
        // Each of the style, size and face groups needs at least one bit shared with
        // supportedFlags; 0x380 passes only if supportedFlags has 0x80, 0x100 and 0x200 or other
        // bits from each group.
        return ((flags & supportedFlags & (0x80 | 0x04 | 0x02 | 0x01)) != 0) && ((flags & supportedFlags & (0x100 | 0x10 | 0x8)) != 0) && ((flags & supportedFlags & (0x200 | 0x40 | 0x20)) != 0);
    }

    public static final void drawString(Graphics g, String s, int x, int y, int anchor) {
        Image img;

        if ((img = getGlyphImage(((cachedColor == -1) ? g.getColor() & 0x00FFFFFF : cachedColor), getFontFlags(g.getFont()))) != null) {
            int clipx = g.getClipX();
            int clipy = g.getClipY();
            int clipw = g.getClipWidth();
            int cliph = g.getClipHeight();
            int realcliph = 0;
            int realclipw = 0;
            int realclipx = 0;
            int realclipy = 0;

            // Raises the top by lineHeight so the line's bottom lands at y.
            if (((anchor & Graphics.BOTTOM) > 0) || ((anchor & Graphics.BASELINE) > 0)) {
                y -= lineHeight;
            }

            if ((anchor & Graphics.HCENTER) > 0) {
                x -= stringWidth(g.getFont(), s) / 2;
            } else if ((anchor & Graphics.RIGHT) > 0) {
                x -= stringWidth(g.getFont(), s);
            }

            // Intersects the clip with the text row: with clip y 0..100, y = 95 and lineHeight 10,
            // the row is clipped to y 95 with height 5.
            realclipy = ((clipy > y) ? clipy : y);
            realcliph = (((clipy + cliph) > (y + lineHeight)) ? (y + lineHeight) : (clipy + cliph)) - realclipy;

            if (realcliph > 0) {
                for (int i = 0; i < s.length(); i++) {
                    char c = s.charAt(i);

                    realclipx = ((clipx > x) ? clipx : x);
                    realclipw = (((clipx + clipw) > (x + advances[c])) ? (x + advances[c]) : (clipx + clipw)) - realclipx;

                    if (realclipw > 0) {
                        g.setClip(realclipx, realclipy, realclipw, realcliph);
                        // The sheet is shifted so this glyph's cell lands at x, y, and the clip
                        // hides every other glyph.
                        g.drawImage(img, x - toUnsignedByte(xOffsets[c]), y - toUnsignedByte(yOffsets[c]), Graphics.TOP | Graphics.LEFT);
                    }

                    x += advances[c];
                }
            }
            // Restores the caller's clip, which the loop narrowed for each character.
            g.setClip(clipx, clipy, clipw, cliph);
        } else {
            g.drawString(s, x, y, anchor);
        }
    }

    public static final int stringWidth(Font f, String s) {
        if (supportsFlags(getFontFlags(f))) {
            int retval = 0;

            for (int i = 0; i < s.length(); i++) {
                retval += advances[s.charAt(i)];
            }

            return retval;
        }

        return f.stringWidth(s);
    }

    public static final void setRgbColor(Graphics g, int r, int gr, int b) {
        cachedColor = (((r & 0xFF) << 16) | ((gr & 0xFF) << 8) | (b & 0xFF)) & 0x00FFFFFF;
        g.setColor(r, gr, b);
    }

    public static final void setColorValue(Graphics g, int color) {
        g.setColor(color);
        cachedColor = color & 0x00FFFFFF;
    }

    public static final int getFontHeight(Font f) {
        if (supportsFlags(getFontFlags(f))) {
            return lineHeight;
        }

        return f.getHeight();
    }

    /**
     * Resizes the cache to at least one slot, keeping the first entries in order and dropping
     * those past the new size.
     */
    public static final synchronized void ensureCache(int amt) {
        if (amt < 1) {
            amt = 1;
        }

        Image[] tempI = new Image[amt];
        int[] tempK = new int[amt];

        for (int i = 0; i < tempK.length; i++) {
            tempK[i] = 0;
        }

        if ((glyphCache != null) && (glyphKeys != null)) {
            for (int i = 0; i < glyphCache.length; i++) {
                if (i < tempI.length) {
                    tempI[i] = glyphCache[i];
                    tempK[i] = glyphKeys[i];
                }
            }
        }

        glyphCache = tempI;
        glyphKeys = tempK;
    }

    public static final synchronized Image getGlyphImage(int color, int key) {
        if (!supportsFlags(key)) {
            System.out.println("No font mapping found.");
            return null;
        }

        Image img = null;
        // On a miss, the last slot, the least recently used, is the one evicted.
        int imgIdx = glyphCache.length - 1;

        for (int i = 0; i < glyphCache.length; i++) {
            if (glyphKeys[i] == color) {
                img = glyphCache[i];
                imgIdx = i;
                break;
            }
        }

        if (img == null) {
            fontData[mapSize] = (byte) ((color >> 16) & 0xFF);
            fontData[mapSize + 1] = (byte) ((color >> 8) & 0xFF);
            fontData[mapSize + 2] = (byte) ((color) & 0xFF);

            // CRC-32 over the type field and data, stored right after the data as the PNG chunk
            // format requires.
            int nc = ~updateCrc(~0, fontData, mapOffset, 4 + crc);

            fontData[mapOffset + 4 + crc] = (byte) ((nc >> 24) & 0xFF);
            fontData[mapOffset + 5 + crc] = (byte) ((nc >> 16) & 0xFF);
            fontData[mapOffset + 6 + crc] = (byte) ((nc >> 8) & 0xFF);
            fontData[mapOffset + 7 + crc] = (byte) ((nc) & 0xFF);

            try {
                img = Image.createImage(fontData, 0, fontData.length);
            } catch (Exception e) {
                System.out.println("Error creating font image.");
                return null;
            }
        }

        // Shifts the entries before imgIdx down one slot, overwriting the hit entry or the evicted
        // last one, so index 0 is freed for this colour.
        for (int i = imgIdx; i > 0; i--) {
            glyphKeys[i] = glyphKeys[i - 1];
            glyphCache[i] = glyphCache[i - 1];
        }

        glyphKeys[0] = color;
        glyphCache[0] = img;

        return img;
    }

    public static final int crcBitStep(int crc) {
        for (int i = 0; i < 8; i++) {
            if ((crc & 0x1) > 0) {
                // Reflected CRC-32 polynomial, applied one bit at a time over the eight bits of
                // the byte.
                crc = 0xEDB88320 ^ (crc >>> 1);
            } else {
                crc >>>= 1;
            }
        }

        return crc;
    }

    public static final int updateCrc(int crc, byte[] b, int off, int len) {
        for (int i = off; i < (off + len); i++) {
            crc = (crcBitStep((crc ^ b[i]) & 0xFF) ^ (crc >>> 8));
        }

        return crc;
    }

    public static final int toUnsignedByte(byte b) {
        if (b >= 0) {
            return b;
        }

        // Maps a negative signed byte to 0..255, so -1 becomes 255.
        return 256 + b;
    }

    public static final int toUnsignedInt(int b) {
        if (b >= 0) {
            return b;
        }

        return 256 + b;
    }
}
