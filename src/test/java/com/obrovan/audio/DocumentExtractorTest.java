/*
 * Checks DocumentExtractor.extract on small files written into the cache directory: a one-page
 * PDF, a hand-built EPUB archive and a text file holding only whitespace. Each test builds its
 * file, passes a file Uri and the file name to extract, and asserts on the chapter count, titles
 * and content.
 */
package com.obrovan.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DocumentExtractorTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private List<DocumentExtractor.Chapter> extract(File file) throws Exception {
        return DocumentExtractor.extract(context, Uri.fromFile(file), file.getName());
    }

    @Test
    public void pdfGivesItsText() throws Exception {
        // The PDF library's resources must be initialised with a context before a document with a
        // standard font is built.
        PDFBoxResourceLoader.init(context);
        File pdf = new File(context.getCacheDir(), "livre.pdf");
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                content.setFont(PDType1Font.HELVETICA, 12);
                content.newLineAtOffset(72, 700);
                // The expected content equals this exact string, so extraction must add no
                // surrounding whitespace or page markers.
                content.showText("Il etait une fois un livre");
                content.endText();
            }
            document.save(pdf);
        }
        List<DocumentExtractor.Chapter> chapters = extract(pdf);
        assertEquals(1, chapters.size());
        assertEquals("Il etait une fois un livre", chapters.get(0).content);
    }

    @Test
    public void epubKeepsSectionsInArchiveOrderAndDropsNearEmptyOnes() throws Exception {
        File epub = new File(context.getCacheDir(), "livre.epub");
        String first = "Premier chapitre : il était une fois un livre qui voulait parler à voix haute.";
        String second = "Second chapitre : le livre apprit à lire &amp; à chanter pour tous les enfants.";
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(epub))) {
            // Entries are written in the order b, toc, a, which differs from name order, so the
            // expected titles prove that archive order is kept. The mimetype entry is not markup,
            // and the table-of-contents page holds too little text to be kept.
            String[][] entries = {{"mimetype", "application/epub+zip"}, {"OEBPS/b.xhtml", "<p>" + first + "</p>"},
                    {"OEBPS/toc.xhtml", "<nav>Sommaire</nav>"}, {"OEBPS/a.html", "<h1>Second</h1><p>" + second + "</p>"}};
            for (String[] entry : entries) {
                zip.putNextEntry(new ZipEntry(entry[0]));
                zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        List<DocumentExtractor.Chapter> chapters = extract(epub);
        // Two sections, not three: the short navigation page is dropped.
        assertEquals(2, chapters.size());
        assertEquals("Section 1", chapters.get(0).title);
        assertEquals(first, chapters.get(0).content);
        assertEquals("Section 2", chapters.get(1).title);
        // The heading and paragraph text are joined with one space, and the &amp; entity is
        // decoded to &.
        assertEquals("Second " + second.replace("&amp;", "&"), chapters.get(1).content);
    }

    @Test
    public void blankTxtGivesNoChapter() throws Exception {
        File txt = new File(context.getCacheDir(), "vide.txt");
        // Spaces and newlines only; nothing is left to become a chapter.
        Files.write(txt.toPath(), " \n\n  \n".getBytes(StandardCharsets.UTF_8));
        assertTrue(extract(txt).isEmpty());
    }
}
