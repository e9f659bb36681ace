package com.obrovan.audio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Helper pour encoder un flux PCM 16-bit brut en un conteneur de fichier .WAV.
 */
public class WavWriter {

    public static void writeWav(File file, short[] samples, int sampleRate, int channels) throws IOException {
        int byteRate = sampleRate * channels * 2; // 16 bits = 2 octets
        int blockAlign = channels * 2;
        int bitsPerSample = 16;
        int dataLength = samples.length * 2;
        int chunkSize = 36 + dataLength;

        try (FileOutputStream out = new FileOutputStream(file)) {
            // En-tête RIFF
            out.write(new byte[]{'R', 'I', 'F', 'F'});
            out.write(intToByteArray(chunkSize));
            out.write(new byte[]{'W', 'A', 'V', 'E'});

            // Bloc fmt 
            out.write(new byte[]{'f', 'm', 't', ' '});
            out.write(intToByteArray(16)); // Taille du bloc PCM
            out.write(shortToByteArray((short) 1)); // Format PCM (1)
            out.write(shortToByteArray((short) channels)); // Nombre de canaux
            out.write(intToByteArray(sampleRate)); // Sample Rate
            out.write(intToByteArray(byteRate)); // Byte Rate
            out.write(shortToByteArray((short) blockAlign)); // Block Align
            out.write(shortToByteArray((short) bitsPerSample)); // Bits per Sample

            // Bloc de données
            out.write(new byte[]{'d', 'a', 't', 'a'});
            out.write(intToByteArray(dataLength));

            // Écriture des échantillons
            byte[] pcmBytes = new byte[samples.length * 2];
            for (int i = 0; i < samples.length; i++) {
                pcmBytes[i * 2] = (byte) (samples[i] & 0xff);
                pcmBytes[i * 2 + 1] = (byte) ((samples[i] >> 8) & 0xff);
            }
            out.write(pcmBytes);
        }
    }

    private static byte[] intToByteArray(int value) {
        return new byte[]{
                (byte) (value & 0xff),
                (byte) ((value >> 8) & 0xff),
                (byte) ((value >> 16) & 0xff),
                (byte) ((value >> 24) & 0xff)
        };
    }

    private static byte[] shortToByteArray(short value) {
        return new byte[]{
                (byte) (value & 0xff),
                (byte) ((value >> 8) & 0xff)
        };
    }
}
