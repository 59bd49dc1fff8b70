/*
 * Runnable that readies the Output window before a find in files: it shows the window, applies the
 * task's search options, clears old output, then prints the start message, in that order.
 */
package net.rim.ide;

        class FindReplaceClosure12 implements Runnable {
            private final FindReplace.FindInFilesTask task;

            FindReplaceClosure12(FindReplace.FindInFilesTask task) {
                this.task = task;
            }

            public void run() {
                task.findReplace.ide.getWindowManager().showWindow("Output");
                task.findReplace.ide.applySearchOptions(task.searchOptions);
                task.output.clear();
                task.output.printMessage("InfoFindInFilesStart");
            }
        }
