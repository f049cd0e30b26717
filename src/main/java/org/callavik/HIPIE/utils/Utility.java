package org.callavik.HIPIE.utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.antlr.v4.runtime.ANTLRErrorListener;
import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.callavik.HIPIE.antlr4.DudeBaseListener;
import org.callavik.HIPIE.antlr4.DudeLexer;
import org.callavik.HIPIE.antlr4.DudeParser;
import org.callavik.HIPIE.dude.RecordInstance;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Static helpers of HIPIE: parsing Dude text, quoting, names and paths of contracts and
 * compositions, data platform types, databomb data and the passwords kept in settings.
 */
public class Utility {

	public static final String CONTRACT_EXTENSION = "dud";
	public static final String COMPOSITION_EXTENSION = "cmp";
	/** Starts the job name of every workunit HIPIE submits. */
	public static final String JOBNAME_PREFIX = "HIPIE_";

	/**
	 * Parses Dude text from its program rule and walks the tree with the listener. Syntax errors go
	 * to the error listener (and not to the console).
	 */
	public static void AntlrParse(String text, DudeBaseListener listener, ANTLRErrorListener errorListener) {
		DudeLexer lexer = new DudeLexer(new ANTLRInputStream(text == null ? "" : text));
		DudeParser parser = new DudeParser(new CommonTokenStream(lexer));
		if (errorListener != null) {
			lexer.removeErrorListeners();
			lexer.addErrorListener(errorListener);
			parser.removeErrorListeners();
			parser.addErrorListener(errorListener);
		}
		ParseTree tree = parser.program();
		ParseTreeWalker.DEFAULT.walk(listener, tree);
	}

	/**
	 * Reads a CSV file into a list of rows, each a map from column name to value. Without a header
	 * the columns are named field1, field2 ...
	 */
	public static List<Object> CsvToJson(File csv, boolean header, char sep, char quote, char esc, String lineSep) throws Exception {
		String text = new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
		return csvRows(text, header, sep, quote, esc, lineSep, null);
	}

	/**
	 * The name of the databomb output a CSV file fills: the output or visualization basis of the
	 * databomb contract named like the file (file name without extension, any letter case), else the
	 * only one the contract has, else the file name without extension.
	 */
	public static String GetCSVOutputName(String csvName, String databombText) {
		String name = new File(csvName).getName();
		if (name.contains("."))
			name = name.substring(0, name.lastIndexOf('.'));
		if (databombText == null)
			return name;
		final LinkedHashSet<String> outputs = new LinkedHashSet<String>();
		DudeBaseListener collector = new DudeBaseListener() {
			@Override
			public void exitOutputDataset1(DudeParser.OutputDataset1Context ctx) {
				if (ctx.getChildCount() > 1) outputs.add(ctx.getChild(1).getText());
			}
			@Override
			public void exitOutputDataset2(DudeParser.OutputDataset2Context ctx) {
				if (ctx.getChildCount() > 1) outputs.add(ctx.getChild(1).getText());
			}
			@Override
			public void exitVis_basis(DudeParser.Vis_basisContext ctx) {
				if (ctx.getChildCount() > 0) outputs.add(ctx.getChild(0).getText());
			}
		};
		String text = databombText;
		// A databomb may be visualizations alone; a program starts with a property.
		if (text.trim().startsWith("VISUALIZE"))
			text = "NAME databomb;\n" + text;
		try {
			AntlrParse(text, collector, null);
		} catch (Exception e) {
			Trace.T1("Could not read the databomb contract: " + e.getMessage());
		}
		for (String output : outputs)
			if (output.equalsIgnoreCase(name))
				return output;
		if (outputs.size() == 1)
			return outputs.iterator().next();
		return name;
	}

	/**
	 * The record of each output of a databomb, from CSV texts (file name to content) and from JSON,
	 * either {"output":["field1","field2"]} or {"output":[{row},{row}]}.
	 */
	public static HashMap<String, RecordInstance> getDatabombOutputFields(HashMap<String, String> csvs, String json, String dud, Boolean header,
			char sep, char quote, char esc, String lineSep) throws Exception {
		HashMap<String, RecordInstance> outputs = new LinkedHashMap<String, RecordInstance>();
		if (csvs != null) {
			for (Map.Entry<String, String> csv : csvs.entrySet()) {
				ArrayList<String> columns = new ArrayList<String>();
				ArrayList<Object> rows = csvRows(csv.getValue(), header != null && header, sep, quote, esc, lineSep, columns);
				// A CSV of a header alone still names its fields.
				if (rows.isEmpty())
					rows.addAll(columns);
				RecordInstance ri = RecordInstance.CreateRecordInstance(rows);
				String name = GetCSVOutputName(csv.getKey(), dud);
				ri.setName(name);
				outputs.put(name, ri);
			}
		}
		if (json != null && !json.trim().isEmpty()) {
			Object parsed = new ObjectMapper().readValue(json, Object.class);
			if (!(parsed instanceof Map))
				throw new Exception("The JSON is not an object of outputs");
			for (Object o : ((Map<?, ?>) parsed).entrySet()) {
				Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
				if (!(e.getValue() instanceof ArrayList))
					throw new Exception("The JSON output " + e.getKey() + " is not a list");
				@SuppressWarnings("unchecked")
				RecordInstance ri = RecordInstance.CreateRecordInstance((ArrayList<Object>) e.getValue());
				ri.setName(e.getKey().toString());
				outputs.put(e.getKey().toString(), ri);
			}
		}
		return outputs;
	}

	/**
	 * Rows of CSV text as maps from column name to value. Fields may be quoted (a doubled quote
	 * inside is one quote) and the escape character makes the next character plain text. The
	 * column names are also added to columns when it is given.
	 */
	private static ArrayList<Object> csvRows(String text, boolean header, char sep, char quote, char esc, String lineSep,
			List<String> columns) {
		if (sep == '\0') sep = ',';
		if (quote == '\0') quote = '"';
		if (lineSep == null || lineSep.isEmpty()) lineSep = "\n";
		ArrayList<List<String>> records = new ArrayList<List<String>>();
		List<String> record = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean inQuotes = false;
		boolean quoted = false;
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (esc != '\0' && esc != quote && c == esc && i + 1 < text.length()) {
				field.append(text.charAt(i + 1));
				i += 2;
			} else if (inQuotes) {
				if (c == quote && i + 1 < text.length() && text.charAt(i + 1) == quote) {
					field.append(quote);
					i += 2;
				} else {
					if (c == quote)
						inQuotes = false;
					else
						field.append(c);
					i++;
				}
			} else if (c == quote) {
				inQuotes = true;
				quoted = true;
				i++;
			} else if (c == sep) {
				record.add(field.toString());
				field.setLength(0);
				quoted = false;
				i++;
			} else if (c == '\r' && lineSep.equals("\n") && text.startsWith("\n", i + 1)) {
				// A line separator of \n also ends \r\n lines.
				i++;
			} else if (text.startsWith(lineSep, i)) {
				endRecord(records, record, field, quoted);
				record = new ArrayList<String>();
				quoted = false;
				i += lineSep.length();
			} else {
				field.append(c);
				i++;
			}
		}
		endRecord(records, record, field, quoted);
		ArrayList<Object> rows = new ArrayList<Object>();
		if (records.isEmpty())
			return rows;
		List<String> names = new ArrayList<String>();
		if (header) {
			names.addAll(records.remove(0));
		}
		for (List<String> r : records) {
			while (names.size() < r.size())
				names.add("field" + (names.size() + 1));
			LinkedHashMap<String, Object> row = new LinkedHashMap<String, Object>();
			for (int n = 0; n < r.size(); n++)
				row.put(names.get(n), r.get(n));
			rows.add(row);
		}
		if (columns != null)
			columns.addAll(names);
		return rows;
	}

	private static void endRecord(ArrayList<List<String>> records, List<String> record, StringBuilder field, boolean quoted) {
		String last = field.toString();
		field.setLength(0);
		if (record.isEmpty() && last.isEmpty() && !quoted)
			return;
		record.add(last);
		records.add(record);
	}

	/**
	 * Where a contract of the given name is saved; see GetFilePath.
	 */
	public static File GetContractFilePath(String name, File requiredUnder, File defaultDir) throws Exception {
		return GetFilePath(name, CONTRACT_EXTENSION, requiredUnder, defaultDir);
	}

	/**
	 * Where a composition of the given name is saved; see GetFilePath.
	 */
	public static File GetCompositionFilePath(String name, File requiredUnder, File defaultDir) throws Exception {
		return GetFilePath(name, COMPOSITION_EXTENSION, requiredUnder, defaultDir);
	}

	/**
	 * A plain name is saved in defaultDir (Name gives defaultDir/Name.ext), a dotted name in the
	 * directories it names under requiredUnder (a.b.Name gives requiredUnder/a/b/Name.ext), and a
	 * path relative to requiredUnder. The file must lie under requiredUnder.
	 */
	private static File GetFilePath(String name, String extension, File requiredUnder, File defaultDir) throws Exception {
		if (name == null || name.trim().isEmpty())
			throw new Exception("No file name given");
		String n = stripExtension(name.trim());
		File f;
		if (n.contains("/") || n.contains(File.separator)) {
			f = new File(n);
			if (!f.isAbsolute())
				f = new File(requiredUnder, n);
		} else if (n.contains(".")) {
			f = new File(requiredUnder, n.replace(".", File.separator));
		} else {
			f = new File(defaultDir, n);
		}
		f = new File(f.getPath() + "." + extension);
		String under = requiredUnder.getCanonicalPath() + File.separator;
		if (!f.getCanonicalPath().startsWith(under))
			throw new Exception("File " + f.getPath() + " is not under " + requiredUnder.getPath());
		return f;
	}

	private static String stripExtension(String name) {
		String lower = name.toLowerCase();
		if (lower.endsWith("." + CONTRACT_EXTENSION) || lower.endsWith("." + COMPOSITION_EXTENSION))
			return name.substring(0, name.length() - 4);
		return name;
	}

	/**
	 * The NAME of a contract or composition saved under a new name: the last part of a path or
	 * dotted name, without extension (a/b/Name.dud and a.b.Name give Name).
	 */
	public static String GetHipieName(String newname) {
		if (newname == null)
			return null;
		String n = stripExtension(new File(newname.trim()).getName());
		if (n.contains("."))
			n = n.substring(n.lastIndexOf('.') + 1);
		return n;
	}

	/**
	 * A name usable as an ECL identifier: every character other than a letter, digit or underscore
	 * becomes an underscore, and a leading digit gets one in front.
	 */
	public static String SafeECLName(String name) {
		if (name == null)
			return null;
		String safe = name.replaceAll("[^A-Za-z0-9_]", "_");
		if (!safe.isEmpty() && Character.isDigit(safe.charAt(0)))
			safe = "_" + safe;
		return safe;
	}

	public static String getJobNamePrefix() {
		return JOBNAME_PREFIX;
	}

	/**
	 * A value without its surrounding quotes ("a" or 'a' gives a); other text is returned as it is.
	 */
	public static String StripQuotes(String s) {
		if (HasQuotes(s))
			return s.substring(1, s.length() - 1);
		return s;
	}

	/**
	 * True when the text is wrapped in a pair of double or single quotes.
	 */
	public static boolean HasQuotes(String s) {
		if (s == null || s.length() < 2)
			return false;
		char first = s.charAt(0);
		return (first == '"' || first == '\'') && s.charAt(s.length() - 1) == first;
	}

	/**
	 * Wraps the value in double quotes unless it already has quotes.
	 */
	public static String AddQuotes(String s) {
		return AddQuotes(s, true);
	}

	/**
	 * Wraps the value in double quotes when quote is set and it has none yet.
	 */
	public static String AddQuotes(String s, boolean quote) {
		if (s == null || !quote || HasQuotes(s))
			return s;
		return "\"" + s + "\"";
	}

	/**
	 * The text escaped for an ECL string literal in single quotes. Single quotes are kept: the
	 * visualization DDL splices ECL expressions into its literal with them (' + expr + ').
	 */
	public static String Escapes(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private static final List<String> TEXT_TYPES = Arrays.asList("STRING", "QSTRING", "VARSTRING", "UNICODE", "VARUNICODE", "UTF8", "TEXT", "DATA");
	private static final List<String> NUMERIC_TYPES = Arrays.asList("INT", "INTEGER", "UNSIGNED", "REAL", "DECIMAL", "UDECIMAL", "NUMBER");
	private static final List<String> BOOLEAN_TYPES = Arrays.asList("BOOL", "BOOLEAN");

	/**
	 * A data platform type without its size (STRING20 and UNSIGNED4 give STRING and UNSIGNED).
	 */
	private static String baseType(String type) {
		if (type == null)
			return "";
		String t = type.trim().toUpperCase();
		if (t.matches("UTF8(_?[0-9]*)?"))
			return "UTF8";
		return t.replaceAll("[0-9_]+$", "");
	}

	public static boolean IsTextType(String type) {
		return TEXT_TYPES.contains(baseType(type));
	}

	public static boolean IsNumericType(String type) {
		return NUMERIC_TYPES.contains(baseType(type));
	}

	public static boolean IsBooleanType(String type) {
		return BOOLEAN_TYPES.contains(baseType(type));
	}

	private static final String PASSWORD_KEY = "HIPIE settings password key";

	private static SecretKeySpec passwordKey() throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(PASSWORD_KEY.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}

	/**
	 * A password as it is kept in settings: AES of it with a fresh IV, in base64. decrypt reverses it.
	 */
	public static String encrypt(String plain) {
		if (plain == null)
			return null;
		try {
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, passwordKey(), new IvParameterSpec(iv));
			byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
			byte[] all = new byte[iv.length + sealed.length];
			System.arraycopy(iv, 0, all, 0, iv.length);
			System.arraycopy(sealed, 0, all, iv.length, sealed.length);
			return Base64.getEncoder().encodeToString(all);
		} catch (Exception e) {
			throw new IllegalStateException("Could not encrypt: " + e.getMessage(), e);
		}
	}

	/**
	 * The password encrypt gave the text for, or null when the text is no such value.
	 */
	public static String decrypt(String sealedText) {
		if (sealedText == null)
			return null;
		try {
			byte[] all = Base64.getDecoder().decode(sealedText.trim());
			if (all.length < 32)
				return null;
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, passwordKey(), new IvParameterSpec(all, 0, 16));
			return new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}
}
