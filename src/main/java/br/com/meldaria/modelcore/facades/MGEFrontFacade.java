package br.com.meldaria.modelcore.facades;

/**
 * Front facade a web module hands in with its HTTP session; removed when the session ends.
 */
public interface MGEFrontFacade {
	public void remove();
}
