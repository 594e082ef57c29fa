/*
 * Holds one module's URL rules from its descriptor's url-config: plain HTTP paths, and Ajax paths
 * that also carry named commands, each with its own auth flag. ModuleMgr feeds parsed values in
 * through addHttpUrl and addAjaxUrl. Both getters return the live lists, so callers see and can
 * change the stored rules.
 */
package br.com.meldaria.modulemgr;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;

public class UrlConfig implements Serializable {

	private Collection ajaxUrls;
	private Collection httpUrls = new ArrayList();
	
	public UrlConfig() {
		this.ajaxUrls = new ArrayList();
	}

	public Collection getAjaxUrls() {
		return ajaxUrls;
	}

	public Collection getHttpUrls() {
		return httpUrls;
	}

	/**
	 * Each command element needs a "name"; auth-required counts only when it equals "true"
	 * ignoring case. For example name="save" with auth-required="TRUE" gives ("save", true), and
	 * an element without a name is skipped. The Ajax URL is added even with no commands.
	 */
	public void addAjaxUrl(String path, boolean authRequired, List commands) {
		AjaxUrl ajaxUrl = new AjaxUrl(path,authRequired);
		Iterator iter = commands.iterator();
		while (iter.hasNext()) {
			Element element = (Element) iter.next();
			Attribute auth = element.getAttribute("auth-required");
			Attribute name = element.getAttribute("name");
			if(name==null) continue;
			boolean isAuth = auth!=null && "true".equalsIgnoreCase( auth.getValue() );
			ajaxUrl.addDwfCommand(name.getValue(), isAuth);
		}
		this.ajaxUrls.add(ajaxUrl);
	}

	public void addHttpUrl(String path, boolean authRequired) {
		this.httpUrls.add(new HttpUrl(path,authRequired));
	}

	public static class AjaxDwfCommand implements Serializable {

		public AjaxDwfCommand( String name, boolean authRequired ) {
			this.name = name;
			this.authRequired = authRequired;
		}

		private String name;
		private boolean authRequired;
		public void setAuthRequired(boolean authRequired) {
			this.authRequired = authRequired;
		}

		public boolean isAuthRequired() {
			return authRequired;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}


	}


	public static class HttpUrl implements Serializable {

		public HttpUrl(String path, boolean authRequired) {
			this.path = path;
			this.authRequired = authRequired;
		}

		private String path;
		private boolean authRequired;

		public void setAuthRequired(boolean authRequired) {
			this.authRequired = authRequired;
		}

		public boolean isAuthRequired() {
			return authRequired;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public String getPath() {
			return path;
		}

	}

	/**
	 * Shares path and auth handling with HttpUrl but is stored only in ajaxUrls, never in
	 * httpUrls.
	 */
	public static class AjaxUrl extends HttpUrl {
		public AjaxUrl(String path, boolean authRequired) {
			super(path, authRequired);
			this.dwfCommands = new ArrayList();
		}

		private Collection dwfCommands;

		public Collection getDwfCommands() {
			return dwfCommands;
		}

		public void addDwfCommand( String name, boolean authRequired ) {
			this.dwfCommands.add( new AjaxDwfCommand( name, authRequired ) );
		}

	}
}
