/*
 * Stand-in for the host platform (kd.bos.*): the command that runs one operation. It loads the
 * data file, runs the operation on the form's bills with the given option variables, prints the
 * result and writes the store back to the file.
 *
 * Usage: Main <data.json> <form> <operation key> <bill id>[,<bill id>...] [name=value ...]
 */
package kd.bos.host;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Main {

	private Main() {
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.err.println("usage: <data.json> <form> <operation key> <bill id>[,<bill id>...] [name=value ...]");
			System.exit(2);
		}
		Path file = Paths.get(args[0]);
		List<Long> billIds = new ArrayList<>();
		for (String id : args[3].split(",")) {
			billIds.add(Long.valueOf(id.trim()));
		}
		Map<String, String> options = new LinkedHashMap<>();
		for (int i = 4; i < args.length; i++) {
			int equals = args[i].indexOf('=');
			options.put(args[i].substring(0, equals), args[i].substring(equals + 1));
		}
		Store.use(Store.read(file));
		Operation operation = Operation.run(args[1], args[2], billIds, options);
		operation.print(System.out);
		Store.current().write(file);
	}
}
