/*
 * Static helpers for the update check. Every request goes through one shared HttpClient to a file
 * under a base address that request reads from Settings on each call, so a changed setting applies
 * to the next request. hasInternetAsync probes the base, checkLatestAsync reads the published
 * version, isNewer compares it with the running one, and downloadNewer fetches that version's jar.
 * The network calls return futures, so callers act when those complete instead of blocking.
 */
package cz.valvilio.prf.counter.updatechecker;

import cz.valvilio.prf.counter.Settings;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Talks to the update server whose address is the setting {@code update.url}. The server
 * publishes the latest version in {@code latest.txt} and the file of each version as
 * {@code counter-<version>.jar}.
 */
public final class NetUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(NetUtil.class);
    /**
     * Three seconds caps the connection in the client and, through request, each whole exchange.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(3);
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

    private NetUtil() {
    }

    /**
     * @return true when the update server answers, false otherwise
     */
    public static CompletableFuture<Boolean> hasInternetAsync() {
        // Any HTTP response counts as reachable, even an error status; only a failed or timed-out
        // exchange gives false.
        return CLIENT.sendAsync(request(""), HttpResponse.BodyHandlers.discarding())
                .thenApply(response -> true)
                .exceptionally(e -> {
                    LOGGER.info("The update server does not answer: {}", e.getMessage());
                    return false;
                });
    }

    /**
     * @return the latest version the server publishes, or empty
     */
    public static CompletableFuture<Optional<String>> checkLatestAsync() {
        // Only a 200 with a non-blank body yields a version, trimmed of surrounding whitespace
        // such as a trailing newline. With no exceptionally handler, a failed exchange completes
        // this future exceptionally.
        return CLIENT.sendAsync(request("latest.txt"), HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> response.statusCode() == 200 && !response.body().isBlank()
                        ? Optional.of(response.body().trim())
                        : Optional.<String>empty());
    }

    /**
     * Compares dotted version numbers part by part, a missing part counting as zero.
     *
     * @return true when latest is newer than current
     */
    public static boolean isNewer(String latest, String current) {
        String[] l = latest.trim().split("\\.");
        String[] c = current.trim().split("\\.");
        try {
            // Example: latest 1.10 against 1.9.3 compares 1 with 1, then 10 with 9, and returns
            // true; 1.2 against 1.2.0 compares 0 with 0 at the end and returns false.
            for (int i = 0; i < Math.max(l.length, c.length); i++) {
                int a = i < l.length ? Integer.parseInt(l[i]) : 0;
                int b = i < c.length ? Integer.parseInt(c[i]) : 0;
                if (a != b) {
                    return a > b;
                }
            }
        } catch (NumberFormatException e) {
            // Any non-numeric part makes the versions count as not newer, so no update is offered.
            LOGGER.warn("Version '{}' or '{}' is not a dotted number.", latest, current);
        }
        return false;
    }

    /**
     * Downloads the file of the version into the program's folder, or into the user's home folder
     * where that can not be written.
     *
     * @return true only when the whole file was written
     */
    public static CompletableFuture<Boolean> downloadNewer(String version) {
        final String name = "counter-" + version + ".jar";
        final Path folder = targetFolder();
        final Path target = folder.resolve(name);
        // The body goes to a .part file first, so the final jar name appears only after the
        // download has been checked.
        final Path part = folder.resolve(name + ".part");
        return CLIENT.sendAsync(request(name), HttpResponse.BodyHandlers.ofFile(part))
                .thenApply(response -> {
                    try {
                        long expected = response.headers().firstValueAsLong("Content-Length").orElse(-1);
                        // The size is checked only when the server sent Content-Length; without
                        // it, any 200 body is accepted.
                        if (response.statusCode() != 200 || expected >= 0 && Files.size(part) != expected) {
                            Files.deleteIfExists(part);
                            return false;
                        }
                        // REPLACE_EXISTING lets a repeated download of the same version overwrite
                        // the earlier file.
                        Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
                        LOGGER.info("Version {} downloaded to {}", version, target);
                        return true;
                    } catch (Exception e) {
                        LOGGER.warn("Could not write " + target, e);
                        return false;
                    }
                });
    }

    private static HttpRequest request(String file) {
        String base = Settings.getSettings().getUpdateUrl();
        // A slash is added only when the base lacks one, so both forms of the setting give the
        // same address; an empty file name targets the base itself.
        return HttpRequest.newBuilder(URI.create(base.endsWith("/") ? base + file : base + "/" + file))
                .timeout(TIMEOUT).build();
    }

    private static Path targetFolder() {
        try {
            // Takes the parent of the jar or class folder the code was loaded from; a root
            // location gives null, and a failure to resolve it is logged, both falling back to the
            // home folder.
            Path folder = Paths.get(NetUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                    .getParent();
            if (folder != null && Files.isWritable(folder)) {
                return folder;
            }
        } catch (Exception e) {
            LOGGER.debug("The program's folder is unknown.", e);
        }
        return new File(System.getProperty("user.home")).toPath();
    }
}
