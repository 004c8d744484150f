/*
 * Stand-in for the host platform (kd.bos.*): a log; it writes to standard error.
 */
package kd.bos.logging;

public class Log {

	private final String name;

	Log(String name) {
		this.name = name;
	}

	public void info(String message) {
		write("INFO", message);
	}

	public void error(String message) {
		write("ERROR", message);
	}

	public void error(String message, Object argument) {
		write("ERROR", message.replace("{}", String.valueOf(argument)));
	}

	private void write(String level, String message) {
		System.err.println(level + " " + name + " - " + message);
	}
}
