/*
 * Joins a base path and a relative path into one normalized full path, then compares, hashes and
 * orders specs by that full path alone. The base path must be literal and is forced to start and
 * end with "/". The relative path may hold glob tokens, which matches() hands to one shared
 * ServicePathMatcher.
 */
package appnet.hstp.engine;

public class ServicePathSpec implements Comparable<ServicePathSpec> {

	private final static ServicePathMatcher pathMatcher = new ServicePathMatcher();

	private final String pathSpec;

	private final String basePath;

	public ServicePathSpec(String basePath, String path) {
		basePath = (basePath == null) ? "" : basePath;
		// The base path must be literal, because register() decides whether the full path is a
		// pattern by looking for "*", "{" and "[".
		if (basePath.contains("*") || basePath.contains("{")
				|| basePath.contains("}") || basePath.contains("[")
				|| basePath.contains("]") || basePath.contains("?")
				|| basePath.contains("^"))
			throw new IllegalArgumentException("base path can't contains *,{,},[,],?,^");

		// A base of " api//v1" with a path of "/users/{id}" becomes "/api/v1/" plus "users/{id}",
		// giving the full path "/api/v1/users/{id}".
		basePath = correctPath(basePath);
		if (!basePath.startsWith("/"))
			basePath = "/" + basePath;

		if (!basePath.endsWith("/"))
			basePath = basePath + "/";

		path = correctPath(path);

		// Removing one leading slash is enough because correctPath has already folded runs of
		// slashes; a null path leaves just the base path.
		if (path.startsWith("/"))
			path = path.substring(1);

		this.basePath = basePath;
		this.pathSpec = basePath + path;
	}

	private String correctPath(String path) {
		// Drops every space and collapses each run of slashes to one, so "a///b" becomes "a/b".
		if (path == null)
			return "";

		path = path.replace(" ", "");
		while (path.contains("//"))
			path = path.replace("//", "/");

		return path;
	}

	/**
	 * 检查请求路径是否匹配
	 */
	public boolean matches(String requestPath) {
		return pathMatcher.matches(pathSpec, requestPath);
	}

	/**
	 * 获取路径模式 (包含 basePath)
	 */
	public String getFullPath() {
		return pathSpec;
	}

	public String getBasePath() {
		return this.basePath;
	}

	/**
	 * Two specs with different base paths are equal when their full paths agree, as with base
	 * "/a/" plus "b/c" and base "/a/b/" plus "c".
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ServicePathSpec other = (ServicePathSpec) obj;
		if (pathSpec == null)
			return other.pathSpec == null;
		return pathSpec.equals(other.pathSpec);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((pathSpec == null) ? 0 : pathSpec.hashCode());
		return result;
	}

	@Override
	public int compareTo(ServicePathSpec o) {
		return pathSpec.compareTo(o.pathSpec);
	}

}
