package com.dorlevia.adt.mcp.update;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * A timed check that compares the installed version with the one the update
 * site names, reports the outcome as a line and hands a newer release on.
 *
 * <p>
 * It looks a few minutes after startup and then every hour, but fetches only
 * when {@link #CHECK_INTERVAL} has passed since the last stored check.
 */
public final class UpdateCheck implements Runnable {

	/** Gap between activation and the first look, so startup goes first. */
	public static final Duration FIRST_LOOK = Duration.ofMinutes(3);

	/** Time between two looks. */
	public static final Duration LOOK_PERIOD = Duration.ofHours(1);

	/** Minimum gap between two stored checks. */
	public static final Duration CHECK_INTERVAL = Duration.ofHours(24);

	/** The name the look thread wears — recognisable in a dump. */
	public static final String THREAD_NAME = "mcp-update-check";

	private final Fetcher source;
	private final UpdateState state;
	private final Supplier<String> installed;
	private final Function<String, DownloadLink> links;
	private final Clock clock;
	private final Consumer<String> lines;
	private final Consumer<UpdateInfo> updates;
	private final BiConsumer<String, Throwable> faults;

	/**
	 * Takes a Fetcher and a Clock so retrieval and time can be replaced.
	 */
	UpdateCheck(Fetcher source, UpdateState state, Supplier<String> installed,
			Function<String, DownloadLink> links, Clock clock, Consumer<String> lines,
			Consumer<UpdateInfo> updates, BiConsumer<String, Throwable> faults) {
		this.source = source;
		this.state = state;
		this.installed = installed;
		this.links = links;
		this.clock = clock;
		this.lines = lines;
		this.updates = updates;
		this.faults = faults;
	}

	public UpdateCheck(UpdateSource source, UpdateState state, Supplier<String> installed,
			Function<String, DownloadLink> links, Consumer<String> lines,
			Consumer<UpdateInfo> updates, BiConsumer<String, Throwable> faults) {
		// source::fetch fits Fetcher because UpdateFailure is unchecked and only
		// InterruptedException is declared.
		this(source::fetch, state, installed, links, Clock.systemUTC(), lines, updates, faults);
	}

	/**
	 * Schedules the check on a daemon thread, first after {@link #FIRST_LOOK},
	 * then every {@link #LOOK_PERIOD}.
	 */
	public static ScheduledExecutorService schedule(Runnable check) {
		ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(work -> {
			Thread thread = new Thread(work, THREAD_NAME);
			// A daemon thread never keeps the JVM from exiting.
			thread.setDaemon(true);
			return thread;
		});
		// Fixed delay: the next look starts an hour after the previous one ends, so a slow fetch
		// never makes looks pile up.
		scheduler.scheduleWithFixedDelay(check, FIRST_LOOK.toMillis(), LOOK_PERIOD.toMillis(), TimeUnit.MILLISECONDS);
		return scheduler;
	}

	/** Whether a fresh look is due at {@code now}. */
	static boolean due(Instant lastCheck, Instant now) {
		// A stored time in the future counts as due, so a clock set back cannot block checks. The
		// boundary is due: a check at 10:00 is due again at exactly 10:00 the next day.
		return lastCheck == null || lastCheck.isAfter(now) || !now.isBefore(lastCheck.plus(CHECK_INTERVAL));
	}

	@Override
	public void run() {
		// a throwing look must not end the scheduled task
		try {
			look();
		} catch (RuntimeException | LinkageError e) {
			// The time is stored even after a throw, so a look that always fails fetches once per
			// interval, not every hour; storeTime swallows its own failure so run() never throws.
			boolean recorded = storeTime();
			faults.accept(UpdateTexts.checkFailed(e.getClass().getSimpleName(), recorded), e);
		}
	}

	/** Stores the current moment as the last check; returns whether that worked. */
	private boolean storeTime() {
		try {
			state.setLastCheck(clock.instant());
			return true;
		} catch (RuntimeException | LinkageError e) {
			return false;
		}
	}

	void look() {
		// Read once, so the due test and the stored time agree.
		Instant now = clock.instant();
		if (!due(state.lastCheck(), now)) {
			return;
		}
		String version = installed.get();
		if (!VersionText.comparable(version)) {
			// the own version is not readable: rather no comparison than a false one
			state.setLastCheck(now);
			lines.accept(UpdateTexts.unknownInstalled());
			return;
		}

		LatestFile latest;
		try {
			latest = source.fetch();
		} catch (UpdateFailure failure) {
			// a failed fetch still counts as the check
			state.setLastCheck(now);
			lines.accept(UpdateTexts.noAnswer(failure.getMessage()));
			return;
		} catch (InterruptedException interrupted) {
			// keep the interrupt for the thread's owner
			Thread.currentThread().interrupt();
			// No time is stored, so the next due look repeats the fetch.
			return;
		}
		// Stored only after a complete fetch, before the comparison.
		state.setLastCheck(now);

		// When the published version is not newer, any remembered update is cleared.
		if (!VersionText.newer(latest.version(), version)) {
			// the installed version is the newest
			state.clearUpdate();
			lines.accept(UpdateTexts.newest(version));
			return;
		}

		UpdateInfo info = new UpdateInfo(version, latest.version(), latest.date(),
				latest.sectionsAfter(version), link(latest.version()));
		lines.accept(UpdateTexts.available(info));
		// The line comes before the handoff, so it is written even when the consumer throws; that
		// throw then reaches run().
		updates.accept(info);
	}

	/**
	 * The download link for {@code version}; when none can be found, one that
	 * names the installed package instead of an address.
	 */
	private DownloadLink link(String version) {
		// Every way of finding no link ends in a missing link, so UpdateInfo always carries one.
		if (links == null) {
			return DownloadLink.missing("the installed package", null);
		}
		try {
			DownloadLink link = links.apply(version);
			return link != null ? link : DownloadLink.missing("the installed package", null);
		} catch (RuntimeException | LinkageError e) {
			return DownloadLink.missing("the installed package", null);
		}
	}

	/** The retrieval, behind a seam so it can be replaced without a server. */
	interface Fetcher {
		LatestFile fetch() throws InterruptedException;
	}
}
