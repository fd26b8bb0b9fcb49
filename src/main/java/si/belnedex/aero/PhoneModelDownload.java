/*
 * Downloads a model into a partial file under the write lock of PhoneModelFiles, resuming from the
 * partial file's length with an HTTP Range request, then verifies and promotes it. download()
 * follows redirects by hand for up to five hops, and every hop must pass isTrusted. A 200 response
 * restarts from zero. A 206 response must carry a Content-Range that matches the resume offset.
 * transfer() writes from that offset, refuses data past the expected size, and syncs the file. The
 * stop supplier is polled throughout, and a stop surfaces as IOException("cancelled").
 */
package si.belnedex.aero;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PhoneModelDownload {
    /**
     * Only the complete "bytes first-last/total" form matches; a "*" total or any extra text
     * fails.
     */
    private static final Pattern CONTENT_RANGE =
        Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");
    interface ConnectionFactory {
        HttpURLConnection open(URI uri) throws IOException;
    }

    static void fetch(
            PhoneModelFiles files,
            PhoneModelFiles.Model model,
            BooleanSupplier stop,
            LongConsumer progress,
            ConnectionFactory factory) throws IOException {
        files.withWriteLock(() -> {
            // An already ready model returns without touching the network or reporting progress.
            if (files.ready(model)) return;
            File file = files.partial(model);
            long existing = file.length();
            // A partial file longer than the model cannot be a prefix of it, so it is discarded
            // and the download restarts.
            if (existing > model.bytes()) {
                files.removePartial(model);
                existing = 0L;
            }
            // Space is required only for the missing bytes; for example, a 1,000-byte model with
            // 400 bytes present needs 600.
            files.requireSpace(model.bytes() - existing);
            // A partial file that already has the full length skips the network and goes straight
            // to verification.
            if (existing < model.bytes()) {
                download(model, file, existing, stop, progress, factory);
            }
            checkStop(stop);
            // Full progress is reported before verification, which can still fail.
            progress.accept(model.bytes());
            files.verifyAndPromote(model, file, stop);
        });
    }

    private static void download(
            PhoneModelFiles.Model model,
            File file,
            long existing,
            BooleanSupplier stop,
            LongConsumer progress,
            ConnectionFactory factory) throws IOException {
        URI location = URI.create(model.url());
        // Five loop passes allow at most four redirects followed by a final response; five
        // redirects in a row end at the "host" exception below.
        for (int redirects = 0; redirects < 5; redirects++) {
            checkStop(stop);
            // The first URL and every redirect target are checked before any connection is opened.
            if (!isTrusted(location)) throw new IOException("host");
            HttpURLConnection connection = factory.open(location);
            try {
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(18_000);
                // Redirects are handled in this loop so that each Location passes isTrusted before
                // it is used.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                // An identity encoding keeps the received byte counts equal to file offsets.
                connection.setRequestProperty("Accept-Encoding", "identity");
                if (existing > 0) {
                    connection.setRequestProperty(
                        "Range",
                        "bytes=" + existing + "-");
                }
                int code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_MOVED_PERM
                        || code == HttpURLConnection.HTTP_MOVED_TEMP
                        || code == HttpURLConnection.HTTP_SEE_OTHER
                        || code == 307
                        || code == 308) {
                    String next = connection.getHeaderField("Location");
                    if (next == null) throw new IOException("host");
                    try {
                        // A relative Location resolves against the current URI; an unparsable one
                        // becomes an IOException.
                        location = location.resolve(next);
                    } catch (IllegalArgumentException e) {
                        throw new IOException("host");
                    }
                    continue;
                }
                if (code != HttpURLConnection.HTTP_OK
                        && code != HttpURLConnection.HTTP_PARTIAL) {
                    throw new IOException("server");
                }
                // A 200 response carries the whole body, so the resume offset drops to zero and
                // transfer truncates the partial file.
                if (code != HttpURLConnection.HTTP_PARTIAL) existing = 0L;
                String contentEncoding = connection.getHeaderField("Content-Encoding");
                if (contentEncoding != null
                        && !contentEncoding.equalsIgnoreCase("identity")) {
                    throw new IOException("range");
                }
                if (code == HttpURLConnection.HTTP_PARTIAL
                        && !validRange(
                            connection.getHeaderField("Content-Range"),
                            existing,
                            model.bytes())) {
                    throw new IOException("range");
                }
                long contentLength = connection.getContentLengthLong();
                // An unknown length (-1) is allowed; otherwise it must equal the missing bytes,
                // for example 1,000 − 400 = 600.
                if (contentLength >= 0
                        && contentLength != model.bytes() - existing) {
                    throw new IOException("range");
                }
                checkStop(stop);
                transfer(connection, file, existing, model.bytes(), stop, progress);
                return;
            } finally {
                // The connection is also disconnected when a redirect continues the loop.
                connection.disconnect();
            }
        }
        throw new IOException("host");
    }

    private static void transfer(
            HttpURLConnection connection,
            File file,
            long existing,
            long expected,
            BooleanSupplier stop,
            LongConsumer progress) throws IOException {
        byte[] buffer = new byte[256 * 1024];
        try (InputStream input = connection.getInputStream();
                RandomAccessFile output = new RandomAccessFile(file, "rw")) {
            try {
                // Truncating to the start offset drops any stale bytes past it, for example the
                // whole old partial file after a 200.
                output.setLength(existing);
                output.seek(existing);
                long completed = existing;
                for (;;) {
                    checkStop(stop);
                    int count = input.read(buffer);
                    if (count < 0) break;
                    checkStop(stop);
                    // Data beyond the expected size means the server sent too much, so the file is
                    // cut back to where this transfer began.
                    if (count > expected - completed) {
                        output.setLength(existing);
                        throw new IOException("range");
                    }
                    output.write(buffer, 0, count);
                    completed += count;
                    progress.accept(completed);
                }
                if (completed != expected) throw new IOException("incomplete");
                // The data is synced to storage before verification reads it.
                output.getFD().sync();
            } finally {
                Arrays.fill(buffer, (byte) 0);
            }
        }
    }

    /**
     * The header must describe the exact remaining range; for start 400 and total 1,000 only
     * "bytes 400-999/1000" passes. Digits too large for a long fail as a NumberFormatException and
     * give false.
     */
    static boolean validRange(String header, long start, long total) {
        if (header == null) return false;
        Matcher match = CONTENT_RANGE.matcher(header);
        if (!match.matches()) return false;
        try {
            long actualStart = Long.parseLong(match.group(1));
            long actualEnd = Long.parseLong(match.group(2));
            long actualTotal = Long.parseLong(match.group(3));
            return actualStart == start
                && actualEnd == total - 1
                && actualTotal == total;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Accepts only https with no user info, no explicit port, no fragment, and a host from the
     * fixed list.
     */
    static boolean isTrusted(URI uri) {
        if (uri == null
                || !"https".equals(uri.getScheme())
                || uri.getRawUserInfo() != null
                || uri.getPort() != -1
                || uri.getFragment() != null
                || uri.getHost() == null) return false;
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        // The suffix check accepts any subdomain of cdn.hf.co but not cdn.hf.co itself.
        return host.equals("huggingface.co")
            || host.endsWith(".cdn.hf.co")
            || host.equals("cdn-lfs.huggingface.co")
            || host.equals("cas-bridge.xethub.hf.co");
    }

    /**
     * Every stop is reported as the same IOException("cancelled"), so callers cannot tell it apart
     * from other failures by type.
     */
    private static void checkStop(BooleanSupplier stop) throws IOException {
        if (stop.getAsBoolean()) throw new IOException("cancelled");
    }
}
