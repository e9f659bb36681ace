/*
 * Downloads a speech model, its config vocabulary and one style file per listed voice into the
 * app's files directory, then turns text into 16-bit mono samples and writes them as WAV or
 * encodes them with FFmpeg. requiredFiles() feeds both the download loop and the readiness check,
 * so both see the same set of files. synthesizeChapter throws until every file is present; the
 * ONNX session is opened lazily by session() and kept across calls until release() closes it. Text
 * is mapped code point by code point to vocabulary ids and split into runs of at most MAX_TOKENS,
 * and each run's waveform is appended to one growing sample array.
 */
package com.obrovan.audio;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameRecorder;

/**
 * Moteur de synthèse vocale Kokoro sur ONNX Runtime : télécharge une fois le modèle, son
 * vocabulaire et les styles des voix, puis lit un texte et l'écrit dans un fichier audio.
 */
public class KokoroAudioEngine {

    /**
     * Used both for the WAV header and for the FFmpeg encoder, so every output format is written
     * at this same rate.
     */
    private static final int SAMPLE_RATE = 24000;
    /**
     * Largest number of vocabulary ids sent in one model run; each run also gets two pad ids, so
     * an input holds at most 512 ids. The style row index is capped at MAX_TOKENS - 1.
     */
    private static final int MAX_TOKENS = 510;
    /**
     * Used only when the system property kokoro.base.url is unset; the tests set that property to
     * point at a local server.
     */
    private static final String DEFAULT_BASE_URL = "https://huggingface.co/onnx-community/Kokoro-82M-v1.0-ONNX/resolve/main/";
    /**
     * Relative both to the base URL and to modelDir, so the local layout mirrors the remote one.
     * requiredFiles puts this first, and initializeModels gives index 0 the 0 to 90 % progress
     * range.
     */
    private static final String MODEL_FILE = "onnx/model_quantized.onnx";
    private static final String CONFIG_FILE = "config.json";

    /**
     * Receives a status text and a percent from 0 to 100, called on whatever thread runs the
     * download or synthesis loop.
     */
    public interface ProgressCallback {
        void onProgress(String status, int percent);
    }

    /**
     * id names the style file voices/<id>.bin and goes into the output file name; toString returns
     * label, so adapters that show items as text display the label.
     */
    public static class VoiceOption {
        public final String id;
        public final String label;

        public VoiceOption(String id, String label) {
            this.id = id;
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * <filesDir>/kokoro; every required file lives below it at its relative path.
     */
    private final File modelDir;
    /**
     * Null until the first session() call and again after release().
     */
    private OrtSession session;

    public KokoroAudioEngine(Context context) {
        modelDir = new File(context.getFilesDir(), "kokoro");
    }

    /**
     * Builds a new fixed-size list on each call. requiredFiles derives the voice files from it, so
     * a voice added here is also downloaded and checked.
     */
    public static List<VoiceOption> getAvailableVoices() {
        return Arrays.asList(
                new VoiceOption("ff_siwis", "Siwis (Français, femme)"),
                new VoiceOption("af_heart", "Heart (Anglais US, femme)"),
                new VoiceOption("af_bella", "Bella (Anglais US, femme)"),
                new VoiceOption("am_michael", "Michael (Anglais US, homme)"),
                new VoiceOption("bf_emma", "Emma (Anglais UK, femme)"),
                new VoiceOption("bm_george", "George (Anglais UK, homme)"));
    }

    /**
     * Order is model, config, then one voice file per voice in list order; initializeModels relies
     * on the model being at index 0.
     */
    private static List<String> requiredFiles() {
        List<String> files = new ArrayList<>(Arrays.asList(MODEL_FILE, CONFIG_FILE));
        for (VoiceOption voice : getAvailableVoices()) {
            files.add("voices/" + voice.id + ".bin");
        }
        return files;
    }

    /**
     * Checks presence only, not size or content; interrupted downloads do not count because they
     * stay under a .part name.
     */
    public boolean areModelsDownloaded() {
        for (String name : requiredFiles()) {
            if (!new File(modelDir, name).exists()) return false;
        }
        return true;
    }

    /** Télécharge les fichiers manquants (le modèle de 0 à 90 %, le reste jusqu'à 100 %), puis ouvre le modèle. */
    public void initializeModels(ProgressCallback callback) throws Exception {
        // Read on each call, so a test can change the property between runs.
        String baseUrl = System.getProperty("kokoro.base.url", DEFAULT_BASE_URL);
        List<String> files = requiredFiles();
        for (int i = 0; i < files.size(); i++) {
            File dest = new File(modelDir, files.get(i));
            if (!dest.exists()) {
                // Each later file gets a tenth share of the last 10 %, with integer division. With
                // 8 files, the config (i = 1) gets 90 to 91, and the last voice (i = 7) gets 98
                // (90 + 60/7) to 100. Skipped files leave a jump in the reported percent.
                int from = i == 0 ? 0 : 90 + 10 * (i - 1) / (files.size() - 1);
                int to = i == 0 ? 90 : 90 + 10 * i / (files.size() - 1);
                download(baseUrl + files.get(i), dest, callback, from, to);
            }
        }
        callback.onProgress("Vérification du modèle Kokoro ONNX...", 100);
        // Closing first drops a session opened on earlier files; session() then opens the model at
        // once, so an unreadable model fails here rather than during synthesis.
        release();
        session();
        callback.onProgress("Modèle Kokoro ONNX prêt", 100);
    }

    /**
     * Writes to dest.part and renames only after the whole body is read, so a failed transfer
     * never leaves a file that areModelsDownloaded accepts. A later attempt rewrites the .part
     * file from the start.
     */
    private static void download(String url, File dest, ProgressCallback callback, int from, int to) throws IOException {
        // The parent can be a subdirectory such as voices/, which may not exist yet.
        dest.getParentFile().mkdirs();
        File part = new File(dest.getPath() + ".part");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status other than 200 fails the whole initialisation, and earlier files stay in
            // place for the next attempt.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("téléchargement impossible de " + url + " (HTTP " + connection.getResponseCode() + ")");
            }
            // -1 when the server sends no length; no progress is then reported for this file.
            long total = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[64 * 1024];
                long done = 0;
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                    done += read;
                    if (total > 0) {
                        // Multiplies before dividing in long arithmetic: for the model (0 to 90)
                        // with half the bytes read, 0 + 90 * done / total gives 45.
                        callback.onProgress("Téléchargement de " + dest.getName() + "...", (int) (from + (to - from) * done / total));
                    }
                }
            }
        } finally {
            // Runs on success and on failure; the rename below is reached only if no exception was
            // thrown.
            connection.disconnect();
        }
        if (!part.renameTo(dest)) throw new IOException("impossible d'enregistrer " + dest);
    }

    /**
     * Opens the model file once and reuses the session for every run until release().
     */
    private OrtSession session() throws OrtException {
        if (session == null) {
            session = OrtEnvironment.getEnvironment().createSession(new File(modelDir, MODEL_FILE).getPath(), new OrtSession.SessionOptions());
        }
        return session;
    }

    /**
     * Lit le texte avec la voix donnée, par segments d'au plus 510 symboles du vocabulaire, et
     * l'écrit dans outputDir au format demandé ; renvoie le fichier.
     */
    public File synthesizeChapter(String text, VoiceOption voice, String format, File outputDir, ProgressCallback callback) throws Exception {
        if (!areModelsDownloaded()) {
            throw new Exception("Modèle Kokoro ONNX non téléchargé : téléchargez-le d'abord.");
        }
        // The config's "vocab" object maps each symbol string to its numeric id.
        JSONObject vocab = new JSONObject(new String(Files.readAllBytes(new File(modelDir, CONFIG_FILE).toPath()), StandardCharsets.UTF_8))
                .getJSONObject("vocab");
        Map<Integer, Long> ids = new HashMap<>();
        for (Iterator<String> it = vocab.keys(); it.hasNext(); ) {
            String symbol = it.next();
            // Keyed by the symbol's first code point, so the text can be looked up one code point
            // at a time.
            ids.put(symbol.codePointAt(0), vocab.getLong(symbol));
        }
        List<Long> tokens = new ArrayList<>();
        // Lowercases with the default locale; code points missing from the vocabulary, such as
        // newlines, are dropped without notice.
        text.toLowerCase().codePoints().forEach(c -> {
            if (ids.containsKey(c)) tokens.add(ids.get(c));
        });
        // Also covers text made only of unknown characters, not just empty text.
        if (tokens.isEmpty()) {
            throw new Exception("Aucun texte prononçable dans le document.");
        }
        // The voice file is read as little-endian floats in rows of 256; one row is chosen per run
        // below.
        ByteBuffer styles = ByteBuffer.wrap(Files.readAllBytes(new File(modelDir, "voices/" + voice.id + ".bin").toPath()))
                .order(ByteOrder.LITTLE_ENDIAN);

        OrtEnvironment env = OrtEnvironment.getEnvironment();
        // Ceiling division: 1000 ids give (1000 + 509) / 510 = 2 runs of 510 and 490 ids.
        int runs = (tokens.size() + MAX_TOKENS - 1) / MAX_TOKENS;
        short[] samples = new short[0];
        int count = 0;
        for (int r = 0; r < runs; r++) {
            List<Long> run = tokens.subList(r * MAX_TOKENS, Math.min(tokens.size(), (r + 1) * MAX_TOKENS));
            long[] inputIds = new long[run.size() + 2]; // un 0 de bourrage à chaque bout
            // Filling from index 1 leaves the zeros Java gives a new array at the first and last
            // positions.
            for (int i = 0; i < run.size(); i++) inputIds[i + 1] = run.get(i);
            float[] style = new float[256];
            // The row index is the run length, capped at 509: a run of 490 ids starts reading at
            // byte 490 * 256 * 4 = 501760. asFloatBuffer starts at that position.
            styles.position(Math.min(run.size(), MAX_TOKENS - 1) * style.length * Float.BYTES);
            styles.asFloatBuffer().get(style);

            // The input names must match the model's input names; try-with-resources closes the
            // three tensors and the result after each run.
            try (OnnxTensor idsTensor = OnnxTensor.createTensor(env, new long[][]{inputIds});
                 OnnxTensor styleTensor = OnnxTensor.createTensor(env, new float[][]{style});
                 OnnxTensor speedTensor = OnnxTensor.createTensor(env, new float[]{1f});
                 OrtSession.Result result = session().run(Map.of("input_ids", idsTensor, "style", styleTensor, "speed", speedTensor))) {
                // The first output is the waveform; the buffer is read before the result is
                // closed.
                FloatBuffer wave = ((OnnxTensor) result.get(0)).getFloatBuffer();
                // Grows to at least double the current size, or exactly enough if one run's output
                // is larger, so copies stay few across many runs.
                if (count + wave.remaining() > samples.length) {
                    samples = Arrays.copyOf(samples, Math.max(samples.length * 2, count + wave.remaining()));
                }
                while (wave.hasRemaining()) {
                    // Clamps to [-1, 1] and scales by 32767: 0.5 becomes round(16383.5) = 16384
                    // and -1 becomes -32767.
                    samples[count++] = (short) Math.round(Math.max(-1f, Math.min(1f, wave.get())) * Short.MAX_VALUE);
                }
            }
            // Percent counts finished runs: with 2 runs it reports 50 then 100.
            callback.onProgress("Synthèse vocale : segment " + (r + 1) + "/" + runs, (r + 1) * 100 / runs);
        }
        // Trims the spare capacity left by doubling so the writers see only real samples.
        samples = Arrays.copyOf(samples, count);

        outputDir.mkdirs();
        // The millisecond timestamp keeps runs with the same voice from sharing a name; format is
        // used as the extension unchanged.
        File output = new File(outputDir, "livre_audio_" + voice.id + "_" + System.currentTimeMillis() + "." + format);
        // Only the exact string "wav" is written directly; every other value goes to encode, which
        // treats anything but "m4b" as MP3.
        if ("wav".equals(format)) {
            WavWriter.writeWav(output, samples, SAMPLE_RATE, 1);
        } else {
            encode(output, samples, format);
        }
        return output;
    }

    /** M4B : AAC dans un conteneur MPEG-4 de marque M4B ; MP3 : libmp3lame. */
    private static void encode(File output, short[] samples, String format) throws Exception {
        // Sets FFmpeg's log level for the whole process, not only for this recorder.
        avutil.av_log_set_level(avutil.AV_LOG_ERROR);
        try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(output, 1)) {
            if ("m4b".equals(format)) {
                // The ipod muxer writes an MPEG-4 file; the brand option sets its major brand,
                // which the tests read back as "ftypM4B ".
                recorder.setFormat("ipod");
                recorder.setAudioCodec(avcodec.AV_CODEC_ID_AAC);
                recorder.setOption("brand", "M4B ");
            } else {
                recorder.setFormat("mp3");
                recorder.setAudioCodec(avcodec.AV_CODEC_ID_MP3);
            }
            recorder.setSampleRate(SAMPLE_RATE);
            recorder.setAudioChannels(1);
            // Must be called before recording; leaving the try block closes the recorder after the
            // samples are recorded.
            recorder.start();
            // Sends all samples in one call as mono at SAMPLE_RATE.
            recorder.recordSamples(SAMPLE_RATE, 1, ShortBuffer.wrap(samples));
        }
    }

    /**
     * A second call finds session null and does nothing. A close error is swallowed and the field
     * is still cleared, so the next session() opens a new session.
     */
    public void release() {
        if (session != null) {
            try {
                session.close();
            } catch (OrtException ignored) {
                // la session est abandonnée de toute façon
            }
            session = null;
        }
    }
}
