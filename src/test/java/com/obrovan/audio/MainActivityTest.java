/*
 * Drives MainActivity end to end under Robolectric against a local HTTP server from
 * KokoroModelHost that serves the model files, so downloads and synthesis really run without the
 * internet. The server is started once for the class, and before every test the kokoro.base.url
 * property is pointed at it; a test that needs a dead server overwrites the property. Tests build
 * the activity from the launcher intent, click through AppLauncher.clickAndWait, and assert on
 * views, toasts, started intents and files in the audiobooks directory. generate() bundles the
 * common sequence: write a text book, download the model, pick a format, generate.
 */
package com.obrovan.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import kokoro.KokoroModelHost;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Shared by every test; port 0 lets the system choose a free port.
     */
    private static HttpServer host;

    @BeforeClass
    public static void startHost() throws Exception {
        host = KokoroModelHost.start(0);
    }

    @AfterClass
    public static void stopHost() {
        host.stop(0);
    }

    @Before
    public void pointAtHost() {
        // Reset before each test because downloadWithNothingListeningShowsError points the
        // property at a closed port.
        System.setProperty("kokoro.base.url", "http://127.0.0.1:" + host.getAddress().getPort() + "/");
    }

    private static MainActivity start(String bookPath) {
        return Robolectric.buildActivity(MainActivity.class, AppLauncher.launchIntent(bookPath)).setup().get();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String txtBook(String text) throws Exception {
        // The same name each time, so each call overwrites the previous book.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "livre.txt");
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    /** Downloads the model from the host stand-in, then generates the given book in the given format. */
    static MainActivity generate(String book, int formatId) throws Exception {
        MainActivity activity = start(txtBook(book));
        // Download comes first because synthesis throws while any model file is missing.
        AppLauncher.clickAndWait(activity, R.id.btnDownloadModels);
        ((RadioGroup) activity.findViewById(R.id.rgExportFormat)).check(formatId);
        AppLauncher.clickAndWait(activity, R.id.btnGenerateAudio);
        return activity;
    }

    @Test
    public void startShowsModelMissingVoicesAndWav() {
        MainActivity activity = start(null);
        assertTrue(text(activity, R.id.tvModelStatus).contains("Non téléchargé"));
        Spinner voices = activity.findViewById(R.id.spnVoices);
        assertEquals(KokoroAudioEngine.getAvailableVoices().size(), voices.getCount());
        // The activity's default voice is the French one, first in getAvailableVoices.
        assertTrue(voices.getSelectedItem().toString().contains("Français"));
        assertEquals(R.id.rbWav, ((RadioGroup) activity.findViewById(R.id.rgExportFormat)).getCheckedRadioButtonId());
    }

    @Test
    public void downloadFromHostMakesModelReady() throws Exception {
        MainActivity activity = start(null);
        AppLauncher.clickAndWait(activity, R.id.btnDownloadModels);
        assertTrue(text(activity, R.id.tvModelStatus).contains("Téléchargé & Prêt"));
    }

    @Test
    public void downloadWithNothingListeningShowsError() throws Exception {
        // Binding and then closing a socket yields a port with nothing listening, so the
        // connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("kokoro.base.url", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        MainActivity activity = start(null);
        AppLauncher.clickAndWait(activity, R.id.btnDownloadModels);
        assertTrue(text(activity, R.id.tvProgressStatus).startsWith("Erreur : "));
        // After the failure the download button is usable again and the model still counts as
        // missing.
        assertTrue(activity.findViewById(R.id.btnDownloadModels).isEnabled());
        assertTrue(text(activity, R.id.tvModelStatus).contains("Non téléchargé"));
    }

    @Test
    public void generateTxtBookAsWav() throws Exception {
        // Over 510 symbols, so the text is spoken in two runs; the newlines are not in the vocabulary.
        String book = "Il était une fois, à Noël, un petit livre.\n".repeat(14);
        // 14 lines of 42 symbols give 588, plus the 14 of "texte complet." counted below, so 602
        // symbols split into runs of 510 and 92.
        MainActivity activity = generate(book, R.id.rbWav);
        File[] files = activity.getExternalFilesDir("audiobooks").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".wav"));
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(files[0].toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav.array(), 0, 4, StandardCharsets.US_ASCII));
        assertEquals("WAVE", new String(wav.array(), 8, 4, StandardCharsets.US_ASCII));
        // Canonical 44-byte WAV header: channel count at byte 22, sample rate at 24, data size at
        // 40.
        assertEquals(1, wav.getShort(22));
        assertEquals(24000, wav.getInt(24));
        // The tiny model gives 1800 samples per token, the two pads of each run included.
        int symbols = ("texte complet." + book).replace("\n", "").length();
        assertTrue(symbols > 510 && symbols <= 1020);
        // 602 symbols plus 2 pads for each of the 2 runs give 606 ids: 2 bytes × 1800 × 606 =
        // 2,181,600 data bytes.
        assertEquals(2 * 1800 * (symbols + 4), wav.getInt(40));
        assertEquals(44 + wav.getInt(40), wav.capacity());
        boolean sound = false;
        // At least one non-zero sample must exist, so output that is all silence fails.
        for (int i = 44; i < wav.capacity(); i += 2) sound |= wav.getShort(i) != 0;
        assertTrue(sound);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cardPlayer).getVisibility());
        // The size in the message is whole kilobytes from integer division.
        assertEquals("Audio terminé : " + files[0].getName() + " (" + files[0].length() / 1024 + " Ko)",
                text(activity, R.id.tvProgressStatus));
    }

    @Test
    public void generateTxtBookAsM4bAndMp3() throws Exception {
        File dir = generate("Un livre audio en M4B.", R.id.rbM4b).getExternalFilesDir("audiobooks");
        byte[] m4b = Files.readAllBytes(dir.listFiles()[0].toPath());
        assertTrue(dir.listFiles()[0].getName().endsWith(".m4b"));
        // Bytes 4 to 11 hold the "ftyp" box type and the major brand that encode sets through its
        // brand option.
        assertEquals("ftypM4B ", new String(m4b, 4, 8, StandardCharsets.US_ASCII));
        assertTrue(m4b.length > 1000);
        // Deleted so that the MP3 is the only file and listFiles()[0] finds it.
        dir.listFiles()[0].delete();
        generate("Puis le même livre en MP3.", R.id.rbMp3);
        byte[] mp3 = Files.readAllBytes(dir.listFiles()[0].toPath());
        assertTrue(dir.listFiles()[0].getName().endsWith(".mp3"));
        // An MP3 starts either with an ID3 tag or with a frame sync: 0xFF followed by a byte whose
        // top three bits are set.
        assertTrue(new String(mp3, 0, 3, StandardCharsets.US_ASCII).equals("ID3") || (mp3[0] & 0xff) == 0xff && (mp3[1] & 0xe0) == 0xe0);
        assertTrue(mp3.length > 1000);
    }

    /**
     * Reads private fields by name via reflection; renaming executor, audioEngine or session
     * breaks the test below.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void destroyWhileTheWorkerIsBusyReleasesTheEngineAfterIt() throws Exception {
        MainActivity activity = start(txtBook("Un livre lu pendant une rotation."));
        AppLauncher.clickAndWait(activity, R.id.btnDownloadModels);
        ExecutorService worker = (ExecutorService) field(activity, "executor");
        CountDownLatch busy = new CountDownLatch(1);
        // Keeps the single worker busy so the generate job queues behind it and is still waiting
        // when the activity is destroyed.
        worker.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException ignored) {
            }
        });
        // A plain click, not clickAndWait, because the job cannot start until the latch is
        // released.
        activity.findViewById(R.id.btnGenerateAudio).performClick();
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
        busy.countDown();
        // awaitTermination returns true only after shutdown, so this also requires destruction to
        // shut the executor down; the queued job must still finish.
        assertTrue(worker.awaitTermination(30, TimeUnit.SECONDS));
        assertEquals(1, activity.getExternalFilesDir("audiobooks").listFiles().length);
        // The engine's session is cleared only after the queued generation has used it.
        assertNull(field(field(activity, "audioEngine"), "session"));
    }

    /** A document provider as the system picker hands one out: a display name and the book's bytes. */
    public static class BookProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; each test sets it
         * before the picker result arrives.
         */
        static File book;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Returns the same single-column row for any Uri or projection.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{"Mon livre.txt"});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Every Uri opens the same file, read-only.
            return ParcelFileDescriptor.open(book, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    @Test
    public void importWithPickerLoadsTheBookAndCancelChangesNothing() throws Exception {
        // The file name differs from the display name, so the label shown can only come from the
        // provider's query.
        BookProvider.book = new File(RuntimeEnvironment.getApplication().getCacheDir(), "document-42");
        Files.write(BookProvider.book.toPath(), "Un livre choisi dans le sélecteur.".getBytes(StandardCharsets.UTF_8));
        // Registers the provider under the authority used by the content Uri passed back below.
        Robolectric.setupContentProvider(BookProvider.class, "livres");
        MainActivity activity = start(null);
        AppLauncher.clickAndWait(activity, R.id.btnDownloadModels);

        activity.findViewById(R.id.btnImportFile).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://livres/document/42")));
        assertEquals("Fichier chargé : Mon livre.txt", text(activity, R.id.tvFileInfo));
        assertEquals("Document importé : Mon livre.txt", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.btnImportFile).performClick();
        picker = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled result with no data must leave the loaded book in place.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Fichier chargé : Mon livre.txt", text(activity, R.id.tvFileInfo));

        // Generation reads the book through the content Uri from the picker.
        AppLauncher.clickAndWait(activity, R.id.btnGenerateAudio);
        assertTrue(text(activity, R.id.tvProgressStatus).startsWith("Audio terminé : "));
    }

    @Test
    public void openByPathLoadsAnExistingFileOnly() throws Exception {
        // A path that does not exist leaves no book loaded.
        assertEquals("Aucun fichier sélectionné", text(start("/nulle/part/livre.txt"), R.id.tvFileInfo));
        File book = new File(RuntimeEnvironment.getApplication().getCacheDir(), "conte.epub");
        // One byte is enough: at launch only the file's existence matters, not its content.
        Files.write(book.toPath(), new byte[]{1});
        assertEquals("Fichier chargé : conte.epub", text(start(book.getPath()), R.id.tvFileInfo));
    }

    @Test
    public void listenPlaysPausesResumesAndEnds() throws Exception {
        MainActivity activity = start(null);
        activity.findViewById(R.id.btnPlayAudio).performClick();
        assertEquals("Aucun fichier audio disponible", ShadowToast.getTextOfLatestToast());

        activity = generate("Une courte histoire.", R.id.rbWav);
        File audio = activity.getExternalFilesDir("audiobooks").listFiles()[0];
        TextView play = activity.findViewById(R.id.btnPlayAudio);
        play.performClick();
        // The first attempt fails because ShadowMediaPlayer has no media info for this file yet;
        // it is then registered with a duration of 1000 ms.
        assertEquals("Impossible de lire ce fichier audio", ShadowToast.getTextOfLatestToast());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.fromFile(audio)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        play.performClick();
        assertEquals("Pause", play.getText().toString());
        play.performClick();
        assertEquals("Reprendre", play.getText().toString());
        play.performClick();
        assertEquals("Pause", play.getText().toString());
        // Two seconds exceed the 1000 ms duration, so playback completes and the label returns to
        // its start value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Écouter", play.getText().toString());

        // Destroying while playback runs must not throw; the test makes no other check here.
        play.performClick();
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
    }

    @Test
    public void shareSendsTheAudioThroughTheFileProvider() throws Exception {
        MainActivity activity = generate("Un livre à partager.", R.id.rbWav);
        activity.findViewById(R.id.btnExportShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        // Without the read grant the receiving app could not open the content Uri.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.obrovan.audio.fileprovider", stream.getScheme() + "://" + stream.getAuthority());
        File audio = activity.getExternalFilesDir("audiobooks").listFiles()[0];
        // Reading the shared Uri back must give exactly the bytes of the generated file.
        try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(Files.readAllBytes(audio.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void generateWithoutModelShowsError() throws Exception {
        MainActivity activity = start(txtBook("Un livre."));
        // No download was made, so generation fails with the engine's error message.
        AppLauncher.clickAndWait(activity, R.id.btnGenerateAudio);
        assertTrue(text(activity, R.id.tvProgressStatus).startsWith("Erreur : Modèle Kokoro ONNX non téléchargé"));
        // The player stays hidden when no audio was produced.
        assertEquals(View.GONE, activity.findViewById(R.id.cardPlayer).getVisibility());
    }

    @Test
    public void generateWithoutBookShowsToast() {
        MainActivity activity = start(null);
        activity.findViewById(R.id.btnGenerateAudio).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("sélectionner un livre"));
        // The button stays enabled and no progress bar shows, so no work was started.
        assertTrue(activity.findViewById(R.id.btnGenerateAudio).isEnabled());
        assertFalse(activity.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE);
    }
}
