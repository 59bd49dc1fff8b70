package net.rim.ide.core;

/**
 * The helper type of the Processes window's lines, which show the process name in place of the
 * plain name. VarContentsHelper only tests for it; the IDE's ProcessesContents fills the window
 * itself.
 */
public class ProcessesContentsHelper extends VarContentsHelper {
    /**
     * Holds no state of its own; the class alone marks the lines.
     */
    public ProcessesContentsHelper(DebugAPIHost ide, BaseDebugAPI api) {
        super(ide, api);
    }
}
