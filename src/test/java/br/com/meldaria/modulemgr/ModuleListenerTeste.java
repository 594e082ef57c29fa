package br.com.meldaria.modulemgr;

/**
 * Stands for a web module's own listener, named by the sample descriptor.
 */
public class ModuleListenerTeste implements ModuleListener {
	public boolean canRenderAddOns() {
		return true;
	}

	public void afterLoad() {
		System.out.println("[ModuleListenerTeste] afterLoad");
	}
}
