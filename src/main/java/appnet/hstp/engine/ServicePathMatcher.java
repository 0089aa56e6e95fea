/*
 * Turns glob-style path patterns into anchored regular expressions and uses them to test request
 * paths or pull variables out of them. Each converter scans the pattern with GLOB_PATTERN and
 * quotes the literal text between tokens. It maps "?" to one non-slash character, "**" to any run
 * of characters, "*" to a run within one segment, "[...]" to a character class and "{name}" to a
 * one-segment capture group. The class keeps no state between calls and rebuilds the regex each
 * time.
 */
package appnet.hstp.engine;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * GLOB_PATTERN lists "**" before "*" so a double star is read as one token; a bracket or brace
 * token runs up to the first closing bracket or brace.
 */
public class ServicePathMatcher {

	// 模式匹配的正则表达式
	private static final Pattern GLOB_PATTERN =
			Pattern.compile("\\?|\\*\\*|\\*|\\[([^\\]]+)\\]|\\{([^}]+)\\}");

	/**
	 * 检查请求路径是否匹配模式
	 */
	public boolean matches(String pattern, String path) {
		String regex = convertPatternToRegex(pattern);
		return path.matches(regex);
	}

	/**
	 * 提取路径变量
	 */
	public Map<String, String> extractPathVariables(String pattern, String path) {
		Map<String, String> variables = new HashMap<>();

		// 将模式转换为带捕获组的正则表达式
		String regex = convertPatternToRegexWithCapture(pattern);
		Pattern compiledPattern = Pattern.compile(regex);
		Matcher matcher = compiledPattern.matcher(path);

		if (matcher.matches()) {
			// 提取路径变量名
			Pattern varPattern = Pattern.compile("\\{([^}]+)\\}");
			Matcher varMatcher = varPattern.matcher(pattern);

			// Only brace tokens open groups, since "[...]" becomes a class without parentheses, so
			// the n-th variable name pairs with group n; "/u/{id}/{tab}" on "/u/7/info" yields
			// id=7 and tab=info.
			int groupIndex = 1;
			while (varMatcher.find()) {
				String varName = varMatcher.group(1);
				if (groupIndex <= matcher.groupCount()) {
					String varValue = matcher.group(groupIndex);
					// A variable that matched an empty segment is stored as "" rather than null.
					variables.put(varName, varValue != null ? varValue : "");
				}
				groupIndex++;
			}
		}

		return variables;
	}

	/**
	 * 将模式转换为正则表达式
	 */
	private String convertPatternToRegex(String pattern) {
		// A null pattern gives the empty regex, which matches only an empty path.
		if (pattern == null)
			return "";

		StringBuilder regex = new StringBuilder();
		regex.append("^");

		Matcher matcher = GLOB_PATTERN.matcher(pattern);
		int end = 0;

		while (matcher.find()) {
			// 处理字面量部分
			regex.append(Pattern.quote(pattern.substring(end, matcher.start())));

			String match = matcher.group();
			if ("?".equals(match)) {
				regex.append("[^/]");
			} else if ("**".equals(match)) {
				regex.append(".*");
			} else if ("*".equals(match)) {
				regex.append("[^/]*");
			} else if (match.startsWith("[") && match.endsWith("]")) {
				// 字符类转换
				String charClass = match.substring(1, match.length() - 1);
				// A leading "^" inside the brackets gives a negated class, so "[^ab]" stays [^ab]
				// and excludes a and b.
				if (charClass.startsWith("^")) {
					regex.append("[^").append(escapeRegexCharClass(charClass.substring(1))).append("]");
				} else {
					regex.append("[").append(escapeRegexCharClass(charClass)).append("]");
				}
			} else if (match.startsWith("{") && match.endsWith("}")) {
				// 路径变量
				regex.append("([^/]*)");
			}

			end = matcher.end();
		}

		// 处理剩余的字面量部分
		regex.append(Pattern.quote(pattern.substring(end)));

		regex.append("$");
		return regex.toString();
	}

	/**
	 * 将模式转换为带捕获组的正则表达式（用于路径变量提取）
	 */
	private String convertPatternToRegexWithCapture(String pattern) {
		// Emits the same regex as convertPatternToRegex for any pattern, because that method also
		// opens a capture group for each variable.
		if (pattern == null)
			return "";

		StringBuilder regex = new StringBuilder();
		regex.append("^");

		Matcher matcher = GLOB_PATTERN.matcher(pattern);
		int end = 0;
		int captureGroupCount = 0;

		while (matcher.find()) {
			// 处理字面量部分
			regex.append(Pattern.quote(pattern.substring(end, matcher.start())));

			String match = matcher.group();
			if ("?".equals(match)) {
				regex.append("[^/]");
			} else if ("**".equals(match)) {
				regex.append(".*");
			} else if ("*".equals(match)) {
				regex.append("[^/]*");
			} else if (match.startsWith("[") && match.endsWith("]")) {
				String charClass = match.substring(1, match.length() - 1);
				if (charClass.startsWith("^")) {
					regex.append("[^").append(escapeRegexCharClass(charClass.substring(1))).append("]");
				} else {
					regex.append("[").append(escapeRegexCharClass(charClass)).append("]");
				}
			} else if (match.startsWith("{") && match.endsWith("}")) {
				// 路径变量 - 使用捕获组
				regex.append("([^/]*)");
				captureGroupCount++;
			}

			end = matcher.end();
		}

		regex.append(Pattern.quote(pattern.substring(end)));
		regex.append("$");
		return regex.toString();
	}

	/**
	 * 转义字符类中的特殊字符
	 */
	private String escapeRegexCharClass(String charClass) {
		// Only brackets and carets are escaped, so a range such as "[a-z]" keeps its meaning.
		return charClass.replace("]", "\\]")
				.replace("[", "\\[")
				.replace("^", "\\^");
	}

	/**
	 * 检查路径是否包含模式符号
	 */
	public boolean isPattern(String path) {
		// Any one of the opening symbols is enough; closing "]" or "}" alone does not count.
		return path.contains("*") || path.contains("?") ||
				path.contains("{") || path.contains("[");
	}

	/**
	 * 返回模式内的路径（当前总是返回完整路径）
	 */
	public String extractPathWithinPattern(String pattern, String path) {
		if (!matches(pattern, path))
			return path;

		String regex = convertPatternToRegex(pattern);
		Pattern compiled = Pattern.compile(regex);
		Matcher matcher = compiled.matcher(path);

		if (matcher.matches()) {
			// 返回完整路径，因为我们的模式匹配是基于完整路径的
			return path;
		}

		return path;
	}
}
