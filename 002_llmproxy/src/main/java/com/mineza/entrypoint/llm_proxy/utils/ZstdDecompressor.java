/*
 * Decompresses a zstd request body into memory while enforcing a byte cap. The whole compressed
 * body is copied to an array, and the frame header's declared size is compared to the cap first.
 * The array is then streamed through ZstdInputStream in fixed chunks into an in-memory output. A
 * running total is checked before each chunk is kept.
 */
package com.mineza.entrypoint.llm_proxy.utils;

import com.github.luben.zstd.Zstd;
import com.github.luben.zstd.ZstdInputStream;
import com.mineza.entrypoint.llm_proxy.exception.PayloadTooLargeException;

import io.gravitee.gateway.api.buffer.Buffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.jspecify.annotations.NullMarked;

/**
 * Bounded Zstandard decompressor for request bodies.
 *
 * <p>Decompression is capped by {@code maxDecompressedSizeInBytes}. Both checks are enforced:</p>
 * <ul>
 *   <li><b>Pre-check</b> the frame header's declared content size when it is present, so an
 *       oversized payload is rejected before any output buffer is allocated.</li>
 *   <li><b>In-stream count</b> the bytes actually produced and abort once the cap is exceeded,
 *       which also covers streams that omit the content-size field.</li>
 * </ul>
 */
@NullMarked
public class ZstdDecompressor {

    /**
     * Upper bound on bytes returned by one read, so the kept output can fall short of the cap by
     * up to this much when a stream is rejected.
     */
    private static final int CHUNK = 8192;

    /**
     * Not validated: with zero, any non-empty output is rejected.
     */
    private final long maxDecompressedSize;

    /**
     * @param maxDecompressedSizeInBytes maximum number of bytes the decompressed body may produce.
     */
    public ZstdDecompressor(long maxDecompressedSizeInBytes) {
        this.maxDecompressedSize = maxDecompressedSizeInBytes;
    }

    /**
     * Decompresses a zstd-compressed {@code input}.
     *
     * @param input the compressed request body.
     * @return a {@link Buffer} containing the decompressed bytes.
     * @throws PayloadTooLargeException if the decompressed size exceeds the configured cap.
     * @throws IOException if decompression fails.
     */
    public Buffer decompress(Buffer input) throws PayloadTooLargeException, IOException {
        byte[] compressed = input.getBytes();

        long declaredSize = declaredSize(compressed);
        // A negative result means the size is unknown; it never exceeds a non-negative cap, so
        // such frames fall through to the stream count. Example: declared 20000 with cap 10000 is
        // rejected here.
        if (declaredSize > maxDecompressedSize) {
            throw new PayloadTooLargeException(
                    "Decompressed request body would be " + declaredSize + " bytes, above the " + maxDecompressedSize + " cap");
        }

        // Try-with-resources closes the stream on both success and thrown exceptions.
        try (ZstdInputStream stream = new ZstdInputStream(new ByteArrayInputStream(compressed))) {
            ByteArrayOutputStream decompressed = new ByteArrayOutputStream();
            byte[] chunk = new byte[CHUNK];
            long total = 0;
            int read;
            while ((read = stream.read(chunk)) != -1) {
                total += read;
                // The check runs before the write. With cap 10000, the second 8192-byte read
                // brings the total to 16384 and throws, while only 8192 bytes are held.
                if (total > maxDecompressedSize) {
                    throw new PayloadTooLargeException("Decompressed request body exceeds the " + maxDecompressedSize + " byte cap");
                }
                decompressed.write(chunk, 0, read);
            }
            return Buffer.buffer(decompressed.toByteArray());
        }
    }

    /**
     * Declared decompressed size from the zstd frame header, or a negative value when the field
     * is absent or cannot be read, leaving the in-stream byte count as the sole enforcement.
     */
    private static long declaredSize(byte[] compressed) {
        try {
            return Zstd.getFrameContentSize(compressed);
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
