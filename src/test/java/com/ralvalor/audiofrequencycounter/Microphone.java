/*
 * Feeds Robolectric's shadow AudioRecord with 16-bit samples, either a sine computed per sample or
 * a fixed array played in a loop, which wav fills by walking the chunks of a WAV file.
 * readInShortArray paces itself against the wall clock: the first read fixes the start time, and
 * every read sleeps until its last sample would have arrived at RATE samples per second. Only
 * after that does it fill the caller's slice. The delivered counter and start time are shared by
 * all reads under the instance lock, so the sine's phase and the loop's position carry on from one
 * read to the next.
 */
package com.ralvalor.audiofrequencycounter;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The host's microphone: plays a sine, or a 16-bit mono PCM WAV file in a loop, at 44.1 kHz and in
 * real time, so a blocking read waits for its samples as it does on a device.
 */
final class Microphone implements ShadowAudioRecord.AudioRecordSource {
    static final int RATE = 44100;

    /**
     * Null selects the sine; otherwise the array is looped and the sine fields are unused.
     */
    private final short[] samples;
    private final double frequency;
    private final double amplitude;
    private final double offset;
    /**
     * Samples handed out since the first read; it serves both as the sine's time index and as the
     * loop position.
     */
    private long delivered;
    /**
     * Zero means no read has happened yet.
     */
    private long startNanos;

    private Microphone(short[] samples, double frequency, double amplitude, double offset) {
        this.samples = samples;
        this.frequency = frequency;
        this.amplitude = amplitude;
        this.offset = offset;
    }

    /** A sine of the given frequency and amplitude (in 16-bit units) around offset. */
    static Microphone tone(double frequency, double amplitude, double offset) {
        return new Microphone(null, frequency, amplitude, offset);
    }

    /** The given samples, played in a loop. */
    static Microphone samples(short[] samples) {
        return new Microphone(samples, 0, 0, 0);
    }

    /** The samples of a 16-bit mono PCM WAV file, played in a loop. */
    static Microphone wav(String path) throws IOException {
        byte[] file = Files.readAllBytes(Paths.get(path));
        ByteBuffer buffer = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        // Rejects files shorter than the 12-byte header, or whose words at offsets 0 and 8 are not
        // the expected header tags.
        if (file.length < 12 || buffer.getInt(0) != 0x46464952 || buffer.getInt(8) != 0x45564157) {
            throw new IOException(path + " is not a WAV file");
        }
        int position = 12;
        // Each chunk is an 8-byte header, an id and a little-endian size, followed by size bytes;
        // the walk stops when fewer than 8 bytes remain.
        while (position + 8 <= file.length) {
            int id = buffer.getInt(position);
            int size = buffer.getInt(position + 4);
            if (id == 0x20746d66) { // "fmt "
                // Requires format code 1, one channel and 16 bits per sample; the file's sample
                // rate is never read, so samples always play at RATE.
                if (buffer.getShort(position + 8) != 1 || buffer.getShort(position + 10) != 1
                        || buffer.getShort(position + 22) != 16) {
                    throw new IOException(path + " is not 16-bit mono PCM");
                }
            } else if (id == 0x61746164) { // "data"
                // A data chunk that claims more bytes than remain is clipped, and an odd byte is
                // dropped: a size of 1000 with 601 bytes left gives 300 samples.
                short[] samples = new short[Math.min(size, file.length - position - 8) / 2];
                buffer.position(position + 8);
                // The short view keeps the buffer's little-endian order and starts at the position
                // just set.
                buffer.asShortBuffer().get(samples);
                return samples(samples);
            }
            // Odd-sized chunks are followed by a pad byte, so a size of 5 advances 14 bytes.
            position += 8 + size + (size & 1);
        }
        throw new IOException(path + " has no data");
    }

    @Override
    public synchronized int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
        if (startNanos == 0) startNanos = System.nanoTime();
        // The time when the last requested sample is due: a first read of 4410 shorts is due 100
        // ms after the start; isBlocking is not consulted.
        long due = (delivered + sizeInShorts) * 1_000_000_000L / RATE + startNanos;
        long wait = due - System.nanoTime();
        if (wait > 0) {
            try {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            } catch (InterruptedException e) {
                // An interrupted read returns 0 samples and leaves delivered unchanged, so no
                // samples are skipped.
                return 0;
            }
        }
        for (int i = 0; i < sizeInShorts; i++) {
            long k = delivered + i;
            // k is a long so the counter can't overflow; k / RATE is the sample's time in seconds.
            double value = samples != null ? samples[(int) (k % samples.length)]
                    : offset + amplitude * Math.sin(2 * Math.PI * frequency * k / RATE);
            // Values beyond the 16-bit range saturate instead of wrapping: 40000 becomes 32767.
            audioData[offsetInShorts + i] = (short) Math.max(-32768, Math.min(32767, Math.round(value)));
        }
        delivered += sizeInShorts;
        return sizeInShorts;
    }
}
