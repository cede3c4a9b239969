/*
 * Mutable holder of a plugin's name, path, class, process, method and arguments.
 */
package tap.unclege.autoclick.autotap.core.b;

public class PluginInfo {
    public String name;
    public String path;
    public String className;
    public String process;
    public String method;
    public String args;
}
