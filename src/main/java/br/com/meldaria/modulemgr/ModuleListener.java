/*
 * Hooks a module names in its descriptor; MGEModule instantiates them reflectively.
 */
package br.com.meldaria.modulemgr;

import java.io.Serializable;

public interface ModuleListener extends Serializable {
	public boolean canRenderAddOns();
	public void afterLoad();
}
