package com.brivarex;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.brivarex.plus.PlusCrypto;
import com.brivarex.plus.PlusDropManager;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.util.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Syncs resource packs and datapacks from the BrivaRex backend.
 * Resource packs go to .minecraft/resourcepacks/, datapacks go to .minecraft/BrivaRex-Datapacks/.
 */
public class PackSyncManager {

	private static final Logger LOGGER = LoggerFactory.getLogger("brivarex-sync");
	/** Thread-safe after configuration; shared across threads. */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	private static final long HEARTBEAT_INTERVAL_SEC = 60;
	private static final long SYNC_INTERVAL_SEC = 120;
	private static final long SYNC_COOLDOWN_SEC = 15;

	private static final String CONFIG_FILE = "config/brivarex.json";
	private static final String MANIFEST_FILE = "brivarex-manifest.json";

	/**
	 * One client is shared by every request. It has a 10s connect timeout and follows redirects.
	 */
	private final HttpClient httpClient = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(10))
			.followRedirects(HttpClient.Redirect.NORMAL)
			.build();

	private String apiBaseUrl = "https://modportal.example";
	/**
	 * For these timestamps, 0 means "never happened".
	 */
	private final AtomicLong lastHeartbeat = new AtomicLong(0);
	private final AtomicLong lastSync = new AtomicLong(0);
	private final AtomicLong lastManualSync = new AtomicLong(0);
	/** Wall-clock start of this JVM's mod session, reported for live session duration. */
	private final long sessionStartMs = System.currentTimeMillis();
	private ScheduledExecutorService scheduler;
	/** Cleared in {@link #stop()} so queued tasks stop doing work after shutdown. */
	private volatile boolean running;
	private volatile boolean lastSyncWasManual;
	private volatile String lastShownAnnouncement;
	private volatile String lastShownPromoUrl;
	private volatile boolean accountLinked = true;
	private volatile boolean packsPlus;
	private volatile Integer packLimit;
	private volatile Integer totalPacks;
	private volatile String lastSyncSummary;
	/** Whether BrivaRex-delivered pack names get decorated (default on). */
	private volatile boolean decorateNames = true;
	/** Stable per-install random UUID, persisted in config. */
	private volatile String installToken;
	/** User's reporting consent (telemetry + errors). {@code null} = not answered yet. */
	private volatile Boolean telemetryConsent;
	/** Version of the consent disclosure the user answered; consents below version 3 are asked again. */
	private volatile int consentVersion;
	/** Separate optional consent for sending the loaded-mod list. Default off. */
	private volatile boolean modListConsent;
	/** Cursor of the last telemetry event the backend accepted. Persisted across restarts. */
	private volatile String lastEventId;
	/** Per-install Packs+ private key, generated lazily and persisted. See {@link #getPlusPrivateKey()}. */
	private volatile String plusPrivateKey;
	/** Matching Packs+ public key. */
	private volatile String plusPublicKey;
	/** Local-only switch read from config; default {@code false}. */
	private volatile boolean plusInstrumentationCheck = false;
	/** Whether the onboarding wizard has already been shown. */
	private volatile boolean onboardingShown;
	/** Cached filename → pack id map from the resourcepacks manifest. */
	private volatile Map<String, String> managedPacksCache = Map.of();
	private volatile long managedPacksCacheAt;
	/**
	 * Account-level block (locked account or outdated client). Skips filesystem
	 * sync so already-installed packs stay on disk; cleared by a fresh status report.
	 */
	private volatile boolean adminBlockActive;
	/** The backend's minimum mod version is above ours. */
	private volatile boolean updateRequired;
	/** Minimum version the backend requires, shown in the update nag. */
	private volatile String requiredModVersion;
	/** De-dup the locked / outdated nag so repeated heartbeats don't spam. */
	private volatile boolean lockedMessageShown;
	private volatile boolean outdatedMessageShown;

	/** Read from the mod's metadata at startup. */
	private static final String MOD_VERSION = getModVersion();
	/**
	 * Static fields initialise in source order, so MOD_VERSION and MC_VERSION must stay above
	 * USER_AGENT. If USER_AGENT is moved above them, it is built while both are still null.
	 */
	private static final String MC_VERSION = getMinecraftVersion();
	/** Identification sent on every BrivaRex-initiated request. */
	private static final String USER_AGENT = "BrivaRex-Mod/" + MOD_VERSION + " (Minecraft " + MC_VERSION + "; +https://modportal.example)";

	private static String getModVersion() {
		try {
			return FabricLoader.getInstance().getModContainer("brivarex")
					.orElseThrow().getMetadata().getVersion().getFriendlyString();
		} catch (Exception e) {
			// A missing mod container gives "0.0.0". That value compares as older than any minimum
			// version with a non-zero part.
			return "0.0.0";
		}
	}

	/**
	 * Reflectively resolve the running game version: scan the version object, its
	 * superclasses and interfaces for a known zero-arg String accessor and return the
	 * first non-blank value. If all attempts fail we return "unknown".
	 */
	private static String getMinecraftVersion() {
		try {
			Object version = net.minecraft.SharedConstants.getCurrentVersion();
			if (version == null) return "unknown";

			// Collect the class hierarchy and its interfaces
			List<Class<?>> targets = new ArrayList<>();
			for (Class<?> c = version.getClass(); c != null; c = c.getSuperclass()) {
				java.util.Collections.addAll(targets, c.getInterfaces());
				targets.add(c);
			}

			// Any zero-arg String-returning method with one of these names qualifies.
			for (String methodName : new String[]{"name", "getName", "id", "getId", "getVersion"}) {
				for (Class<?> target : targets) {
					try {
						Method m = target.getMethod(methodName);
						if (m.getParameterCount() != 0) continue;
						if (m.getReturnType() != String.class) continue;
						try { m.setAccessible(true); } catch (Throwable ignored) {}
						Object result = m.invoke(version);
						if (result != null && !result.toString().isBlank()) return result.toString();
					} catch (Throwable ignored) {
					}
				}
			}
			return "unknown";
		} catch (Throwable t) {
			return "unknown";
		}
	}

	public void start() {
		// start() is idempotent while running. Config is loaded before anything is scheduled so
		// the first heartbeat uses the configured base URL.
		if (scheduler != null) return;
		loadConfig();
		running = true;
		// A single thread means heartbeats, syncs and link polls never overlap, but a long sync
		// delays the next heartbeat.
		scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "BrivaRex-Sync");
			// A daemon thread does not keep the JVM alive at game exit.
			t.setDaemon(true);
			return t;
		});
		// One-off early runs at 2s and 10s come before the fixed-rate loops at 60s and 120s.
		scheduler.schedule(this::runHeartbeat, 2, TimeUnit.SECONDS);
		scheduler.schedule(this::runSync, 10, TimeUnit.SECONDS);
		scheduler.scheduleAtFixedRate(this::runHeartbeat, HEARTBEAT_INTERVAL_SEC, HEARTBEAT_INTERVAL_SEC, TimeUnit.SECONDS);
		scheduler.scheduleAtFixedRate(this::runSync, SYNC_INTERVAL_SEC, SYNC_INTERVAL_SEC, TimeUnit.SECONDS);
		LOGGER.info("BrivaRex sync is running. Use /brivarex sync to pull your packs anytime. Link your Minecraft account at modportal.example.");
	}

	public void stop() {
		// running is cleared first so any task that still runs after shutdownNow returns early.
		running = false;
		if (scheduler != null) {
			// shutdownNow interrupts the in-flight task and drops queued ones.
			scheduler.shutdownNow();
			scheduler = null;
		}
	}

	/** Refresh the featured-server registry immediately by running a heartbeat. */
	public void refreshFeaturedServers() {
		if (scheduler != null) scheduler.execute(this::runHeartbeat);
	}

	/**
	 * Run a manual sync. Enforces local cooldown.
	 * @return true if sync was started, false if on cooldown
	 */
	public boolean runSyncNow() {
		if (!canSyncNow()) return false;
		// The cooldown starts when the sync is requested, not when it finishes.
		lastManualSync.set(System.currentTimeMillis());
		lastSyncWasManual = true;
		if (scheduler != null) {
			scheduler.execute(this::runSync);
		} else {
			// Mod not started yet; run a one-off sync on this thread
			loadConfig();
			runSync();
		}
		return true;
	}

	/**
	 * Link this account using a code from the website.
	 */
	public void runLink(String code) {
		Runnable task = () -> {
			try {
				Minecraft mc = Minecraft.getInstance();
				Map<String, Object> linkBody = new HashMap<>();
				linkBody.put("code", code);
				linkBody.put("installToken", getInstallToken());
				linkBody.put("uuid", mc.player != null ? mc.player.getUUID().toString() : null);
				linkBody.put("username", mc.player != null ? mc.player.getName().getString() : null);
				linkBody.put("modVersion", MOD_VERSION);
				HttpRequest request = HttpRequest.newBuilder()
						.uri(URI.create(apiBaseUrl.replaceAll("/$", "") + "/api/mod/link"))
						.header("Content-Type", "application/json")
						.header("X-Install-Token", getInstallToken())
						.header("User-Agent", USER_AGENT)
						.timeout(Duration.ofSeconds(10))
						.POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(linkBody)))
						.build();
				HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
				if (response.statusCode() == 200) {
					BrivaRexToasts.show(BrivaRexToast.Type.SUCCESS, "Account linked", "This game is now linked to your modportal.example account.");
					accountLinked = true;
					// A successful link triggers a sync straight away so packs arrive without
					// waiting for the 120s timer.
					if (scheduler != null) scheduler.execute(this::runSync);
				} else if (response.statusCode() == 404 || response.statusCode() == 400) {
					BrivaRexToasts.show(BrivaRexToast.Type.ERROR, "Link failed", "Invalid or expired code. Get a new one at modportal.example.");
				} else {
					BrivaRexToasts.show(BrivaRexToast.Type.ERROR, "Link failed", "HTTP " + response.statusCode() + " — try again later.");
				}
			} catch (Exception e) {
				LOGGER.debug("BrivaRex link failed: {}", e.getMessage());
				BrivaRexToasts.show(BrivaRexToast.Type.ERROR, "Link failed", "Check your connection and try again.");
			}
		};
		// Without a scheduler the request runs on the caller's thread and can block it for up to
		// the 10s timeout.
		if (scheduler != null) scheduler.execute(task);
		else task.run();
	}

	/** Id of the in-flight browser link request, if any; polled until it resolves. */
	private volatile String pendingLinkRequestId;
	private volatile int linkPollsRemaining;

	/**
	 * Start the browser-based link flow. Falls back to the code page when the
	 * backend can't issue a request; otherwise polls the request briefly to
	 * confirm and show a toast.
	 */
	public void runBrowserLink() {
		Runnable task = () -> {
			try {
				Minecraft mc = Minecraft.getInstance();
				Map<String, Object> body = new HashMap<>();
				body.put("installToken", getInstallToken());
				body.put("uuid", mc.player != null ? mc.player.getUUID().toString() : null);
				body.put("username", mc.player != null ? mc.player.getName().getString() : null);
				body.put("modVersion", MOD_VERSION);
				body.put("minecraftVersion", MC_VERSION);
				HttpRequest request = HttpRequest.newBuilder()
						.uri(URI.create(apiBase() + "/api/mod/link-request"))
						.header("Content-Type", "application/json")
						.header("X-Install-Token", getInstallToken())
						.header("User-Agent", USER_AGENT)
						.timeout(Duration.ofSeconds(10))
						.POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
						.build();
				HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
				if (response.statusCode() == 200) {
					LinkRequestResponse lr = GSON.fromJson(response.body(), LinkRequestResponse.class);
					if (lr != null && lr.requestId != null && !lr.requestId.isBlank()) {
						// The backend's linkUrl is preferred. A blank one falls back to the site's
						// link page with the request id.
						String url = (lr.linkUrl != null && !lr.linkUrl.isBlank())
								? lr.linkUrl
								: apiBase() + "/link?request=" + lr.requestId;
						openBrowser(url);
						pendingLinkRequestId = lr.requestId;
						// 200 polls at 3 seconds each is 600 seconds.
						linkPollsRemaining = 200; // ~10 min at a 3s cadence
						BrivaRexToasts.show(BrivaRexToast.Type.INFO, "Continue in your browser",
								"Approve the link on modportal.example — the game will notice automatically.", 8000);
						if (scheduler != null) scheduler.schedule(this::pollLinkRequest, 3, TimeUnit.SECONDS);
						return;
					}
				}
				// Fallback: code flow.
				openBrowser(apiBase() + "/link");
				BrivaRexToasts.show(BrivaRexToast.Type.INFO, "Continue in your browser",
						"Get a code at modportal.example/link, then run /brivarex link <code>.", 8000);
			} catch (Exception e) {
				LOGGER.debug("BrivaRex link-request failed: {}", e.getMessage());
				// On any exception, the plain link page opens without a toast.
				openBrowser("https://modportal.example/link");
			}
		};
		if (scheduler != null) scheduler.execute(task);
		else task.run();
	}

	private void pollLinkRequest() {
		String id = pendingLinkRequestId;
		// A null id means the flow already ended: approved, denied, expired, unknown, or out of
		// polls.
		if (id == null) return;
		try {
			HttpRequest request = HttpRequest.newBuilder()
					.uri(URI.create(apiBase() + "/api/mod/link-request/" + id))
					.header("X-Install-Token", getInstallToken())
					.header("User-Agent", USER_AGENT)
					.timeout(Duration.ofSeconds(10))
					.GET()
					.build();
			HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
			if (response.statusCode() == 200) {
				LinkRequestResponse lr = GSON.fromJson(response.body(), LinkRequestResponse.class);
				String status = lr != null ? lr.status : null;
				if ("approved".equals(status)) {
					pendingLinkRequestId = null;
					accountLinked = true;
					BrivaRexToasts.show(BrivaRexToast.Type.SUCCESS, "Account linked",
							"This game is now linked to your modportal.example account.");
					if (scheduler != null) scheduler.execute(this::runSync);
					return;
				}
				if ("denied".equals(status) || "expired".equals(status)) {
					pendingLinkRequestId = null;
					BrivaRexToasts.show(BrivaRexToast.Type.WARNING, "Link not completed",
							"expired".equals(status) ? "The request expired — try again from Esc → BrivaRex." : "The request was denied on the website.");
					return;
				}
			} else if (response.statusCode() == 404) {
				// Unknown request — stop quietly.
				pendingLinkRequestId = null;
				return;
			}
		} catch (Exception ignored) {}
		// Still pending (or transient error): re-poll until the budget runs out.
		if (--linkPollsRemaining > 0 && pendingLinkRequestId != null && scheduler != null) {
			scheduler.schedule(this::pollLinkRequest, 3, TimeUnit.SECONDS);
		} else {
			pendingLinkRequestId = null;
		}
	}

	private static void openBrowser(String url) {
		try {
			// Any failure to open the browser is caught, so the link flow carries on.
			Util.getPlatform().openUri(url);
		} catch (Throwable t) {
			LoggerFactory.getLogger("brivarex").warn("Could not open browser: {}", t.getMessage());
		}
	}

	// Response of the link-request endpoints.
	private static final class LinkRequestResponse {
		String requestId;
		String linkUrl;
		/**
		 * Other status values, including none, count as still pending.
		 */
		String status; // approved | denied | expired are acted on
	}

	/** Unlink this game from the account on the website. */
	public void runUnlink() {
		Runnable task = () -> {
			try {
				Map<String, Object> unlinkBody = new HashMap<>();
				unlinkBody.put("installToken", getInstallToken());
				HttpRequest request = HttpRequest.newBuilder()
						.uri(URI.create(apiBaseUrl.replaceAll("/$", "") + "/api/mod/unlink"))
						.header("Content-Type", "application/json")
						.header("X-Install-Token", getInstallToken())
						.header("User-Agent", USER_AGENT)
						.timeout(Duration.ofSeconds(10))
						.POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(unlinkBody)))
						.build();
				HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
				if (response.statusCode() == 200) {
					BrivaRexToasts.show(BrivaRexToast.Type.INFO, "Unlinked", "This game is no longer linked to a modportal.example account.");
					accountLinked = false;
				} else {
					BrivaRexToasts.show(BrivaRexToast.Type.ERROR, "Unlink failed", "HTTP " + response.statusCode() + " — try again later.");
				}
			} catch (Exception e) {
				LOGGER.debug("BrivaRex unlink failed: {}", e.getMessage());
				BrivaRexToasts.show(BrivaRexToast.Type.ERROR, "Unlink failed", "Check your connection and try again.");
			}
		};
		if (scheduler != null) scheduler.execute(task);
		else task.run();
	}

	/** Queue a sync on the scheduler. */
	public void requestSync() {
		// Clear retryable Plus drop refusals so they get another attempt.
		PlusDropManager.get().clearRetryableRefusals();
		if (scheduler != null) scheduler.execute(this::runSync);
	}

	/** Cursor of the last accepted telemetry event; see {@link #lastEventId}. */
	public String getLastEventId() {
		return lastEventId;
	}

	public void setLastEventId(String id) {
		// Blank or unchanged ids are ignored to avoid rewriting the config file.
		if (id == null || id.isBlank() || id.equals(lastEventId)) return;
		lastEventId = id;
		saveConfig();
	}

	/** Whether the user can run another manual sync (cooldown passed). */
	public boolean canSyncNow() {
		long last = lastManualSync.get();
		// 0 means no manual sync has happened this session.
		if (last == 0) return true;
		return System.currentTimeMillis() - last >= SYNC_COOLDOWN_SEC * 1000;
	}

	/** Seconds until manual sync is allowed again (0 if allowed now). */
	public int getSyncCooldownRemainingSeconds() {
		long last = lastManualSync.get();
		if (last == 0) return 0;
		// Integer division rounds elapsed time down. At 14.9s elapsed this reports 1s remaining,
		// while canSyncNow still says no until 15s.
		long elapsed = (System.currentTimeMillis() - last) / 1000;
		long remaining = SYNC_COOLDOWN_SEC - elapsed;
		return (int) Math.max(0, remaining);
	}

	/** Seconds until next heartbeat (for UI). */
	public int getNextHeartbeatSeconds() {
		long last = lastHeartbeat.get();
		// Before the first successful heartbeat, the UI shows a full interval.
		if (last == 0) return (int) HEARTBEAT_INTERVAL_SEC;
		long next = last + HEARTBEAT_INTERVAL_SEC * 1000;
		long remaining = (next - System.currentTimeMillis()) / 1000;
		return (int) Math.max(0, remaining);
	}

	/** Seconds until next automatic sync (for UI). */
	public int getNextSyncSeconds() {
		long last = lastSync.get();
		if (last == 0) return (int) SYNC_INTERVAL_SEC;
		long next = last + SYNC_INTERVAL_SEC * 1000;
		long remaining = (next - System.currentTimeMillis()) / 1000;
		return (int) Math.max(0, remaining);
	}

	/** Seconds since last successful sync, or -1 if never. */
	public int getLastSyncAgoSeconds() {
		long last = lastSync.get();
		if (last == 0) return -1;
		return (int) ((System.currentTimeMillis() - last) / 1000);
	}

	/** True if we've had a successful heartbeat in the last ~90s. */
	public boolean isOnline() {
		long last = lastHeartbeat.get();
		// 90 seconds is one and a half heartbeat intervals, so a single slow heartbeat doesn't
		// flip the state to offline.
		return last > 0 && (System.currentTimeMillis() - last) < 90000;
	}

	/** True if the backend reported the MC account is linked to a website account. */
	public boolean isAccountLinked() {
		return accountLinked;
	}

	/**
	 * True when this client is below the backend's required minimum mod version.
	 * While set, sync is paused.
	 */
	public boolean isUpdateRequired() {
		return updateRequired;
	}

	/** The minimum mod version last reported by the backend while outdated. */
	public String getRequiredModVersion() {
		return requiredModVersion;
	}

	/** True if this account has a Packs+ subscription (higher pack limits). */
	public boolean isPacksPlus() {
		return packsPlus;
	}

	public Integer getPackLimit() {
		return packLimit;
	}

	public Integer getTotalPacks() {
		return totalPacks;
	}

	/** Short summary of the last sync result, e.g. "up to date" or "+2, -1". */
	public String getLastSyncSummary() {
		return lastSyncSummary;
	}

	/** Mod version string, read from the mod metadata at runtime. */
	public String modVersion() {
		return MOD_VERSION;
	}

	/** Minecraft game version the mod is running against. */
	public String minecraftVersion() {
		return MC_VERSION;
	}

	/** Standardized BrivaRex user agent for outbound requests. */
	public String userAgent() {
		return USER_AGENT;
	}

	/** Whether BrivaRex-delivered pack names get decorated. */
	public boolean isDecorateNames() {
		return decorateNames;
	}

	public void setDecorateNames(boolean value) {
		if (decorateNames == value) return;
		decorateNames = value;
		saveConfig();
	}

	/** Whether the user has answered the reporting-consent prompt. */
	public boolean isTelemetryConsentUnset() {
		return telemetryConsent == null;
	}

	/** Whether optional telemetry + error reporting is enabled under the current consent version. */
	public boolean isTelemetryEnabled() {
		return Boolean.TRUE.equals(telemetryConsent) && consentVersion >= 3;
	}

	/**
	 * Whether the reporting-consent dialog should be (re-)shown: never asked yet, OR the
	 * user consented under an older version of the disclosure.
	 */
	public boolean needsConsentPrompt() {
		if (telemetryConsent == null) return true;
		// Only an old "yes" is asked again. A "no" given under any version stays a "no".
		return Boolean.TRUE.equals(telemetryConsent) && consentVersion < 3;
	}

	/** Record the user's choice and persist. */
	public void setTelemetryConsent(boolean granted) {
		telemetryConsent = granted;
		consentVersion = 3;
		// Granting also turns on the mod list, and declining also turns it off.
		modListConsent = granted; // one dialog covers both; the list makes no sense without this
		saveConfig();
	}

	/** Whether the mod-list telemetry opt-in is on (off by default, always off without consent). */
	public boolean isModListConsentGranted() {
		// The stored flag alone is not enough. Without current telemetry consent this always
		// returns false.
		return modListConsent && isTelemetryEnabled();
	}

	/** Toggle the mod-list opt-in. Takes effect on the next status heartbeat. */
	public void setModListConsent(boolean granted) {
		modListConsent = granted;
		saveConfig();
	}

	public String apiBase() {
		// Removes at most one trailing '/'. A base ending in "//" still keeps one slash.
		return apiBaseUrl.replaceAll("/$", "");
	}

	/**
	 * {@code filename → packId} for every resource pack the mod manages, read from the
	 * on-disk manifest. Cached for a minute.
	 */
	public Map<String, String> getManagedPackIdsByFilename() {
		long now = System.currentTimeMillis();
		// managedPacksCacheAt starts at 0, so the first call always reads the manifest. After that
		// the map is reused for 60 seconds.
		if (now - managedPacksCacheAt < 60_000L) return managedPacksCache;
		try {
			Path manifestPath = Minecraft.getInstance().gameDirectory.toPath()
					.resolve("resourcepacks").resolve(MANIFEST_FILE);
			Map<String, String> manifest = loadManifest(manifestPath);
			Map<String, String> byFilename = new HashMap<>();
			for (Map.Entry<String, String> e : manifest.entrySet()) {
				// The manifest is packId → filename and this inverts it. If two ids share a
				// filename, the one iterated last wins.
				byFilename.put(e.getValue(), e.getKey()); // filename → packId
			}
			managedPacksCache = byFilename;
		} catch (Exception e) {
			managedPacksCache = Map.of();
		}
		// The timestamp is also set on failure, so a broken manifest is not re-read for another
		// minute.
		managedPacksCacheAt = now;
		return managedPacksCache;
	}

	/** Per-install random identifier sent on requests (X-Install-Token header and request bodies). */
	public String getInstallToken() {
		String t = installToken;
		if (t == null || t.isBlank()) {
			synchronized (this) {
				// Rechecked under the lock so concurrent first callers all get the same token and
				// the config is written once. saveConfig takes the same monitor, which is
				// reentrant.
				if (installToken == null || installToken.isBlank()) {
					installToken = UUID.randomUUID().toString();
					saveConfig();
				}
				t = installToken;
			}
		}
		return t;
	}

	/** Packs+ public key bound to this install. Generated lazily on first access and persisted. */
	public String getPlusPublicKey() {
		ensurePlusKeyPair();
		return plusPublicKey;
	}

	/** Matching Packs+ private key. */
	public String getPlusPrivateKey() {
		ensurePlusKeyPair();
		return plusPrivateKey;
	}

	/** Whether the Packs+ instrumentation check is enabled in config (default {@code false}). */
	public boolean isPlusInstrumentationCheckEnabled() {
		return plusInstrumentationCheck;
	}

	/** Whether the onboarding wizard has already been shown on this install. */
	public boolean isOnboardingShown() {
		return onboardingShown;
	}

	/** Record that onboarding has been shown so it won't auto-open again. */
	public void setOnboardingShown(boolean shown) {
		if (onboardingShown == shown) return;
		onboardingShown = shown;
		saveConfig();
	}

	/** True when an account-level notice has something actionable (update or link). */
	public boolean needsAttention() {
		return updateRequired || !accountLinked;
	}

	/** Lazily generate and persist the per-install Packs+ key pair on first need. */
	private synchronized void ensurePlusKeyPair() {
		// Both halves must be present. A config holding only one key causes a fresh pair to
		// replace both.
		if (plusPrivateKey != null && !plusPrivateKey.isBlank()
				&& plusPublicKey != null && !plusPublicKey.isBlank()) {
			return;
		}
		try {
			String[] pair = PlusCrypto.generateKeyPair();
			plusPrivateKey = pair[0];
			plusPublicKey = pair[1];
			saveConfig();
		} catch (Exception e) {
			// On failure the keys keep their previous values, which may be null, and the next
			// getter call tries again.
			LOGGER.warn("BrivaRex: could not generate Packs+ keypair: {}", e.getMessage());
		}
	}

	/** Number of resource packs installed by BrivaRex (tracked in manifest). */
	public int getInstalledResourcePackCount() {
		Path dir = Minecraft.getInstance().gameDirectory.toPath().resolve("resourcepacks");
		return manifestSize(dir);
	}

	/** Number of datapacks installed by BrivaRex (tracked in manifest). */
	public int getInstalledDatapackCount() {
		Path dir = Minecraft.getInstance().gameDirectory.toPath().resolve("BrivaRex-Datapacks");
		return manifestSize(dir);
	}

	private int manifestSize(Path folder) {
		try {
			return loadManifest(folder.resolve(MANIFEST_FILE)).size();
		} catch (Exception e) {
			return 0;
		}
	}

	private void sendMessage(net.minecraft.network.chat.Component message) {
		// Chat must be sent from the client thread. The message is dropped if no player exists
		// when it runs.
		Minecraft.getInstance().execute(() -> {
			if (Minecraft.getInstance().player != null) {
				Minecraft.getInstance().player.sendSystemMessage(message);
			}
		});
	}

	private Path getConfigPath() {
		return Minecraft.getInstance().gameDirectory.toPath().resolve(CONFIG_FILE);
	}

	private void loadConfig() {
		Path path = getConfigPath();
		if (!Files.exists(path)) return;
		try {
			String json = Files.readString(path);
			ConfigData data = GSON.fromJson(json, ConfigData.class);
			if (data != null) {
				if (data.apiBaseUrl != null) {
					apiBaseUrl = data.apiBaseUrl;
					PacksPlusRegistry.get().setApiBaseUrl(apiBaseUrl);
				}
				if (data.decorateNames != null) decorateNames = data.decorateNames;
				if (data.installToken != null && !data.installToken.isBlank()) installToken = data.installToken;
				// Assigned even when absent. A config without this key reads as "not answered",
				// and the consent prompt shows again.
				telemetryConsent = data.telemetryConsent;
				if (data.consentVersion != null) consentVersion = data.consentVersion;
				if (data.modListConsent != null) modListConsent = data.modListConsent;
				if (data.lastEventId != null && !data.lastEventId.isBlank()) lastEventId = data.lastEventId;
				if (data.plusPrivateKey != null && !data.plusPrivateKey.isBlank()) plusPrivateKey = data.plusPrivateKey;
				if (data.plusPublicKey != null && !data.plusPublicKey.isBlank()) plusPublicKey = data.plusPublicKey;
				if (data.plusInstrumentationCheck != null) plusInstrumentationCheck = data.plusInstrumentationCheck;
				if (data.onboardingShown != null) onboardingShown = data.onboardingShown;
			}
		} catch (Exception e) {
			LOGGER.warn("Failed to load BrivaRex config", e);
		}
	}

	private synchronized void saveConfig() {
		Path path = getConfigPath();
		ConfigData data = new ConfigData();
		// The base URL is written only when it differs from the built-in default, so a config
		// holding the default keeps following it.
		if (!"https://modportal.example".equals(apiBaseUrl)) data.apiBaseUrl = apiBaseUrl;
		data.decorateNames = decorateNames;
		data.installToken = installToken;
		data.telemetryConsent = telemetryConsent;
		data.consentVersion = consentVersion;
		data.modListConsent = modListConsent;
		data.lastEventId = lastEventId;
		data.plusPrivateKey = plusPrivateKey;
		data.plusPublicKey = plusPublicKey;
		data.plusInstrumentationCheck = plusInstrumentationCheck;
		data.onboardingShown = onboardingShown;
		try {
			Files.createDirectories(path.getParent());
			Files.writeString(path, GSON.toJson(data));
		} catch (Exception e) {
			LOGGER.warn("Failed to save BrivaRex config", e);
		}
	}

	private static final class ConfigData {
		String apiBaseUrl;
		Boolean decorateNames;
		String installToken;
		Boolean telemetryConsent;
		Integer consentVersion;
		Boolean modListConsent;
		String lastEventId;
		/** Per-install Packs+ private key. */
		String plusPrivateKey;
		/** Matching public key. */
		String plusPublicKey;
		/** Instrumentation check switch. Default {@code false}. */
		Boolean plusInstrumentationCheck;
		/** Whether the onboarding wizard was shown. */
		Boolean onboardingShown;
	}

	private static String getCurrentServerAddress() {
		try {
			Minecraft mc = Minecraft.getInstance();
			var server = mc.getCurrentServer();
			// The address of the server being played on, or null in single-player or the menu.
			return server != null ? server.ip : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** Game language code (e.g. "en_us"), or null if unavailable. */
	private static String getGameLanguage() {
		try {
			return Minecraft.getInstance().options.languageCode;
		} catch (Throwable t) {
			return null;
		}
	}

	/** Fabric loader version, or null if unavailable. */
	private static String getLoaderVersion() {
		try {
			return FabricLoader.getInstance()
					.getModContainer("fabricloader")
					.map(c -> c.getMetadata().getVersion().getFriendlyString())
					.orElse(null);
		} catch (Throwable t) {
			return null;
		}
	}

	private void runHeartbeat() {
		if (!running) return;
		Minecraft mc = Minecraft.getInstance();
		UUID uuid;
		String username;
		if (mc.player != null) {
			uuid = mc.player.getUUID();
			username = mc.player.getName().getString();
		} else if (mc.getUser() != null) {
			uuid = mc.getUser().getProfileId();
			username = mc.getUser().getName();
		} else {
			// Without a player or a session user there is no identity to report, so the heartbeat
			// is skipped.
			return;
		}
		if (uuid == null || username == null) return;

		String url = apiBaseUrl.replaceAll("/$", "") + "/api/mod/status";

		Map<String, Object> statusBody = new HashMap<>();
		statusBody.put("uuid", uuid.toString());
		statusBody.put("username", username != null ? username : "");
		statusBody.put("modVersion", MOD_VERSION);
		statusBody.put("minecraftVersion", MC_VERSION);
		statusBody.put("installToken", getInstallToken());
		statusBody.put("telemetryConsent", isTelemetryEnabled());
		// Separate opt-in for the mod list; only true together with telemetry consent.
		statusBody.put("modListConsent", isModListConsentGranted());
		// Session details, only sent when telemetry is enabled.
		if (isTelemetryEnabled()) {
			statusBody.put("currentServer", getCurrentServerAddress());
			statusBody.put("sessionDurationSec", (System.currentTimeMillis() - sessionStartMs) / 1000L);
			statusBody.put("os", System.getProperty("os.name") + " " + System.getProperty("os.version"));
			statusBody.put("javaVersion", System.getProperty("java.version"));
			statusBody.put("locale", getGameLanguage());
			statusBody.put("loaderVersion", getLoaderVersion());
			statusBody.put("modCount", FabricLoader.getInstance().getAllMods().size());
		}
		String body = GSON.toJson(statusBody);

		try {
			HttpRequest request = HttpRequest.newBuilder()
					.uri(URI.create(url))
					.header("Content-Type", "application/json")
					.header("X-Install-Token", getInstallToken())
					.header("User-Agent", USER_AGENT)
					.timeout(Duration.ofSeconds(10))
					.POST(HttpRequest.BodyPublishers.ofString(body))
					.build();
			HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
			if (response.statusCode() == 200) {
				// Only a 200 counts as a heartbeat for isOnline and the next-heartbeat countdown.
				lastHeartbeat.set(System.currentTimeMillis());
				StatusResponse status = GSON.fromJson(response.body(), StatusResponse.class);
				if (status != null) {
					if (Boolean.TRUE.equals(status.syncRequested)) {
						LOGGER.info("BrivaRex: Site requested a sync. Pulling latest packs…");
						// Clear retryable Plus drop refusals so the requested sync gets a fresh attempt.
						PlusDropManager.get().clearRetryableRefusals();
						scheduler.execute(this::runSync);
					}
					if (status.featuredServers != null) {
						List<FeaturedServerRegistry.Entry> mapped =
								new ArrayList<>(status.featuredServers.size());
						for (FeaturedServerEntry e : status.featuredServers) {
							// Entries without an address are dropped. A blank name falls back to
							// the address.
							if (e == null || e.address == null || e.address.isBlank()) continue;
							String name = (e.name == null || e.name.isBlank()) ? e.address : e.name;
							mapped.add(new FeaturedServerRegistry.Entry(
								e.id, name, e.address, e.motd, e.iconBase64
							));
						}
						// A present list replaces the registry, and an empty list clears it. A
						// missing list leaves the registry as it was.
						FeaturedServerRegistry.get().replaceAll(mapped);
					}
					// Each announcement text is shown once per session. A different text shows
					// again.
					if (status.announcement != null && !status.announcement.isBlank()
							&& !status.announcement.equals(lastShownAnnouncement)) {
						lastShownAnnouncement = status.announcement;
						BrivaRexToasts.show(BrivaRexToast.Type.INFO, "BrivaRex announcement", status.announcement, 8000);
					}
					// Account lock / outdated-client gate.
					boolean locked = Boolean.TRUE.equals(status.locked);
					boolean outdated = status.minModVersion != null
							&& !status.minModVersion.isBlank()
							&& isVersionOlderThan(MOD_VERSION, status.minModVersion);
					// Recomputed on every successful status reply. This is how a lock set by
					// runSync, or an old version requirement, gets cleared.
					adminBlockActive = locked || outdated;
					if (locked && !lockedMessageShown) {
						lockedMessageShown = true;
						BrivaRexToasts.show(BrivaRexToast.Type.ERROR, "Account locked",
								status.lockReason != null && !status.lockReason.isBlank()
										? status.lockReason : "Contact modportal.example support.", 8000);
					}
					// Resetting the flag means a later lock shows its toast again.
					if (!locked) lockedMessageShown = false;
					updateRequired = outdated;
					// The last required version is kept after the block clears.
					if (outdated) requiredModVersion = status.minModVersion;
					if (outdated && !outdatedMessageShown) {
						outdatedMessageShown = true;
						sendMessage(net.minecraft.network.chat.Component.literal(
							"§7[BrivaRex] §cBrivaRex §f" + status.minModVersion
							+ "+§c is now required. Get it at §bmodportal.example/mods§c — syncing is paused until you update."));
						BrivaRexToasts.show(BrivaRexToast.Type.ERROR, "Update required",
							"BrivaRex " + status.minModVersion + "+ is required — get it at modportal.example/mods", 10000);
					}
					// Resetting the flag means a later version bump nags again.
					if (!outdated) outdatedMessageShown = false;
				}
			}
		} catch (Exception e) {
			LOGGER.debug("BrivaRex heartbeat failed: {}", e.getMessage());
		}
	}

	/** True when {@code current} is strictly older than {@code required} (dotted semver compare). */
	private static boolean isVersionOlderThan(String current, String required) {
		try {
			int[] c = parseVersion(current);
			int[] r = parseVersion(required);
			for (int i = 0; i < 3; i++) {
				if (c[i] < r[i]) return true;
				if (c[i] > r[i]) return false;
			}
			return false; // equal
		} catch (Exception e) {
			// Any parse failure counts as "not older", so an unreadable version never triggers the
			// outdated block.
			return false; // can't parse → don't false-positive a block
		}
	}

	private static int[] parseVersion(String v) {
		// Splits on '.' and '-' and keeps only digits in each part. "1.2.3-beta" gives [1,2,3],
		// "1.2" gives [1,2,0], and "v2.0" gives [2,0,0]. A part with no digits makes parseInt
		// throw.
		String[] parts = v.split("[.-]");
		int[] out = new int[3];
		for (int i = 0; i < 3 && i < parts.length; i++) {
			out[i] = Integer.parseInt(parts[i].replaceAll("[^0-9]", ""), 10);
		}
		return out;
	}

	private void runSync() {
		// Bail only when stopped while a scheduler is still set; a one-off sync
		// before start() has no scheduler and must still run.
		if (!running && scheduler != null) return;
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null) return;
		// Blocked automatic syncs stay silent. Only a manual sync gets a toast explaining the
		// block.
		if (adminBlockActive) {
			if (lastSyncWasManual) {
				// Surface the active gate instead of silently ignoring the click.
				if (updateRequired) {
					BrivaRexToasts.show(BrivaRexToast.Type.ERROR, "Update required",
							"Install BrivaRex " + (requiredModVersion != null ? requiredModVersion : "latest")
									+ "+ from modportal.example/mods to keep syncing.", 8000);
				} else {
					BrivaRexToasts.show(BrivaRexToast.Type.ERROR, "Sync unavailable",
							"Your account is locked — contact modportal.example support.", 6000);
				}
				lastSyncWasManual = false;
			}
			return;
		}
		Path gameDir = mc.gameDirectory.toPath();
		UUID uuid = mc.player.getUUID();
		String username = mc.player.getName().getString();
		if (uuid == null) return;

		String url = apiBaseUrl.replaceAll("/$", "") + "/api/mod/packs";
		try {
			HttpRequest request = HttpRequest.newBuilder()
					.uri(URI.create(url))
					.header("X-Player-UUID", uuid.toString())
					.header("X-Player-Name", username != null ? username : "")
					.header("X-Minecraft-Version", MC_VERSION)
					.header("X-Mod-Version", MOD_VERSION)
					.header("X-Install-Token", getInstallToken())
					.header("User-Agent", USER_AGENT)
					.timeout(Duration.ofSeconds(15))
					.GET()
					.build();
			HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
			// 404 and 401 mean no linked account. Every other status, including errors, marks the
			// account as linked below.
			if (response.statusCode() == 404 || response.statusCode() == 401) {
				accountLinked = false;
				if (lastSyncWasManual) {
					BrivaRexToasts.show(BrivaRexToast.Type.WARNING, "No account linked", "Link your Minecraft account at modportal.example.", 6000);
				}
				lastSyncWasManual = false;
				return;
			}
			accountLinked = true;
			if (response.statusCode() != 200) {
				if (lastSyncWasManual) BrivaRexToasts.show(BrivaRexToast.Type.ERROR, "Sync failed", "Could not load your packs. Try again later.", 6000);
				lastSyncWasManual = false;
				return;
			}
			PackListResponse list = GSON.fromJson(response.body(), PackListResponse.class);
			// An unreadable or pack-less body ends the sync without touching disk or the
			// manifests.
			if (list == null || list.packs == null) {
				lastSyncWasManual = false;
				return;
			}
			// A lock reported here blocks later syncs until a heartbeat reports the account as
			// unlocked.
			if (Boolean.TRUE.equals(list.locked)) {
				// The backend reports the account as locked: block sync and show the notice once.
				adminBlockActive = true;
				if (!lockedMessageShown) {
					lockedMessageShown = true;
					BrivaRexToasts.show(BrivaRexToast.Type.ERROR, "Account locked", "Contact modportal.example support.", 8000);
				}
				lastSyncWasManual = false;
				return;
			}
			packsPlus = Boolean.TRUE.equals(list.isPacksPlus);
			packLimit = list.packLimit;
			totalPacks = list.totalPacks;
			// The Packs+ status is recorded per player UUID.
			PacksPlusRegistry.get().setKnown(uuid, packsPlus);

			// Surface the backend's Packs+ promo once per URL per session so it
			// doesn't spam the chat.
			if (Boolean.TRUE.equals(list.packsLimited)
					&& list.promo != null
					&& list.promo.url != null
					&& !list.promo.url.equals(lastShownPromoUrl)) {
				lastShownPromoUrl = list.promo.url;
				String title = list.promo.title != null ? list.promo.title : "Packs+";
				String message = list.promo.message != null ? list.promo.message : "Upgrade to sync more packs.";
				sendMessage(net.minecraft.network.chat.Component.literal(
					"§7[BrivaRex] §e" + title + " §7— §f" + message + " §b" + list.promo.url
				));
			}
			// On manual syncs, tell the user how many packs were held back by the limit.
			if (Boolean.TRUE.equals(list.packsLimited) && lastSyncWasManual
					&& list.packLimit != null && list.totalPacks != null
					&& list.totalPacks > list.packLimit) {
				sendMessage(net.minecraft.network.chat.Component.literal(
					"§7[BrivaRex] §eOnly the first §f" + list.packLimit + "§e of your §f"
					+ list.totalPacks + "§e packs can sync without Packs+."
				));
			}

			// Set before any disk work, so a sync with failed downloads still counts as the last
			// sync.
			lastSync.set(System.currentTimeMillis());

			// Hand every mod_only drop to the Plus drop manager.
			Map<String, String> plusDrops = new HashMap<>();
			for (PackEntry p : list.packs) {
				// mod_only packs are keyed by id, with the name falling back to the id. Entries
				// without an id are skipped.
				if (p != null && "mod_only".equalsIgnoreCase(p.plusDeliveryMode) && p.id != null) {
					plusDrops.put(p.id, p.name != null && !p.name.isBlank() ? p.name : p.id);
				}
			}
			// The drop manager is called even with an empty map, so it sees when drops stop being
			// advertised.
			PlusDropManager.get().onDropsAdvertised(
				plusDrops, Boolean.TRUE.equals(list.isPacksPlus), Boolean.TRUE.equals(list.plusTrial));

			// Keep mod_only packs out of the on-disk pass; the drop manager handles them.
			List<PackEntry> diskPacks = list.packs.stream()
					.filter(p -> p != null && !"mod_only".equalsIgnoreCase(p.plusDeliveryMode))
					.toList();
			// Type matching ignores case. Types other than "resource" and "datapack" are ignored.
			SyncResult resourceResult = syncPacksToFolder(gameDir.resolve("resourcepacks"),
					diskPacks.stream().filter(p -> "resource".equalsIgnoreCase(p.type)).toList());
			SyncResult datapackResult = syncPacksToFolder(gameDir.resolve("BrivaRex-Datapacks"),
					diskPacks.stream().filter(p -> "datapack".equalsIgnoreCase(p.type)).toList());

			int totalAdded = resourceResult.added + datapackResult.added;
			int totalRemoved = resourceResult.removed + datapackResult.removed;
			int totalFailed = resourceResult.failed + datapackResult.failed;
			int totalPending = resourceResult.pending + datapackResult.pending;
			// For example, 2 added and 1 removed gives "+2, -1". 0 added and 3 failed gives "3
			// failed".
			if (totalAdded == 0 && totalRemoved == 0 && totalFailed == 0 && totalPending == 0) {
				lastSyncSummary = "up to date";
			} else {
				StringBuilder s = new StringBuilder();
				if (totalAdded > 0) s.append("+").append(totalAdded);
				if (totalRemoved > 0) { if (s.length() > 0) s.append(", "); s.append("-").append(totalRemoved); }
				if (totalFailed > 0) { if (s.length() > 0) s.append(", "); s.append(totalFailed).append(" failed"); }
				if (totalPending > 0) { if (s.length() > 0) s.append(", "); s.append(totalPending).append(" pending"); }
				lastSyncSummary = s.toString();
			}

			// Report the on-disk pack list to the backend.
			reportPacks(gameDir, uuid, username);

			// Backend set syncRequested on GET /mod/packs — sync again so newly requested packs are downloaded. Preserve manual-sync UX.
			boolean propagateManual = lastSyncWasManual;
			if (Boolean.TRUE.equals(list.syncRequested) && scheduler != null) {
				scheduler.execute(() -> {
					if (propagateManual) lastSyncWasManual = true;
					runSync();
				});
			}

			// If any pack came back REGENERATING (backend still preparing it, or
			// rate-limited), schedule a retry after the longest backoff seen so the
			// next pass picks it up without the user having to press Sync again.
			int retryAfter = Math.max(resourceResult.maxRetryAfterSec, datapackResult.maxRetryAfterSec);
			if (retryAfter > 0 && scheduler != null) {
				LOGGER.info("BrivaRex: Scheduling retry sync in {}s for packs being prepared on the backend.", retryAfter);
				// Only one retry is scheduled per sync, using the longest delay from either
				// bucket. For example, 30s and 120s schedules one retry in 120s.
				scheduler.schedule(() -> {
					if (propagateManual) lastSyncWasManual = true;
					runSync();
				}, retryAfter, TimeUnit.SECONDS);
			}

			if (lastSyncWasManual) {
				List<String> mismatches = new ArrayList<>();
				mismatches.addAll(resourceResult.versionMismatches);
				mismatches.addAll(datapackResult.versionMismatches);

				if (totalAdded == 0 && totalRemoved == 0 && totalFailed == 0 && totalPending == 0) {
					BrivaRexToasts.show(BrivaRexToast.Type.SUCCESS, "BrivaRex", "Packs are up to date");
				} else if (totalAdded == 0 && totalRemoved == 0 && totalFailed > 0 && totalPending == 0) {
					BrivaRexToasts.show(BrivaRexToast.Type.ERROR, "Sync failed", totalFailed + (totalFailed == 1 ? " pack" : " packs") + " failed");
				} else {
					StringBuilder toastMsg = new StringBuilder();
					if (totalAdded > 0) toastMsg.append("+").append(totalAdded).append(" added");
					if (totalRemoved > 0) { if (toastMsg.length() > 0) toastMsg.append(", "); toastMsg.append("-").append(totalRemoved).append(" removed"); }
					if (totalFailed > 0) { if (toastMsg.length() > 0) toastMsg.append(", "); toastMsg.append(totalFailed).append(" failed"); }
					if (totalPending > 0) { if (toastMsg.length() > 0) toastMsg.append(", "); toastMsg.append(totalPending).append(" pending"); }
					// Severity goes by the worst part: any failure is an error, else any pending
					// is a warning.
					BrivaRexToast.Type summaryType = totalFailed > 0 ? BrivaRexToast.Type.ERROR
							: (totalPending > 0 ? BrivaRexToast.Type.WARNING : BrivaRexToast.Type.SUCCESS);
					BrivaRexToasts.show(summaryType, "Sync complete", toastMsg.toString());
				}

				// Chat hint listing packs built for another MC version.
				if (!mismatches.isEmpty()) {
					// For example, 5 names with a max of 3 gives "a, b, c and 2 more".
					String preview = previewList(mismatches, 3);
					sendMessage(net.minecraft.network.chat.Component.literal(
						"§7[BrivaRex] §eYou're on MC §f" + MC_VERSION + "§e but these were built for another version: §f"
						+ preview + "§e. Re-add them on §bmodportal.example§e to get a matching build."
					));
				}
				lastSyncWasManual = false;
			}
		} catch (Exception e) {
			LOGGER.debug("BrivaRex sync failed: {}", e.getMessage());
			if (lastSyncWasManual) {
				BrivaRexToasts.show(BrivaRexToast.Type.ERROR, "Sync failed", "Check your connection and try again.", 6000);
				lastSyncWasManual = false;
			}
		}
	}

	/** Response from POST /api/mod/status. */
	private static final class StatusResponse {
		Boolean syncRequested;
		String announcement;
		/** Account-level minimum mod version. Null = no minimum. */
		String minModVersion;
		/** True if the account has been locked on the website. */
		Boolean locked;
		/** Reason shown in the locked toast. */
		String lockReason;
		/** Featured servers; when present, they replace the registry contents. */
		List<FeaturedServerEntry> featuredServers;
	}

	public static final class FeaturedServerEntry {
		/** Stable id. Optional. */
		public String id;
		/** Display name; the address is used when blank. */
		public String name;
		/** Server address. */
		public String address;
		public String motd;
		public String iconBase64;
	}

	/** Result of a per-bucket (resource/datapack) sync pass — drives the
	 *  consolidated sync summary toast. */
	private static final class SyncResult {
		int added;
		int removed;
		int failed;
		int pending;
		/**
		 * 0 means no retry is needed. Otherwise it is the longest retry delay in seconds.
		 */
		int maxRetryAfterSec;
		final List<String> versionMismatches = new ArrayList<>();
	}

	private SyncResult syncPacksToFolder(Path folder, List<PackEntry> packs) {
		SyncResult result = new SyncResult();
		try {
			// If the folder cannot be created, an empty result is returned and the manifest is
			// left alone.
			Files.createDirectories(folder);
		} catch (IOException e) {
			LOGGER.warn("Could not create folder {}", folder, e);
			return result;
		}
		Path manifestPath = folder.resolve(MANIFEST_FILE);
		// The manifest maps packId → filename and is the only record of which files in the folder
		// are managed.
		Map<String, String> manifest = loadManifest(manifestPath);
		// Get currently loaded pack paths to avoid deleting them
		Set<Path> loadedPaths = getLoadedPackPaths(folder);

		for (PackEntry pack : packs) {
			String id = pack.id;
			// Use the backend filename when present; otherwise derive one from the id.
			String filename = pack.filename != null && !pack.filename.isBlank()
					? sanitizeFilename(pack.filename)
					: sanitizeFilename("pack-" + id + ".zip");
			String displayName = pack.name != null && !pack.name.isBlank() ? pack.name : filename;
			Path file = folder.resolve(filename);
			String oldFilename = manifest.get(id);

		// Version match check — soft-warn when this pack was built for a
		// different MC than what's running, but still try to sync.
		if (pack.gameVersion != null && !pack.gameVersion.isBlank()
				&& !"unknown".equals(MC_VERSION)
				&& !pack.gameVersion.equalsIgnoreCase(MC_VERSION)) {
			result.versionMismatches.add(displayName + " (" + pack.gameVersion + ")");
			LOGGER.warn("BrivaRex: Pack {} ({}) is for MC {} but you're on {}. "
					+ "Re-add it on modportal.example to get the right build.",
					id, displayName, pack.gameVersion, MC_VERSION);
		}

			// Download if:
			// - file doesn't exist
			// - filename changed
			// - content changed (on-disk SHA-256 differs from the backend's declared sha256)
			boolean needsDownload = !Files.exists(file) || !filename.equals(oldFilename);
			// Hashes are compared only for an existing file under the same name. An unreadable
			// file gives a null hash and is not re-downloaded.
			if (!needsDownload && pack.sha256 != null && !pack.sha256.isBlank()) {
				String local = sha256Of(file);
				if (local != null && !local.equalsIgnoreCase(pack.sha256)) {
					needsDownload = true;
					LOGGER.info("BrivaRex: Pack {} ({}) changed upstream — refreshing.", id, displayName);
				}
			}
			if (needsDownload) {
				if (pack.downloadUrl != null && !pack.downloadUrl.isBlank()) {
					// Captured before downloading so that on failure only a file this attempt
					// created is deleted. A previously installed copy stays.
					boolean existed = Files.exists(file);
					DownloadOutcome outcome = downloadPack(pack.downloadUrl, file);
					switch (outcome.status) {
						case SUCCESS -> {
							// Confirm the bytes we now hold match the declared sha256.
							// A mismatch is logged and reported but not fatal.
							if (pack.sha256 != null && !pack.sha256.isBlank()) {
								String got = sha256Of(file);
								if (got != null && !got.equalsIgnoreCase(pack.sha256)) {
									LOGGER.warn("BrivaRex: {} downloaded but sha256 does not match the manifest "
											+ "(declared {}, got {}) — installing anyway.",
											displayName, pack.sha256.substring(0, 8), got.substring(0, 8));
									TelemetryManager.get()
											.error("pack_sha256_mismatch", id, null);
								}
							}
							// Success: on-disk manifest now reflects reality.
							manifest.put(id, filename);
							result.added++;
							TelemetryManager.get().packEvent("pack_installed", id, "sync");
							if (lastSyncWasManual) {
								BrivaRexToasts.show(BrivaRexToast.Type.SUCCESS, displayName, "Installed");
							}
							// Remove the old version if filename changed. Skip when the user
							// has it loaded; let the user disable it first.
							if (oldFilename != null && !oldFilename.equals(filename)) {
								Path oldFile = resolveInFolder(folder, oldFilename);
								if (oldFile == null) {
									LOGGER.warn("BrivaRex: Ignoring previous filename {} of pack {} — not inside {}", oldFilename, id, folder);
								} else if (loadedPaths != null && loadedPaths.contains(oldFile.normalize().toAbsolutePath())) {
									LOGGER.info("BrivaRex: Old version {} of pack {} is currently loaded — leaving it for the user to disable.", oldFilename, id);
									if (lastSyncWasManual) {
										sendMessage(net.minecraft.network.chat.Component.literal(
											"§7[BrivaRex] §eOld version of §f" + displayName + "§e (§f" + oldFilename
											+ "§e) could not be removed — it's currently loaded. "
											+ "Disable it in Resource Packs and re-sync."));
									}
								} else {
									try {
										Files.deleteIfExists(oldFile);
										LOGGER.info("BrivaRex: Removed previous version {} of pack {}", oldFilename, id);
									} catch (IOException e) {
										LOGGER.warn("Could not delete previous version {}", oldFile, e);
									}
								}
							}
						}
						case REGENERATING -> {
							// Backend is still preparing the pack: count it as pending
							// and remember the longest retry delay. A file already there stays.
							if (!existed) try { Files.deleteIfExists(file); } catch (IOException ignore) {}
							result.pending++;
							// Keeps the longest delay across all pending packs in this folder.
							result.maxRetryAfterSec = Math.max(result.maxRetryAfterSec, outcome.retryAfterSec);
							if (lastSyncWasManual) {
								BrivaRexToasts.show(BrivaRexToast.Type.WARNING, displayName, "Preparing on backend…");
							}
						}
						default -> {
							if (!existed) try { Files.deleteIfExists(file); } catch (IOException ignore) {} // partial download
							result.failed++;
							TelemetryManager.get().error(
									"pack_download", outcome.reason, null);
							if (lastSyncWasManual) {
								BrivaRexToasts.show(BrivaRexToast.Type.ERROR, displayName,
										outcome.reason != null ? "Failed: " + outcome.reason : "Failed to download");
							}
						}
					}
					// Skips the manifest update at the end of the loop, which is only for packs
					// that were already up to date.
					continue;
				}
				// No download URL: either a Packs+ exclusive or a missing URL.
				if (Boolean.TRUE.equals(pack.exclusive)) {
					LOGGER.warn("BrivaRex: Pack {} ({}) is a Packs+ exclusive and no download URL was issued. Subscribe at modportal.example/packs-plus.", id, displayName);
					if (lastSyncWasManual) BrivaRexToasts.show(BrivaRexToast.Type.PROMO, displayName, "Requires Packs+ subscription");
				} else {
					LOGGER.warn("BrivaRex: Pack {} ({}) has no downloadUrl — skipping.", id, displayName);
					if (lastSyncWasManual) BrivaRexToasts.show(BrivaRexToast.Type.ERROR, displayName, "No download URL");
				}
				// A pack with no URL counts as failed. Its previous manifest entry and file stay,
				// because the id is still assigned.
				result.failed++;
				continue;
			}
			// Pack already on disk (matching filename) — record the mapping.
			manifest.put(id, filename);
		}

		// Remove packs that are no longer assigned. Skip deletion when the pack is
		// currently loaded.
		List<String> toRemove = new ArrayList<>();
		for (String id : manifest.keySet()) {
			// Removal is per bucket: an id is unassigned if it is missing from this folder's list.
			if (packs.stream().noneMatch(p -> id.equals(p.id))) {
				toRemove.add(id);
			}
		}
		for (String id : toRemove) {
			String filename = manifest.remove(id);
			if (filename != null) {
				Path file = resolveInFolder(folder, filename);
				// An entry pointing outside the folder is dropped from the manifest and nothing is
				// deleted.
				if (file == null) {
					LOGGER.warn("BrivaRex: Ignoring manifest entry {} for pack {} — not inside {}", filename, id, folder);
					continue;
				}
				if (loadedPaths != null && loadedPaths.contains(file.normalize().toAbsolutePath())) {
					LOGGER.info("BrivaRex: Skipping removal of {} — pack is currently loaded.", filename);
					if (lastSyncWasManual) {
						sendMessage(net.minecraft.network.chat.Component.literal(
							"§7[BrivaRex] §eCould not remove §f" + filename + "§e — it's currently loaded. "
							+ "Disable it in Resource Packs first, or restart Minecraft."));
					}
					// Keep the manifest entry so we try again on next sync.
					manifest.put(id, filename);
					continue;
				}
				try {
					Files.deleteIfExists(file);
					result.removed++;
					TelemetryManager.get().packEvent("pack_removed", id, "sync");
					LOGGER.info("BrivaRex: Removed pack {} ({})", id, filename);
				} catch (IOException e) {
					LOGGER.warn("Could not delete {}", file, e);
				}
			}
		}

		// Self-heal stale versions: a `.zip` in this folder that contains a known pack
		// id but is NOT the manifest's current filename is a leftover of an older
		// version. Delete it unless it's currently loaded by Minecraft.
		sweepStaleVersions(folder, manifest, loadedPaths, result);

		// The manifest is always rewritten, even when nothing changed.
		saveManifest(manifestPath, manifest);
		return result;
	}

	/**
	 * Walk the folder for any zip whose filename contains a known pack-id substring
	 * but isn't the manifest's current filename for that id. Skips files that
	 * Minecraft has loaded.
	 */
	private void sweepStaleVersions(Path folder, Map<String, String> manifest, Set<Path> loadedPaths, SyncResult result) {
		// With no managed packs there are no tokens to look for.
		if (manifest.isEmpty()) return;
		// Use the part of each pack id before the first hyphen (at least 8 chars) as
		// the token to look for in filenames.
		Map<String, String> shortIdToCurrent = new HashMap<>();
		for (Map.Entry<String, String> e : manifest.entrySet()) {
			int dash = e.getKey().indexOf('-');
			// The token is the id up to the first hyphen. For example, "abcd1234-ef56" gives
			// "abcd1234". An id with no hyphen, or one that starts with a hyphen, is used whole.
			String shortId = dash > 0 ? e.getKey().substring(0, dash) : e.getKey();
			// Tokens shorter than 8 characters are dropped so that short ids don't match unrelated
			// zip names.
			if (shortId.length() >= 8) shortIdToCurrent.put(shortId, e.getValue());
		}
		try (java.util.stream.Stream<Path> files = Files.list(folder)) {
			for (Path p : files.toList()) {
				String name = p.getFileName().toString();
				// The ".zip" check ignores case.
				if (!name.toLowerCase().endsWith(".zip")) continue;
				for (Map.Entry<String, String> e : shortIdToCurrent.entrySet()) {
					// The first matching token decides the file's fate, and the break below stops
					// any other token from being tried on the same file. A zip whose name equals
					// the current manifest filename for its token is never touched.
					if (name.contains(e.getKey()) && !name.equals(e.getValue())) {
						// This zip carries a pack-id we know about but isn't the
						// current manifest filename → it's a stale version.
						if (loadedPaths != null && loadedPaths.contains(p.normalize().toAbsolutePath())) {
							LOGGER.info("BrivaRex: Stale copy {} is loaded — leaving it for the user to disable.", name);
							// A loaded stale copy is left on disk and not counted. The next sync
							// tries again.
							break;
						}
						// A failed delete is logged and not counted as removed.
						try {
							Files.deleteIfExists(p);
							result.removed++;
							LOGGER.info("BrivaRex: Removed stale copy {} (superseded by {})", name, e.getValue());
						} catch (IOException ex) {
							LOGGER.warn("Could not delete stale copy {}", p, ex);
						}
						break;
					}
				}
			}
		} catch (IOException e) {
			LOGGER.debug("BrivaRex: stale-version sweep failed: {}", e.getMessage());
		}
	}

	/** Cache of SHA-256 hex digests keyed on path + size + mtime. */
	private final Map<String, String> hashCache = new java.util.concurrent.ConcurrentHashMap<>();

	/** SHA-256 hex digest of a file, memoised against its size + mtime. */
	private String sha256Of(Path file) {
		try {
			if (!Files.exists(file)) return null;
			// The key includes size and modification time, so rewriting the file, as a download
			// does, misses the cache. Entries are never evicted.
			String key = file.toAbsolutePath() + "|"
					+ Files.size(file) + "|"
					+ Files.getLastModifiedTime(file).toMillis();
			String cached = hashCache.get(key);
			if (cached != null) return cached;
			java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
			byte[] buffer = new byte[1 << 16];
			try (java.io.InputStream in = Files.newInputStream(file)) {
				int read;
				while ((read = in.read(buffer)) > 0) digest.update(buffer, 0, read);
			}
			StringBuilder sb = new StringBuilder(64);
			for (byte b : digest.digest()) {
				// Each byte becomes two lowercase hex digits. 0x0a gives "0a", and 32 bytes give
				// 64 characters.
				sb.append(Character.forDigit((b >> 4) & 0xf, 16))
						.append(Character.forDigit(b & 0xf, 16));
			}
			String hex = sb.toString();
			hashCache.put(key, hex);
			return hex;
		} catch (Exception e) {
			LOGGER.debug("BrivaRex: could not hash {}: {}", file, e.getMessage());
			// null means "hash unknown". Callers then neither re-download nor flag a mismatch.
			return null;
		}
	}

	/**
	 * Get the set of paths for currently loaded packs from a folder.
	 * The lookup runs on the client thread; this waits up to 5 seconds for it.
	 */
	private Set<Path> getLoadedPackPaths(Path folder) {
		// Only check resource packs folder for loaded packs
		if (!folder.endsWith("resourcepacks")) return null;
		
		CompletableFuture<Set<Path>> future = new CompletableFuture<>();
		// The pack repository is read on the client thread, and this sync thread waits for the
		// result.
		Minecraft.getInstance().execute(() -> {
			try {
				Set<Path> paths = new HashSet<>();
				PackRepository repo = Minecraft.getInstance().getResourcePackRepository();
				
				// Get currently selected/enabled packs
				for (Pack pack : repo.getSelectedPacks()) {
					// Each selected pack is opened only to read its path and is closed again by
					// the try block.
					try (PackResources res = pack.open()) {
						Path p = getPathFromPackResources(res);
						if (p != null) {
							paths.add(p.normalize().toAbsolutePath());
						}
					} catch (Exception ex) {
						LOGGER.debug("Could not get path for pack {}: {}", pack.getId(), ex.getMessage());
					}
				}
				future.complete(paths);
			} catch (Exception ex) {
				LOGGER.debug("Could not get loaded pack paths: {}", ex.getMessage());
				future.complete(new HashSet<>());
			}
		});
		
		try {
			// After 5 seconds, or on any error, an empty set is returned. The sync then goes ahead
			// with no file protected.
			return future.get(5, TimeUnit.SECONDS);
		} catch (Exception e) {
			LOGGER.debug("Timeout or error getting loaded pack paths: {}", e.getMessage());
			return new HashSet<>();
		}
	}
	
	/**
	 * Helper to extract the file path from a PackResources instance.
	 * Uses reflection to access internal fields, which is version-dependent.
	 */
	private Path getPathFromPackResources(Object res) {
		if (res == null) return null;
		try {
			// Strategy: Try to access private fields through reflection
			if (res.getClass().getName().contains("PathPackResources")) {
				java.lang.reflect.Field f = res.getClass().getDeclaredField("root");
				f.setAccessible(true);
				return (Path) f.get(res);
			}
			if (res.getClass().getName().contains("FilePackResources")) {
				java.lang.reflect.Field zipField = res.getClass().getDeclaredField("zipFileAccess");
				zipField.setAccessible(true);
				Object zipAccess = zipField.get(res);
				if (zipAccess == null) return null;
				
				// The zip path is read from the ZipFile held by the pack's zip access object.
				java.lang.reflect.Field zipFileField = zipAccess.getClass().getDeclaredField("zipFile");
				zipFileField.setAccessible(true);
				java.util.zip.ZipFile zf = (java.util.zip.ZipFile) zipFileField.get(zipAccess);
				if (zf == null) return null;
				return Path.of(zf.getName());
			}
		} catch (Exception e) {
			LOGGER.trace("Reflection for pack path failed: {}", e.getMessage());
		}
		return null;
	}

	/**
	 * POST the on-disk pack list to /api/mod/report-packs. Managed packs come from
	 * the manifests; other zips in the same folders are listed separately.
	 */
	private void reportPacks(Path gameDir, UUID uuid, String username) {
		Path resourceDir = gameDir.resolve("resourcepacks");
		Path datapackDir = gameDir.resolve("BrivaRex-Datapacks");

		List<Map<String, String>> resourcePacks = new ArrayList<>();
		List<String> otherResourcePacks = new ArrayList<>();
		List<Map<String, String>> datapacks = new ArrayList<>();
		List<String> otherDatapacks = new ArrayList<>();

		try {
			Map<String, String> resManifest = loadManifest(resourceDir.resolve(MANIFEST_FILE));
			for (Map.Entry<String, String> e : resManifest.entrySet()) {
				Map<String, String> entry = new HashMap<>();
				entry.put("id", e.getKey());
				entry.put("filename", e.getValue());
				resourcePacks.add(entry);
			}
			// "Other" packs are zips in the folder that no manifest entry names.
			listZipFiles(resourceDir)
				.filter(f -> !MANIFEST_FILE.equals(f) && !resManifest.containsValue(f))
				.forEach(otherResourcePacks::add);

			Map<String, String> dpManifest = loadManifest(datapackDir.resolve(MANIFEST_FILE));
			for (Map.Entry<String, String> e : dpManifest.entrySet()) {
				Map<String, String> entry = new HashMap<>();
				entry.put("id", e.getKey());
				entry.put("filename", e.getValue());
				datapacks.add(entry);
			}
			listZipFiles(datapackDir)
				.filter(f -> !MANIFEST_FILE.equals(f) && !dpManifest.containsValue(f))
				.forEach(otherDatapacks::add);
		} catch (Exception e) {
			LOGGER.debug("Could not build pack report: {}", e.getMessage());
			// Any failure while building the report skips the POST entirely.
			return;
		}

		Map<String, Object> body = new HashMap<>();
		body.put("uuid", uuid.toString());
		body.put("username", username != null ? username : "");
		body.put("minecraftVersion", MC_VERSION);
		body.put("modVersion", MOD_VERSION);
		body.put("installToken", getInstallToken());
		body.put("resourcePacks", resourcePacks);
		body.put("otherResourcePacks", otherResourcePacks);
		body.put("datapacks", datapacks);
		body.put("otherDatapacks", otherDatapacks);

		String reportUrl = apiBaseUrl.replaceAll("/$", "") + "/api/mod/report-packs";
		try {
			HttpRequest request = HttpRequest.newBuilder()
				.uri(URI.create(reportUrl))
				.header("Content-Type", "application/json")
				.header("X-Install-Token", getInstallToken())
				.header("User-Agent", USER_AGENT)
				.timeout(Duration.ofSeconds(10))
				.POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
				.build();
			// The response is discarded, and a failed report has no effect on the sync.
			httpClient.send(request, HttpResponse.BodyHandlers.discarding());
		} catch (Exception e) {
			LOGGER.debug("BrivaRex report-packs failed: {}", e.getMessage());
		}
	}

	private static java.util.stream.Stream<String> listZipFiles(Path dir) {
		if (!Files.isDirectory(dir)) {
			return java.util.stream.Stream.empty();
		}
		try (java.util.stream.Stream<Path> files = Files.list(dir)) {
			return files
				.filter(p -> p.getFileName().toString().toLowerCase().endsWith(".zip"))
				.map(p -> p.getFileName().toString()).toList().stream();
		} catch (IOException e) {
			return java.util.stream.Stream.empty();
		}
	}

	private Map<String, String> loadManifest(Path path) {
		// A missing or unreadable manifest gives an empty mutable map. Nothing is then treated as
		// managed, so nothing gets removed.
		if (!Files.exists(path)) return new HashMap<>();
		try {
			String json = Files.readString(path);
			return GSON.fromJson(json, new TypeToken<Map<String, String>>() {}.getType());
		} catch (Exception e) {
			return new HashMap<>();
		}
	}

	private void saveManifest(Path path, Map<String, String> manifest) {
		try {
			Files.writeString(path, GSON.toJson(manifest));
		} catch (IOException e) {
			LOGGER.warn("Could not save manifest {}", path, e);
		}
	}

	private enum DownloadStatus { SUCCESS, FAILED, REGENERATING }

	/**
	 * Classified result of a single pack download attempt: SUCCESS, FAILED with a
	 * reason, or REGENERATING with a retry delay (backend still preparing the pack,
	 * or rate-limiting).
	 */
	private static final class DownloadOutcome {
		final DownloadStatus status;
		final int retryAfterSec;
		final String reason;
		DownloadOutcome(DownloadStatus status, int retryAfterSec, String reason) {
			this.status = status; this.retryAfterSec = retryAfterSec; this.reason = reason;
		}
		/**
		 * A successful outcome carries no reason and no retry delay.
		 */
		static DownloadOutcome success() { return new DownloadOutcome(DownloadStatus.SUCCESS, 0, null); }
		static DownloadOutcome failed(String reason) { return new DownloadOutcome(DownloadStatus.FAILED, 0, reason); }
		static DownloadOutcome regenerating(int retryAfterSec, String reason) {
			return new DownloadOutcome(DownloadStatus.REGENERATING, retryAfterSec, reason);
		}
	}

	/**
	 * Subset of the backend's error bodies: ``detail`` / ``message`` for plain
	 * errors, ``regenerating`` / ``retryAfterSeconds`` for a pack still being
	 * prepared (503), and ``error`` / ``reset_in_seconds`` for rate limits (429).
	 * Fields that don't decode stay null.
	 */
	private static final class BackendError {
		String detail;
		Boolean regenerating;
		Integer retryAfterSeconds;
		String error;
		String message;
		/**
		 * The backend sends this one field in snake_case.
		 */
		@SerializedName("reset_in_seconds") Integer resetInSeconds;
	}

	private static BackendError parseBackendError(byte[] body) {
		// An empty body has nothing to parse. Callers then work without error fields.
		if (body == null || body.length == 0) return null;
		try {
			String text = new String(body, StandardCharsets.UTF_8);
			return GSON.fromJson(text, BackendError.class);
		} catch (Exception ignored) {
			return null;
		}
	}

	private DownloadOutcome downloadPack(String downloadUrl, Path destFile) {
		// Only https is accepted. The shared client's NORMAL redirect policy also refuses
		// redirects from HTTPS to HTTP.
		if (!isAllowedDownloadUrl(downloadUrl)) {
			LOGGER.warn("BrivaRex: Rejected non-HTTPS download URL");
			return DownloadOutcome.failed("non-HTTPS download URL");
		}
		try {
			HttpRequest request = HttpRequest.newBuilder()
					.uri(URI.create(downloadUrl))
					.header("User-Agent", USER_AGENT)
					.GET()
					.timeout(Duration.ofSeconds(60))
					.build();
			// The whole pack is held in memory, which the signature check and the single write
			// below depend on.
			HttpResponse<byte[]> response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
			int status = response.statusCode();
			byte[] body = response.body();

			if (status == 200) {
				// Fewer than 4 bytes cannot hold the ZIP signature checked below.
				if (body == null || body.length < 4) {
					LOGGER.warn("BrivaRex: Download for {} returned empty/too-small body ({} bytes)",
							destFile.getFileName(), body == null ? 0 : body.length);
					return DownloadOutcome.failed("empty response body");
				}
				// Every ZIP that starts with a local file header begins with the bytes
				// 'P','K',3,4. Anything else, such as an HTML error page, is rejected before it is
				// written to disk.
				if (body[0] != 'P' || body[1] != 'K' || body[2] != 3 || body[3] != 4) {
					LOGGER.warn("BrivaRex: Download for {} is not a valid ZIP (first bytes: {} {} {} {}). "
							+ "Backend may be returning HTML or an unfollowed redirect.",
							destFile.getFileName(),
							body[0] & 0xFF, body[1] & 0xFF, body[2] & 0xFF, body[3] & 0xFF);
					return DownloadOutcome.failed("response is not a ZIP file");
				}
				// Written straight over any existing file. It is only reached after the size and
				// signature checks pass.
				Files.write(destFile, body);
				LOGGER.info("BrivaRex: Downloaded {} ({} bytes)", destFile.getFileName(), body.length);
				return DownloadOutcome.success();
			}

			// Non-200: parse the body once; ``detail`` falls back to ``message``.
			BackendError err = parseBackendError(body);
			// detail falls back to message. A body that is not JSON gives null here.
			String detail = err != null
					? (err.detail != null ? err.detail : err.message)
					: null;

			// HTML / no JSON body — flag as edge block so the log line is intelligible.
			if (detail == null && body != null && body.length > 0 && body[0] == '<') {
				detail = "blocked at the network edge (Cloudflare?)";
			}

			// 503 with ``regenerating:true``: the backend is still preparing this pack.
			// Retry after ``retryAfterSeconds`` (default 30s), clamped to 5..300s.
			if (status == 503 && err != null && Boolean.TRUE.equals(err.regenerating)) {
				int retrySec = err.retryAfterSeconds != null ? err.retryAfterSeconds : 30;
				// Clamped to 5..300 seconds. For example, 1 becomes 5, 900 becomes 300, and a
				// missing value becomes 30.
				retrySec = Math.max(5, Math.min(300, retrySec));
				LOGGER.info("BrivaRex: Pack {} is being prepared on the backend (retry in {}s): {}",
						destFile.getFileName(), retrySec, detail);
				return DownloadOutcome.regenerating(retrySec, detail);
			}

			// 429: rate-limited.
			if (status == 429) {
				// Rate limits use reset_in_seconds, default 60, under the same 5..300 clamp. They
				// are reported as REGENERATING so the caller retries instead of failing.
				int retrySec = err != null && err.resetInSeconds != null ? err.resetInSeconds : 60;
				retrySec = Math.max(5, Math.min(300, retrySec));
				String msg = err != null && err.error != null ? err.error : "rate limited";
				LOGGER.warn("BrivaRex: Rate-limited downloading {} (retry in {}s): {}",
						destFile.getFileName(), retrySec, msg);
				return DownloadOutcome.regenerating(retrySec, msg);
			}

			// All other 4xx/5xx — terminal failure.
			String reason = switch (status) {
				// Known statuses get a readable reason. The rest show the HTTP code and any
				// detail.
				case 400 -> "unsupported Minecraft version (" + detail + ")";
				case 403 -> "access denied (" + detail + ")";
				case 404 -> "pack not found";
				default -> "HTTP " + status + (detail != null ? ": " + detail : "");
			};
			LOGGER.warn("BrivaRex: Download failed for {} — {}", destFile.getFileName(), reason);
			return DownloadOutcome.failed(reason);
		} catch (Exception e) {
			LOGGER.warn("BrivaRex: Failed to download pack {}: {}", destFile.getFileName(), e.getMessage());
			// The exception message is the reason, with "network error" when there is none.
			return DownloadOutcome.failed(e.getMessage() != null ? e.getMessage() : "network error");
		}
	}

	/**
	 * Returns "" for an empty or null list.
	 */
	private static String previewList(List<String> items, int max) {
		if (items == null || items.isEmpty()) return "";
		if (items.size() <= max) return String.join(", ", items);
		return String.join(", ", items.subList(0, max))
			+ " and " + (items.size() - max) + " more";
	}

	private static String sanitizeFilename(String name) {
		// Path and reserved characters become '_', and ".zip" is appended if missing. For example,
		// "a/b:c" becomes "a_b_c.zip", and an all-blank name becomes "pack.zip".
		String s = name.replaceAll("[:\\\\/*?\"<>|]", "_").trim();
		return s.isEmpty() ? "pack.zip" : (s.endsWith(".zip") ? s : s + ".zip");
	}

	/** Resolve a file name inside {@code folder}; null if it would point elsewhere. */
	private static Path resolveInFolder(Path folder, String name) {
		Path base = folder.toAbsolutePath().normalize();
		Path p = base.resolve(name).normalize();
		// Normalising first means "../x.zip" resolves outside the folder and returns null. "" and
		// "." resolve to the folder itself and also return null, so callers never delete the
		// folder.
		return p.startsWith(base) && !p.equals(base) ? p : null;
	}

	/** Pack download URLs must be HTTPS only. */
	private static boolean isAllowedDownloadUrl(String url) {
		if (url == null || url.isBlank()) return false;
		try {
			URI u = URI.create(url);
			return "https".equalsIgnoreCase(u.getScheme());
		} catch (Exception e) {
			return false;
		}
	}

	/** Response from GET /api/mod/packs (may include isPacksPlus, packLimit, totalPacks, packsLimited, promo). */
	public static final class PackListResponse {
		public List<PackEntry> packs;
		public Boolean syncRequested;
		/** True if the backend has locked this account on the website. */
		public Boolean locked;
		public Boolean isPacksPlus;
		public Boolean plusTrial;
		public Integer packLimit;
		public Integer totalPacks;
		public Boolean packsLimited;
		public Promo promo;
	}

	public static final class Promo {
		public String title;
		public String message;
		public String url;
		public Boolean dismissable;
	}

	public static final class PackEntry {
		public String id;
		public String downloadUrl;
		public String type;
		public String filename;
		public String name;
		/** MC version the pack was built for; compared to MC_VERSION during sync. */
		public String gameVersion;
		/** True if this pack is a Packs+ exclusive. */
		public Boolean exclusive;
		/** Delivery mode; "mod_only" packs go to the Plus drop manager instead of disk. */
		public String plusDeliveryMode;
		/** Declared SHA-256 hex for the on-disk pack file. */
		public String sha256;
		/** Declared file size in bytes. */
		public Long sizeBytes;
		/** Availability flag from the backend. */
		public Boolean available;
	}
}
