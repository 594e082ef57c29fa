/*
 * Holds one module's settings as read from a descriptor: text attributes, extra head elements, URL
 * rules, a header add-on element, a visibility flag and a listener. ModuleMgr fills an instance
 * through the setters and add methods while parsing, then stores it for lookup. Head elements go
 * out only through a serialize-and-read-back round trip, never as the stored list itself. The
 * listener is built from its class name on the first call to getModuleListener and reused after
 * that.
 */
package br.com.meldaria.modulemgr;

import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.ObjectSerializer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom.Element;

public class MGEModule implements Serializable {
    private String description;
    /**
     * Filled only through addElement, in descriptor order.
     */
    private Collection headerElements = new ArrayList();
    private String icone;
    private String jspDetalhe;
    private String name;
    private String paginaInicial;
    private String contextName;
    /**
     * Created up front so addAjaxUrl and addHttpUrl can delegate without a null check;
     * getUrlConfig hands out this same instance, so changes made through it affect the module.
     */
    private UrlConfig urlConfig = new UrlConfig();
    private Element headerAddOn;
    /**
     * Defaults to true; ModuleMgr also maps a missing "visible" attribute to true.
     */
    private boolean visible = true;
    /**
     * Cached listener instance; it stays null until getModuleListener succeeds, or for good when
     * no class name is set.
     */
    private ModuleListener moduleListener;
    private String moduleListenerClassName;
    
    /**
     * @return context name of application
     */
    public String getContextName() {
        return this.contextName;
    }

    /**
     * @param contextName context name. Ex: /ModuleMgrApp
     */
    public void setContextName( String contextName ) {
        this.contextName = contextName;
    }

    /**
     * @return module description.
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * @param description module description.
     */
    public void setDescription( String description ) {
        this.description = description;
    }

    /**
     * @return a copy of the element collection in head
     */
    public Collection getHeaderElements() {
    	try {
    		// Any exception while serializing or reading back is rethrown below as
    		// IllegalArgumentException, with the original kept as its cause.
    		return ( Collection ) ObjectSerializer.deSerializeObject( ObjectSerializer.serializeObject( this.headerElements ) );
    	}
    	catch (Exception e) {
    		IllegalArgumentException error = new IllegalArgumentException("Erro ao clonar elementos de header.");
    		error.initCause(e);
    		throw error;
    	}
        
    }

    /**
     * @return the icone name
     */
    public String getIcone() {
        return this.icone;
    }

    /**
     * @param icone icone name
     */
    public void setIcone( String icone ) {
        this.icone = icone;
    }

    /**
     * @return path jsp detalhe
     */
    public String getJspDetalhe() {
        return this.jspDetalhe;
    }

    /**
     * @param jspDetalhe path jsp detalhe
     */
    public void setJspDetalhe( String jspDetalhe ) {
        this.jspDetalhe = jspDetalhe;
    }

    /**
     * @return name
     */
    public String getName() {
        return this.name;
    }

    /**
     * @param name name
     */
    public void setName( String name ) {
        this.name = name;
    }

    /**
     * @return pagina inicial
     */
    public String getPaginaInicial() {
        return this.paginaInicial;
    }

    /**
     * @param paginaInicial pagina inicial
     */
    public void setPaginaInicial( String paginaInicial ) {
        this.paginaInicial = paginaInicial;
    }

    /**
     * @return the urlConfig
     */
    public UrlConfig getUrlConfig() {
        // Returns the live instance, not a copy.
        return urlConfig;
    }

    /**
     * HeaderAddOn configurado no modulo
     * @param element HeaderAddOn 
     */
    public void setHeaderAddOn( Element element ) {
        // ModuleMgr passes an element already detached from its descriptor document, so it has no
        // parent here.
        headerAddOn = element;
    }

    /**
     * HeaderAddOn configurado no modulo
     * @return HeaderAddOn 
     */
    public Element getHeaderAddOn() {
        return headerAddOn;
    }

    /**
     * Define se o módulo é visível
     * @param visible
     */
    public void setVisible( boolean visible ) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return this.visible;
    }

    /**
     * Commands are the child elements of the url-config entry; UrlConfig keeps only those that
     * have a name attribute.
     */
    public void addAjaxUrl( String path, boolean authRequired, List commands ) {
        this.urlConfig.addAjaxUrl( path, authRequired, commands );
    }

    public void addElement( Element element ) {
        this.headerElements.add( element );
    }

    public void addHttpUrl( String path, boolean authRequired ) {
        this.urlConfig.addHttpUrl( path, authRequired );
    }

    public String toString() {
        // May return null when the descriptor had no "descricao".
        return this.description;
    }

	/**
	 * Synchronized so that concurrent first calls create only one instance. The class is resolved
	 * through the context class loader and built with its no-arg constructor. Any failure is
	 * wrapped in IllegalStateException: the class is missing, it is not a ModuleListener, or it
	 * cannot be instantiated. After a failure the field stays null, so the next call tries again.
	 */
	public synchronized ModuleListener getModuleListener() {
		if(this.moduleListener==null && this.moduleListenerClassName!=null) {
        	try {
        		this.moduleListener = (ModuleListener) ClasspathUtils.getClassFromContextClassLoader(this.moduleListenerClassName).newInstance();
        	}
        	catch (Exception e) {
            	IllegalStateException error = new IllegalStateException();
            	error.initCause(e);
            	throw error;
            }
        }
		return moduleListener;
	}

	public String getModuleListenerClassName() {
		return moduleListenerClassName;
	}

	/**
	 * Changing the name after a listener was created does not replace the cached instance.
	 */
	public void setModuleListenerClassName(String moduleListenerClassName) {
		this.moduleListenerClassName = moduleListenerClassName;
	}

}
