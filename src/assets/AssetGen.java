// Makes the data in src/main/resources, in the formats the game's loaders read: flat blocks
// for art, texts that name their id, a font drawn once from DejaVu Sans, a short title tune, the
// region maps, and trig.dat, the tables the code pins down. Run: java src/assets/AssetGen.java DIR
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

public class AssetGen {
    static File dir;
    static final String FONT_CHARS = "0123456789'\",()/\\?\u00bf.:!\u00a1+-#%$@\u00a9\u00baABCDEFGHIJKLMNOPQRSTUVWXYZ\u00df\u00c2\u00ca\u00ce\u00d4\u00db\u00c1\u00c9\u00cd\u00d3\u00da\u00c0\u00c8\u00cc\u00d2\u00d9\u00c4\u00cb\u00cf\u00d6\u00dc\u00d1\u00c7\u00e7abcdefghijklmnopqrstuvwxyz\u00e2\u00ea\u00ee\u00f4\u00fb\u00e1\u00e9\u00ed\u00f3\u00fa\u00e0\u00e8\u00ec\u00f2\u00f9\u00e4\u00eb\u00ef\u00f6\u00fc\u00f1_;\u00ab\u00bb\u201e\u00ae\u2019\u201d\u00a3&\u20ac\u201c";

    public static void main(String[] args) throws Exception {
        dir = new File(args[0]);
        dir.mkdirs();
        for (String lang : new String[] {"EN", "DE", "ES", "FR", "IT"}) {
            language(lang);
        }
        font();
        blocks("portraits", 16, 24, 24, true);
        blocks("arrows", 4, 8, 8, false);
        picture("splash1.png", 176, 208, new Color(0x3060c0), "1");
        picture("splash2.png", 176, 208, new Color(0x30a060), "2");
        picture("splash3.png", 176, 208, new Color(0x202020), "3");
        picture("logo.png", 96, 48, new Color(0xc03030), "FF42D");
        picture("newscaster.png", 64, 64, new Color(0x806040), "TV");
        animation("particles", new String[] {"dust", "tyresmoke", "sparks", "hoodsmoke"}, 4, 6);
        title();
        level("LAtut", new Color(0x3c8c3c));
        level("LAint", new Color(0x8c8c3c));
        level("SFint", new Color(0x3c8c8c));
        level("BRint", new Color(0x8c5c3c));
        level("FCint", new Color(0x5c3c8c));
        blocks("LAint_spr", 1, 16, 16, false);
        for (int model = 0; model < 6; model++) {
            car(model);
        }
        dash();
        animation("nitro", new String[] {"nitro0", "nitro1"}, 2, 8);
        animation("arrowsign", new String[] {"arrow"}, 2, 12);
        shop();
        trig();
    }

    /**
     * The tables FF42D.loadData reads: short 88 and the sine of 0 to 87 degrees as unsigned
     * bytes, floor(256 sin), then short 257 and the normalisation divisors
     * floor(16 sqrt(256 + k)) - 256 for k = 0 to 256 as signed bytes.
     */
    static void trig() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(88);
        for (int i = 0; i < 88; i++) {
            out.writeByte((int) Math.floor(256 * Math.sin(Math.toRadians(i))));
        }
        out.writeShort(257);
        for (int k = 0; k <= 256; k++) {
            out.writeByte((int) Math.floor(16 * Math.sqrt(256 + k)) - 256);
        }
        write("trig.dat", bytes.toByteArray());
    }

    static final String[] CARS = {"ec", "tu", "hp", "ex", "po", "su"};
    static final String[] PALETTES = {"_b", "_g", "_r", "_s", "_y", "_p"};
    static final Color[] PALETTE_COLORS = {Color.BLUE, Color.GREEN, Color.RED, Color.GRAY, Color.YELLOW, Color.MAGENTA};

    /**
     * The five regions (Director.trackNames: LAtut, LAint, SFint, BRint, FCint), one layout told
     * apart by its grass: 30 x 30 tiles of 16 px, a road ring four tiles wide with five tiles of
     * grass around it, where a car that runs wide still has room to turn before the map's edge.
     * Every map holds every record, with all layer bits, so any stage can use any region. Records
     * are in tile coordinates of the ring's 24 x 24 square, which lies MARGIN tiles in from the edge:
     * 99 the player's start and facing, 100 the race's checkpoints clockwise, 101-103 the rivals'
     * racing lines (101 also the time trial's start), 98 the finish line (point 0 the player's,
     * point 1 the rivals'), 88 the tutorial's finish line, 2 a rival's loop, 130 a mission start
     * and 132 the mission target's loop. The tutorial's: 11 the companion's loop across the map
     * past the finish line, where the player's car stops, 12 the player's place and 13-14 the
     * helpers' paths for its second part, 89 the player's start for the race after it. 121 the
     * start and 120 the goal of a race to a point, 122-124 the rivals' lines to it; 126 the start
     * and 125 the checkpoint of a timed run; 135 the start and 136 the pursuer's start of a
     * survival; 160 a rival that stops ahead of the start, to be rammed; 155 the start and 156 the
     * waypoints of a timed challenge; 151 the start and 152 the first police car's place of a
     * police chase. The maps have no objects; LAint_spr is the one-part sheet they would be drawn
     * from.
     */
    static final int[][] RECORDS = {
        {99, 4, 12, 4, 10},
        {100, 4, 8, 4, 4, 12, 4, 19, 4, 19, 12, 19, 19, 12, 19, 4, 19, 4, 13},
        {101, 3, 14, 3, 3, 12, 3, 20, 3, 20, 12, 20, 20, 12, 20, 3, 20},
        {102, 5, 15, 5, 5, 12, 5, 18, 5, 18, 12, 18, 18, 12, 18, 5, 18},
        {103, 3, 16, 3, 4, 12, 4, 20, 4, 20, 12, 20, 19, 12, 19, 3, 19},
        {98, 4, 4, 4, 0},
        {88, 4, 4, 4, 3},
        {2, 5, 16, 5, 5, 12, 5, 18, 5, 18, 12, 18, 18, 12, 18, 5, 18},
        {130, 4, 12, 4, 10},
        {132, 19, 12, 19, 4, 12, 3, 4, 4, 4, 19, 12, 20, 19, 19},
        {11, -3, 4, 26, 4, 26, 5, -3, 5},
        {12, 4, 12, 4, 10},
        {13, 3, 10, 3, 6},
        {14, 5, 10, 5, 6},
        {89, 4, 12, 4, 10},
        {121, 4, 12, 4, 10},
        {120, 4, 4, 4, 3},
        {122, 3, 14, 3, 4},
        {123, 5, 14, 5, 4},
        {124, 3, 16, 4, 4},
        {126, 4, 12, 4, 10},
        {125, 4, 4, 4, 3},
        {135, 4, 12, 4, 10},
        {136, 19, 12, 19, 10},
        {160, 4, 10, 4, 9},
        {155, 4, 12, 4, 10},
        {156, 4, 7, 4, 3},
        {151, 4, 12, 4, 10},
        {152, 19, 4, 19, 5},
    };

    static final int MARGIN = 3;

    static void level(String name, Color grass) throws IOException {
        int w = 24 + 2 * MARGIN, h = 24 + 2 * MARGIN;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(16);
        out.writeByte(16);
        out.writeShort(2);
        out.writeByte(1);
        out.writeByte(4);
        out.writeShort(0);
        write(name + ".dat", bytes.toByteArray());
        BufferedImage tiles = new BufferedImage(16, 32, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = tiles.createGraphics();
        g.setColor(new Color(0x606060));
        g.fillRect(0, 0, 16, 16);
        g.setColor(new Color(0x707070));
        g.drawLine(0, 15, 15, 15);
        g.setColor(grass);
        g.fillRect(0, 16, 16, 16);
        ImageIO.write(tiles, "png", new File(dir, name + ".png"));
        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
        out.writeShort(w);
        out.writeShort(h);
        out.writeShort(RECORDS.length);
        out.writeShort(0);
        out.writeByte(1);
        out.writeByte(0);
        out.writeByte(1);
        out.writeByte(1);
        out.writeByte(4);
        out.writeByte(4);
        out.writeByte(0);
        out.writeByte(0);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rx = x - MARGIN, ry = y - MARGIN;
                boolean ring = rx >= 2 && rx < 22 && ry >= 2 && ry < 22 && !(rx >= 6 && rx < 18 && ry >= 6 && ry < 18);
                out.writeByte(ring ? 0 : 1);
            }
        }
        out.writeByte(0);
        int words = 0;
        for (int[] r : RECORDS) {
            words += 2 + (r.length - 1);
        }
        out.writeShort(words);
        for (int[] r : RECORDS) {
            out.writeShort(-1);
            out.writeShort(r[0] << 8 | (r.length - 1) / 2);
            for (int i = 1; i < r.length; i++) {
                out.writeShort(r[i] + MARGIN);
            }
        }
        out.writeShort(0);
        write(name + ".map", bytes.toByteArray());
        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
        write(name + ".trg", bytes.toByteArray());
    }

    /**
     * A car: 16 frames of 16 x 16 turning clockwise from facing up, as an indexed PNG whose
     * palette the .pal files replace; .dtm points 0-3 are the body's corners, 4-5 its rear.
     */
    static void car(int model) throws IOException {
        int frames = 16, size = 16;
        Color body = Color.getHSBColor(model / 6f, 0.8f, 0.9f);
        java.awt.image.IndexColorModel colors = new java.awt.image.IndexColorModel(8, 4,
                new byte[] {0, 0, (byte) body.getRed(), (byte) 255}, new byte[] {0, 0, (byte) body.getGreen(), (byte) 255},
                new byte[] {0, 0, (byte) body.getBlue(), (byte) 255}, 0);
        BufferedImage img = new BufferedImage(frames * size, size, BufferedImage.TYPE_BYTE_INDEXED, colors);
        Graphics2D g = img.createGraphics();
        int[][] parts = new int[frames][];
        ByteArrayOutputStream points = new ByteArrayOutputStream();
        points.write(frames);
        double[][] corners = {{-4, -7}, {4, -7}, {4, 7}, {-4, 7}, {-3, 6}, {3, 6}};
        for (int f = 0; f < frames; f++) {
            double a = Math.toRadians(f * 360.0 / frames);
            java.awt.geom.AffineTransform saved = g.getTransform();
            g.translate(f * size + size / 2.0, size / 2.0);
            g.rotate(a);
            g.setColor(new Color(colors.getRGB(2)));
            g.fillRect(-4, -7, 8, 14);
            g.setColor(new Color(colors.getRGB(3)));
            g.fillRect(-3, -6, 6, 3);
            g.setTransform(saved);
            parts[f] = new int[] {0, 0, size, size, f * size, 0};
            points.write(corners.length);
            for (double[] c : corners) {
                points.write((int) Math.round(size / 2.0 + c[0] * Math.cos(a) - c[1] * Math.sin(a)));
                points.write((int) Math.round(size / 2.0 + c[0] * Math.sin(a) + c[1] * Math.cos(a)));
            }
        }
        ImageIO.write(img, "png", new File(dir, CARS[model] + ".png"));
        parts(CARS[model] + ".dat", parts, frames, size, size);
        write(CARS[model] + ".dtm", points.toByteArray());
        for (int p = 0; p < PALETTES.length; p++) {
            Color c = PALETTE_COLORS[p];
            palette(CARS[model] + PALETTES[p] + ".pal", new int[] {0, 0, c.getRGB(), 0xffffff});
        }
    }

    /** A raw PLTE chunk: int length, the type, the colours and their CRC, as loadPalettedImage reads it. */
    static void palette(String name, int[] rgb) throws IOException {
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        chunk.write("PLTE".getBytes("US-ASCII"));
        for (int c : rgb) {
            chunk.write(c >> 16 & 255);
            chunk.write(c >> 8 & 255);
            chunk.write(c & 255);
        }
        byte[] typeAndData = chunk.toByteArray();
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(typeAndData);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(rgb.length * 3);
        out.write(typeAndData);
        out.writeInt((int) crc.getValue());
        write(name, bytes.toByteArray());
    }

    /** The race HUD: 0 the speed gauge, 1-15 icons, 16 the panel whose height is the HUD's. */
    static void dash() throws IOException {
        int[][] parts = new int[17][];
        BufferedImage img = new BufferedImage(40 + 15 * 10 + 80, 20, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x202040));
        g.fillRect(0, 0, 40, 20);
        parts[0] = new int[] {0, 0, 40, 20, 0, 0};
        for (int i = 1; i < 16; i++) {
            g.setColor(Color.getHSBColor(i / 15f, 0.7f, 0.9f));
            g.fillRect(40 + (i - 1) * 10, 0, 10, 10);
            parts[i] = new int[] {0, 0, 10, 10, 40 + (i - 1) * 10, 0};
        }
        g.setColor(new Color(0x303030));
        g.fillRect(190, 0, 80, 20);
        parts[16] = new int[] {0, 0, 80, 20, 190, 0};
        ImageIO.write(img, "png", new File(dir, "dash.png"));
        parts("dash.dat", parts, 0, 0, 0);
    }

    /** The shop's board picture and its five colours. */
    static void shop() throws IOException {
        java.awt.image.IndexColorModel colors = new java.awt.image.IndexColorModel(8, 2,
                new byte[] {0, (byte) 200}, new byte[] {0, (byte) 200}, new byte[] {0, (byte) 200}, 0);
        BufferedImage img = new BufferedImage(48, 24, BufferedImage.TYPE_BYTE_INDEXED, colors);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(colors.getRGB(1)));
        g.fillRoundRect(0, 4, 48, 16, 8, 8);
        ImageIO.write(img, "png", new File(dir, "bs.png"));
        parts("bs.dat", new int[][] {{0, 0, 48, 24, 0, 0}}, 0, 48, 24);
        for (int p = 0; p < 5; p++) {
            palette("bs" + PALETTES[p] + ".pal", new int[] {0, PALETTE_COLORS[p].getRGB()});
        }
    }

    /** short sections, (int from, int to) each; short count; per text short length + UTF-8. */
    static void language(String lang) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int count = 328;
        out.writeShort(8);
        for (int i = 0; i < 8; i++) {
            out.writeInt(0);
            out.writeInt(count);
        }
        out.writeShort(count);
        for (int id = 0; id < count; id++) {
            byte[] text = ("#" + id).getBytes("UTF-8");
            out.writeShort(text.length);
            out.write(text);
        }
        write(lang + ".bin", bytes.toByteArray());
    }

    /** One row of glyphs in FONT_CHARS order; part i is glyph i, part 0's height the line height. */
    static void font() throws IOException {
        Font f = new Font("DejaVu Sans", Font.PLAIN, 11);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics m = probe.createGraphics().getFontMetrics(f);
        int h = m.getAscent() + m.getDescent() + 2;
        int[] x = new int[FONT_CHARS.length() + 1];
        for (int i = 0; i < FONT_CHARS.length(); i++) {
            x[i + 1] = x[i] + m.charWidth(FONT_CHARS.charAt(i)) + 2;
        }
        BufferedImage img = new BufferedImage(x[FONT_CHARS.length()], h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(f);
        int[][] parts = new int[FONT_CHARS.length()][];
        for (int i = 0; i < FONT_CHARS.length(); i++) {
            String c = FONT_CHARS.substring(i, i + 1);
            g.setColor(Color.WHITE);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    g.drawString(c, x[i] + 1 + dx, 1 + m.getAscent() + dy);
                }
            }
            g.setColor(Color.BLACK);
            g.drawString(c, x[i] + 1, 1 + m.getAscent());
            parts[i] = new int[] {0, 0, x[i + 1] - x[i], h, x[i], 0};
        }
        ImageIO.write(img, "png", new File(dir, "menufont.png"));
        parts("menufont.dat", parts, 0, 0, 0);
    }

    /** n numbered blocks of w x h in a row; with centred the origin is one block's size, which the loader halves to centre them. */
    static void blocks(String name, int n, int w, int h, boolean centred) throws IOException {
        BufferedImage img = new BufferedImage(n * w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        int[][] parts = new int[n][];
        for (int i = 0; i < n; i++) {
            g.setColor(Color.getHSBColor(i / (float) n, 0.6f, 0.9f));
            g.fillRect(i * w, 0, w, h);
            g.setColor(Color.BLACK);
            g.drawRect(i * w, 0, w - 1, h - 1);
            if (w >= 16) {
                g.setFont(new Font("DejaVu Sans", Font.BOLD, 10));
                g.drawString("" + i, i * w + 4, h - 6);
            }
            parts[i] = new int[] {0, 0, w, h, i * w, 0};
        }
        ImageIO.write(img, "png", new File(dir, name + ".png"));
        parts(name + ".dat", parts, 0, centred ? w : 0, centred ? h : 0);
    }

    /** Sequences of frames frames each over frames * sequences small blocks; all loop at 100 ms. */
    static void animation(String name, String[] sequences, int frames, int size) throws IOException {
        int n = sequences.length * frames;
        BufferedImage img = new BufferedImage(n * size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        int[][] parts = new int[n][];
        for (int i = 0; i < n; i++) {
            int shade = 200 - (i % frames) * 40;
            g.setColor(new Color(shade, shade, shade, 200));
            g.fillOval(i * size, 0, size, size);
            parts[i] = new int[] {0, 0, size, size, i * size, 0};
        }
        ImageIO.write(img, "png", new File(dir, name + ".png"));
        parts(name + ".dat", parts, 0, size, size);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(sequences.length);
        for (int s = 0; s < sequences.length; s++) {
            out.writeUTF(sequences[s]);
            out.writeShort(100);
            out.writeShort(0);
            out.writeByte(frames);
            for (int f = 0; f < frames; f++) {
                out.writeByte(s * frames + f);
            }
            out.writeByte(0);
        }
        write(name + ".ani", bytes.toByteArray());
    }

    static void picture(String name, int w, int h, Color color, String label) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.setFont(new Font("DejaVu Sans", Font.BOLD, 14));
        g.drawString(label, 4, h / 2);
        ImageIO.write(img, "png", new File(dir, name));
    }

    /** short count, short duration, u8 originX, u8 originY; per part short offX, offY, u8 w, h, short srcX, srcY. */
    static void parts(String name, int[][] parts, int duration, int originX, int originY) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(parts.length);
        out.writeShort(duration);
        out.writeByte(originX);
        out.writeByte(originY);
        for (int[] p : parts) {
            out.writeShort(p[0]);
            out.writeShort(p[1]);
            out.writeByte(p[2]);
            out.writeByte(p[3]);
            out.writeShort(p[4]);
            out.writeShort(p[5]);
        }
        write(name, bytes.toByteArray());
    }

    /** A short tune for the title, as a standard MIDI file named "title". */
    static void title() throws Exception {
        Sequence seq = new Sequence(Sequence.PPQ, 4);
        Track t = seq.createTrack();
        int[] notes = {60, 64, 67, 72, 67, 64, 60, 55};
        for (int i = 0; i < notes.length; i++) {
            t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 90), i * 2));
            t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0), i * 2 + 2));
        }
        t.add(new MidiEvent(new MetaMessage(0x2F, new byte[0], 0), notes.length * 2 + 2));
        MidiSystem.write(seq, 0, new File(dir, "title"));
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(data);
        }
    }
}
