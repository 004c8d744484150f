/*
 * Stand-in for the host platform (kd.bos.*): reads the forms' metadata (forms.json on the class
 * path): each entity's display name, the classes registered on a form, the entities whose records
 * another entity sees ("sees"), an entity made of another entity's entry rows ("rowsOf"), and
 * which entities are base data.
 */
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

public final class FormMeta {

	private static JSONObject forms;

	private FormMeta() {
	}

	private static synchronized JSONObject forms() {
		if (forms == null) {
			try (InputStream in = FormMeta.class.getResourceAsStream("/forms.json")) {
				if (in == null) {
					throw new IllegalStateException("forms.json is not on the class path");
				}
				ByteArrayCollector bytes = new ByteArrayCollector(in);
				forms = JSON.parseObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return forms;
	}

	private static JSONObject form(String entity) {
		JSONObject form = forms().getJSONObject(entity);
		return form == null ? new JSONObject() : form;
	}

	public static String displayName(String entity) {
		String name = form(entity).getString("name");
		return name == null ? entity : name;
	}

	public static List<String> registeredClasses(String entity) {
		return strings(form(entity).getJSONArray("classes"));
	}

	/** The tables whose records the entity sees: its own, or those named by "sees". */
	public static List<String> tables(String entity) {
		JSONArray sees = form(entity).getJSONArray("sees");
		return sees == null ? Collections.singletonList(entity) : strings(sees);
	}

	/** For an entity made of entry rows, the entity and entry that hold them; else null. */
	public static String[] rowsOf(String entity) {
		String rowsOf = form(entity).getString("rowsOf");
		return rowsOf == null ? null : rowsOf.split("\\.");
	}

	public static boolean isBasedata(String entity) {
		return form(entity).getBooleanValue("basedata");
	}

	private static List<String> strings(JSONArray array) {
		List<String> result = new ArrayList<>();
		if (array != null) {
			array.forEach(item -> result.add(item.toString()));
		}
		return result;
	}

	private static final class ByteArrayCollector extends java.io.ByteArrayOutputStream {
		ByteArrayCollector(InputStream in) throws IOException {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				write(buffer, 0, n);
			}
		}
	}
}
