/*
 * Runs the util package's helpers under Robolectric, so Bitmap, files and the display come from
 * the emulated framework. Each test feeds known input and compares exact output: dates parsed to
 * epoch milliseconds, digests and joined strings, files written and read back, streamed copies
 * with progress calls, a GL buffer turned into a bitmap and exported, byte searches, display
 * rotations, and XML read into XmlObject subclasses and written out again. Item is the XmlObject
 * the XML test parses into; its hooks throw NumberFormatException on bad numbers, and the test
 * shows which of those failures drop an element.
 */
package fi.solnotec.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Surface;
import android.view.WindowManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * L10 XmlUtil and XmlObject, L18 ContextUtil, L19 FastDateParser, StringUtil, FileUtils, ImageUtils
 * and ByteArrayUtils.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    /**
     * Robolectric's application; its files directory and window service back the file and display
     * tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void fastDateParserReadsHttpDatesInTheirZone() {
        // Z in this pattern takes a zone name, such as GMT or EET, as well as a numeric offset, as
        // the three dates below show.
        FastDateParser parser = new FastDateParser("EEE, dd LLL yyyy HH:mm:ss Z", Locale.US);
        assertTrue(parser.isValid());
        assertEquals(1212491130000L, parser.parse("Tue, 03 Jun 2008 11:05:30 GMT").getTime());
        // EET is UTC+2 in December, so 20:30 EET is 18:30 UTC on 24 Dec 2017, which is
        // 1514140200000 ms.
        assertEquals(1514140200000L, parser.parse("Sun, 24 Dec 2017 20:30:00 EET").getTime());
        // 13:05:30 at +0200 is 11:05:30 GMT, the same instant as the first date.
        assertEquals(1212491130000L, parser.parse("Tue, 03 Jun 2008 13:05:30 +0200").getTime());

        // Bad input gives null rather than an exception: a misspelt month, hour 24, a string cut
        // short and an empty string.
        assertNull(parser.parse("Tue, 03 Jnu 2008 11:05:30 GMT"));
        assertNull(parser.parse("Tue, 03 Jun 2008 24:05:30 GMT"));
        assertNull(parser.parse("Tue, 03 Jun"));
        assertNull(parser.parse(""));
        // This parser reports the second pattern, yyyy-MM-dd, as not valid through isValid.
        assertFalse(new FastDateParser("yyyy-MM-dd", Locale.US).isValid());
    }

    @Test
    public void stringDigestsJoinsAndByteCounts() {
        // Digests come back as unpadded base64 in the URL-safe alphabet, with - and _ in place of
        // + and /: the 32-byte SHA-256 gives 43 characters.
        assertEquals("ungWv48Bz-pBQUDeXa4iI7ADYaOWF3qctBD_YfIAFa0", StringUtil.getDigestSHA256("abc"));
        // Several parts are hashed as one joined input, so "a" plus "bc" gives the digest of
        // "abc".
        assertEquals(StringUtil.getDigestSHA256("abc"), StringUtil.getDigestSHA256("a", "bc"));
        assertEquals("kAFQmDzST7DWlj99KOF_cg", StringUtil.getDigestMD5("abc".getBytes(StandardCharsets.US_ASCII)));
        // SHA-1 gives 20 bytes, which is 27 characters of unpadded base64.
        assertEquals(27, StringUtil.getDigestSHA1(Arrays.asList("a", "b")).length());
        assertEquals("1,2,3", StringUtil.join(",", new int[] {1, 2, 3}));
        assertEquals("x; y", StringUtil.join("; ", Arrays.asList("x", "y")));
        // Joining an empty array gives an empty string.
        assertEquals("", StringUtil.join("-", new String[0]));
        // The flag picks the unit: true uses steps of 1000 and SI names, false steps of 1024 and
        // KiB. So 999 stays in bytes, 1536 / 1024 gives 1.5 KiB and 5000000 / 1000^2 gives 5.0 MB.
        assertEquals("999 B", StringUtil.getHumanReadableByteCount(999, true));
        assertEquals("1.5 KiB", StringUtil.getHumanReadableByteCount(1536, false));
        assertEquals("5.0 MB", StringUtil.getHumanReadableByteCount(5000000, true));
    }

    @Test
    public void filesAreSavedLoadedAndNamed() throws Exception {
        File file = new File(app.getFilesDir(), "data.bin");
        // With overwrite false, saving onto an existing file fails and keeps the old bytes; with
        // true the file is replaced.
        assertTrue(FileUtils.saveFile(file, new byte[] {1, 2, 3}, false));
        assertFalse("no overwrite", FileUtils.saveFile(file, new byte[] {9}, false));
        assertArrayEquals(new byte[] {1, 2, 3}, FileUtils.loadFile(file));
        assertTrue(FileUtils.saveFile(file, new byte[] {9}, true));
        assertArrayEquals(new byte[] {9}, FileUtils.loadFile(file));
        assertFalse("a directory is never replaced", FileUtils.saveFile(app.getFilesDir(), new byte[] {9}, true));

        // Only the dot in the last path segment counts, so the dot in dir.d is ignored; with true
        // the returned extension includes its dot.
        assertEquals(".jpg", FileUtils.getExtension("dir.d/photo.jpg", true));
        // A name whose only dot is its first character gives no extension.
        assertEquals("", FileUtils.getExtension(".hidden", false));
        assertEquals("dir.d/photo", FileUtils.stripExtension("dir.d/photo.jpg"));
        // The extension is read as a number, so 007 gives 7; an extension that is not a number
        // gives the default passed in, here -1.
        assertEquals(7, FileUtils.getExtensionAsInt("frame.007", -1));
        assertEquals(-1, FileUtils.getExtensionAsInt("frame.jpg", -1));
    }

    @Test
    public void streamsAreReadWithProgressAndShortBodiesAreFailures() throws Exception {
        final List<String> progress = new ArrayList<>();
        FileUtils.ProgressListener all = (read, size) -> progress.add(read + "/" + size);
        // 5000 bytes with a non-zero last byte, so a copy cut short would not compare equal.
        byte[] data = new byte[5000];
        data[4999] = 7;

        assertArrayEquals(data, FileUtils.readFully(new ByteArrayInputStream(data), all, -1));
        // Progress is reported after each 2048-byte chunk and once more at the end: 2048, 4096,
        // then 5000; the size passed in is handed on unchanged as -1.
        assertEquals("[2048/-1, 4096/-1, 5000/-1]", progress.toString());
        // Once the listener returns false, readFully gives null instead of the bytes read so far.
        assertNull("the listener cancels", FileUtils.readFully(new ByteArrayInputStream(data), (r, s) -> false, 5000));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // saveFully returns how many bytes it copied, here all 5000 when the announced size
        // matches.
        assertEquals(5000, FileUtils.saveFully(new ByteArrayInputStream(data), out, all, 5000));
        assertArrayEquals(data, out.toByteArray());
        assertEquals("a body shorter than announced", -1,
                FileUtils.saveFully(new ByteArrayInputStream(data), new ByteArrayOutputStream(), all, 6000));
        // With -1 as the size, no length is checked and all 5000 bytes count.
        assertEquals(5000, FileUtils.saveFully(new ByteArrayInputStream(data), new ByteArrayOutputStream(), all, -1));
    }

    @Test
    public void screenshotTurnsGlRowsAndChannelsIntoABitmapThatIsExported() {
        // A dynamic proxy acts as the GL10: every call returns null, and glReadPixels also writes
        // two RGBA pixels into the buffer it gets as its seventh argument.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> {
                    // Writing through duplicate() leaves the passed buffer's position at zero, so
                    // the code under test reads it from the start.
                    if (method.getName().equals("glReadPixels")) {
                        // RGBA bytes, bottom row first, as OpenGL reads them.
                        ((ByteBuffer) args[6]).duplicate().put(new byte[] {10, 20, 30, -1, 40, 50, 60, -1});
                    }
                    return null;
                });
        // Width 1, height 2. The rows are flipped, so the second pixel read, 40, 50, 60, becomes
        // row 0 and the first becomes row 1; alpha byte -1 is 255, so both pixels are opaque.
        Bitmap bitmap = ImageUtils.screenshot(gl, 1, 2);
        assertEquals(Color.rgb(40, 50, 60), bitmap.getPixel(0, 0));
        assertEquals(Color.rgb(10, 20, 30), bitmap.getPixel(0, 1));

        // Exporting twice with the same prefix numbers the files: the first call gives shot000.jpg
        // and the next shot001.jpg, both under a path ending in /shots.
        String first = ImageUtils.exportJPG(bitmap, "/shots", "shot");
        String second = ImageUtils.exportJPG(bitmap, "/shots", "shot");
        assertTrue(first.endsWith("/shots/shot000.jpg"));
        assertTrue(second.endsWith("/shots/shot001.jpg"));
        assertTrue(new File(second).isFile());
    }

    @Test
    public void bytesAsHexFoundAndReplaced() {
        // The bytes hold 0, -1 (FF in hex), 0x1A and three 'a' bytes (0x61), which checks zero
        // padding, sign handling and overlapping matches.
        byte[] bytes = {0, -1, 0x1A, 'a', 'a', 'a'};
        assertEquals("00FF1A616161", ByteArrayUtils.toHexString(bytes));
        // Offset 3 with length 10 runs past the end; only the three bytes left are converted.
        assertEquals("616161", ByteArrayUtils.toHexString(bytes, 3, 10));
        // find returns the first match in bytes 0 to 5, at index 3; bytes 0 to 2 hold no 'a',
        // giving -1.
        assertEquals(3, ByteArrayUtils.find(bytes, 0, 6, new byte[] {'a', 'a'}, 0, 2));
        assertEquals(-1, ByteArrayUtils.find(bytes, 0, 3, new byte[] {'a'}, 0, 1));
        // replaceAll works left to right without overlap: the first two 'a' bytes become one 'b'
        // and the third stays.
        assertArrayEquals(new byte[] {0, -1, 0x1A, 'b', 'a'},
                ByteArrayUtils.replaceAll(bytes, new byte[] {'a', 'a'}, new byte[] {'b'}));
        assertTrue(ByteArrayUtils.equals(new byte[] {1, 2}, new byte[] {1, 2}));
        // Two empty arrays are not equal here.
        assertFalse(ByteArrayUtils.equals(new byte[0], new byte[0]));
        // Compares 3 bytes from index 4 with 3 from index 3; only two bytes remain after index 4,
        // and the result is false.
        assertFalse(ByteArrayUtils.equals(bytes, 4, bytes, 3, 3));
    }

    @Test
    public void displayRotationInDegrees() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Robolectric's display starts at rotation 0 on a portrait screen, giving 0 from natural
        // and -90 from landscape.
        assertEquals(0, ContextUtil.getDisplayRotationDegreesFromNatural(app));
        assertEquals("portrait device, portrait screen", -90, ContextUtil.getDisplayRotationDegreesFromLandscape(app));
        assertEquals(0, new ContextUtil().getDisplayRotationDegreesFromPortrait(app));

        // Turning the emulated display to ROTATION_270 gives -90 from natural, a quarter turn the
        // other way.
        shadowOf(wm.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        assertEquals(-90, ContextUtil.getDisplayRotationDegreesFromNatural(app));
        // This variant maps a Surface rotation constant straight to degrees, with no context.
        assertEquals(180, ContextUtil.getDisplayRotationDegFromSetting(Surface.ROTATION_180));
    }

    /** An element named "item" with "tag" children; other elements are refused. */
    public static class Item extends XmlObject {
        /**
         * The item's name attribute, not its tag name.
         */
        String name;
        /**
         * Text of each accepted tag child, with the parse data appended.
         */
        final List<String> tags = new ArrayList<>();
        boolean finished;

        @Override
        public XmlObject parseElement(Element node, String name, Object data) {
            // The parameter name is the tag; this.name keeps the attribute's value.
            this.name = node.getAttribute("name");
            if (node.hasAttribute("size")) {
                // The parsed value is thrown away; the call only throws on a size that is not a
                // number, and the test shows that such an element then yields null.
                Integer.parseInt(node.getAttribute("size"));
            }
            // Returning null refuses any element not named item, such as other.
            return name.equals("item") ? this : null;
        }

        @Override
        public boolean parseChild(Element node, String name, Object data) {
            if (name.equals("count")) {
                // A bad count throws here, yet item a still keeps its later tag y, so a child that
                // throws does not stop the children after it.
                Integer.parseInt(node.getTextContent());
            }
            // The data object is appended to the tag's text, so with "!" tag x is stored as "x!";
            // add gives true, so only tag children are reported as handled.
            return name.equals("tag") && tags.add(node.getTextContent() + data);
        }

        @Override
        public void onFinishParse() {
            // Item b has no children and still reaches this hook.
            finished = true;
        }

        /**
         * The parent is ignored.
         */
        @Override
        public void setParent(Object parent) {
        }
    }

    @Test
    public void xmlIsParsedIntoObjectsAndSerialized() throws Exception {
        // The root holds a comment, whitespace text, an other element that Item refuses, and two
        // items, and only the two items come back.
        String xml = "<root>\n <!-- c --><other name='o'/>\n <item name='a'><tag>x</tag><count>bad</count>"
                + "<tag>y</tag></item><item name='b'/></root>";
        Element root = XmlUtil.parseXML(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                .getDocumentElement();

        // The fourth argument reaches every hook as data; the result holds the accepted items, a
        // then b, in document order.
        Item[] items = XmlObject.parseChildList(root, Item.class, null, "!");
        assertEquals(2, items.length);
        assertEquals("a", items[0].name);
        assertEquals("[x!, y!]", items[0].tags.toString());
        assertTrue(items[1].finished);
        // The first accepted child is a.
        assertEquals("a", XmlObject.parseChildListFirst(root, Item.class, null, "").name);
        // Parsing the other element directly is refused and gives null.
        assertNull(XmlObject.parseChildObject((Element) root.getElementsByTagName("other").item(0), Item.class,
                null, ""));
        Element bad = XmlUtil.parseXML(new ByteArrayInputStream(
                "<root><item name='c' size='big'/></root>".getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        // The size attribute 'big' throws inside parseElement; both calls return null instead of
        // passing the exception on.
        assertNull(XmlObject.parseChildListFirst(bad, Item.class, null, ""));
        assertNull(XmlObject.parseChildObject((Element) bad.getFirstChild(), Item.class, null, ""));
        // Letter case does not matter: "0", "FALSE" and "" are false, while "True" and "yes" are
        // true.
        assertFalse(XmlObject.parseBoolean("0") || XmlObject.parseBoolean("FALSE") || XmlObject.parseBoolean(""));
        assertTrue(XmlObject.parseBoolean("True") && XmlObject.parseBoolean("yes"));

        Document doc = XmlUtil.newDocument();
        Element out = doc.createElement("out");
        doc.appendChild(out);
        XmlUtil.appendTextElement(out, "a", "1 < 2");
        // An empty text writes no element at all, so skipped is missing from the output.
        XmlUtil.appendTextElement(out, "skipped", "");
        // Each inner array is one attribute, its name then its value.
        XmlUtil.appendTextElement(out, "b", "t", new String[][] {{"k", "v"}});
        // The number is written as its text, 5.
        XmlUtil.appendElement(doc, out, "n", 5);
        String text = XmlUtil.serializeXML(doc);
        // The less-than sign is written as &lt;, and endsWith lets any XML declaration come before
        // out.
        assertTrue(text, text.endsWith("<out><a>1 &lt; 2</a><b k=\"v\">t</b><n>5</n></out>"));
        Document back = XmlUtil.parseXML(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        // Parsing back turns &lt; into < again, and getTextContent joins all text: "1 < 2", "t"
        // and "5".
        assertEquals("1 < 2t5", back.getDocumentElement().getTextContent());
        // readToString returns the stream's text unchanged, with the comment and whitespace kept.
        assertEquals(xml, XmlUtil.readToString(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
    }
}
