/*
 * Runs two batch jobs inside the running client with a paid account logged in, then checks what
 * they leave behind. Each test gets a new logged-in harness, and each ends by going back to the
 * home page. The capture test starts its job on the event thread and judges it by the files it
 * writes. The load test runs its job on the test thread and judges it by the log messages it
 * records.
 */
package eye.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eye.AppHarness;
import eye.client.batch.ClientJob;
import eye.client.batch.capture.CaptureClientJob;
import eye.client.batch.loadtest.LoadTestClientJob;
import eye.page.stock.HoldingPage;
import eye.page.stock.NavService;
import eye.transfer.EyeData;
import eye.transfer.EyeRecord;
import eye.vodel.page.Env;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The batch jobs of a logged-in paid account, run in the window as the Debug menu runs them (F2),
 * on the one screener their -filter names: J42 capture and J43 load test.
 */
@ExtendWith(AppHarness.OnFailure.class)
class BatchJobsTest {

	/**
	 * Set again before each test by logIn. Its dir is the parent of each job's output folder.
	 */
	private AppHarness app;

	@BeforeEach
	void logIn() throws Exception {
		app = AppHarness.startLoggedIn();
	}

	@AfterEach
	void backHome() {
		// a batch page is never rendered, so the home page is asked for at once
		Env.submit(() -> NavService.get().goHome());
		app.waitForPage(HoldingPage.class);
	}

	@Test
	void captureWritesTheScreenersImagesReportsAndSummary() throws Exception {
		// The -clear argument and the file checks below both point at this folder.
		File dir = new File(app.dir, "capture");
		File tsv = new File(dir, "summary.tsv");
		AppHarness.onEdt(() -> {
			ClientJob.CALLED_FROM_UI = true;
			CaptureClientJob job = new CaptureClientJob();
			job.setBatchArgs("-clear -dir " + dir.getPath() + " -filter \"Large Cap\"");
			job.run();
			return null;
		});
		// summary.tsv appearing is taken as the job being done, after up to 60 seconds of polling,
		// since run on the event thread is not waited on.
		AppHarness.waitFor("the job's summary.tsv", tsv::exists, 60_000);

		List<String> rows = Files.readAllLines(tsv.toPath(), StandardCharsets.UTF_8);
		// A header row plus one row for the one screener that -filter names.
		assertEquals(2, rows.size(), rows.toString());
		// The -1 limit keeps trailing empty fields, so a line ending in an empty error column
		// still has a row[7] to compare with "".
		String[] row = rows.get(1).split("\t", -1);
		assertEquals("Large Cap", row[0]);
		assertEquals("", row[7], "error column");

		// One folder per captured screener, so exactly one here.
		File[] captured = dir.listFiles(File::isDirectory);
		assertEquals(1, captured.length);
		for (String window : new String[] { "-3m", "-1y", "-5y" }) {
			assertTrue(ImageIO.read(new File(captured[0], "chart" + window + ".jpg")).getWidth() > 100, window);
			assertTrue(ImageIO.read(new File(captured[0], "bar" + window + ".jpg")).getWidth() > 100, window);
			assertTrue(new File(captured[0], "report" + window + ".html").length() > 0, window);
		}
		assertTrue(Files.readString(new File(captured[0], "summary.html").toPath()).contains("5y backtest"));

		EyeRecord summary = EyeRecord.load(new File(captured[0], "summary.yyml"));
		assertEquals("Large Cap", summary.get("label"));
		List<?> entries = (List<?>) summary.get("entries");
		assertEquals(3, entries.size());
		for (Object entry : entries) {
			assertInstanceOf(Double.class, ((EyeData) entry).get("beta"));
		}
	}

	@Test
	void loadTestBacktestsTheScreenerOnItsPoolAndReportsTheServersMemory() throws Exception {
		List<String> log = new ArrayList<>();
		// Gathers each logged message. publish is synchronized on the handler, and the checks
		// below lock the same handler, so they see every added message.
		Handler handler = new Handler() {
			@Override
			public synchronized void publish(LogRecord record) {
				log.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		// Attached to the "eye" logger so messages sent through it reach this list.
		Logger.getLogger("eye").addHandler(handler);
		try {
			ClientJob.CALLED_FROM_UI = true;
			LoadTestClientJob job = new LoadTestClientJob();
			job.setBatchArgs("-dir " + new File(app.dir, "loadtest").getPath() + "/ -filter \"Large Cap\" -logToConsole");
			// like BatchMain, off the event thread: the job waits for its pool at the end
			job.run();
		} finally {
			// Removed in finally so the handler does not stay on the shared logger after this
			// test, even if the job throws.
			Logger.getLogger("eye").removeHandler(handler);
		}
		synchronized (handler) {
			assertTrue(log.stream().anyMatch(m -> m.startsWith("Load test backtest_millis=") && m.contains("Large Cap")), log.toString());
			assertTrue(log.stream().anyMatch(m -> m.startsWith("Finished:heap used")), log.toString());
		}
	}
}
