import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite made of plain shapes, and the loaders for images and sprite data.
 *
 * Sprite data is one resource per variant, read as big-endian shorts:
 * F, then F frames of {dur, w, h, cx, cy, K, K x {id, x, y, w, h}, M, M x {type, hi, lo, a, b, c, d}}.
 * dataIndex points at K. Anchor x and y are relative to the pivot (cx, cy); shape coordinates are
 * relative to the top-left of the w x h frame box. Type 1 is a line from (a, b) to (c, d), any
 * other type a filled rectangle (a, b, c, d); the colour is (hi << 16) | lo.
 */
public final class ResourceLoader
{
    // Tile sheets come as PNG images unless this is set; then they are indexed bitmaps that use
    // palettes and createPng.
    public static boolean keepSprites;

    public static int[][] palettes;

    // Images by id while a level loads; GameScreen drops it when loading ends.
    public static Object loadedData;

    public int posX;

    public int posY;

    public int progress;

    public int state;

    public int offset;

    public int dir;

    public int kind;

    public boolean hidden;

    // The animation state: dataIndex is the index of the current frame's anchor count K, extraI the
    // variant, extraK the frame and extraH the time spent in the frame.
    public int dataIndex;

    public int extraI;

    public int extraK;

    public int extraH;

    private short[][] anims;

    private boolean loop;

    public ResourceLoader(short[][] anims, boolean loop)
    {
        this.anims = anims;
        setVariant(0, loop);
    }

    public static void preload()
    {
        keepSprites = false;
        loadedData = new Hashtable();
    }

    public static Image loadImage(int id)
    {
        if (loadedData == null)
            loadedData = new Hashtable();

        Hashtable cache = (Hashtable)loadedData;
        Integer key = new Integer(id);
        Image image = (Image)cache.get(key);
        if (image == null)
        {
            image = GameCanvas.loadImage(id);
            cache.put(key, image);
        }
        return image;
    }

    public static short[] loadSpriteData(int id)
    {
        byte[] b = GameCanvas.loadResource(id);
        short[] data = new short[b.length >> 1];
        for (int i = 0; i < data.length; i++)
            data[i] = (short)(b[i << 1] << 8 | b[(i << 1) + 1] & 0xFF);
        return data;
    }

    public static short[][] loadSpriteData(int[] ids)
    {
        short[][] data = new short[ids.length][];
        for (int i = 0; i < ids.length; i++)
        {
            if (ids[i] != -1)
                data[i] = loadSpriteData(ids[i]);
        }
        return data;
    }

    /**
     * Encodes w x h palette indices as an indexed PNG with stored (uncompressed) deflate blocks.
     * transparentIndex -1 means no transparent colour. The last three arguments are not used.
     */
    public static byte[] createPng(int[] palette, byte[] pixels, int w, int h, int transparentIndex, int a, int b, int c)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte)0x89, 'P', 'N', 'G', 13, 10, 26, 10}, 0, 8);

        byte[] chunk = new byte[13];
        putInt(chunk, 0, w);
        putInt(chunk, 4, h);
        chunk[8] = 8;
        chunk[9] = 3;
        writeChunk(out, "IHDR", chunk);

        chunk = new byte[palette.length * 3];
        for (int i = 0; i < palette.length; i++)
        {
            chunk[i * 3] = (byte)(palette[i] >> 16);
            chunk[i * 3 + 1] = (byte)(palette[i] >> 8);
            chunk[i * 3 + 2] = (byte)palette[i];
        }
        writeChunk(out, "PLTE", chunk);

        if (transparentIndex >= 0)
        {
            chunk = new byte[transparentIndex + 1];
            for (int i = 0; i < transparentIndex; i++)
                chunk[i] = (byte)0xFF;
            writeChunk(out, "tRNS", chunk);
        }

        // Each row is a filter byte 0 and w indices, all in one zlib stream of stored blocks.
        byte[] raw = new byte[(w + 1) * h];
        for (int y = 0; y < h; y++)
            System.arraycopy(pixels, y * w, raw, y * (w + 1) + 1, w);

        ByteArrayOutputStream z = new ByteArrayOutputStream();
        z.write(0x78);
        z.write(0x01);
        int pos = 0;
        do
        {
            int n = Math.min(raw.length - pos, 65535);
            z.write(pos + n == raw.length ? 1 : 0);
            z.write(n);
            z.write(n >> 8);
            z.write(~n);
            z.write(~n >> 8);
            z.write(raw, pos, n);
            pos += n;
        }
        while (pos < raw.length);

        int s1 = 1, s2 = 0;
        for (int i = 0; i < raw.length; i++)
        {
            s1 = (s1 + (raw[i] & 0xFF)) % 65521;
            s2 = (s2 + s1) % 65521;
        }
        chunk = new byte[4];
        putInt(chunk, 0, s2 << 16 | s1);
        z.write(chunk, 0, 4);
        writeChunk(out, "IDAT", z.toByteArray());

        writeChunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void putInt(byte[] b, int at, int v)
    {
        b[at] = (byte)(v >> 24);
        b[at + 1] = (byte)(v >> 16);
        b[at + 2] = (byte)(v >> 8);
        b[at + 3] = (byte)v;
    }

    private static void writeChunk(ByteArrayOutputStream out, String type, byte[] data)
    {
        byte[] b = new byte[data.length + 12];
        putInt(b, 0, data.length);
        for (int i = 0; i < 4; i++)
            b[4 + i] = (byte)type.charAt(i);
        System.arraycopy(data, 0, b, 8, data.length);

        // CRC-32 of the type and the data
        int crc = -1;
        for (int i = 4; i < b.length - 4; i++)
        {
            crc ^= b[i] & 0xFF;
            for (int k = 0; k < 8; k++)
                crc = (crc >>> 1) ^ (0xEDB88320 & -(crc & 1));
        }
        putInt(b, b.length - 4, ~crc);
        out.write(b, 0, b.length);
    }

    public void setVariant(int v, boolean loop)
    {
        extraI = v;
        this.loop = loop;
        hidden = false;
        setFrame(0);
    }

    public void setFrame(int f)
    {
        showFrame(Math.max(0, Math.min(f, getFrameCount() - 1)));
        extraH = 0;
    }

    private void showFrame(int f)
    {
        short[] d = anims[extraI];
        int i = 1;
        for (int k = 0; k < f; k++)
        {
            i += 5;
            i += d[i] * 5 + 1;
            i += d[i] * 7 + 1;
        }
        extraK = f;
        dataIndex = i + 5;
    }

    public void update(int ms)
    {
        if (hidden)
            return;

        short[] d = anims[extraI];
        extraH += ms;
        while (extraH >= d[dataIndex - 5])
        {
            int dur = d[dataIndex - 5];
            if (extraK + 1 < d[0])
                showFrame(extraK + 1);
            else if (loop)
                showFrame(0);
            else
            {
                extraH = dur;
                return;
            }
            extraH -= dur;
        }
    }

    public void draw(Graphics g, int x, int y)
    {
        if (hidden)
            return;

        short[] d = anims[extraI];
        x -= getCenterX();
        y -= getCenterY();
        int idx = dataIndex + d[dataIndex] * 5 + 1;
        for (int n = d[idx++]; --n >= 0; idx += 7)
        {
            g.setColor(d[idx + 1] << 16 | d[idx + 2] & 0xFFFF);
            if (d[idx] == 1)
                g.drawLine(x + d[idx + 3], y + d[idx + 4], x + d[idx + 5], y + d[idx + 6]);
            else
                g.fillRect(x + d[idx + 3], y + d[idx + 4], d[idx + 5], d[idx + 6]);
        }
    }

    public boolean isDrawable(Graphics g, int x, int y)
    {
        x -= getCenterX();
        y -= getCenterY();
        return x < g.getClipX() + g.getClipWidth() && x + getWidth() > g.getClipX()
            && y < g.getClipY() + g.getClipHeight() && y + getHeight() > g.getClipY();
    }

    public int getWidth()
    {
        return anims[extraI][dataIndex - 4];
    }

    public int getHeight()
    {
        return anims[extraI][dataIndex - 3];
    }

    public int getCenterX()
    {
        return anims[extraI][dataIndex - 2];
    }

    public int getCenterY()
    {
        return anims[extraI][dataIndex - 1];
    }

    // The current variant.
    public int getFrame()
    {
        return extraI;
    }

    // The current frame of the variant.
    public int getShape()
    {
        return extraK;
    }

    public int getFrameCount()
    {
        return anims[extraI][0];
    }

    public int getVariantCount()
    {
        return anims.length;
    }

    public int[] getAnchor(int id)
    {
        short[] d = anims[extraI];
        int idx = dataIndex + 1;
        for (int n = d[dataIndex]; --n >= 0; idx += 5)
        {
            if (d[idx] == id)
                return new int[]{d[idx + 1], d[idx + 2], d[idx + 3], d[idx + 4]};
        }
        return null;
    }

    public short[] getData()
    {
        return anims[extraI];
    }

    public boolean isFinished()
    {
        return hidden || !loop && extraK == getFrameCount() - 1 && extraH >= anims[extraI][dataIndex - 5];
    }

    public boolean isVisible()
    {
        return !hidden;
    }

    public void release()
    {
        anims = null;
    }
}
