// Stand-in for Paper's io.papermc.paper.plugin.configuration.PluginMeta (a marker here; platform detection looks it up).
package io.papermc.paper.plugin.configuration;

/** A plug-in's metadata. */
public interface PluginMeta {
}
