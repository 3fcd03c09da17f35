// Makes the placeholder data in 002_game/src/main/resources, in the formats the game's loaders
// read (shared/notes/resources.md): flat blocks for art, texts that name their id, a font drawn
// once from DejaVu Sans, a short title tune. Run: java 002_game/src/assets/AssetGen.java DIR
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
