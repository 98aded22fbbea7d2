/*
 * Fetches a JSON version manifest over HTTP on a background thread and reports, through a
 * caller-supplied callback, how the running plugin build relates to the latest published stable
 * and beta builds and whether the running Velocity version is listed as compatible. The
 * constructors fix every input up front. checkAndSend reads this plugin's entry from the manifest,
 * picks one report kind by a fixed priority order, builds it as §-coded legacy text and hands the
 * deserialized Component to the callback. compareVersionIds and parseIntSafe give the numeric
 * dot-segment ordering used to compare version ids.
 */
package de.eldemex.friends.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class VersionChecker {
    /**
     * Fetched on each checkAndSend call; the JSON body must be an object whose top-level keys are
     * plugin keys.
     */
    private final String versionUrl;
    /**
     * Top-level manifest key holding this plugin's entry, with the optional members stable, beta,
     * version_id, download and velocity_compat.
     */
    private final String pluginKey;
    /**
     * Shown to the user only; comparisons use currentVersionId instead.
     */
    private final String currentVersion;
    /**
     * Picks both the velocity_compat entry and the report branch; "stable", "beta" and "dev" get
     * their own branches, and any other value can only reach the fallback.
     */
    private final String currentChannel;
    private final String currentVersionId;
    private final String velocityVersion;

    /**
     * Uses the stable channel, reuses the display version as the comparable id and assumes
     * Velocity "3.3", so the id must be dot-separated numbers for the comparisons to mean
     * anything.
     */
    public VersionChecker(String versionUrl, String pluginKey, String currentVersion) {
        this(versionUrl, pluginKey, currentVersion, "stable", currentVersion, "3.3");
    }

    public VersionChecker(String versionUrl, String pluginKey, String currentVersion, String currentChannel, String currentVersionId, String velocityVersion) {
        this.versionUrl = versionUrl;
        this.pluginKey = pluginKey;
        this.currentVersion = currentVersion;
        this.currentChannel = currentChannel;
        this.currentVersionId = currentVersionId;
        this.velocityVersion = velocityVersion;
    }

    public void checkAndSend(Object source, Consumer<Component> sendMessage) {
        // The request and all reporting run on the common fork-join pool, so the callback is
        // invoked from that thread and not from the caller's, and this method returns at once.
        CompletableFuture.runAsync(() -> {
            try {
                // A new client is built per call, so no connection state is kept between checks.
                HttpClient client = HttpClient.newHttpClient();
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(versionUrl))
                        .header("Cache-Control", "no-cache")
                        .GET()
                        .build();
                HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
                // Only status 200 is parsed; any other status, redirects included, produces the
                // HTTP error message in the else branch.
                if (response.statusCode() == 200) {
                    String body = response.body();
                    // Malformed JSON, a non-object root or a member of the wrong type throws here
                    // or below and ends in the generic error message of the catch block.
                    JsonObject root = JsonParser.parseString(body).getAsJsonObject();
                    if (!root.has(pluginKey)) {
                        sendMessage.accept(LegacyComponentSerializer.legacySection().deserialize("§cPlugin entry not found!"));
                        return;
                    }
                    JsonObject pluginJson = root.getAsJsonObject(pluginKey);
                    // Absent members become empty strings, so the report lines still print, just
                    // with blank values.
                    String stable = pluginJson.has("stable") ? pluginJson.get("stable").getAsString() : "";
                    String beta = pluginJson.has("beta") ? pluginJson.get("beta").getAsString() : "";
                    String dev = pluginJson.has("dev") ? pluginJson.get("dev").getAsString() : "";
                    String stableId = pluginJson.has("version_id") && pluginJson.getAsJsonObject("version_id").has("stable") ? pluginJson.getAsJsonObject("version_id").get("stable").getAsString() : "";
                    String betaId = pluginJson.has("version_id") && pluginJson.getAsJsonObject("version_id").has("beta") ? pluginJson.getAsJsonObject("version_id").get("beta").getAsString() : "";
                    String downloadStable = pluginJson.has("download") && pluginJson.getAsJsonObject("download").has("stable") ? pluginJson.getAsJsonObject("download").get("stable").getAsString() : "";
                    String downloadBeta = pluginJson.has("download") && pluginJson.getAsJsonObject("download").has("beta") ? pluginJson.getAsJsonObject("download").get("beta").getAsString() : "";
                    // Velocity-Kompatibilität nach Kanal auslesen
                    String compatList = "";
                    if (pluginJson.has("velocity_compat")) {
                        JsonObject compatObj = pluginJson.getAsJsonObject("velocity_compat");
                        // The compat list is looked up by the current channel, so a beta build
                        // reads the "beta" list.
                        if (compatObj.has(currentChannel)) {
                            compatList = compatObj.get(currentChannel).getAsString();
                        }
                    }
                    // Velocity-Kompatibilitätsanzeige mit Fallback
                    boolean velocitySupported = false;
                    // A missing or blank Velocity version is matched as the literal "unknown",
                    // which only succeeds if the list contains that word.
                    String velocityVersionDisplay = (velocityVersion != null && !velocityVersion.trim().isEmpty()) ? velocityVersion : "unknown";
                    if (compatList != null && !compatList.isEmpty()) {
                        // Matching is whole-entry and case-insensitive after trimming: with list
                        // "3.4, 3.3" and version "3.3" the second entry matches, but "3.3.0" would
                        // not match "3.3".
                        String[] supported = compatList.split(",");
                        for (String v : supported) {
                            if (v.trim().equalsIgnoreCase(velocityVersionDisplay)) {
                                velocitySupported = true;
                                break;
                            }
                        }
                    }
                    // Als Dev-Build werten, wenn die Version über Beta und Stable liegt
                    boolean isAutoDev = false;
                    // A null channel throws here at the latest and ends in the catch block's error
                    // message.
                    if (!currentChannel.equals("dev")) {
                        // An absent id counts as already exceeded, so a manifest without
                        // version_id makes every non-dev build report as dev. Example: id "2.1"
                        // against beta "2.0" and stable "1.9" is higher than both and is treated
                        // as dev.
                        boolean higherThanBeta = betaId.isEmpty() || compareVersionIds(currentVersionId, betaId) > 0;
                        boolean higherThanStable = stableId.isEmpty() || compareVersionIds(currentVersionId, stableId) > 0;
                        if (higherThanBeta && higherThanStable) {
                            isAutoDev = true;
                        }
                    }
                    StringBuilder sb = new StringBuilder();
                    // This check runs before all others, so a listed-but-unsupported Velocity
                    // hides every update or status report; an empty or absent list skips it
                    // entirely.
                    if (!velocitySupported && compatList != null && !compatList.isEmpty()) {
                        sb.append("§a[Friends] §7Plugin version: §b").append(currentVersion)
                          .append(" §7(type: §a").append(currentChannel.equals("stable") ? "stable" : currentChannel.equals("beta") ? "beta" : "dev").append("§7)\n");
                        sb.append("§7Latest stable: §b").append(stable).append("§7 | Latest beta: §e").append(beta).append("\n");
                        sb.append("§7Velocity compatibility (stable): §b").append(compatList).append("\n");
                        sb.append("§cWarning: §cYour Velocity §b").append(velocityVersionDisplay)
                          .append("§c is too old. No new updates for this version.\n");
                        // The recommendation uses the first comma-separated entry exactly as
                        // written in the manifest, untrimmed.
                        sb.append("§cRecommendation: §cUpdate Velocity to ").append(compatList.split(",")[0]).append("+ for latest features & security.");
                        sendMessage.accept(LegacyComponentSerializer.legacySection().deserialize(sb.toString()));
                        return;
                    }
                    // Explicit dev builds and builds above both published ids share this report
                    // regardless of how far ahead they are.
                    if (currentChannel.equals("dev") || isAutoDev) {
                        sb.append("§a[Friends] §7Plugin version: §d").append(currentVersion)
                          .append(" §7(type: §ddev§7)\n");
                        sb.append("§7Latest stable: §b").append(stable).append("§7 | Latest beta: §e").append(beta).append("\n");
                        sb.append("§7Velocity compatibility (stable): §b").append(compatList).append("\n");
                        sb.append("§aStatus: §aYou are running the latest dev build! \n");
                        sb.append("§7Dev builds are unstable - use for testing only.");
                        sendMessage.accept(LegacyComponentSerializer.legacySection().deserialize(sb.toString()));
                        return;
                    }
                    // BETA (älter als aktuelle Stable)
                    if (currentChannel.equals("beta") && compareVersionIds(currentVersionId, stableId) < 0) {
                        sb.append("§a[Friends] §7Plugin version: §e").append(currentVersion)
                          .append(" §7(type: §ebeta§7)\n");
                        sb.append("§7Latest stable: §b").append(stable).append("§7 | Latest beta: §e").append(beta).append("\n");
                        sb.append("§7Velocity compatibility (stable): §b").append(compatList).append("\n");
                        sb.append("§cWarning: §cYour beta is older than current stable (§b").append(stable).append("§c).\n");
                        sb.append("§cRecommendation: §cSwitch to stable for production servers.");
                        sendMessage.accept(LegacyComponentSerializer.legacySection().deserialize(sb.toString()));
                        return;
                    }
                    // BETA (veraltet, neue Beta verfügbar)
                    if (currentChannel.equals("beta") && compareVersionIds(currentVersionId, betaId) < 0) {
                        sb.append("§a[Friends] §7Plugin version: §e").append(currentVersion)
                          .append(" §7(type: §ebeta§7)\n");
                        sb.append("§7Latest stable: §b").append(stable).append("§7 | Latest beta: §e").append(beta).append("\n");
                        sb.append("§7Velocity compatibility (stable): §b").append(compatList).append("\n");
                        if (downloadBeta != null && !downloadBeta.isEmpty()) {
                            sb.append("§eBeta download: §e").append(downloadBeta).append("\n");
                        }
                        sb.append("§eUpdate available: §eNewer beta §b").append(beta).append("§e available");
                        sendMessage.accept(LegacyComponentSerializer.legacySection().deserialize(sb.toString()));
                        return;
                    }
                    // STABLE (veraltet, neue Stable verfügbar)
                    if (currentChannel.equals("stable") && compareVersionIds(currentVersionId, stableId) < 0) {
                        sb.append("§a[Friends] §7Plugin version: §b").append(currentVersion)
                          .append(" §7(type: §astable§7)\n");
                        sb.append("§7Latest stable: §b").append(stable).append("§7 | Latest beta: §e").append(beta).append("\n");
                        sb.append("§7Velocity compatibility (stable): §b").append(compatList).append("\n");
                        if (downloadStable != null && !downloadStable.isEmpty()) {
                            sb.append("§7Stable download: §b").append(downloadStable).append("\n");
                        }
                        sb.append("§cUpdate available: §cNew stable §b").append(stable).append("§c available");
                        sendMessage.accept(LegacyComponentSerializer.legacySection().deserialize(sb.toString()));
                        return;
                    }
                    // STABLE (aktuell)
                    if (currentChannel.equals("stable") && compareVersionIds(currentVersionId, stableId) == 0) {
                        sb.append("§a[Friends] §7Plugin version: §b").append(currentVersion)
                          .append(" §7(type: §astable§7)\n");
                        sb.append("§7Latest stable: §b").append(stable).append("§7 | Latest beta: §e").append(beta).append("\n");
                        sb.append("§7Velocity compatibility (stable): §b").append(compatList).append("\n");
                        if (downloadStable != null && !downloadStable.isEmpty()) {
                            sb.append("§7Stable download: §b").append(downloadStable).append("\n");
                        }
                        sb.append("§aStatus: §aYou are running the latest stable version.");
                        sendMessage.accept(LegacyComponentSerializer.legacySection().deserialize(sb.toString()));
                        return;
                    }
                    // BETA (aktuell)
                    if (currentChannel.equals("beta") && compareVersionIds(currentVersionId, betaId) == 0) {
                        sb.append("§a[Friends] §7Plugin version: §e").append(currentVersion)
                          .append(" §7(type: §ebeta§7)\n");
                        sb.append("§7Latest stable: §b").append(stable).append("§7 | Latest beta: §e").append(beta).append("\n");
                        sb.append("§7Velocity compatibility (stable): §b").append(compatList).append("\n");
                        sb.append("§aStatus: §aYou are running the latest beta version!");
                        sendMessage.accept(LegacyComponentSerializer.legacySection().deserialize(sb.toString()));
                        return;
                    }
                    // FALLBACK
                    sb.append("§a[Friends] §7Plugin version: §b").append(currentVersion)
                      .append(" §7(type: §a").append(currentChannel).append("§7)\n");
                    sb.append("§7Latest stable: §b").append(stable).append("§7 | Latest beta: §e").append(beta).append("\n");
                    sb.append("§7Velocity compatibility (stable): §b").append(compatList).append("\n");
                    sb.append("§aStatus: §aVersion check fallback.\n");
                    sendMessage.accept(LegacyComponentSerializer.legacySection().deserialize(sb.toString()));
                } else {
                    sendMessage.accept(LegacyComponentSerializer.legacySection().deserialize("§cCould not fetch version info (HTTP " + response.statusCode() + ")"));
                }
            } catch (Exception e) {
                // Catches network, interruption and JSON errors alike; the message may be null for
                // some exceptions and then prints as "null".
                sendMessage.accept(LegacyComponentSerializer.legacySection().deserialize("§cError fetching version info: " + e.getMessage()));
            }
        });
    }

    /**
     * Compares dot-separated ids segment by segment as integers and returns a negative, zero or
     * positive value. Missing segments count as 0, so "1.2" equals "1.2.0", and "1.10" is greater
     * than "1.9" because 10 is greater than 9. Null or empty ids behave like "0".
     */
    private int compareVersionIds(String v1, String v2) {
        if (v1 == null) v1 = "";
        if (v2 == null) v2 = "";
        // String.split drops trailing empty strings, so "1.2." splits to the two segments of
        // "1.2".
        String[] a1 = v1.split("\\.");
        String[] a2 = v2.split("\\.");
        int len = Math.max(a1.length, a2.length);
        for (int i = 0; i < len; i++) {
            int n1 = i < a1.length ? parseIntSafe(a1[i]) : 0;
            int n2 = i < a2.length ? parseIntSafe(a2[i]) : 0;
            // The first differing segment decides; later segments are never looked at.
            if (n1 != n2) return Integer.compare(n1, n2);
        }
        return 0;
    }
    /**
     * Never throws, so a malformed segment cannot abort a comparison; leading non-digits are
     * skipped, so "v3" gives 3.
     */
    private int parseIntSafe(String s) {
        // Only the first run of digits counts, so "3-beta2" becomes 3 and "rc" becomes "" and then
        // 0. A value too large for int throws and also yields 0, so such segments compare equal to
        // each other.
        try { return Integer.parseInt(s.replaceAll("^\\D*(\\d*).*", "$1")); } catch (Exception e) { return 0; }
    }
}
