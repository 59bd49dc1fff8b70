package net.rim.ide.core;

/**
 * The helper type of the Threads window's lines, which show the process name and thread state in
 * place of the plain name. VarContentsHelper only tests for it; the IDE's ThreadsContents fills
 * the window itself.
 */
public class ThreadsContentsHelper extends VarContentsHelper {
    /**
     * Holds no state of its own; the class alone marks the lines.
     */
    public ThreadsContentsHelper(DebugAPIHost ide, BaseDebugAPI api) {
        super(ide, api);
    }
}
