/*
 * Lifecycle pair: start loads modules, stop clears them for rescan.
 */
package br.com.meldaria.modulemgr;

import java.io.Serializable;

public interface ModuleMgrMBean extends Serializable {
    public void start();
    public void stop();
}
