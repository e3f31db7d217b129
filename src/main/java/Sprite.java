/*
 * Loads and draws sprites built from pieces of images. load reads /sprite/<name>.dat in three
 * parts. First comes a list of images, each with a .bin file holding piece rectangles followed by
 * image bytes. Next is a table of frames made of placed pieces. Last are named sprites that each
 * pick a sequence of those frames. Named sprites go into spriteSets or into a caller's table, and
 * all of them share the same image and piece arrays. paint, buildImage and getIcon work on the
 * current frame, and clearAll empties the tables.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

    /**
     * Names of .dat files already read into spriteSets; the value is only a marker.
     */
    public static Hashtable loadedSprites = new Hashtable();

    public static Hashtable spriteSets = new Hashtable();

    private static Hashtable imageCache = new Hashtable();

    public static Hashtable pendingSprites = new Hashtable();

    private static Hashtable bitmapCache = new Hashtable();

    private Image[] frames = null;

    /**
     * One byte array per image, four bytes per piece (height, width, source x, source y), so a
     * piece's offset is its index times four.
     */
    private byte[][] frameData;

    /**
     * For each frame, its placed pieces at six bytes each: image index, piece offset low byte,
     * piece offset high byte, x offset, y offset, and a transform byte passed to the draw call.
     */
    private byte[][][] animations;

    public byte[] frameFlags;

    public byte currentFrame;

    public byte frameCount;

    public boolean mirrored = false;

    Sprite() {
    }

    private Sprite(String str, byte indices) {
        this.frameCount = indices;
        this.animations = new byte[indices][][];
        this.frameFlags = new byte[indices];
    }

    /**
     * With share true, the result is a new Sprite that reuses the stored arrays but has its own
     * frame counter and mirror flag, so several objects can animate the same art separately. With
     * share false, the stored instance itself is returned, or null if there is none.
     */
    public static Sprite getSprite(String name, boolean share) {
        Sprite sprite = (Sprite) spriteSets.get(name);
        if (share) {
            if (sprite == null) {
                return null;
            }
            Sprite copy = new Sprite();
            copy.frames = sprite.frames;
            copy.frameData = sprite.frameData;
            copy.animations = sprite.animations;
            copy.frameFlags = sprite.frameFlags;
            copy.frameCount = sprite.frameCount;
            return copy;
        }
        return sprite;
    }

    public static Sprite load(String name, Hashtable target, boolean share, byte variant) {
        try {
            if (loadedSprites.containsKey(name)) {
                // A file already read returns the entry from spriteSets, even when this call
                // passes a target table.
                return getSprite(name, share);
            }
            DataInputStream stream = new DataInputStream(loadedSprites.getClass().getResourceAsStream(new StringBuffer().append("/sprite/").append(name).append(".dat").toString()));
            readSprites(stream, target, variant);
            if (target == null) {
                loadedSprites.put(name, "");
            }
            stream.close();
            return getSprite(name, share);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void clearAll() {
        loadedSprites.clear();
        imageCache.clear();
        bitmapCache.clear();
        Enumeration elements = spriteSets.elements();
        while (elements.hasMoreElements()) {
            Sprite s;
            (s = (Sprite) elements.nextElement()).frameData = null;
            s.frameFlags = null;
            s.frames = null;
            s.animations = null;
        }
        spriteSets.clear();
        System.gc();
    }

    public final void setFrame(byte frame) {
        this.currentFrame = frame;
    }

    public final void nextFrameWrapped() {
        this.currentFrame = (byte) (this.currentFrame + 1);
        // Wraps to 0 after the last frame: with 4 frames, frame 3 advances to 4 and becomes 0.
        this.currentFrame = this.currentFrame == this.frameCount ? (byte) 0 : this.currentFrame;
    }

    public final void advanceFrame() {
        this.currentFrame = (byte) (this.currentFrame + 1);
    }

    public final byte getFrame() {
        return this.currentFrame;
    }

    public final void paint(int x, int y, Graphics g) {
        byte[][] buffer = null;
        try {
            buffer = this.animations[this.currentFrame];
            int bufferLen = buffer.length;
            try {
                for (int fi = 0; fi < bufferLen; fi++) {
                    byte imgIdx = buffer[fi][0];
                    // The piece offset is stored as two bytes, low then high; bytes 8 and 1 give 8
                    // | 256 = 264.
                    int dataIdx = (buffer[fi][1] & 0xff) | ((buffer[fi][2] & 0xff) << 8);
                    byte[] fData = this.frameData[imgIdx];
                    byte pieceHeight = fData[dataIdx++];
                    byte pieceWidth = fData[dataIdx++];
                    int srcX = toUnsigned(fData[dataIdx++]);
                    int srcY = toUnsigned(fData[dataIdx]);
                    int screenX;
                    int screenY;
                    if (this.mirrored) {
                        // mirrored pieces are placed from the opposite side
                        screenX = 0 - buffer[fi][3] + x - pieceWidth;
                        screenY = buffer[fi][4] + y;
                    } else {
                        screenX = buffer[fi][3] + x;
                        screenY = buffer[fi][4] + y;
                    }
                    GameCanvas.drawPiece(this.frames[imgIdx], srcX, srcY, pieceWidth, pieceHeight, buffer[fi][5], this.mirrored, screenX, screenY, g);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Returns the image built from the last piece of the current frame. Earlier pieces are built
     * and discarded, and a frame with no pieces gives null.
     */
    public final Image buildImage() {
        byte[][] buffer = null;
        Image img = null;
        buffer = this.animations[this.currentFrame];
        int bufferLen = buffer.length;
        for (int fi = 0; fi < bufferLen; fi++) {
            byte imgIdx = buffer[fi][0];
            int dataIdx = (buffer[fi][1] & 0xff) | ((buffer[fi][2] & 0xff) << 8);
            byte[] fData = this.frameData[imgIdx];
            byte pieceHeight = fData[dataIdx++];
            byte pieceWidth = fData[dataIdx++];
            int srcX = toUnsigned(fData[dataIdx++]);
            int srcY = toUnsigned(fData[dataIdx]);
            try {
                img = GameCanvas.createPiece(this.frames[imgIdx], srcX, srcY, pieceWidth, pieceHeight, buffer[fi][5], this.mirrored);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return img;
    }

    /**
     * Returns the whole source image of the frame's first piece, not a cut piece.
     */
    public final Image getIcon() {
        byte[][] buffer = null;
        buffer = this.animations[this.currentFrame];
        if (buffer.length > 0) {
            byte imgIdx = buffer[0][0];
            return this.frames[imgIdx];
        }
        return null;
    }

    private static int toUnsigned(int val) {
        if (val < 0) {
            val += 256;
        }
        return val;
    }

    private static void readSprites(DataInputStream in, Hashtable target, byte variant) {
        try {
            byte imgCount = in.readByte();
            Image[] images = new Image[imgCount];
            byte[][] framePieces = new byte[imgCount][];
            for (int i = 0; i < imgCount; i++) {
                byte imgIndex = in.readByte();
                String imgName = in.readUTF();
                // some images are replaced by the one named after the variant
                if (imgName.equals("2_6") && variant >= 100 && variant <= 107) {
                    imgName = new StringBuffer().append(variant).toString();
                }
                if (imgName.equals("3_1") && variant >= 108 && variant <= 115) {
                    imgName = new StringBuffer().append(variant).toString();
                }
                if (imgName.equals("4_8") && variant >= 116 && variant <= 123) {
                    imgName = new StringBuffer().append(variant).toString();
                }
                DataInputStream dis = new DataInputStream(in.getClass().getResourceAsStream(new StringBuffer().append("/sprite/").append(imgName).append(".bin").toString()));
                // readBlock consumes the piece table at the start of the .bin stream, and the rest
                // is read in 1 KB chunks as the encoded image.
                framePieces[imgIndex] = readBlock(dis);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] chunk = new byte[1024];
                for (int n = dis.read(chunk); n > 0; n = dis.read(chunk)) {
                    bytes.write(chunk, 0, n);
                }
                byte[] buf = bytes.toByteArray();
                dis.close();
                images[imgIndex] = Image.createImage(buf, 0, buf.length);
            }
            int frameCount = toUnsigned(in.readByte());
            byte[][][] frames = new byte[frameCount][][];
            byte[] flags = new byte[frameCount];
            for (int i = 0; i < frameCount; i++) {
                // Frames are stored at their own index rather than in read order, and the bytes in
                // between are skipped.
                int frameIdx = toUnsigned(in.readByte());
                in.readByte();
                byte f1 = in.readByte();
                in.readByte();
                byte f2 = in.readByte();
                if (f1 == 0 && f2 == 0) {
                    flags[frameIdx] = 1;
                } else {
                    flags[frameIdx] = 0;
                }
                int sliceCount = toUnsigned(in.readByte());
                frames[frameIdx] = new byte[sliceCount][6];
                for (int j = 0; j < sliceCount; j++) {
                    frames[frameIdx][j][0] = in.readByte();
                    // The offset byte is multiplied by four to match four bytes per piece, then
                    // split into low and high bytes: 70 gives 280, stored as 24 and 1.
                    short val = (short) (in.readByte() << 2);
                    frames[frameIdx][j][1] = (byte) val;
                    frames[frameIdx][j][2] = (byte) (val >> 8);
                    frames[frameIdx][j][3] = in.readByte();
                    frames[frameIdx][j][4] = in.readByte();
                    frames[frameIdx][j][5] = in.readByte();
                }
            }
            byte spriteCount = in.readByte();
            for (int ai = 0; ai < spriteCount; ai++) {
                String name = in.readUTF();
                byte spriteFrames = in.readByte();
                Sprite sprite = new Sprite(name, spriteFrames);
                for (int fi = 0; fi < spriteFrames; fi++) {
                    int frameRef = toUnsigned(in.readByte());
                    // Frame arrays are shared, not copied, among all sprites that refer to them.
                    sprite.animations[fi] = frames[frameRef];
                    sprite.frameFlags[fi] = flags[frameRef];
                }
                sprite.frames = images;
                sprite.frameData = framePieces;
                if (target == null) {
                    spriteSets.put(name, sprite);
                    continue;
                }
                target.put(name, sprite);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static byte[] readBlock(DataInputStream in) throws IOException {
        byte sliceCount = in.readByte();
        // Four bytes are kept per piece, and the leading byte of each five-byte record is skipped.
        byte[] block = new byte[sliceCount << 2];
        for (int i = 0; i < sliceCount; i++) {
            int base = i << 2;
            in.readByte();
            for (int s = base; s < base + 4; s++) {
                block[s] = in.readByte();
            }
        }
        return block;
    }
}
