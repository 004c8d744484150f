/*
 * Helpers shared by the operation tests: store makes a Store built from a JSON literal the current
 * one, run executes an operation on the listed bill ids and prints it, and load, succeeded and
 * messages read the results back. Tests call store before run, because run and load both work on
 * whatever Store is current.
 */
package kd.pmgt.pmct.opplugin;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Operation;
import kd.bos.host.Store;

/**
 * Runs operations through the registered forms, as the start command does, on a store the test
 * writes.
 */
public abstract class OperationTestSupport {

	protected static void store(String json) {
		// Single quotes become double quotes, so test data can sit inside Java strings without
		// escaping; as a result, no value in the data can contain an apostrophe.
		Store.use(Store.fromJson(json.replace('\'', '"')));
	}

	protected static Operation run(String form, String operationKey, Long... billIds) {
		return run(form, operationKey, Collections.emptyMap(), billIds);
	}

	protected static Operation run(String form, String operationKey, Map<String, String> options, Long... billIds) {
		// The options are copied into a mutable map that keeps insertion order, because the
		// overload without options passes the immutable Collections.emptyMap.
		Operation operation = Operation.run(form, operationKey, Arrays.asList(billIds), new LinkedHashMap<>(options));
		operation.print(System.out);
		return operation;
	}

	protected static DynamicObject load(String entity, long id) {
		return Store.current().find(entity, id);
	}

	protected static int succeeded(Operation operation) {
		return operation.getResult().getSuccessPkIds().size();
	}

	protected static String messages(Operation operation) {
		// Messages are joined with newlines, so a test can compare the full list, in order, as one
		// string.
		return String.join("\n", operation.getMessages());
	}
}
