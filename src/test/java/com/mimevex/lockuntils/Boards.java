/*
 * Starts stubs/boards.py as a child process and makes it a test's two serial boards. The
 * constructor reads the lock and light port paths from the script's first two output lines, and
 * say() writes the person's lines to its input. The script's error stream goes to a temporary log,
 * which frames() searches for received frames. close() must come last: it ends the script's input
 * and waits for it to exit.
 */
package com.mimevex.lockuntils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.nio.file.Files;

/** Runs stubs/boards.py for a test: its two ports, its log, and the person at the locker. */
class Boards {
	final String lock;
	final String light;
	private final File log;
	private final Process process;
	private final Writer person;

	Boards() throws IOException {
		log = File.createTempFile("boards", ".log");
		log.deleteOnExit();
		process = new ProcessBuilder("python3", "stubs/boards.py").redirectError(log).start();
		BufferedReader ports = new BufferedReader(new InputStreamReader(process.getInputStream()));
		// Takes the second space-separated word of each line, so each of the first two lines must
		// have at least two words or this throws.
		lock = ports.readLine().split(" ")[1];
		light = ports.readLine().split(" ")[1];
		person = new OutputStreamWriter(process.getOutputStream());
	}

	/** A `shut B L` or `put B L` line. */
	void say(String line) throws IOException {
		person.write(line + "\n");
		person.flush();
	}

	/** How many frames that begin with these hex bytes the boards got. */
	long frames(String hex) throws IOException {
		// Rereads the whole log on each call, so the count covers every frame since the script
		// started.
		return Files.readAllLines(log.toPath()).stream().filter(l -> l.contains("< " + hex)).count();
	}

	void close() throws IOException, InterruptedException {
		person.close();
		process.waitFor();
	}
}
