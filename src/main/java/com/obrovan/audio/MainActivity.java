/*
 * Lets the user pick a book file, download the Kokoro ONNX model, turn the book into one audio
 * file with a chosen voice and format, then play or share that file. The document comes either
 * from the system picker or from a "file_path" extra, and is held in selectedFileUri and
 * selectedFileName. Model download and generation run as tasks on one single-thread executor, so
 * they run one after another and never at the same time. Progress callbacks from the engine are
 * posted to the main handler to update the views. The result lands in generatedAudioFile, which
 * the play and share buttons read.
 */
package com.obrovan.audio;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity {

    /**
     * Set by the picker callback or by onCreate; startAudioGeneration refuses to run while it is
     * still null.
     */
    private Uri selectedFileUri = null;
    /**
     * Passed to DocumentExtractor.extract with the Uri; after a pick it is never null, because
     * getFileNameFromUri falls back to "livre.txt".
     */
    private String selectedFileName = "";
    private KokoroAudioEngine audioEngine;
    /**
     * Because there is only one thread, a download and a generation queued back to back run in
     * order, and onDestroy relies on this to release the engine only after pending work.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Worker tasks touch views only through this handler, since views must be changed on the UI
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Views
    private Button btnImportFile, btnDownloadModels, btnGenerateAudio, btnPlayAudio, btnExportShare;
    private TextView tvFileInfo, tvModelStatus, tvProgressStatus;
    private Spinner spnVoices;
    private RadioGroup rgExportFormat;
    private CardView cardPlayer;
    private ProgressBar progressBar;

    /**
     * Replaced after each successful generation; play and share check that it still exists before
     * using it.
     */
    private File generatedAudioFile = null;
    /**
     * Null when no player is loaded; the play button uses null versus isPlaying to choose between
     * create, resume and pause.
     */
    private MediaPlayer mediaPlayer = null;

    // Launcher pour le Storage Access Framework (SAF)
    private final ActivityResultLauncher<Intent> filePickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // A cancelled pick, or a result without data, leaves the previous selection
                // unchanged.
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                    selectedFileUri = result.getData().getData();
                    selectedFileName = getFileNameFromUri(selectedFileUri);
                    tvFileInfo.setText("Fichier chargé : " + selectedFileName);
                    Toast.makeText(this, "Document importé : " + selectedFileName, Toast.LENGTH_SHORT).show();
                }
            }
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Initialisation du moteur audio Kokoro
        audioEngine = new KokoroAudioEngine(this);

        // Views must be bound first, because the spinner setup, the listeners and the status text
        // all use the fields that initViews fills.
        initViews();
        setupVoicesSpinner();
        setupListeners();

        updateModelStatusText();

        // Lecture du chemin de fichier transmis en extra
        String intentSharedPath = getIntent() != null ? getIntent().getStringExtra("file_path") : null;
        // The extra is used only when the path names an existing file; otherwise nothing is
        // selected.
        if (intentSharedPath != null && !intentSharedPath.isEmpty()) {
            File f = new File(intentSharedPath);
            if (f.exists()) {
                // This gives a file-scheme Uri, so the name comes from the File itself rather than
                // from a content query.
                selectedFileUri = Uri.fromFile(f);
                selectedFileName = f.getName();
                tvFileInfo.setText("Fichier chargé : " + selectedFileName);
            }
        }
    }

    private void initViews() {
        btnImportFile = findViewById(R.id.btnImportFile);
        tvFileInfo = findViewById(R.id.tvFileInfo);
        spnVoices = findViewById(R.id.spnVoices);
        rgExportFormat = findViewById(R.id.rgExportFormat);
        btnDownloadModels = findViewById(R.id.btnDownloadModels);
        tvModelStatus = findViewById(R.id.tvModelStatus);
        btnGenerateAudio = findViewById(R.id.btnGenerateAudio);
        progressBar = findViewById(R.id.progressBar);
        tvProgressStatus = findViewById(R.id.tvProgressStatus);
        cardPlayer = findViewById(R.id.cardPlayer);
        btnPlayAudio = findViewById(R.id.btnPlayAudio);
        btnExportShare = findViewById(R.id.btnExportShare);
    }

    private void updateModelStatusText() {
        // Called at startup and again after a download or a generation, so the label follows
        // whatever the engine reports.
        if (audioEngine.areModelsDownloaded()) {
            tvModelStatus.setText("Modèle Kokoro ONNX : Téléchargé & Prêt (Hors ligne)");
            btnDownloadModels.setText("Vérifier / Recharger Kokoro ONNX");
        } else {
            tvModelStatus.setText("Modèle Kokoro ONNX : Non téléchargé (~126 Mo requis une seule fois)");
            btnDownloadModels.setText("Télécharger Modèle Kokoro ONNX (126 Mo)");
        }
    }

    private void setupVoicesSpinner() {
        // ArrayAdapter shows each VoiceOption through its toString().
        List<KokoroAudioEngine.VoiceOption> voices = KokoroAudioEngine.getAvailableVoices();
        ArrayAdapter<KokoroAudioEngine.VoiceOption> adapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_dropdown_item, voices);
        spnVoices.setAdapter(adapter);
    }

    private void setupListeners() {
        // Import Document
        btnImportFile.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            String[] mimeTypes = {"application/pdf", "application/epub+zip", "text/plain", "application/octet-stream"};
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            filePickerLauncher.launch(intent);
        });

        // Téléchargement local de Kokoro ONNX
        btnDownloadModels.setOnClickListener(v -> {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            // The button stays disabled until the task ends, so repeated taps cannot queue a
            // second download; both the success path and the error path enable it again.
            btnDownloadModels.setEnabled(false);
            tvProgressStatus.setText("Initialisation Kokoro ONNX...");

            executor.execute(() -> {
                try {
                    // The callback runs on the worker thread, so each status and percent update is
                    // posted to the main thread.
                    audioEngine.initializeModels((status, percent) -> {
                        mainHandler.post(() -> {
                            tvProgressStatus.setText(status);
                            progressBar.setProgress(percent);
                        });
                    });

                    // Reached only if initializeModels returned without throwing.
                    mainHandler.post(() -> {
                        btnDownloadModels.setEnabled(true);
                        updateModelStatusText();
                        Toast.makeText(MainActivity.this, "Kokoro ONNX prêt pour le mode hors ligne !", Toast.LENGTH_SHORT).show();
                    });
                } catch (Exception e) {
                    mainHandler.post(() -> {
                        btnDownloadModels.setEnabled(true);
                        // If the exception has no message, string concatenation shows "Erreur :
                        // null".
                        tvProgressStatus.setText("Erreur : " + e.getMessage());
                        Toast.makeText(MainActivity.this, "Erreur : " + e.getMessage(), Toast.LENGTH_LONG).show();
                    });
                }
            });
        });

        // Génération Audio
        btnGenerateAudio.setOnClickListener(v -> startAudioGeneration());

        // Lecture/Écoute locale
        btnPlayAudio.setOnClickListener(v -> {
            if (generatedAudioFile == null || !generatedAudioFile.exists()) {
                Toast.makeText(MainActivity.this, "Aucun fichier audio disponible", Toast.LENGTH_SHORT).show();
                return;
            }

            // Three cases: a playing player is paused; an existing paused player resumes; with no
            // player, a new one is created from the generated file.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                btnPlayAudio.setText("Reprendre");
            } else {
                if (mediaPlayer != null) {
                    mediaPlayer.start();
                    btnPlayAudio.setText("Pause");
                } else {
                    // MediaPlayer.create prepares synchronously and returns null if the file
                    // cannot be opened, which the else branch reports.
                    mediaPlayer = MediaPlayer.create(this, Uri.fromFile(generatedAudioFile));
                    if (mediaPlayer != null) {
                        // On completion the player is released and cleared, so the next tap builds
                        // a fresh player from whatever file is current.
                        mediaPlayer.setOnCompletionListener(mp -> {
                            btnPlayAudio.setText("Écouter");
                            mediaPlayer.release();
                            mediaPlayer = null;
                        });
                        mediaPlayer.start();
                        btnPlayAudio.setText("Pause");
                    } else {
                        Toast.makeText(MainActivity.this, "Impossible de lire ce fichier audio", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Exporter / Partager
        btnExportShare.setOnClickListener(v -> {
            if (generatedAudioFile == null || !generatedAudioFile.exists()) return;

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("audio/*");
            // getUriForFile throws IllegalArgumentException when the file is outside the paths
            // configured for this authority; the content Uri plus the read grant lets the
            // receiving app open the file.
            Uri fileUri = FileProvider.getUriForFile(this, "com.obrovan.audio.fileprovider", generatedAudioFile);
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, "Partager le livre audio"));
        });
    }

    private void startAudioGeneration() {
        if (selectedFileUri == null) {
            Toast.makeText(this, "Veuillez d'abord sélectionner un livre (PDF, EPUB, TXT)", Toast.LENGTH_LONG).show();
            return;
        }

        // Voice and format are read on the UI thread before the task is queued.
        KokoroAudioEngine.VoiceOption selectedVoice = (KokoroAudioEngine.VoiceOption) spnVoices.getSelectedItem();
        int formatId = rgExportFormat.getCheckedRadioButtonId();
        // Defaults to "wav" when neither M4B nor MP3 is checked, including when no radio is
        // checked at all (-1).
        String format = "wav";
        if (formatId == R.id.rbM4b) format = "m4b";
        else if (formatId == R.id.rbMp3) format = "mp3";

        // Reset UI
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        btnGenerateAudio.setEnabled(false);
        // The old player is hidden and released so the previous audio cannot keep playing while a
        // new file is produced.
        cardPlayer.setVisibility(View.GONE);

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            btnPlayAudio.setText("Écouter");
        }

        // An effectively final copy is needed because format is reassigned above and the lambda
        // cannot capture it.
        final String outputFormatFinal = format;
        executor.execute(() -> {
            try {
                mainHandler.post(() -> tvProgressStatus.setText("Extraction du texte du livre..."));
                List<DocumentExtractor.Chapter> chapters = DocumentExtractor.extract(MainActivity.this, selectedFileUri, selectedFileName);
                
                // An empty result becomes an exception so it goes through the same error path that
                // enables the button again.
                if (chapters.isEmpty()) {
                    throw new Exception("Aucun texte exploitable extrait du document.");
                }

                // Réconsolidation du texte complet avec les titres de chapitres
                StringBuilder fullTextBuilder = new StringBuilder();
                for (DocumentExtractor.Chapter ch : chapters) {
                    // Each chapter becomes "title.\ncontent\n\n"; for example, title "Chapitre 1"
                    // with content "Il était" yields "Chapitre 1.\nIl était\n\n".
                    fullTextBuilder.append(ch.title).append(".\n").append(ch.content).append("\n\n");
                }

                mainHandler.post(() -> tvProgressStatus.setText("Génération vocale Kokoro ONNX..."));

                // This is the app-specific external directory; it can be null when shared storage
                // is unavailable, and it is passed on as is.
                File destinationDir = getExternalFilesDir("audiobooks");
                // The whole joined book is synthesized in a single call, and the returned file
                // becomes the current result.
                generatedAudioFile = audioEngine.synthesizeChapter(
                        fullTextBuilder.toString(),
                        selectedVoice,
                        outputFormatFinal,
                        destinationDir,
                        (status, percent) -> mainHandler.post(() -> {
                            tvProgressStatus.setText(status);
                            progressBar.setProgress(percent);
                        })
                );

                mainHandler.post(() -> {
                    btnGenerateAudio.setEnabled(true);
                    updateModelStatusText();
                    cardPlayer.setVisibility(View.VISIBLE);
                    // Size is shown in units of 1024 bytes by integer division, so 5 000 000 bytes
                    // shows as 4882 Ko.
                    tvProgressStatus.setText("Audio terminé : " + generatedAudioFile.getName() + " (" + (generatedAudioFile.length() / 1024) + " Ko)");
                    Toast.makeText(MainActivity.this, "Livre audio généré avec succès !", Toast.LENGTH_SHORT).show();
                });

            } catch (Exception e) {
                mainHandler.post(() -> {
                    btnGenerateAudio.setEnabled(true);
                    tvProgressStatus.setText("Erreur : " + e.getMessage());
                    Toast.makeText(MainActivity.this, "Erreur : " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    private String getFileNameFromUri(Uri uri) {
        String result = null;
        if (uri.getScheme() != null && uri.getScheme().equals("content")) {
            try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (index >= 0) {
                        result = cursor.getString(index);
                    }
                }
            }
        }
        if (result == null) {
            String path = uri.getPath();
            // A null path, or one without '/', leaves result null and falls through to
            // "livre.txt".
            int cut = path != null ? path.lastIndexOf('/') : -1;
            if (cut != -1 && path != null) {
                result = path.substring(cut + 1);
            }
        }
        return result != null ? result : "livre.txt";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        executor.execute(audioEngine::release); // après la tâche en cours, sur le même fil
        // shutdown stops new tasks from being accepted but lets queued ones finish, so the release
        // queued above still runs.
        executor.shutdown();
    }
}
