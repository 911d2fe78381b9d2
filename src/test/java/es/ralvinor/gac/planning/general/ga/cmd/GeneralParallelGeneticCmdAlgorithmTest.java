/*
 * Tests for the command-line genetic planning algorithm, run on the preprocessed test map in three
 * ways: threaded in this JVM, in a child JVM when the configuration is bad, and as three MPJ
 * processes through a bash stub. Each test builds a properties file with configuration, then edits
 * single values with String.replace, and passes it to args. A finished run writes a solution file,
 * an output layer and one checkpoint, which SolutionCheck validates and reads. A second run then
 * takes that checkpoint as its PREPROCESSED_FILE and must end with a best fitness no lower than
 * the checkpoint's.
 */
package es.ralvinor.gac.planning.general.ga.cmd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import es.ralvinor.gac.planning.PlanningTestData;
import es.ralvinor.gac.planning.general.SolutionCheck;
import es.ralvinor.gac.planning.general.recovery.GeneralRecoveryCheckpointData;
import es.ralvinor.gac.mpj.sextante.MPJSextanteBinding;
import es.unex.sextante.cmd.SextanteCmd;

public class GeneralParallelGeneticCmdAlgorithmTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Tests change values by replacing exact substrings such as "MAX_TIME=0.0005" or
	 * "CROSSOVER_RATE=0.9\n", so a change to any key=value text here silently disables those
	 * replacements. A null folder leaves CHECKPOINT_FOLDER empty. MAX_TIME is in hours, so 0.0005
	 * allows 1.8 s. PreprocessingTest also calls this method, which is why it is public.
	 */
	public static String configuration(int population, int maxPopulation, int processors, File checkpoints) {
		return "POPULATION_SIZE=" + population + "\nMAX_POPULATION_SIZE=" + maxPopulation + "\nMAX_TIME=0.0005\nMPJ_EXCHANGE_TIME=0.0002\n"
				+ "CHECKPOINT_FOLDER=" + (checkpoints == null ? "" : checkpoints.getPath()) + "\nSAVE_OUTPUT_LAYER=true\n"
				+ "CROSSOVER_RATE=0.9\nMUTATION_RATE=0.1\nMAX_FITNESS_EQUAL_TIMES_FOR_MUTATION_REDUCTION=0\n"
				+ "MUTATION_RATE_REDUCTION=0.5\nPROCESSORS=" + processors + "\nINCREASE_POPULATION=0\n"
				+ "STRATEGY_TO_INCREASE_POPULATION=1\nALLOW_EQUAL_INDIVIDUALS=false\n";
	}

	/**
	 * The first element names the algorithm class SextanteCmd runs; the rest are KEY=value pairs.
	 * dataFile is either the preprocessed map or a checkpoint to resume from, and name sets the
	 * base name of the .dat solution and .shp layer in dir.
	 */
	static String[] args(PlanningTestData.Preprocessed map, File dataFile, File conf, File dir, String name) {
		return new String[] { GeneralParallelGeneticCmdAlgorithm.class.getName(), "INPUT_LAYER=" + map.layer,
				"INDIVIDUAL_FITNESS_CALCULATION_METHOD=2", "CONFIGURATION_FILE=" + conf, "PREPROCESSED_FILE=" + dataFile,
				"SOLUTION_FILE=" + new File(dir, name + ".dat"), "OUTPUT_LAYER=" + new File(dir, name + ".shp") };
	}

	/**
	 * Asserts that the run left exactly one file in the folder (its checkpoint) and returns it.
	 */
	private static File only(File folder) {
		File[] files = folder.listFiles();
		assertEquals(1, files.length);
		return files[0];
	}

	/** The pool threads of a run are gone after it, so they do not keep the program alive. */
	private static void assertNoPoolThreadLeft() throws InterruptedException {
		// Threads named "pool-" come from the default thread factory of java.util.concurrent
		// executors; each such non-daemon thread gets up to 10 s to end before the assertion
		// fails.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("pool-") && !thread.isDaemon()) {
				thread.join(TimeUnit.SECONDS.toMillis(10));
				assertFalse(thread.getName() + " still runs", thread.isAlive());
			}
		}
	}

	@Test
	public void threadedRunWritesAValidSolutionAndAResumedRunStartsFromItsCheckpoint() throws Exception {
		PlanningTestData.Preprocessed map = PlanningTestData.preprocess(tmp.newFolder("map"));
		File dir = tmp.newFolder("run");
		File first = tmp.newFolder("first"), second = tmp.newFolder("second");
		// MAX_TIME (in hours) ends the run: 3.6 ms leave no time for thousands of generations.
		File conf = PlanningTestData.write(new File(dir, "threads.properties"),
				configuration(8, 12, 3, first).replace("MAX_TIME=0.0005", "MAX_TIME=0.000001"));

		SextanteCmd.main(args(map, map.data, conf, dir, "threads"));

		SolutionCheck.assertSolution(map, new File(dir, "threads.dat"), new File(dir, "threads.shp"));
		assertNoPoolThreadLeft();
		// 0 < iters < 5000 shows that the 3.6 ms limit, not some other condition, ended the run
		// after at least one generation.
		GeneralRecoveryCheckpointData checkpoint = (GeneralRecoveryCheckpointData) SolutionCheck.read(only(first));
		assertTrue(checkpoint.getIters() > 0 && checkpoint.getIters() < 5000);

		// Resumed serially with a larger population: the 4 missing individuals are created.
		File resume = PlanningTestData.write(new File(dir, "resume.properties"), configuration(12, 12, 1, second));
		SextanteCmd.main(args(map, only(first), resume, dir, "resumed"));

		byte[] solution = SolutionCheck.assertSolution(map, new File(dir, "resumed.dat"), new File(dir, "resumed.shp"));
		GeneralRecoveryCheckpointData resumed = (GeneralRecoveryCheckpointData) SolutionCheck.read(only(second));
		// The resumed run continues the checkpoint's count, so its count must be greater, and its
		// best fitness may not fall below the one it started from.
		assertTrue(resumed.getIters() > checkpoint.getIters());
		assertTrue(resumed.getBestFitnessEver() >= checkpoint.getBestFitnessEver());
		assertArrayEquals(resumed.getBestSolution(), solution);
		// With equal fitness no better individual was found, so the best individual kept from the
		// checkpoint is written out unchanged.
		if (resumed.getBestFitnessEver() == checkpoint.getBestFitnessEver()) {
			assertArrayEquals(checkpoint.getBestSolution(), solution);
		}
	}

	/** Runs the cmd GA in a process of its own through SextanteCmd; returns what it printed. */
	private static String failedRun(String[] args, File log) throws Exception {
		// Four leading slots hold java, -cp, the class path and SextanteCmd; args follow from
		// index 4. A separate JVM lets the test read the exit code and the merged stdout/stderr.
		String[] command = new String[args.length + 4];
		command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = SextanteCmd.class.getName();
		System.arraycopy(args, 0, command, 4, args.length);
		// redirectOutput(File) truncates the log, so callers can reuse one log file for several
		// runs.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();

		// Every run made through this helper is expected to end with exit code 1.
		assertEquals(1, process.waitFor());
		return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void aMissingConfigurationFileOrOneWithoutARequiredKeyOrWithAWrongReductionRateStopsTheRunWithTheCodesMessage() throws Exception {
		PlanningTestData.Preprocessed map = PlanningTestData.preprocess(tmp.newFolder("map"));
		File dir = tmp.newFolder("run");
		// Dropping "CROSSOVER_RATE=0.9\n" removes a required key; every other value stays valid.
		File conf = PlanningTestData.write(new File(dir, "conf.properties"),
				configuration(8, 8, 1, null).replace("CROSSOVER_RATE=0.9\n", ""));
		String output = failedRun(args(map, map.data, conf, dir, "none"), new File(dir, "log"));
		assertTrue(output, output.contains("SextanteCmd: the algorithm failed: Parameter 'CROSSOVER_RATE' not found!"));
		// A failed run must not leave a solution file behind.
		assertFalse(new File(dir, "none.dat").exists());

		// Overwrites the same conf file, now with every key present but a reduction rate of 5.
		PlanningTestData.write(conf, configuration(8, 8, 1, null).replace("MUTATION_RATE_REDUCTION=0.5", "MUTATION_RATE_REDUCTION=5"));
		output = failedRun(args(map, map.data, conf, dir, "none"), new File(dir, "log"));
		// Only the first of the two messages may appear: the run stops at the reduction-rate
		// check.
		assertTrue(output, output.contains("La tasa de reducci"));
		assertFalse(output, output.contains("La tasa de mutaci"));
		assertFalse(new File(dir, "none.dat").exists());

		// A configuration file that does not exist fails the run; it does not end the program.
		output = failedRun(args(map, map.data, new File(dir, "missing.properties"), dir, "none"), new File(dir, "log"));
		assertTrue(output, output.contains("SextanteCmd: the algorithm failed: "));
	}

	/** Runs the cmd GA as a master and two slaves through stubs/mpjrun; returns its exit code. */
	private static int mpjrun(String[] args, File log) throws Exception {
		// Five leading slots: bash, the stub's absolute path, -np 3 and the MPJ binding class;
		// args follow from index 5.
		String[] command = new String[args.length + 5];
		command[0] = "bash";
		command[1] = new File("stubs/mpjrun").getAbsolutePath();
		command[2] = "-np";
		command[3] = "3";
		command[4] = MPJSextanteBinding.class.getName();
		System.arraycopy(args, 0, command, 5, args.length);
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log);
		// The class path reaches the stub through the CLASSPATH environment variable, not through
		// -cp.
		builder.environment().put("CLASSPATH", System.getProperty("java.class.path"));
		return builder.start().waitFor();
	}

	@Test
	public void underMpjAMasterAndTwoSlavesExchangeEveryRoundAndWriteAValidSolutionAndResumeFromTheirCheckpoint() throws Exception {
		PlanningTestData.Preprocessed map = PlanningTestData.preprocess(tmp.newFolder("map"));
		File dir = tmp.newFolder("run");
		File first = tmp.newFolder("first"), second = tmp.newFolder("second");
		// A slave's round ends at its first generation without improvement: the population may
		// not grow past its maximum (rounds would otherwise last MPJ_EXCHANGE_TIME).
		String fast = configuration(4, 4, 2, first)
				.replace("MUTATION_RATE=0.1", "MUTATION_RATE=0.05").replace("INCREASE_POPULATION=0", "INCREASE_POPULATION=2")
				.replace("MAX_FITNESS_EQUAL_TIMES_FOR_MUTATION_REDUCTION=0", "MAX_FITNESS_EQUAL_TIMES_FOR_MUTATION_REDUCTION=1");
		File conf = PlanningTestData.write(new File(dir, "mpj.properties"), fast);
		File log = new File(dir, "log");

		assertEquals(0, mpjrun(args(map, map.data, conf, dir, "mpj"), log));

		SolutionCheck.assertSolution(map, new File(dir, "mpj.dat"), new File(dir, "mpj.shp"));
		String output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertTrue(output.contains("Final!! "));
		// (?s) lets the pattern span lines. The last field of the "Final!! " line must be 2 to 9
		// or a number of two or more digits without a leading zero, so 0 and 1 fail.
		assertTrue(output, output.matches("(?s).*Final!! : [^\n]* : ([2-9]|[1-9][0-9]+)\n.*"));
		assertFalse(output, output.contains("never received"));

		// Resumed without crossover, mutation or new individuals: the rounds only pass on the
		// slaves' first random individuals, which seldom beat the checkpoint's best.
		File resume = PlanningTestData.write(new File(dir, "resume.properties"), fast.replace(first.getPath(), second.getPath())
				.replace("CROSSOVER_RATE=0.9", "CROSSOVER_RATE=0").replace("MUTATION_RATE=0.05", "MUTATION_RATE=0")
				.replace("ALLOW_EQUAL_INDIVIDUALS=false", "ALLOW_EQUAL_INDIVIDUALS=true"));
		// The log is truncated and reused. The resumed run's iteration count is not checked here,
		// unlike the threaded test.
		assertEquals(0, mpjrun(args(map, only(first), resume, dir, "resumed"), log));

		byte[] solution = SolutionCheck.assertSolution(map, new File(dir, "resumed.dat"), new File(dir, "resumed.shp"));
		GeneralRecoveryCheckpointData checkpoint = (GeneralRecoveryCheckpointData) SolutionCheck.read(only(first));
		GeneralRecoveryCheckpointData resumed = (GeneralRecoveryCheckpointData) SolutionCheck.read(only(second));
		assertTrue(resumed.getBestFitnessEver() >= checkpoint.getBestFitnessEver());
		assertArrayEquals(resumed.getBestSolution(), solution);
		if (resumed.getBestFitnessEver() == checkpoint.getBestFitnessEver()) {
			assertArrayEquals(checkpoint.getBestSolution(), solution);
		}
	}
}
