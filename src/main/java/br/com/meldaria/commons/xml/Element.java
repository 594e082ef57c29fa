package br.com.meldaria.commons.xml;

/**
 * JDOM element built for a module's head elements.
 */
public class Element extends org.jdom.Element {
	private static final long serialVersionUID = 1L;

	public Element(String name) {
		super(name);
	}
}
