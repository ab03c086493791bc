/*
 * Exercises DocumentLoader, DocumentShare, Archive and XmlValidator through Start.callWith, which
 * takes Java values as arguments and returns the answer array. setUp makes a fresh docs directory
 * under the app's files directory for each test. file() writes source files there, and uri() turns
 * them into FileProvider content URIs where a content address is needed. Answers are checked
 * against the file system: copied names, numbered names on clashes, unzipped paths, and contents
 * read back as UTF-8. The sharing test reads the started chooser intent from Robolectric's
 * application shadow.
 */
package com.allevia;

import static com.allevia.Start.callWith;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Issue 10: DocumentLoader, DocumentShare, Archive and XmlValidator jobs. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {
    /**
     * Set anew before each test; the nanoTime suffix keeps files from different tests apart.
     */
    private String dir;

    @Before
    public void setUp() {
        Start.launch();
        dir = Start.context().getFilesDir() + "/docs" + System.nanoTime();
        new File(dir).mkdirs();
    }

    File file(String path, String text) throws Exception {
        // Paths such as "a/doc.txt" are resolved under dir, and their parent folders are created
        // before writing.
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(UTF_8));
        return f;
    }

    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), UTF_8);
    }

    static String uri(File f) {
        // The authority must match the provider the module resolves, or getUriForFile throws for
        // the file.
        return FileProvider.getUriForFile(Start.context(), "com.allevia.provider", f).toString();
    }


    @Test
    public void loadFileCopiesRefusesSameAndNumbersOther() throws Exception {
        // The same file name in two folders with different contents, so a clash can be told apart
        // from a repeat.
        String a = uri(file("a/doc.txt", "first")), b = uri(file("b/doc.txt", "second"));
        String dest = dir + "/in/doc.txt";
        new File(dir, "in").mkdirs();
        // On success the first answer element is the destination path.
        assertEquals(dest, callWith("DocumentLoader", "LoadFile", a, dest)[0]);
        assertEquals("first", read(dest));
        // Loading the same source to the same destination is refused with "This file exists." and
        // no numbered copy is made.
        assertTrue(callWith("DocumentLoader", "LoadFile", a, dest)[0].toString().contains("This file exists."));
        assertFalse(new File(dir + "/in/doc (0).txt").exists());
        // A different source with the same name goes to "doc (0).txt", with a space before the
        // index.
        assertEquals(dir + "/in/doc (0).txt", callWith("DocumentLoader", "LoadFile", b, dest)[0]);
        assertEquals("second", read(dir + "/in/doc (0).txt"));

        // addIndexForExistFile answers "doc(1)", with no space, while doc.txt and doc (0).txt
        // exist; a name not yet taken, "new", comes back unchanged.
        assertEquals("doc(1)", callWith("DocumentLoader", "addIndexForExistFile", dir + "/in/", "doc", "txt")[1]);
        assertEquals("new", callWith("DocumentLoader", "addIndexForExistFile", dir + "/in/", "new", "txt")[1]);

        // LoadFileSetting puts the path in the second element and accepts only a .json
        // destination, as the next assertion shows.
        assertEquals(dir + "/in/set.json", callWith("DocumentLoader", "LoadFileSetting", a, dir + "/in/set.json")[1]);
        assertEquals("first", read(dir + "/in/set.json"));
        assertTrue(callWith("DocumentLoader", "LoadFileSetting", a, dir + "/in/set.txt")[0].toString().contains("This not \".json\" file."));
    }

    @Test
    public void copyLocalFileFromFileAndContentUris() throws Exception {
        file("my doc.txt", "local");
        String out = dir + "/out/";
        new File(out).mkdirs();
        // The %20 in the file URI is decoded to a space, and the copy keeps the source's file name
        // inside out.
        assertEquals(out + "my doc.txt", callWith("DocumentLoader", "copyLocalFileInAlleViaDocsFolder", "file://" + dir + "/my%20doc.txt", out)[0]);
        assertEquals("local", read(out + "my doc.txt"));
        file("my dir/d.txt", "in a folder");
        // A folder whose name has a space is also decoded; only the file name d.txt is kept in the
        // copy.
        assertEquals(out + "d.txt", callWith("DocumentLoader", "copyLocalFileInAlleViaDocsFolder", "file://" + dir + "/my%20dir/d.txt", out)[0]);
        assertEquals("in a folder", read(out + "d.txt"));
        // A content URI from FileProvider is copied the same way, named after its file.
        assertEquals(out + "c.txt", callWith("DocumentLoader", "copyLocalFileInAlleViaDocsFolder", uri(file("c.txt", "content")), out)[0]);
        assertEquals("content", read(out + "c.txt"));
    }

    @Test
    public void shareFilesStartsChooser() throws Exception {
        File f1 = file("s1.txt", "1"), f2 = file("s2.sig", "2");
        JSONArray files = new JSONArray(Arrays.asList(f1.getPath(), f2.getPath()));
        // true in the first element means the chooser was started.
        assertEquals(true, callWith("DocumentShare", "shareFiles", files, "pack", false, new JSONArray(), "", "")[0]);
        // The chooser is the next activity the application started.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // The two paths come back as FileProvider content URIs in the order given.
        assertEquals(Arrays.asList(Uri.parse(uri(f1)), Uri.parse(uri(f2))), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void zipAndUnzipWithCp866NameAndClash() throws Exception {
        File f1 = file("z/a.txt", "alpha"), f2 = file("z/b.txt", "beta");
        String zip = dir + "/pack.zip";
        // zipFiles reports success in the second element.
        assertEquals(true, callWith("Archive", "zipFiles", new JSONArray(Arrays.asList(f1.getPath(), f2.getPath())), zip)[1]);
        ReadableArray out = (ReadableArray) callWith("Archive", "unzipFiles", zip, dir + "/unz")[0];
        assertEquals(2, out.size());
        assertEquals("alpha", read(out.getString(0)));
        // Extracted entries are flattened into the target: b.txt lands directly in unz with no z/
        // folder.
        assertEquals(dir + "/unz/b.txt", out.getString(1));

        // Entry names are written in cp866, without the UTF-8 flag, so the Cyrillic name only
        // comes back if the archive is read in cp866.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(dir + "/cp866.zip"), Charset.forName("cp866"))) {
            z.putNextEntry(new ZipEntry("Папка/Документ.txt"));
            z.write("новый".getBytes(UTF_8));
        }
        // An existing file with the same name as the entry forces a clash.
        file("unz/Документ.txt", "old");
        out = (ReadableArray) callWith("Archive", "unzipFiles", dir + "/cp866.zip", dir + "/unz/")[0];
        // The clash is solved with " (0)", the folder Папка is dropped, and the trailing slash on
        // the target still gives a single separator.
        assertEquals(dir + "/unz/Документ (0).txt", out.getString(0));
        assertEquals("новый", read(out.getString(0)));
        assertEquals("old", read(dir + "/unz/Документ.txt"));
    }

    /**
     * An EMCHD_1 power-of-attorney document; the ИННЮЛ attribute is the value the broken copy
     * below changes.
     */
    static final String MCHD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<Доверенность ВерсФорм=\"EMCHD_1\" ПрЭлФорм=\"00000000\"><Документ>\n"
            + "<СвДов НомДовер=\"6f1c2a3b-1d2e-4f50-8a9b-0c1d2e3f4a5b\" ДатаВыдДовер=\"2026-01-10\" СрокДейст=\"2027-01-10\" ПрПередов=\"1\"/>\n"
            + "<СвДоверит ТипДоверит=\"1\"><Доверит><РосОргДовер><СвРосОрг НаимОрг=\"ООО Ромашка\" ИННЮЛ=\"7701234567\" КПП=\"770101001\" ОГРН=\"1027700000000\"/>\n"
            + "<ЛицоБезДов><ФИО Фамилия=\"Иванов\" Имя=\"Иван\"/></ЛицоБезДов></РосОргДовер></Доверит></СвДоверит>\n"
            + "<СвУпПред ТипПред=\"1\"><Пред><СведФизЛ ИННФЛ=\"770123456789\"><ФИО Фамилия=\"Петров\" Имя=\"Пётр\"/></СведФизЛ></Пред></СвУпПред>\n"
            + "<СвПолн ТипПолн=\"0\"><МашПолн КодПолн=\"SIGN_DOCS\" НаимПолн=\"Подписание документов\"/></СвПолн>\n"
            + "</Документ></Доверенность>\n";

    @Test
    public void validateXmlAgainstMchdSchema() throws Exception {
        // The result map gives validity, the schemas the file matched and the errors found.
        ReadableMap r = (ReadableMap) callWith("XmlValidator", "validateXmlAgainstAllSchemas", file("ok.xml", MCHD).getPath())[0];
        assertTrue(r.getBoolean("isValid"));
        assertEquals("EMCHD_1.xsd", r.getArray("matchingSchemas").getString(0));

        // Two digits break the value's pattern, so the document no longer matches the schema.
        String broken = MCHD.replace("ИННЮЛ=\"7701234567\"", "ИННЮЛ=\"77\"");
        r = (ReadableMap) callWith("XmlValidator", "validateXmlAgainstAllSchemas", file("bad.xml", broken).getPath())[0];
        assertFalse(r.getBoolean("isValid"));
        assertEquals(0, r.getArray("matchingSchemas").size());
        // Each error starts with the schema file name and a Russian SAX error label; startsWith
        // leaves the rest of the parser text free to vary.
        assertTrue(r.getArray("validationErrors").getString(0), r.getArray("validationErrors").getString(0).startsWith("EMCHD_1.xsd: SAX ошибка - cvc-pattern-valid: Value '77'"));

        // A missing file does not throw; it yields isValid false and a "file not found" error
        // naming the path.
        r = (ReadableMap) callWith("XmlValidator", "validateXmlAgainstAllSchemas", dir + "/none.xml")[0];
        assertFalse(r.getBoolean("isValid"));
        assertEquals("XML файл не найден: " + dir + "/none.xml", r.getArray("validationErrors").getString(0));
    }
}
