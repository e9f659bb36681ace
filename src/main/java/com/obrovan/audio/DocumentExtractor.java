/*
 * Turns a document, given by its content Uri, into a list of titled Chapter objects holding plain
 * text. extract picks a reader from the file name's extension, ignoring case. Each reader opens
 * the Uri through the content resolver, closes it with try-with-resources, and passes I/O or
 * parsing exceptions up to the caller. Plain text and PDF give at most one chapter, while EPUB
 * gives one chapter per HTML entry that has enough text. An empty list means nothing usable was
 * found.
 */
package com.obrovan.audio;

import android.content.Context;
import android.net.Uri;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DocumentExtractor {
    private static final String TAG = "DocumentExtractor";

    public static class Chapter {
        public String title;
        public String content;
        public Chapter(String title, String content) {
            this.title = title;
            this.content = content;
        }
    }

    /**
     * Routes the extraction to the right extractor based on the file name extension
     */
    public static List<Chapter> extract(Context context, Uri uri, String fileName) throws Exception {
        // Any name not ending in .pdf or .epub, including one with no extension, is read as text;
        // for example "Book.PDF" lowercases to "book.pdf" and goes to the PDF reader.
        String lowerName = fileName.toLowerCase();
        
        if (lowerName.endsWith(".pdf")) {
            return extractPdf(context, uri);
        } else if (lowerName.endsWith(".epub")) {
            return extractEpub(context, uri);
        } else {
            return extractTxt(context, uri);
        }
    }

    private static List<Chapter> extractTxt(Context context, Uri uri) throws Exception {
        List<Chapter> chapters = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        try (InputStream is = context.getContentResolver().openInputStream(uri);
             BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops the line terminators, so one "\n" is added back per line; CRLF
                // files come out with "\n" only.
                sb.append(line).append("\n");
            }
        }
        String text = sb.toString().trim();
        // Trimming first means a whitespace-only file gives an empty list, not a blank chapter.
        if (!text.isEmpty()) {
            chapters.add(new Chapter("Texte Complet", text));
        }
        return chapters;
    }

    private static List<Chapter> extractPdf(Context context, Uri uri) throws Exception {
        // The PdfBox-Android resource loader is initialised before every load, so this method can
        // be called without any earlier setup.
        PDFBoxResourceLoader.init(context);
        List<Chapter> chapters = new ArrayList<>();
        
        try (InputStream is = context.getContentResolver().openInputStream(uri);
             PDDocument document = PDDocument.load(is)) {
            
            PDFTextStripper stripper = new PDFTextStripper();
            // Text from all pages comes back as one string, so the whole PDF becomes a single
            // chapter.
            String text = stripper.getText(document);
            if (text != null && !text.trim().isEmpty()) {
                chapters.add(new Chapter("Document PDF", text.trim()));
            }
        }
        return chapters;
    }

    private static List<Chapter> extractEpub(Context context, Uri uri) throws Exception {
        List<Chapter> chapters = new ArrayList<>();
        try (InputStream is = context.getContentResolver().openInputStream(uri);
             ZipInputStream zis = new ZipInputStream(is)) {
            
            ZipEntry entry;
            // Only kept sections advance the counter, so numbering has no gaps: if only the first
            // and third HTML entries pass the length check, they become Section 1 and Section 2.
            int chapterCount = 1;
            while ((entry = zis.getNextEntry()) != null) {
                // Entries are visited in archive order; no manifest or spine file is read, so
                // section order follows how the zip was written.
                String name = entry.getName().toLowerCase();
                // Basic EPUB parsing - look for XHTML or HTML files
                if (name.endsWith(".xhtml") || name.endsWith(".html") || name.endsWith(".htm")) {
                    // Collect all bytes first so multi-byte UTF-8 characters are not split across reads
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int read;
                    // ZipInputStream.read returns -1 at the end of the current entry, so this loop
                    // reads one entry only.
                    while ((read = zis.read(buffer)) > 0) {
                        bytes.write(buffer, 0, read);
                    }
                    String rawHtml = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
                    String cleanText = stripHtml(rawHtml);
                    // Avoid adding near-empty chapters
                    if (cleanText.trim().length() > 50) {
                        chapters.add(new Chapter("Section " + chapterCount, cleanText.trim()));
                        chapterCount++;
                    }
                }
                // closeEntry skips any unread rest of a non-HTML entry before getNextEntry moves
                // on.
                zis.closeEntry();
            }
        }
        return chapters;
    }

    /**
     * Strips HTML tags and decodes a few basic entities
     */
    private static String stripHtml(String html) {
        // Remove tags
        String noTags = html.replaceAll("<[^>]*>", " ");
        // Decode basic entities
        noTags = noTags.replaceAll("&nbsp;", " ")
                       .replaceAll("&lt;", "<")
                       .replaceAll("&gt;", ">")
                       .replaceAll("&amp;", "&")
                       .replaceAll("\\s+", " "); // Normalize whitespace
        // Tags become spaces so that neighbouring words don't fuse ("a<br>b" gives "a b"). &amp;
        // is decoded last so "&amp;lt;" ends as "&lt;", not "<". All whitespace, newlines
        // included, collapses to single spaces, so paragraph breaks are lost.
        return noTags;
    }
}
